/*
 * Runs a high-low card game screen against a remote API, keeping the player's coin balance in
 * shared preferences. On creation it reads the stored login data and balance, styles the views and
 * wires the buttons, then starts a StatusTask to learn whether a round is already open. Each bid
 * button stores an amount in selectedBid. Start sends that amount with a BidTask, and the High and
 * Low buttons send "0" or "1" with a DecisionTask. Every task fetches its answer on a background
 * thread and then, on the UI thread, parses the JSON and switches the screen between bidding
 * (Start and layBids shown) and deciding (layDecision shown).
 */
package org.obbefen.dev.obbefen;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives only in view visibility: bidding mode shows btnStart and layBids and hides
 * layDecision, and deciding mode removes btnStart and layBids and shows layDecision. Each task
 * result picks one of these modes.
 */
public class HighLowActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Opened in onCreate before any task starts, so every onPostExecute can write the new
     * "netcoins" balance back through it.
     */
    public SharedPreferences prefs;
    /**
     * Read from the stored login data in onCreate. It is "" when no "strUser" entry exists.
     */
    public String userName;
    /**
     * Read the same way from "strPass", with "" as its default.
     */
    public String password;

    /**
     * Stays "" until a bid button is pressed, and Start does nothing while it is "". Nothing in
     * this class resets it after a round, so a later Start sends the last chosen amount again.
     */
    public String selectedBid="";

    /**
     * Builds the screen and registers all click handlers, then launches the StatusTask. That
     * task's result decides whether the player starts in bidding or deciding mode.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before any findViewById call below, or those lookups return null.
        this.setContentView(R.layout.activity_high_low);

        // Get user data
        prefs = getSharedPreferences("loginData.xml", MODE_PRIVATE);
        // Defaults to "" when no user has been stored.
        userName = prefs.getString("strUser", "");
        password = prefs.getString("strPass", "");
        // The "0" default keeps formatCoins able to parse a value when no balance has been stored
        // yet.
        final String netcoins = prefs.getString("netcoins", "0");

        // Set font
        final  Typeface font = Typeface.createFromAsset( this.getAssets(), "fonts/GILSANUB.TTF" );
        // These references are used only to set the font. The handlers below look their views up
        // again each time.
        TextView txtNCoins = this.findViewById(R.id.txtNCoins);
        TextView txtStatus = this.findViewById(R.id.txtStatus);
        Button btnBid100 = this.findViewById(R.id.btnBid100);
        Button btnBid250 = this.findViewById(R.id.btnBid250);
        Button btnBid500 = this.findViewById(R.id.btnBid500);
        Button btnBid1000 = this.findViewById(R.id.btnBid1000);
        Button btnStart = this.findViewById(R.id.btnStart);

        // Every text view and button gets the same bundled font from assets.
        txtNCoins.setTypeface(font);
        txtStatus.setTypeface(font);
        btnBid100.setTypeface(font);
        btnBid250.setTypeface(font);
        btnBid500.setTypeface(font);
        btnBid1000.setTypeface(font);
        btnStart.setTypeface(font);

        // Format NetCoins string
        String formattedCoins = formatCoins(netcoins);

        // Show User Coins
        ((TextView)this.findViewById(R.id.txtNCoins)).setText(formattedCoins);

        // Bid 100 Button
        this.findViewById(R.id.btnBid100).setOnClickListener(
                new View.OnClickListener() {
                    // Highlights this button and dims the other three. Each of the four handlers
                    // repaints all four buttons, so only the last pressed one stays highlighted.
                    public void onClick(View v) {
                        findViewById(R.id.btnBid100).setBackgroundColor(Color.parseColor("#253134"));
                        findViewById(R.id.btnBid250).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid500).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid1000).setBackgroundColor(Color.parseColor("#141b1d"));
                        ((TextView)findViewById(R.id.txtStatus)).setText("OK! Press Start.");
                        // Stored as a string because it goes straight to BidTask as the bid value.
                        selectedBid = "100";
                    }
                });

        // Bid 250 Button
        this.findViewById(R.id.btnBid250).setOnClickListener(
                new View.OnClickListener() {
                    // Same pattern as the 100 handler, with 250 highlighted.
                    public void onClick(View v) {
                        findViewById(R.id.btnBid100).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid250).setBackgroundColor(Color.parseColor("#253134"));
                        findViewById(R.id.btnBid500).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid1000).setBackgroundColor(Color.parseColor("#141b1d"));
                        ((TextView)findViewById(R.id.txtStatus)).setText("OK! Press Start.");
                        // Passed unchanged to BidTask when Start is pressed.
                        selectedBid="250";
                    }
                });

        // Bid 500 Button
        this.findViewById(R.id.btnBid500).setOnClickListener(
                new View.OnClickListener() {
                    // Same pattern, with 500 highlighted.
                    public void onClick(View v) {
                        findViewById(R.id.btnBid100).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid250).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid500).setBackgroundColor(Color.parseColor("#253134"));
                        findViewById(R.id.btnBid1000).setBackgroundColor(Color.parseColor("#141b1d"));
                        ((TextView)findViewById(R.id.txtStatus)).setText("OK! Press Start.");
                        // Passed unchanged to BidTask when Start is pressed.
                        selectedBid="500";
                    }
                });

        // Bid 1000 Button
        this.findViewById(R.id.btnBid1000).setOnClickListener(
                new View.OnClickListener() {
                    // Same pattern, with 1000 highlighted.
                    public void onClick(View v) {
                        findViewById(R.id.btnBid100).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid250).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid500).setBackgroundColor(Color.parseColor("#141b1d"));
                        findViewById(R.id.btnBid1000).setBackgroundColor(Color.parseColor("#253134"));
                        ((TextView)findViewById(R.id.txtStatus)).setText("OK! Press Start.");
                        // Passed unchanged to BidTask when Start is pressed.
                        selectedBid="1000";
                    }
                });

        // Start Button
        this.findViewById(R.id.btnStart).setOnClickListener(
                new View.OnClickListener() {
                    // Start is made clickable again in showDecisionResult, after a decision result
                    // has been parsed, or in showBidResult when the bid fails. Until then no
                    // second bid can be sent.
                    public void onClick(View v) {

                        // Only do if we've got a bid
                        if(selectedBid.equals("") == false) {

                            // Don't allow touches for now
                            findViewById(R.id.btnStart).setClickable(false);

                            // Launch task to place the bid
                            new BidTask().execute(selectedBid);

                            // Set required status display
                            ((TextView) findViewById(R.id.txtStatus)).setText("Please wait...");
                            // The decision layout is shown before the bid result arrives.
                            // showBidResult hides it again only when the bid fails.
                            findViewById(R.id.btnStart).setVisibility(View.GONE);
                            // The bid buttons go away at the same time as Start, so the amount
                            // cannot change while the bid is in flight.
                            findViewById(R.id.layBids).setVisibility(View.GONE);
                            // Lets the player choose high or low right away. If the bid then
                            // fails, showBidResult puts the screen back into bidding mode.
                            findViewById(R.id.layDecision).setVisibility(View.VISIBLE);
                        }

                    }
                });

        // Button high
        this.findViewById(R.id.btnHigh).setOnClickListener(
                new View.OnClickListener() {
                    // Asks the API whether the next card is higher.
                    public void onClick(View v) {
                        ((TextView)findViewById(R.id.txtStatus)).setText("Please wait...");
                        // INVISIBLE keeps the layout's space but hides both decision buttons, so
                        // no second decision can be sent until showDecisionResult answers. After a
                        // won or lost round they stay hidden, and they return only when the
                        // decision fails.
                        findViewById(R.id.layDecision).setVisibility(View.INVISIBLE);
                        // "0" is the high choice, sent as the decision value in the request.
                        new DecisionTask().execute("0");
                    }
                });

        // Button low
        this.findViewById(R.id.btnLow).setOnClickListener(
                new View.OnClickListener() {
                    // Same flow as the High button, but for a lower next card.
                    public void onClick(View v) {
                        ((TextView)findViewById(R.id.txtStatus)).setText("Please wait...");
                        findViewById(R.id.layDecision).setVisibility(View.INVISIBLE);
                        // "1" is the low choice.
                        new DecisionTask().execute("1");
                    }
                });

        // Launch task to ask for the game status
        new StatusTask().execute("");
    }

    // Helper method to format coins string
    public String formatCoins (String str){
        // Accepts only an optional sign and digits. Any other text, such as "" or "1.5", throws
        // NumberFormatException.
        long numberOfCoins = Long.parseLong(str);
        // Groups with commas (US locale, whatever the device's). The replace below turns them
        // into dots: "1234567" becomes "1,234,567", then "1.234.567".
        String strCoins = String.format(Locale.US, "%,d", numberOfCoins);
        // Example: "1234567" becomes "1,234,567" from the format call, then "1.234.567". Values
        // under 1000, such as "950", contain no comma and stay unchanged.
        strCoins = strCoins.replace(",",".");
        return strCoins;
    }

    /***********************************************************************************************
     * Task to ask for the status of the game we have going on right now
     **********************************************************************************************/
    class StatusTask extends AsyncTask<String, String, String> {

        /**
         * Runs on a background thread, so the network call stays off the UI thread.
         */
        @Override
        protected String doInBackground(String... strArg) {
            // The string argument from execute("") is passed along, but requestStatus does not
            // read it.
            return requestStatus(strArg);
        }

        /**
         * Runs on the UI thread after doInBackground finishes, which is why showStatus can change
         * views directly.
         */
        @Override
        protected void onPostExecute(String result) {
            // Receives either the response body or one of requestStatus's short error texts.
            showStatus(result);
        }

        /**
         * Adds nothing beyond the base behaviour.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the raw response body on HTTP 200. Otherwise it returns a short English error
         * text describing the step that failed. It never returns null.
         */
        protected String requestStatus(String... strArg) {

            // Create link to API
            String mURL = ApiUrlBuilder.buildUrl(getApplicationContext(),"", "","vh_getHiLoStatus.php");

            // Create URL out of link
            URL url = null;
            // A malformed link ends the request before any connection is made.
            try {
                // Uses the string from ApiUrlBuilder as built, with an empty name and value and
                // the status script name.
                url = new URL(mURL);
            } catch (MalformedURLException e) {
                // In case of failure, return message
                return "URL isn't valid";
            }

            // Request API answer
            HttpURLConnection con = null;
            // Stays -1 only if the response code was never read, and then the catch below has
            // already returned.
            int responseCode = -1;
            // Updated before each step, so the catch returns the message of the step that threw.
            String error = "Failed to open Connection";
            try {
                // Creates the connection object. The request itself is sent when getResponseCode
                // is called.
                con = (HttpURLConnection) url.openConnection();
                // From here a failure means the request was sent or attempted but no status line
                // was read.
                error = "Failed to get Response Code";
                // Blocks until the server answers. This is why the call must stay on the
                // background thread.
                responseCode = con.getResponseCode();
            } catch (IOException e) {
                // Nothing is open yet that needs disconnecting at this point.
                return error;
            }

            // Handle API answer
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Any status other than 200, redirects included, is reported as "Request failed!"
            // without reading a body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Wrapped in a buffer so the single-byte reads below do not each reach the network
                // stream.
                InputStream in = null;
                // Holds one byte per read, or -1 at the end of the stream.
                int i = 0;
                // Covers a failure while opening the response stream.
                error = "Failed to get API Response";
                try {
                    in = new BufferedInputStream(con.getInputStream());
                    // Covers a failure partway through reading, after the stream opened.
                    error = "Failed to read Response";
                    // Copies the body byte by byte until the stream ends.
                    while ((i = in.read()) != -1) {
                        // Keeps the bytes in memory so the whole body can be decoded at once.
                        bo.write(i);
                    }
                } catch (IOException e) {
                    // Releases the connection before returning the read error.
                    con.disconnect();
                    // Any bytes already read are dropped.
                    return error;
                }
            } else {
                // The connection is released even though no body was read.
                con.disconnect();
                // Returned for every non-200 status.
                return "Request failed!";
            }

            // Return API answer
            con.disconnect();
            // Decodes the collected bytes with the platform's default charset.
            return bo.toString();

        }

        /**
         * Every error text from requestStatus is longer than 10 characters, so it passes the
         * length check and is then rejected by the JSON parser. Only answers of 10 characters or
         * fewer skip parsing completely.
         */
        protected void showStatus (String result) {

            // Logs the raw answer, errors included, before any parsing.
            Log.e("JH",result);

            // Check if a valid JSON string was received
            if(result.length()>10){

                // Try to interpret data
                try {

                    // Get JSON object and create short object for result
                    JSONObject mainObj = new JSONObject(result);

                    // Result code of the API
                    String apiResult = mainObj.getString("result");

                    // A game is running: show its first card and the decision buttons
                    if (apiResult.equals("0") == false) {

                        // Get net coins from object
                        String netcoins = mainObj.getString("netcoins");

                        // Format NetCoins string
                        String formattedCoins = formatCoins(netcoins);

                        // Display user net coins
                        ((TextView) HighLowActivity.this.findViewById(R.id.txtNCoins)).setText(formattedCoins);

                        // Save user net coins to preferences
                        SharedPreferences.Editor ed = prefs.edit();
                        // The stored value is what onCreate shows the next time this screen opens.
                        ed.putString("netcoins", netcoins);
                        // Writes to disk synchronously on the UI thread. Its boolean success
                        // result is not checked.
                        ed.commit();

                        // Show Decision Buttons
                        findViewById(R.id.layDecision).setVisibility(View.VISIBLE);

                        // Set Status
                        ((TextView) findViewById(R.id.txtStatus)).setText("Next card higher or lower? Make your choice!");

                        // Get card from result
                        String cardID = mainObj.getString("card");

                        // Determine card number
                        int cardImageID = R.drawable.card6;
                        // Maps the card values "3" to "14" to their drawables. Any other value
                        // keeps the card6 default set above, so "2" or "15" shows card6.
                        switch (cardID) {
                            case "3":
                                // Each case below sets only the image, because the status text
                                // needs no card name here.
                                cardImageID = R.drawable.card3;
                                break;
                            case "4":
                                cardImageID = R.drawable.card4;
                                break;
                            case "5":
                                cardImageID = R.drawable.card5;
                                break;
                            case "6":
                                cardImageID = R.drawable.card6;
                                break;
                            case "7":
                                cardImageID = R.drawable.card7;
                                break;
                            case "8":
                                cardImageID = R.drawable.card8;
                                break;
                            case "9":
                                cardImageID = R.drawable.card9;
                                break;
                            case "10":
                                cardImageID = R.drawable.card10;
                                break;
                            case "11":
                                cardImageID = R.drawable.card11;
                                break;
                            case "12":
                                cardImageID = R.drawable.card12;
                                break;
                            case "13":
                                cardImageID = R.drawable.card13;
                                break;
                            case "14":
                                cardImageID = R.drawable.card14;
                                break;
                        }

                        // Show first card
                        ((ImageView)findViewById(R.id.imgCard1)).setImageResource(cardImageID);

                        // Show Decision Buttons and hide bids and start
                        findViewById(R.id.btnStart).setVisibility(View.GONE);
                        // Combined with the lines below, this restores deciding mode for a round
                        // left open from earlier.
                        findViewById(R.id.layBids).setVisibility(View.GONE);
                        // Shown again here, although it was already made visible above in this
                        // branch.
                        findViewById(R.id.layDecision).setVisibility(View.VISIBLE);

                    }
                    // No game running
                    else {
                        // Allow bidding by displaying buttons and views
                        findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
                        // Here "0" means no round is open, unlike the bid and decision answers,
                        // where "0" means success.
                        findViewById(R.id.layBids).setVisibility(View.VISIBLE);
                        // Hidden, not removed, so the layout keeps its space for the next round.
                        findViewById(R.id.layDecision).setVisibility(View.INVISIBLE);

                    }

                } catch (JSONException e) {
                    // A JSON error is only printed. The screen keeps the visibility it has from
                    // the layout.
                    e.printStackTrace();
                }
            }

        }
    }

    /***********************************************************************************************
     * Task to send the users bid to the API and show the card backs on the screen
     **********************************************************************************************/
    class BidTask extends AsyncTask<String, String, String> {

        /**
         * Background thread for the bid request.
         */
        @Override
        protected String doInBackground(String... strArg) {
            // strArg[0] is the selectedBid string passed to execute.
            return requestBid(strArg);
        }

        /**
         * UI thread, so showBidResult may update views.
         */
        @Override
        protected void onPostExecute(String result) {
            // Receives the response body or an error text from requestBid.
            showBidResult(result);
        }

        /**
         * Runs on the UI thread before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            // Keeps the base class behaviour before the card images are reset.
            super.onPreExecute();

            // Turn both cards to their backs
            ((ImageView)findViewById(R.id.imgCard1)).setImageResource(R.drawable.cardback);
            ((ImageView)findViewById(R.id.imgCard2)).setImageResource(R.drawable.cardback);

        }

        /**
         * Follows the same request and error steps as requestStatus, but passes "bid" and the
         * amount to ApiUrlBuilder with the create script name.
         */
        protected String requestBid(String... strArg) {

            // Create link to API
            String mURL = ApiUrlBuilder.buildUrl(getApplicationContext(),"bid", strArg[0],"vh_createHiLo.php");

            // Writes the full request link to the error log.
            Log.e("REHH",mURL);

            // Create URL out of link
            URL url = null;
            // A malformed link ends the request before any connection is made.
            try {
                // Uses the link returned by ApiUrlBuilder as is.
                url = new URL(mURL);
            } catch (MalformedURLException e) {
                // In case of failure, return message
                return "URL isn't valid";
            }

            // Request API answer
            HttpURLConnection con = null;
            // Stays -1 only if the catch below has already returned.
            int responseCode = -1;
            // Changed before each step so the catch reports the step that threw.
            String error = "Failed to open Connection";
            // Opening the connection and reading the response code share one catch.
            try {
                // Creates the connection. The request goes out when the response code is read.
                con = (HttpURLConnection) url.openConnection();
                // Any failure from this point on means no status line was read.
                error = "Failed to get Response Code";
                // Blocks until the server answers or the request fails.
                responseCode = con.getResponseCode();
            } catch (IOException e) {
                // Returns before any connection needs releasing.
                return error;
            }

            // Handle API answer
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Only HTTP 200 leads to reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Buffered so the byte-by-byte loop below is not unbuffered.
                InputStream in = null;
                // Holds one byte, or -1 at the end of the stream.
                int i = 0;
                // Covers a failure while opening the input stream.
                error = "Failed to get API Response";
                // Reading the stream has its own catch, which releases the connection.
                try {
                    in = new BufferedInputStream(con.getInputStream());
                    // Covers a failure partway through the body.
                    error = "Failed to read Response";
                    // Reads one byte at a time until the stream ends.
                    while ((i = in.read()) != -1) {
                        // Collects the body in memory.
                        bo.write(i);
                    }
                } catch (IOException e) {
                    // Disconnects before returning the read error.
                    con.disconnect();
                    // Partial data is dropped.
                    return error;
                }
            } else {
                // Non-200 statuses disconnect without reading the body.
                con.disconnect();
                // The caller cannot tell which status code was returned.
                return "Request failed!";
            }

            // Return API answer
            con.disconnect();
            // Decoded with the platform default charset.
            return bo.toString();

        }

        /**
         * A "0" result with a readable card shows the first card and stays in deciding mode, which
         * onClick already set up. Every other outcome falls through to the failure block at the
         * end of the method.
         */
        protected void showBidResult (String result) {

            // Logs the raw answer before any checks.
            Log.e("JH",result);

            // Check if a valid JSON string was received
            if(result.length()>10){

                // Try to interpret data
                try {
                    // Throws JSONException for the error texts from requestBid, which sends them
                    // to the catch below.
                    JSONObject mainObj = new JSONObject(result);
                    // A missing "result" key also throws, and that is handled as a failure.
                    String apiResult = mainObj.getString("result");
                    // "0" means the bid was accepted. Any other result, like a failed or unreadable
                    // answer, returns the screen to bidding below.
                    if (apiResult.equals("0")) {

                        // Get net coins from object
                        String netcoins = mainObj.getString("netcoins");

                        // Format NetCoins string
                        String formattedCoins = formatCoins(netcoins);

                        // Display user net coins
                        ((TextView)HighLowActivity.this.findViewById(R.id.txtNCoins)).setText(formattedCoins);

                        // Save user net coins to preferences
                        SharedPreferences.Editor ed = prefs.edit();
                        // Saved so the next onCreate of this screen shows the balance after the
                        // bid.
                        ed.putString("netcoins", netcoins);
                        // Synchronous write on the UI thread, result unchecked.
                        ed.commit();

                        // Show Decision Buttons
                        findViewById(R.id.layDecision).setVisibility(View.VISIBLE);

                        // Set Status
                        ((TextView) findViewById(R.id.txtStatus)).setText("Next card higher or lower? Make your choice!");

                        // Get card from result
                        String cardID = mainObj.getString("card");

                        // Determine card number
                        int cardImageID = R.drawable.card6;
                        // Same mapping as in showStatus: "3" to "14" pick their drawables, and
                        // other values keep card6.
                        switch (cardID) {
                            case "3":
                                // Each case below sets only the image drawable.
                                cardImageID = R.drawable.card3;
                                break;
                            case "4":
                                cardImageID = R.drawable.card4;
                                break;
                            case "5":
                                cardImageID = R.drawable.card5;
                                break;
                            case "6":
                                cardImageID = R.drawable.card6;
                                break;
                            case "7":
                                cardImageID = R.drawable.card7;
                                break;
                            case "8":
                                cardImageID = R.drawable.card8;
                                break;
                            case "9":
                                cardImageID = R.drawable.card9;
                                break;
                            case "10":
                                cardImageID = R.drawable.card10;
                                break;
                            case "11":
                                cardImageID = R.drawable.card11;
                                break;
                            case "12":
                                cardImageID = R.drawable.card12;
                                break;
                            case "13":
                                cardImageID = R.drawable.card13;
                                break;
                            case "14":
                                cardImageID = R.drawable.card14;
                                break;
                        }

                        // Show first card
                        ((ImageView)findViewById(R.id.imgCard1)).setImageResource(cardImageID);
                        // Leaves the method so the failure block below runs only for failed or
                        // unreadable answers.
                        return;
                    }
                } catch (JSONException e) {
                    // After printing, control falls through to the failure block, so a malformed
                    // answer is handled like a refused bid.
                    e.printStackTrace();
                }
            }

            // The bid was refused or failed: back to bidding, as with no game running.
            Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            ((TextView) findViewById(R.id.txtStatus)).setText("OK! Press Start.");
            // Restores bidding mode, the reverse of what the Start handler did before sending.
            findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
            // selectedBid keeps its value, so pressing Start again sends the same amount.
            findViewById(R.id.layBids).setVisibility(View.VISIBLE);
            // Hides the decision buttons that the Start handler showed early.
            findViewById(R.id.layDecision).setVisibility(View.INVISIBLE);
            // Undoes setClickable(false) from the Start handler, which allows a new bid.
            findViewById(R.id.btnStart).setClickable(true);
        }
    }

    /***********************************************************************************************
     * Task to send the users decision to the api
     **********************************************************************************************/
    class DecisionTask extends AsyncTask<String, String, String> {

        /**
         * Background thread for the decision request.
         */
        @Override
        protected String doInBackground(String... strArg) {
            // strArg[0] is "0" for high or "1" for low.
            return requestDecision(strArg);
        }
        /**
         * UI thread, so showDecisionResult may update views.
         */
        @Override
        protected void onPostExecute(String result) {
            // Receives the response body or an error text.
            showDecisionResult(result);
        }
        /**
         * Runs on the UI thread before doInBackground.
         */
        @Override
        protected void onPreExecute() {
            // Only the base behaviour. The caller has already hidden layDecision.
            super.onPreExecute();

        }

        /**
         * Same request and error steps as requestStatus, with "decision", the choice and the
         * decision script name passed to ApiUrlBuilder.
         */
        protected String requestDecision(String... strArg) {

            // Create link to API
            String mURL = ApiUrlBuilder.buildUrl(getApplicationContext(),"decision", strArg[0],"vh_HiLoDecision.php");

            // Create URL out of link
            URL url = null;
            // A malformed link ends the request before any connection is made.
            try {
                // Uses the link returned by ApiUrlBuilder as is.
                url = new URL(mURL);
            } catch (MalformedURLException e) {
                // In case of failure, return message
                return "URL isn't valid";
            }

            // Request API answer
            HttpURLConnection con = null;
            // Stays -1 only if the catch below has already returned.
            int responseCode = -1;
            // Changed before each step so the catch reports which step threw.
            String error = "Failed to open Connection";
            // Opening the connection and reading the status share one catch.
            try {
                // The request goes out when the response code is read.
                con = (HttpURLConnection) url.openConnection();
                // Any failure from here on means no status line was read.
                error = "Failed to get Response Code";
                // Blocks until the server answers.
                responseCode = con.getResponseCode();
            } catch (IOException e) {
                // Nothing needs releasing yet.
                return error;
            }

            // Handle API answer
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Only HTTP 200 leads to reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Buffered for the byte-by-byte loop.
                InputStream in = null;
                // Holds one byte, or -1 at the end of the stream.
                int i = 0;
                // Covers a failure while opening the stream.
                error = "Failed to get API Response";
                // Read errors release the connection in the catch.
                try {
                    in = new BufferedInputStream(con.getInputStream());
                    // Covers a failure partway through the body.
                    error = "Failed to read Response";
                    // Copies bytes until the end of the stream.
                    while ((i = in.read()) != -1) {
                        // Collects the body in memory.
                        bo.write(i);
                    }
                } catch (IOException e) {
                    // Disconnects before returning the error.
                    con.disconnect();
                    // Partial data is dropped.
                    return error;
                }
            } else {
                // Non-200 statuses return without reading a body.
                con.disconnect();
                // The caller cannot tell which status code was returned.
                return "Request failed!";
            }

            // Return API answer
            con.disconnect();
            // Decoded with the platform default charset.
            return bo.toString();

        }

        /**
         * A result of "0" means the round was won. Any other code, including unexpected ones, is
         * treated as lost. Both branches show the second card and return the screen to bidding.
         * A failed or unreadable answer offers the decision again.
         */
        protected void showDecisionResult (String result) {

            // Logs the raw answer before parsing.
            Log.e("JH",result);

            // Check if a valid JSON string was received
            if(result.length()>10){

                // Try to interpret data
                try {
                    // Error texts fail here and are handled by the catch below.
                    JSONObject mainObj = new JSONObject(result);
                    // A missing key throws and counts as a failure.
                    String apiResult = mainObj.getString("result");
                    // Won
                    if (apiResult.equals("0")) {

                        // Get card from result
                        String cardID = mainObj.getString("card");

                        // Determine card name and image (0: unknown card, image stays)
                        int cardImageID = 0;
                        // Stays "" for an unmapped card, so the status text then starts with a
                        // space.
                        String cardName = "";
                        // Values "2" to "14" set both a spoken name and an image. Any other value
                        // leaves cardImageID at 0, so imgCard2 keeps the card back set by BidTask.
                        switch (cardID) {
                            case "2":
                                // Each case below sets both the name and the image.
                                cardName = "Two!";
                                cardImageID = R.drawable.card3;
                                break;
                            case "3":
                                cardName = "Three!";
                                cardImageID = R.drawable.card3;
                                break;
                            case "4":
                                cardName = "Four!";
                                cardImageID = R.drawable.card4;
                                break;
                            case "5":
                                cardName = "Five!";
                                cardImageID = R.drawable.card5;
                                break;
                            case "6":
                                cardName = "Six!";
                                cardImageID = R.drawable.card6;
                                break;
                            case "7":
                                cardName = "Seven!";
                                cardImageID = R.drawable.card7;
                                break;
                            case "8":
                                cardName = "Eight!";
                                cardImageID = R.drawable.card8;
                                break;
                            case "9":
                                cardName = "Nine!";
                                cardImageID = R.drawable.card9;
                                break;
                            case "10":
                                cardName = "Ten!";
                                cardImageID = R.drawable.card10;
                                break;
                            case "11":
                                cardName = "Jack!";
                                cardImageID = R.drawable.card11;
                                break;
                            case "12":
                                cardName = "Queen!";
                                cardImageID = R.drawable.card12;
                                break;
                            case "13":
                                cardName = "King!";
                                cardImageID = R.drawable.card13;
                                break;
                            case "14":
                                cardName = "ACE!";
                                cardImageID = R.drawable.card14;
                                break;
                        }

                        // Show second card
                        if (cardImageID != 0) {
                            ((ImageView)findViewById(R.id.imgCard2)).setImageResource(cardImageID);
                        }

                        // Get net coins from object
                        String netcoins = mainObj.getString("netcoins");

                        // Format NetCoins string
                        String formattedCoins = formatCoins(netcoins);

                        // Display user net coins
                        ((TextView)HighLowActivity.this.findViewById(R.id.txtNCoins)).setText(formattedCoins);

                        // Save user net coins to preferences
                        SharedPreferences.Editor ed = prefs.edit();
                        // Only the won branch stores a new balance.
                        ed.putString("netcoins", netcoins);
                        // Synchronous write, result unchecked.
                        ed.commit();

                        // Display status
                        String amount = mainObj.getString("amount");
                        ((TextView)findViewById(R.id.txtStatus)).setText(cardName+" You have won " + amount + " NetCoins!\n\nPlace your bid.");
                        // Back to bidding mode for a new round.
                        findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
                        // The bid buttons return with the last amount still selected.
                        findViewById(R.id.layBids).setVisibility(View.VISIBLE);
                        // Hidden again, as in the lost branch.
                        findViewById(R.id.layDecision).setVisibility(View.INVISIBLE);

                        // Enable touches again
                        findViewById(R.id.btnStart).setClickable(true);

                    }
                    // Lost
                    else {

                        // Get card from result
                        String cardID = mainObj.getString("card");

                        // Determine card name and image (0: unknown card, image stays)
                        int cardImageID = 0;
                        // Stays "" for an unmapped card, as in the won branch.
                        String cardName = "";
                        // Same mapping as in the won branch.
                        switch (cardID) {
                            case "2":
                                // Each case below sets both the name and the image.
                                cardName = "Two!";
                                cardImageID = R.drawable.card3;
                                break;
                            case "3":
                                cardName = "Three!";
                                cardImageID = R.drawable.card3;
                                break;
                            case "4":
                                cardName = "Four!";
                                cardImageID = R.drawable.card4;
                                break;
                            case "5":
                                cardName = "Five!";
                                cardImageID = R.drawable.card5;
                                break;
                            case "6":
                                cardName = "Six!";
                                cardImageID = R.drawable.card6;
                                break;
                            case "7":
                                cardName = "Seven!";
                                cardImageID = R.drawable.card7;
                                break;
                            case "8":
                                cardName = "Eight!";
                                cardImageID = R.drawable.card8;
                                break;
                            case "9":
                                cardName = "Nine!";
                                cardImageID = R.drawable.card9;
                                break;
                            case "10":
                                cardName = "Ten!";
                                cardImageID = R.drawable.card10;
                                break;
                            case "11":
                                cardName = "Jack!";
                                cardImageID = R.drawable.card11;
                                break;
                            case "12":
                                cardName = "Queen!";
                                cardImageID = R.drawable.card12;
                                break;
                            case "13":
                                cardName = "King!";
                                cardImageID = R.drawable.card13;
                                break;
                            case "14":
                                cardName = "ACE!";
                                cardImageID = R.drawable.card14;
                                break;
                        }

                        // Show second card
                        if (cardImageID != 0) {
                            ((ImageView)findViewById(R.id.imgCard2)).setImageResource(cardImageID);
                        }

                        // Display status
                        ((TextView)findViewById(R.id.txtStatus)).setText(cardName+" You have lost. Better luck next time!\n\nPlace your bid!");
                        // Bidding mode again. The lost branch does not read "netcoins" or "amount"
                        // from the answer.
                        findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
                        // The bid buttons return with the last amount still selected.
                        findViewById(R.id.layBids).setVisibility(View.VISIBLE);
                        // Hidden until the next bid goes out.
                        findViewById(R.id.layDecision).setVisibility(View.INVISIBLE);

                        // Enable touches again
                        findViewById(R.id.btnStart).setClickable(true);

                    }
                    // Both outcome branches reach this point, so the failure block runs only for
                    // short answers or JSON errors.
                    return;
                } catch (JSONException e) {
                    // After printing, control falls through to the failure block below.
                    e.printStackTrace();
                }
            }

            // The decision failed: the round is still open, so show its buttons again.
            Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            ((TextView) findViewById(R.id.txtStatus)).setText("Next card higher or lower? Make your choice!");
            // Brings back the High and Low buttons that the click handler hid, so the same
            // decision can be sent again.
            findViewById(R.id.layDecision).setVisibility(View.VISIBLE);
        }
    }

}
