/*
 * Runs the arena screen. onCreate starts ArenaInfoTask, which fetches the arena script off the UI
 * thread and hands the raw text to showArenaInfo. That method fills the player's stat views and
 * the parallel rival arrays, then binds the list. Tapping a row opens the attack panel and stores
 * that rival's target in selectedTarget. The attack button sends selectedTarget through
 * AttackTask, whose JSON reply refreshes the same stat views and appends the outcome to the log.
 * Both tasks use the same fetch steps and report every failure as a short text message rather than
 * an exception.
 */
package org.obbefen.dev.obbefen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArenaActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Rebuilt on each successful arena reply and bound to rivalList there.
     */
    public ArenaListAdapter rivalAdapter;
    public ListView rivalList;
    /**
     * These arrays run in parallel, so index i in each belongs to the i-th rival of the reply's
     * "data" array, which is also list position i. showArenaInfo replaces them as a set, and the
     * row click listener reads them by position.
     */
    public String[] usernames;
    public String[] scores;
    public String[] elos;
    public String[] onlineStates;
    public String[] targets;
    /**
     * Stays empty until a list row is tapped. A later tap overwrites it, and closing the panel
     * does not clear it. AttackTask sends it as the value of the "target" parameter.
     */
    public String selectedTarget = "";
    public String[] wins;
    public String[] loses;

    // Activity to connect to the arena and attack other users.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arena);

        // Hides the status bar for this screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The single-element array reaches doInBackground as the params array itself, because a
        // String[] fits the Object... parameter, so the String[] cast there succeeds. The value is
        // never read. The loading panel is made visible after execute, but onPostExecute is posted
        // to the UI thread and cannot run before onCreate returns, so showArenaInfo always hides a
        // panel that is already shown.
        new ArenaInfoTask().execute(new String[]{""});
        findViewById(R.id.arenaloadingpanel).setVisibility(View.VISIBLE);

        Button attackCloseButton = findViewById(R.id.btnArenaAttackClose);
        attackCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only hides the panel. selectedTarget and the log text are kept until the next
                // row tap.
                findViewById(R.id.rltArenaAttack).setVisibility(View.GONE);
            }
        });
        // Keeps the soft keyboard from opening when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button attackBtn = findViewById(R.id.btnArenaAttack);
        // The attack button is hidden while a request is in flight and is shown again by each
        // handled result branch in showAttackResult, and by a reply that fails to parse. If the
        // response is 5 characters or shorter, it stays hidden.
        attackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView log = findViewById(R.id.txtArenaLog);
                // Replaces any earlier log. showAttackResult then appends its lines under this
                // text, so each attack's log starts fresh.
                log.setText("[ Press Attack to connect ]\n\nConnecting to target..");
                findViewById(R.id.btnArenaAttack).setVisibility(View.GONE);
                // An empty string is sent if no row has been tapped yet.
                new AttackTask().execute(new String[]{selectedTarget});
            }
        });
    }

    /**
     * Groups digits with commas (US locale, whatever the device's), then turns them into dots,
     * e.g. "1234567" gives "1,234,567" and then "1.234.567". nr
     * must be a decimal integer string, or Long.parseLong throws NumberFormatException, which the
     * JSONException handlers do not catch.
     */
    public String formatNumber(String nr) {
        return String.format(Locale.US, "%,d", Long.parseLong(nr)).replace(",", ".");
    }

    /**
     * Splits seconds into hours, minutes and leftover seconds and adds each part only when it is
     * above zero. For example, "3725" gives 1, 2 and 5, so the result is "1h 2m 5s.". "3600" gives
     * "1h " with a trailing space, and "0" gives an empty string. Like formatNumber, it throws
     * NumberFormatException on a non-integer string.
     */
    public String formatDuration(String sec) {
        long seconds = Long.parseLong(sec);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long restSeconds = seconds % 60;

        String res = "";
        if (hours > 0) {
            res += Long.toString(hours) + "h ";
        }
        if (minutes > 0) {
            res += Long.toString(minutes) + "m ";
        }
        if (restSeconds > 0) {
            res += Long.toString(restSeconds) + "s.";
        }
        return res;
    }

    /**
     * Raw AsyncTask: doInBackground runs fetchArenaInfo on a worker thread, and onPostExecute
     * passes its String to showArenaInfo on the UI thread.
     */
    class ArenaInfoTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchArenaInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showArenaInfo((String) result);
        }

        /**
         * Sends empty op and value to the arena info script through ApiUrlBuilder. Each failing
         * step returns its own fixed message instead of throwing, and a non-200 status returns
         * "Request failed!". Only a 200 reply returns the body text.
         */
        protected String fetchArenaInfo(String... params) {
            String op = "";
            String value = "";
            String script = "vh_arenaInfo.php";
            String link = ApiUrlBuilder.buildUrl(getApplicationContext(), op, value, script);
            String resultToDisplay;

            URL url;
            try {
                url = new URL(link);
            } catch (MalformedURLException e1) {
                resultToDisplay = "URL isn't valid";
                return resultToDisplay;
            }

            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                resultToDisplay = "Failed to open Connection";
                return resultToDisplay;
            }

            int responseCode;
            try {
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                resultToDisplay = "Failed to get Response Code";
                // Once a connection object exists, every early return disconnects it first.
                urlConnection.disconnect();
                return resultToDisplay;
            }

            InputStream in;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (IOException e) {
                    resultToDisplay = "Failed to get API Response";
                    urlConnection.disconnect();
                    return resultToDisplay;
                }

                try {
                    // Copies the body one byte at a time until read returns -1 at end of stream.
                    int current = in.read();
                    while (current != -1) {
                        byteStream.write(current);
                        current = in.read();
                    }
                } catch (IOException e) {
                    resultToDisplay = "Failed to read Response";
                    urlConnection.disconnect();
                    return resultToDisplay;
                }
                // Decodes the collected bytes with the platform default charset.
                resultToDisplay = byteStream.toString();
            } else {
                resultToDisplay = "Request failed!";
            }
            urlConnection.disconnect();
            return resultToDisplay;
        }

        protected void showArenaInfo(String response) {
            findViewById(R.id.arenaloadingpanel).setVisibility(View.GONE);
            Log.e("BLA", response);

            // Every error message from fetchArenaInfo is longer than 5 characters, so it reaches
            // the JSONObject constructor. It fails to parse there and ends in the catch with
            // nothing shown. Replies of 5 characters or fewer are dropped silently, with the
            // loading panel already hidden.
            if (response.length() > 5) {
                try {
                    JSONObject data = new JSONObject(response);

                    // Both values go through formatNumber, so "1234" is shown as "1.234".
                    String arank = formatNumber(data.getString("arank"));
                    String arep = formatNumber(data.getString("arenarep"));
                    String attleft = data.getString("attleft");

                    TextView statText;
                    statText = findViewById(R.id.txtARep);
                    statText.setText(arep);
                    statText = findViewById(R.id.txtAAttacks);
                    // The attack allowance is shown against a fixed total of 5.
                    statText.setText(attleft + "/5");
                    statText = findViewById(R.id.txtARank);
                    statText.setText(arank);
                    statText = findViewById(R.id.txtWinCount);
                    statText.setText(data.getString("wincount"));
                    statText = findViewById(R.id.txtLoseCount);
                    statText.setText(data.getString("losecount"));

                    // Every array is sized to the rivals array, so an empty "data" gives
                    // zero-length arrays and an empty list. A missing key in any rival object
                    // throws into the catch after some fields have already been replaced.
                    JSONArray rivalsdata = data.getJSONArray("data");
                    usernames = new String[rivalsdata.length()];
                    scores = new String[rivalsdata.length()];
                    elos = new String[rivalsdata.length()];
                    onlineStates = new String[rivalsdata.length()];
                    wins = new String[rivalsdata.length()];
                    loses = new String[rivalsdata.length()];
                    targets = new String[rivalsdata.length()];
                    for (int i = 0; i < rivalsdata.length(); i++) {
                        JSONObject c = rivalsdata.getJSONObject(i);
                        usernames[i] = c.getString("username");
                        scores[i] = c.getString("score");
                        elos[i] = c.getString("elo");
                        onlineStates[i] = c.getString("online");
                        wins[i] = c.getString("wins");
                        loses[i] = c.getString("lose");
                        targets[i] = c.getString("target");
                    }

                    // The adapter gets four of the seven arrays. The wins, loses and targets
                    // arrays are read only by the click listener below.
                    rivalAdapter = new ArenaListAdapter(ArenaActivity.this, usernames, scores, elos, onlineStates);
                    rivalList = findViewById(R.id.listArenaRivals);
                    rivalList.setAdapter(rivalAdapter);

                    rivalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            TextView rivalUsername = findViewById(R.id.txtAttUsername);
                            rivalUsername.setText(usernames[position]);
                            TextView rivalScore = findViewById(R.id.txtAttStr);
                            // scores[position] must be a decimal integer string for formatNumber.
                            rivalScore.setText(formatNumber(scores[position]));
                            TextView rivalWins = findViewById(R.id.txtAttWins);
                            rivalWins.setText(wins[position]);
                            TextView rivalLoses = findViewById(R.id.txtAttLoses);
                            rivalLoses.setText(loses[position]);

                            findViewById(R.id.rltArenaAttack).setVisibility(View.VISIBLE);
                            TextView log = findViewById(R.id.txtArenaLog);
                            log.setText("[ Press Attack to connect ]");
                            // The stored value comes from the rival's "target" field, not its
                            // username, so that value is what the attack request identifies the
                            // rival by.
                            selectedTarget = targets[position];
                        }
                    });

                } catch (JSONException e) {
                    // Nothing is rolled back here: stat views and arrays set before the failing
                    // key keep their new values.
                    Log.e("ERROR", "EEE");
                }
            }
        }
    }

    /**
     * Uses the same fetch steps and error messages as ArenaInfoTask, but calls the attack script
     * with op "target".
     */
    class AttackTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAttack((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAttackResult((String) result);
        }

        protected String fetchAttack(String... params) {
            String op = "target";
            // params[0] is the selectedTarget passed from the attack button.
            String value = params[0];
            String script = "vh_arenaAttack.php";
            String link = ApiUrlBuilder.buildUrl(getApplicationContext(), op, value, script);
            String resultToDisplay;

            URL url;
            try {
                url = new URL(link);
            } catch (MalformedURLException e1) {
                resultToDisplay = "URL isn't valid";
                return resultToDisplay;
            }

            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                resultToDisplay = "Failed to open Connection";
                return resultToDisplay;
            }

            int responseCode;
            try {
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                resultToDisplay = "Failed to get Response Code";
                urlConnection.disconnect();
                return resultToDisplay;
            }

            InputStream in;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (IOException e) {
                    resultToDisplay = "Failed to get API Response";
                    urlConnection.disconnect();
                    return resultToDisplay;
                }

                try {
                    int current = in.read();
                    while (current != -1) {
                        byteStream.write(current);
                        current = in.read();
                    }
                } catch (IOException e) {
                    resultToDisplay = "Failed to read Response";
                    urlConnection.disconnect();
                    return resultToDisplay;
                }
                resultToDisplay = byteStream.toString();
            } else {
                resultToDisplay = "Request failed!";
            }

            urlConnection.disconnect();
            return resultToDisplay;
        }

        protected void showAttackResult(String response) {
            Log.e("BLA", response);
            // The same length rule applies here as in showArenaInfo, but a reply that fails to parse
            // is handled like an unknown result. The shared stats are refreshed before result is
            // checked, so they update whatever the outcome.
            if (response.length() > 5) {
                try {
                    JSONObject data = new JSONObject(response);
                    // "result" is read first, so a reply without it goes straight to the catch
                    // before any stat view changes.
                    String result = data.getString("result");

                    String arank = formatNumber(data.getString("arank"));
                    String arep = formatNumber(data.getString("arenarep"));
                    String attleft = data.getString("attleft");

                    TextView statText;
                    statText = findViewById(R.id.txtARep);
                    statText.setText(arep);
                    statText = findViewById(R.id.txtAAttacks);
                    statText.setText(attleft + "/5");
                    statText = findViewById(R.id.txtARank);
                    statText.setText(arank);
                    statText = findViewById(R.id.txtWinCount);
                    statText.setText(data.getString("wincount"));
                    statText = findViewById(R.id.txtLoseCount);
                    statText.setText(data.getString("losecount"));

                    // Only the codes "0", "1", "2" and "4" are handled. Any other value, "3"
                    // included, falls to the final else.
                    if (result.equals("0")) {
                        TextView log = findViewById(R.id.txtArenaLog);
                        log.append("\n[ + ] Connected!" +
                                "\n[ + ] Success!\n[ + ] Reputation: " + data.getString("winelo"));

                        findViewById(R.id.btnArenaAttack).setVisibility(View.VISIBLE);
                    } else if (result.equals("1")) {
                        TextView log = findViewById(R.id.txtArenaLog);
                        log.append("\n[ + ] Connected!\n[ - ] Attack failed!" +
                                "\n[ - ] Reputation: " + data.getString("winelo"));

                        findViewById(R.id.btnArenaAttack).setVisibility(View.VISIBLE);
                    } else if (result.equals("2")) {
                        TextView log = findViewById(R.id.txtArenaLog);
                        // Unlike the other branches, this one reads no extra keys.
                        log.append("\n[ - ] Not connected!\n[ - ] No attacks left, try again in 5 min.");
                        findViewById(R.id.btnArenaAttack).setVisibility(View.VISIBLE);

                    } else if (result.equals("4")) {
                        TextView log = findViewById(R.id.txtArenaLog);
                        // "left" is a count of seconds, and formatDuration turns a value such as
                        // "90" into "1m 30s.".
                        String left = data.getString("left");
                        log.append("\n[ + ] Connected!\n[ - ] Attack failed!" +
                                "\n[ - ] You already attacked this target." +
                                "\n[ - ] Try again in " + formatDuration(left));
                        findViewById(R.id.btnArenaAttack).setVisibility(View.VISIBLE);

                    } else {
                        // Besides the toast, this branch closes the attack panel, so the player
                        // must tap a row again to retry.
                        Toast.makeText(getApplicationContext(), "An error occured.", Toast.LENGTH_SHORT).show();
                        findViewById(R.id.btnArenaAttack).setVisibility(View.VISIBLE);
                        findViewById(R.id.rltArenaAttack).setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // Same toast, button and panel handling as the unknown-result branch above.
                    Log.e("ERROR", "EEE");
                    Toast.makeText(getApplicationContext(), "An error occured.", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.btnArenaAttack).setVisibility(View.VISIBLE);
                    findViewById(R.id.rltArenaAttack).setVisibility(View.GONE);
                }
            }
        }
    }
}
