/*
 * Screen that shows a cluster's network and DDoS protection levels, its bank balance and the cost
 * of raising each level by 1 or 10, and lets the user buy those upgrades. On creation it starts a
 * ClusterInfoTask to load the figures, and each of the four buttons starts a new UpgradeTask with
 * a target ("1" network, "2" DDoS) and a count ("1" or "10"). Both tasks make a blocking HTTP
 * request on a worker thread. They return either the response body or a short failure message,
 * then parse it on the UI thread and fill the same TextViews. The shared loading panel is shown
 * before each request and hidden when its result has been handled.
 */
package org.obbefen.dev.obbefen;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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

public class ClusterSystem extends android.support.v7.app.AppCompatActivity {

    /**
     * Filled in onCreate from the "strUser" and "strPass" preference keys, and set to "" when a
     * key is absent.
     */
    public String username;
    public String password;

    /**
     * Raw AsyncTask: execute is called with a String[], which Java passes as the varargs array
     * itself, so doInBackground receives a String[] and the cast on the next line succeeds.
     */
    class ClusterInfoTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] values){
            String info = requestClusterInfo((String[]) values);

            return info;
        }

        @Override
        protected void onPostExecute(Object responseData){
            showClusterInfo((String) responseData);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; showClusterInfo hides the panel again
            // on every path.
            ClusterSystem.this.findViewById(R.id.loadingPanel0900).setVisibility(View.VISIBLE);
        }

        /**
         * Returns the body on HTTP 200, otherwise a fixed message. content is set to a new message
         * before each step that can fail, so an early return names the step that failed, e.g. an
         * IOException inside getInputStream returns "Failed to get API Response".
         */
        protected String requestClusterInfo(String ...entries){
            String apiurl = ApiUrlBuilder.buildUrl(ClusterSystem.this.getApplicationContext(), "", "", "vh_clusterSystem.php");

            String content = "URL isn't valid";
            URL url = null;

            try {
                url = new URL(apiurl);
            } catch (MalformedURLException e) {
                return content;
            }

            content = "Failed to open Connection";
            HttpURLConnection urlConnection;
            int responseCode = 0;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                content = "Failed to get Response Code";
                // getResponseCode sends the request and waits for the status, so network failures
                // surface here and return "Failed to get Response Code".
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                return content;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if(responseCode == HttpURLConnection.HTTP_OK) {
                content = "Failed to get API Response";
                try{
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    content = "Failed to read Response";
                    // Reads one byte at a time until read returns -1 at end of stream; the
                    // BufferedInputStream keeps these single-byte reads from each hitting the
                    // socket.
                    int c = in.read();
                    while ( c != -1 ) {
                        baos.write(c);
                        c = in.read();
                    }
                }catch(IOException e){
                    // The connection is released before the early return, as it is on the normal
                    // path below.
                    urlConnection.disconnect();
                    return content;
                }

                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                content = baos.toString();
            }
            else {
                // Any status other than 200, such as 404 or 500, gives this message without the
                // body being read.
                content = "Request failed!";
            }

            urlConnection.disconnect();
            return content;
        }

        protected void showClusterInfo(String info){
            // Replies of 10 characters or fewer get the generic error toast. The local failure
            // messages are all longer, so they reach the parser and end in the JSONException
            // branch, which shows the same toast.
            if(info.length() > 10) {
                try {
                    JSONObject json = new JSONObject(info);
                    String rescode = json.getString("result");
                    // On "0" every one of the seven keys must be present. "internet", "fw" and
                    // "newmoney" are read before any view changes, but "cn1" to "cd10" are read
                    // inline, so a missing "cd10" throws JSONException after five views have
                    // already been updated.
                    if(rescode.equals("0")) {

                        String networkLevel = json.getString("internet");
                        String ddosLevel = json.getString("fw");
                        String money = json.getString("newmoney");

                        TextView txtDDoSLevel = ClusterSystem.this.findViewById(R.id.txtDDoSLevel);
                        txtDDoSLevel.setText("DDoS Protection Level: " + ddosLevel);
                        TextView txtNetworkLevel = ClusterSystem.this.findViewById(R.id.txtNetworkLevel);
                        txtNetworkLevel.setText("Network Level: " + networkLevel);
                        TextView txtClusterBank = ClusterSystem.this.findViewById(R.id.txtClusterBank);
                        txtClusterBank.setText("$" + formatAmount(money));
                        TextView txtNetworkCost1 = ClusterSystem.this.findViewById(R.id.txtNetworkCost1);
                        txtNetworkCost1.setText("$" + formatAmount(json.getString("cn1")));
                        TextView txtNetworkCost10 = ClusterSystem.this.findViewById(R.id.txtNetworkCost10);
                        txtNetworkCost10.setText("$" + formatAmount(json.getString("cn10")));
                        TextView txtDDoSCost1 = ClusterSystem.this.findViewById(R.id.txtDDoSCost1);
                        txtDDoSCost1.setText("$" + formatAmount(json.getString("cd1")));
                        TextView txtDDoSCost10 = ClusterSystem.this.findViewById(R.id.txtDDoSCost10);
                        txtDDoSCost10.setText("$" + formatAmount(json.getString("cd10")));

                    }
                    // The result checks are independent ifs, so at most one matches, and any other
                    // code such as "3" shows nothing.
                    if(rescode.equals("1")) {
                        Toast.makeText(ClusterSystem.this.getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
                    }
                    if(rescode.equals("2")) {
                        Toast.makeText(ClusterSystem.this.getApplicationContext(), "Not enough money.", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ClusterSystem.this.getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(ClusterSystem.this.getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
            }

            // Reached after success, error toasts and the JSONException branch alike, so the panel
            // never stays visible after a result is handled.
            ClusterSystem.this.findViewById(R.id.loadingPanel0900).setVisibility(View.GONE);
        }
    }

    /**
     * Same request pipeline as ClusterInfoTask, but it sends the chosen target and count and
     * reports which upgrade succeeded.
     */
    class UpgradeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] values){
            String info = requestUpgrade((String[]) values);

            return info;
        }

        @Override
        protected void onPostExecute(Object responseData){
            showUpgradeResult((String) responseData);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shares the panel with ClusterInfoTask, so whichever task finishes first hides it
            // even if the other is still running.
            ClusterSystem.this.findViewById(R.id.loadingPanel0900).setVisibility(View.VISIBLE);
        }

       protected String requestUpgrade(String ...entries) {
           // Needs at least two entries, or entries[1] throws ArrayIndexOutOfBoundsException. The
           // values are joined with "::::" to match the key names, e.g. {"2", "10"} becomes
           // "2::::10" alongside "what::::cnt".
           String apiurl = ApiUrlBuilder.buildUrl(ClusterSystem.this.getApplicationContext(), "what::::cnt", entries[0] + "::::" + entries[1], "vh_upgradeClusterSoftware.php");

           String content = "URL isn't valid";
           URL url = null;

           try {
               url = new URL(apiurl);
           } catch (MalformedURLException e) {
               return content;
           }

           content = "Failed to open Connection";
           HttpURLConnection urlConnection;
           int responseCode = 0;
           try {
               urlConnection = (HttpURLConnection) url.openConnection();
               content = "Failed to get Response Code";
               responseCode = urlConnection.getResponseCode();
           } catch (IOException e) {
               return content;
           }

           // From here on the flow is identical to requestClusterInfo: read the body on HTTP 200,
           // otherwise return "Request failed!".
           ByteArrayOutputStream baos = new ByteArrayOutputStream();

           if (responseCode == HttpURLConnection.HTTP_OK) {
               content = "Failed to get API Response";
               try {
                   InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                   content = "Failed to read Response";
                   int c = in.read();
                   while (c != -1) {
                       baos.write(c);
                       c = in.read();
                   }
               } catch (IOException e) {
                   urlConnection.disconnect();
                   return content;
               }

               content = baos.toString();
           } else {
               content = "Request failed!";
           }

           urlConnection.disconnect();
           return content;
       }

        /**
         * Uses the same length check and result codes as showClusterInfo, plus "3" for a
         * permission refusal.
         */
        protected void showUpgradeResult(String info){
            if(info.length() > 10) {
                try {
                    JSONObject json = new JSONObject(info);
                    String rescode = json.getString("result");
                    if(rescode.equals("0")) {

                        String target = json.getString("what");

                        // Only "1" is reported as a network upgrade; any other value of "what"
                        // gets the DDoS message.
                        if(target.equals("1")) {
                            Toast.makeText(ClusterSystem.this.getApplicationContext(), "Network was upgraded successfuly.", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(ClusterSystem.this.getApplicationContext(), "DDoS Protection was upgraded successfuly.", Toast.LENGTH_SHORT).show();

                        }

                        // A successful upgrade reply carries the same fields as the info reply, so
                        // the screen is refreshed without a second request.
                        String networkLevel = json.getString("internet");
                        String ddosLevel = json.getString("fw");
                        String money = json.getString("newmoney");

                        TextView txtDDoSLevel = ClusterSystem.this.findViewById(R.id.txtDDoSLevel);
                        txtDDoSLevel.setText("DDoS Protection Level: " + ddosLevel);
                        TextView txtNetworkLevel = ClusterSystem.this.findViewById(R.id.txtNetworkLevel);
                        txtNetworkLevel.setText("Network Level: " + networkLevel);
                        TextView txtClusterBank = ClusterSystem.this.findViewById(R.id.txtClusterBank);
                        txtClusterBank.setText("$" + formatAmount(money));
                        TextView txtNetworkCost1 = ClusterSystem.this.findViewById(R.id.txtNetworkCost1);
                        txtNetworkCost1.setText("$" + formatAmount(json.getString("cn1")));
                        TextView txtNetworkCost10 = ClusterSystem.this.findViewById(R.id.txtNetworkCost10);
                        txtNetworkCost10.setText("$" + formatAmount(json.getString("cn10")));
                        TextView txtDDoSCost1 = ClusterSystem.this.findViewById(R.id.txtDDoSCost1);
                        txtDDoSCost1.setText("$" + formatAmount(json.getString("cd1")));
                        TextView txtDDoSCost10 = ClusterSystem.this.findViewById(R.id.txtDDoSCost10);
                        txtDDoSCost10.setText("$" + formatAmount(json.getString("cd10")));

                    }
                    if(rescode.equals("1")) {
                        Toast.makeText(ClusterSystem.this.getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
                    }
                    if(rescode.equals("2")) {
                        Toast.makeText(ClusterSystem.this.getApplicationContext(), "Not enough money.", Toast.LENGTH_LONG).show();
                    }
                    // This code is handled only for upgrades; showClusterInfo ignores it.
                    if(rescode.equals("3")) {
                        Toast.makeText(ClusterSystem.this.getApplicationContext(), "Upgrade failed! Permission denied. You need to be a (Co-)Leader.", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ClusterSystem.this.getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(ClusterSystem.this.getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
            }
            // Hidden after every branch, matching the show in onPreExecute.
            ClusterSystem.this.findViewById(R.id.loadingPanel0900).setVisibility(View.GONE);
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.activity_cluster_system);

        // MODE_PRIVATE limits the preferences file to this app.
        SharedPreferences prefs = ClusterSystem.this.getSharedPreferences("loginData.xml", MODE_PRIVATE);

        username = prefs.getString("strUser", "");
        password = prefs.getString("strPass", "");

        // Button ids map to the arguments: the Network buttons send target "1" and the DDoS
        // buttons send target "2", each with count "1" or "10".
        Button btnUpNetwork1 = findViewById(R.id.btnUpNetwork1);
        btnUpNetwork1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String target = "1";
                String count = "1";
                UpgradeTask upgradeTask = new UpgradeTask();
                // A new task is created on each click because an AsyncTask instance can be
                // executed only once; a second execute throws IllegalStateException.
                upgradeTask.execute(new String[]{target, count});
            }
        });

        Button btnUpNetwork10 = findViewById(R.id.btnUpNetwork10);
        btnUpNetwork10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String target = "1";
                String count = "10";
                UpgradeTask upgradeTask = new UpgradeTask();
                upgradeTask.execute(new String[]{target, count});
            }
        });

        Button btnUpDDoS1 = findViewById(R.id.btnUpDDoS1);
        btnUpDDoS1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String target = "2";
                String count = "1";
                UpgradeTask upgradeTask = new UpgradeTask();
                upgradeTask.execute(new String[]{target, count});
            }
        });

        Button btnUpDDoS10 = findViewById(R.id.btnUpDDoS10);
        btnUpDDoS10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String target = "2";
                String count = "10";
                UpgradeTask upgradeTask = new UpgradeTask();
                upgradeTask.execute(new String[]{target, count});
            }
        });

        // The initial load starts after the listeners are attached, with an empty argument array.
        ClusterInfoTask clusterInfoTask = new ClusterInfoTask();
        clusterInfoTask.execute(new String[]{});

	}

    // Formats a number with "." as the thousands separator
    public String formatAmount(String amount){
        // "%,d" groups with commas (US locale, whatever the device's), e.g. "1234567" becomes
        // "1,234,567" and then "1.234.567". Non-numeric input throws NumberFormatException.
        String num = String.format(Locale.US, "%,d", Long.parseLong(amount));
        // Swaps the grouping commas for dots; the result has no decimal part because "%,d" formats
        // whole numbers only.
        String num2 = num.replace(",", ".");
        return num2;
    }
	
}
