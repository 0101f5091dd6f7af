package org.obbefen.dev.obbefen;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for looking up a cluster by tag and starting a DDoS against it. Opening it also loads any
 * attack already running. Each server call is its own AsyncTask, so the views are only touched in
 * onPostExecute, on the UI thread.
 */
public class ClusterAttackCenter extends android.support.v7.app.AppCompatActivity {

    public String userName;
    public String password;
    public String selectedClusterTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cluster_attack_center);
        // Login values come from the shared login store and fall back to "" when the keys are
        // absent.
        SharedPreferences loginStorage = getSharedPreferences("loginData.xml", MODE_PRIVATE);
        this.userName = loginStorage.getString("strUser", "");
        this.password = loginStorage.getString("strPass", "");

        Button searchTag = findViewById(R.id.btnSearchTag);
        searchTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText targetTag = findViewById(R.id.txtTargetTag);
                String searchString = targetTag.getText().toString();
                // Tags shorter than two characters never reach the server; the user gets a toast
                // instead.
                if (searchString.length() >= 2) {
                    new ClusterTagScanTask().execute(new String[]{searchString});
                }
                else {
                    Toast.makeText(getApplicationContext(), "Please enter a valid Cluster Tag.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button startDDoS = findViewById(R.id.btnStartDDoS);
        startDDoS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedClusterTag is set only by a scan that returned result "0". The attack
                // therefore targets the last cluster shown in the info panel, not whatever is
                // typed in the field now.
                if (!selectedClusterTag.equals("")) {
                    new DDoSStartTask().execute(new String[]{selectedClusterTag});
                }
            }
        });

        // Runs on every onCreate, so the active-attack panel matches server state each time the
        // screen opens.
        new AttackCenterInfoTask().execute(new String[0]);

    }


    /**
     * Raw AsyncTask, so params arrive as Object[] and are cast to String[]. Callers must pass a
     * String[] with the tag at index 0.
     */
    class ClusterTagScanTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestClusterTagScan((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showClusterTagScan((String)result);
        }


        /**
         * Returns either the response body or one of the fixed error strings. error is reassigned
         * before each step, so an IOException reports the last step reached. For example, a
         * failure inside getResponseCode returns "Failed to get Response Code".
         */
        protected String requestClusterTagScan(String... tags) {
            String error = "Failed to open Connection";
            // The typed tag is sent under the parameter name "ctag" to the scan endpoint.
            String urlStr = ApiUrlBuilder.buildUrl(getApplicationContext(), "ctag", tags[0], "vh_scanTag.php");
            URL uri = null;
            try {
                uri = new URL(urlStr);
            } catch (MalformedURLException e2) {
                error = "URL isn't valid";
                return error;
            }
            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) uri.openConnection();
                error = "Failed to get Response Code";
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    error = "Failed to get API Response";
                    // read the output from the server
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    error = "Failed to read Response";
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // Copies the body one byte at a time. The BufferedInputStream keeps this from
                    // reading the socket per byte. bo.toString() decodes with the platform default
                    // charset.
                    int i = in.read();
                    while (i != -1) {
                        bo.write(i);
                        i = in.read();
                    }
                    return bo.toString();
                } else {
                    error = "Request failed!";
                    return error;
                }
            } catch (IOException e) {
                return error;
            }
        }

        /**
         * Results of 10 characters or fewer only get the generic toast. Longer text that is not
         * JSON, which includes most of the fixed error strings (15 to 27 characters), ends in the
         * JSONException catch and only prints a stack trace. Recognised codes are "0" (show
         * cluster), "1" (not found) and "3" (server message in sMSG). Any other code changes
         * nothing.
         */
        protected void showClusterTagScan (String result) {

            if (result.length() > 10) {
                try {
                    JSONObject resultJson = new JSONObject(result);

                    String resultCode = resultJson.getString("result");
                    if (resultCode.equals("0")) {
                        // All five getString calls run before any view is touched. A missing key
                        // throws JSONException, which leaves the panel and selectedClusterTag
                        // unchanged.
                        String cMembers = resultJson.getString("members");
                        String cScore = resultJson.getString("ascore");
                        String cSuccess = resultJson.getString("ddoschance");
                        String cName = resultJson.getString("cname");
                        String cTag = resultJson.getString("ctag");
                        // The stored tag is the one the server returned, not the typed search
                        // text.
                        selectedClusterTag = cTag;

                        TextView members = findViewById(R.id.txtCMembers);
                        members.setText(cMembers);
                        TextView cScoreTxt = findViewById(R.id.txtCScore);
                        cScoreTxt.setText(cScore);
                        TextView cTagTxt = findViewById(R.id.txtCTag);
                        cTagTxt.setText(cTag);
                        TextView cNameTxt = findViewById(R.id.txtCName);
                        cNameTxt.setText(cName);
                        TextView successTxt = findViewById(R.id.txtCSuccess);
                        successTxt.setText(cSuccess);

                        // The panel becomes visible only after all five fields are filled.
                        findViewById(R.id.lytClusterInfo).setVisibility(View.VISIBLE);
                    }
                    if (resultCode.equals("1")) {
                        Toast.makeText(getApplicationContext(), "Cluster not found.", Toast.LENGTH_LONG).show();
                    }
                    if (resultCode.equals("3")) {
                        String statusMessage = resultJson.getString("sMSG");
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Fetches the state of the attack the user's cluster is currently running, if any.
     */
    class AttackCenterInfoTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestAttackCenterInfo((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAttackCenterInfo((String)result);
        }


        protected String requestAttackCenterInfo(String... params) {
            String error = "Failed to open Connection";
            // Empty parameter name and value; only the endpoint differs from the other requests.
            String urlStr = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_attackCenterInfo.php");
            URL uri = null;
            try {
                uri = new URL(urlStr);
            } catch (MalformedURLException e2) {
                error = "URL isn't valid";
                return error;
            }
            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) uri.openConnection();
                error = "Failed to get Response Code";
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    error = "Failed to get API Response";
                    // read the output from the server
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    error = "Failed to read Response";
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int i = in.read();
                    while (i != -1) {
                        bo.write(i);
                        i = in.read();
                    }
                    return bo.toString();
                } else {
                    error = "Request failed!";
                    return error;
                }
            } catch (IOException e) {
                return error;
            }
        }

        protected void showAttackCenterInfo (String result) {
            // Logs the full response at error level under the tag "HH".
            Log.e("HH", result);
            // A response of 10 characters or fewer hides the active-attack panel. Only result "0"
            // shows it, so other codes leave the panel as the layout defines it.
            if (result.length() > 10) {
                try {
                    JSONObject resultJson = new JSONObject(result);

                    String resultCode = resultJson.getString("result");
                    if (resultCode.equals("0")) {
                        // The four values are read before any view is set, so a missing key leaves
                        // the panel untouched.
                        String timeLeft = resultJson.getString("left");
                        String ddosReward = resultJson.getString("reward");
                        String cName = resultJson.getString("cname");
                        String cTag = resultJson.getString("ctag");

                        TextView nameTxt = findViewById(R.id.txtDTName);
                        // Shows the name followed by the tag, e.g. cname "Alpha" and ctag "AB"
                        // give "Alpha (AB)".
                        nameTxt.setText(cName + " (" + cTag + ")");
                        TextView stolenTxt = findViewById(R.id.txtDTStolen);
                        stolenTxt.setText(ddosReward);
                        TextView leftTxt = findViewById(R.id.txtDTLeft);
                        leftTxt.setText(timeLeft);

                        findViewById(R.id.lytDDoSActive).setVisibility(View.VISIBLE);
                    }
                    if (resultCode.equals("3")) {
                        String statusMessage = resultJson.getString("sMSG");
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                findViewById(R.id.lytDDoSActive).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Starts an attack on the tag chosen by the last successful scan.
     */
    class DDoSStartTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestDDoSStart((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDDoSStartResult((String)result);
        }

        protected String requestDDoSStart(String... tags) {
            String error = "Failed to open Connection";
            String urlStr = ApiUrlBuilder.buildUrl(getApplicationContext(), "ctag", tags[0], "vh_startDDoS.php");
            URL uri = null;
            try {
                uri = new URL(urlStr);
            } catch (MalformedURLException e2) {
                error = "URL isn't valid";
                return error;
            }
            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) uri.openConnection();
                error = "Failed to get Response Code";
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    error = "Failed to get API Response";
                    // read the output from the server
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    error = "Failed to read Response";
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int i = in.read();
                    while (i != -1) {
                        bo.write(i);
                        i = in.read();
                    }
                    return bo.toString();
                } else {
                    error = "Request failed!";
                    return error;
                }
            } catch (IOException e) {
                return error;
            }
        }

        /**
         * The result codes are mutually exclusive string values, so at most one branch runs even
         * though they are separate ifs. "0" fills the same active-attack panel as
         * AttackCenterInfoTask does. Unlisted codes do nothing.
         */
        protected void showDDoSStartResult (String result) {
            if (result.length() > 10) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String resultCode = resultJson.getString("result");

                    if (resultCode.equals("0")) {
                        // The success toast is shown before the fields are read. If one of them is
                        // missing, the toast still appears but the panel stays hidden.
                        Toast.makeText(getApplicationContext(), "Success! DDoS Attack is running.", Toast.LENGTH_SHORT).show();

                        String timeLeft = resultJson.getString("left");
                        String ddosReward = resultJson.getString("reward");
                        String cName = resultJson.getString("cname");
                        String cTag = resultJson.getString("ctag");
                        TextView nameTxt = findViewById(R.id.txtDTName);
                        nameTxt.setText(cName + " (" + cTag + ")");
                        TextView stolenTxt = findViewById(R.id.txtDTStolen);
                        stolenTxt.setText(ddosReward);
                        TextView leftTxt = findViewById(R.id.txtDTLeft);
                        leftTxt.setText(timeLeft);

                        findViewById(R.id.lytDDoSActive).setVisibility(View.VISIBLE);
                    }
                    if (resultCode.equals("1")) {
                        Toast.makeText(getApplicationContext(), "Cluster not found.", Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode.equals("3")) {
                        String statusMessage = resultJson.getString("sMSG");
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode.equals("4")) {
                        Toast.makeText(getApplicationContext(), "Permission denied. You need to be a (Co-)Leader.", Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode.equals("2")) {
                        Toast.makeText(getApplicationContext(), "Your Cluster is already running a DDoS Attack!", Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode.equals("5")) {
                        Toast.makeText(getApplicationContext(), "DDoS is on cooldown. Try again later!", Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode.equals("6")) {
                        Toast.makeText(getApplicationContext(), "This target is already under attack!", Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode.equals("7")) {
                        Toast.makeText(getApplicationContext(), "DDoS Attack blocked!", Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode.equals("8")) {
                        Toast.makeText(getApplicationContext(), "You already tried to attack this Cluster! Try again later.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "An error occured.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
