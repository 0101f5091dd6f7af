/*
 * Shows the player's cluster screen and sends cluster actions to a server over HTTP. Each action
 * is an AsyncTask inner class. Its doInBackground builds a URL with ApiUrlBuilder and reads the
 * response body as text. Its onPostExecute then turns that text, either a short code or JSON, into
 * view changes and toasts on the UI thread. onResume and the refresh button load cluster data,
 * while the buttons wired in onCreate start the create, join, leave and message tasks. Login
 * values come from the same private preferences file that the create and message tasks write to.
 */
package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

/**
 * The public fields hold screen state shared by the click listeners in onCreate and by the inner
 * task classes, which reach them through the enclosing instance.
 */
public class ClusterActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Read from the strUser preference in onCreate and again in each onResume; the message task
     * uses it to label the message it echoes after a successful send.
     */
    public String userName = "";
    public String password = "";
    /**
     * Starts empty and is set only to "1" by a successful create or "0" by a successful leave.
     * updateClusterLayout treats only "0" as having no cluster, so the initial empty value selects
     * the member layout.
     */
    public String clusterId = "";
    public String statusText = "";
    /**
     * Set by the send button just before ClusterMessageTask runs, because that task's
     * onPostExecute echoes this text rather than anything from the server response.
     */
    public String lastMessage = "";
    String[] firstColumn = null;
    String[] secondColumn = null;
    String[] thirdColumn = null;

    @Override
    public void onResume() {
        // Android calls onResume after onCreate on first start and again on every return to this
        // screen, such as coming back from the member or attack lists.
        super.onResume();

        // reload login data
        SharedPreferences data = getSharedPreferences("loginData.xml", MODE_PRIVATE);
        // Read again here so the fields match the preferences as they stand at each resume.
        this.userName       = data.getString("strUser", "");
        this.password       = data.getString("strPass", "");

        // A fresh task is needed on each call because an AsyncTask instance can be executed only
        // once.
        ClusterDataTask dataTask = new ClusterDataTask();
        dataTask.execute("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which return null until the layout is set.
        setContentView(R.layout.activity_cluster);

        // set fullscreen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // get preferences
        SharedPreferences data = getSharedPreferences("loginData.xml", MODE_PRIVATE);
        this.userName       = data.getString("strUser", "");
        this.password       = data.getString("strPass", "");

        // action listeners
        ImageButton refreshBtn = this.findViewById(R.id.btnReloadCluster);
        // Each click builds a new ClusterDataTask, since a task instance cannot be executed twice.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClusterDataTask dataTask = new ClusterDataTask();
                dataTask.execute("");
            }
        });

        // The four panels below open other screens; when the user returns, onResume fetches the
        // cluster data again.
        LinearLayout showMembers = this.findViewById(R.id.lytShowMembers);
        showMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the cluster member list
                Intent startIntent = new Intent(getApplicationContext(), ClusterMemberActivity.class);
                startActivity(startIntent);
            }
        });

        LinearLayout showRequests = this.findViewById(R.id.lytShowRequests);
        showRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the cluster requests list
                Intent startIntent = new Intent(getApplicationContext(), ClusterRequestsActivity.class);
                startActivity(startIntent);
            }
        });

        LinearLayout showSystem = this.findViewById(R.id.lytShowSystem);
        showSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the cluster system list
                Intent startIntent = new Intent(getApplicationContext(), ClusterSystem.class);
                startActivity(startIntent);
            }
        });

        LinearLayout showAttacks = this.findViewById(R.id.lytShowAttacks);
        showAttacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the cluster attack list
                Intent startIntent = new Intent(getApplicationContext(), ClusterAttackCenter.class);
                startActivity(startIntent);
            }
        });

        Button createCluster = findViewById(R.id.btnCreateCluster);
        createCluster.setEnabled(true);
        createCluster.setClickable(true);
        createCluster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText tagField           = findViewById(R.id.txtNewClusterTag);
                EditText nameField          = findViewById(R.id.txtNewClusterName);
                String tagString            = tagField.getText().toString();
                String nameString           = nameField.getText().toString();

                // Both fields must be non-empty; if either is empty the click does nothing and
                // shows no message.
                if (!tagString.equals("") && !nameString.equals(""))
                {
                    ClusterCreateTask createTask = new ClusterCreateTask();
                    // Name goes first and tag second, matching params[0] and params[1] in
                    // ClusterCreateTask.doInBackground.
                    createTask.execute(nameString, tagString);
                }
            }
        });

        Button sendClusterRequest = findViewById(R.id.btnRequestJoin);
        sendClusterRequest.setEnabled(true);
        sendClusterRequest.setClickable(true);
        sendClusterRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText nameField  = findViewById(R.id.txtRequestThisCluster);
                String nameString   = nameField.getText().toString();

                // An empty name makes the click do nothing.
                if (!nameString.equals(""))
                {
                    ClusterJoinTask joinTask = new ClusterJoinTask();
                    joinTask.execute(nameString);
                }
            }
        });

        Button btnCLeave = findViewById(R.id.btnClusterLeave);
        btnCLeave.setEnabled(true);
        btnCLeave.setClickable(true);
        btnCLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ClusterActivity.this);
                // The dialog can't be dismissed by back or an outside tap, so only Yes or No
                // closes it.
                builder.setCancelable(false);
                builder.setMessage("Are you sure to leave this cluster? You wont be able to join another for 12 hours.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClusterLeaveTask leaveTask = new ClusterLeaveTask();
                        // Runs with no arguments; ClusterLeaveTask reads no params.
                        leaveTask.execute();
                    }
                });
                builder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        });

        Button sendMsg = findViewById(R.id.btnMsgSend);
        sendMsg.setEnabled(true);
        sendMsg.setClickable(true);
        sendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText msgField   = findViewById(R.id.txtClusterMessage);
                String msgString    = msgField.getText().toString();

                // Accepts 2 to 120 characters: "ok" (length 2) is sent, while "a" (length 1) or a
                // 121-character text gets the toast below.
                if (msgString.length() > 1 && msgString.length() < 121)
                {
                    // Stored before execute so the echo in onPostExecute has the text.
                    lastMessage         = msgString;
                    ClusterMessageTask messageTask = new ClusterMessageTask();
                    messageTask.execute(msgString);
                    // The field is cleared only when a send starts; rejected text stays in the
                    // field for editing.
                    msgField.setText("");
                } else {
                    Toast.makeText(getApplicationContext(), "Min 2, max 120 characters!", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Only the exact string "0" shows the create/join layout. Any other value, such as "1" or the
     * initial empty string, shows the member layout. Exactly one of the two layouts is visible
     * after each call.
     */
    public void updateClusterLayout()
    {
        if (clusterId.equals("0")) {
            findViewById(R.id.layNewCluster).setVisibility(View.VISIBLE);
            findViewById(R.id.layGotCluster).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layGotCluster).setVisibility(View.VISIBLE);
            findViewById(R.id.layNewCluster).setVisibility(View.GONE);
        }
    }

    /**
     * Expects a decimal integer string within long range. Anything else, including "", makes
     * parseLong throw NumberFormatException. %,d groups digits with commas (US locale, whatever
     * the device's), so "1234567" gives "1.234.567".
     */
    public String formatNumber(String numStr) {
        String retStr = "";
        // Values under 1000 pass through unchanged, so "950" stays "950", and negatives keep their
        // sign, so "-5000" gives "-5.000".
        retStr = String.format(Locale.US, "%,d", Long.parseLong(numStr)).replace(",", ".");
        return retStr;
    }

    // gets cluster data
    class ClusterDataTask extends AsyncTask<String, Void, String> {
        /**
         * Runs on the UI thread before doInBackground. The loading panel is shared by all five
         * task classes: each one shows it here and hides it when it finishes.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // bring back small loading dialog
            findViewById(R.id.loadingPanel88).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Passes empty key and value strings; the endpoint is chosen by the script name in the
            // last argument.
            String url  = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_ClusterData.php");
            URL api;
            // result is reassigned before each step, so when an exception ends the method early
            // the returned text names the step that failed. For example, an IOException from
            // getResponseCode returns "Failed to get Response Code".
            String result = "URL isn't valid";

            try {
                api = new URL(url);
                result = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) api.openConnection();
                    result = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Any status other than 200 skips reading the body and yields "Request
                    // failed!".
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        result = "Failed to get API Response";
                        try {
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            result = "Failed to read Response";
                            // Reads one byte at a time until read returns -1 at end of stream; the
                            // BufferedInputStream keeps these single-byte reads from each going to
                            // the connection.
                            int data = in.read();
                            while(data != -1) {
                                baos.write(data);
                                data = in.read();
                            }
                            // toString decodes the collected bytes with the platform default
                            // charset.
                            result = baos.toString();
                        } catch (IOException e) {
                            // No api reponse
                            urlConnection.disconnect();
                            return result;
                        }

                    } else {
                        result = "Request failed!";
                    }
                    // Reached after a full read or a non-200 status; the early returns above skip
                    // it, except the inner catch, which disconnects itself.
                    urlConnection.disconnect();

                } catch (IOException e) {
                    // Failed to get Connection Response Code
                    return result;
                }

            } catch (MalformedURLException e) {
                // Didn't open Connection
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs the raw text, whether JSON or one of the step strings from doInBackground.
            Log.e("ELL", result);
            // update layout switch
            if (result.equals("8")) {
                // A response of exactly "8" shows the create/join layout without changing
                // clusterId.
                findViewById(R.id.layNewCluster).setVisibility(View.VISIBLE);
                findViewById(R.id.layGotCluster).setVisibility(View.GONE);
            } else {
                // Results other than "8" that are 20 characters or shorter, such as "Request
                // failed!", skip parsing. Longer error strings, such as "Failed to get Response
                // Code", throw JSONException here. Both keep the layout and say the data could not
                // be loaded.
                if (result.length() > 20) {
                    // has cluster: update layout
                    try {
                        // Every key from "messages" through "blocked" is read before any view
                        // changes, so a missing one leaves the screen untouched. Keys read later,
                        // such as "ddosready" or an entry's "from", can fail after some views are
                        // already set.
                        JSONObject response = new JSONObject(result);
                        JSONArray chat = response.getJSONArray("messages");
                        String clusterName  = response.getString("cName");
                        String clusterTag   = response.getString("cTag");
                        String cMember      = response.getString("cMember");
                        String cMaxMember   = response.getString("cMaxMember");
                        String cLeader      = response.getString("cLeader");
                        String cScore       = response.getString("cScore");
                        String cMoney       = response.getString("cMoney");
                        String cElo         = response.getString("cElo");
                        String cReqs        = response.getString("cReqs");

                        // DDOS Fluff
                        String blocked      = response.getString("blocked");

                        // Any value other than "0" is shown as the blocked text. In that case
                        // "ddosready" is never read, so the response may leave it out.
                        if (!blocked.equals("0"))
                        {
                            // DDOS Blocked
                            ((TextView)findViewById(R.id.txtBLOCKED)).setText(blocked);
                            findViewById(R.id.txtBLOCKED).setVisibility(View.VISIBLE);
                            findViewById(R.id.txtDDOSREADY).setVisibility(View.GONE);
                            findViewById(R.id.txtDDOSCOOLDOWN).setVisibility(View.GONE);
                        } else
                        {
                            String ddosReady = response.getString("ddosready");
                            // "0" shows the ready label; any other value is shown as the cooldown
                            // text. On each path exactly one of the three labels is visible.
                            if (ddosReady.equals("0")) {
                                findViewById(R.id.txtBLOCKED).setVisibility(View.GONE);
                                findViewById(R.id.txtDDOSREADY).setVisibility(View.VISIBLE);
                                findViewById(R.id.txtDDOSCOOLDOWN).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.txtBLOCKED).setVisibility(View.GONE);
                                findViewById(R.id.txtDDOSREADY).setVisibility(View.GONE);
                                ((TextView)findViewById(R.id.txtDDOSCOOLDOWN)).setText(response.getString("ddosready"));
                                findViewById(R.id.txtDDOSCOOLDOWN).setVisibility(View.VISIBLE);
                            }
                        }
                        // DDOS(Service) Fluff -- End

                        TextView ctrName    = findViewById(R.id.txtCName);
                        TextView ctrLeader  = findViewById(R.id.txtCLeader);
                        TextView ctrMember  = findViewById(R.id.txtCMembers);
                        TextView ctrScore   = findViewById(R.id.txtCScore);
                        TextView ctrMoney   = findViewById(R.id.txtCMoney);
                        TextView ctrReqs    = findViewById(R.id.txtClusterReqs);

                        // A tag "AB" and name "Alpha" show as "AB / Alpha".
                        ctrName.setText(clusterTag + " / " + clusterName);
                        ctrLeader.setText(cLeader);
                        // Shown as count over limit, so "4" and "10" give "4/10".
                        ctrMember.setText(cMember + "/" + cMaxMember);
                        // cScore, cElo and cMoney must be integer strings, since formatNumber
                        // throws NumberFormatException otherwise, and that is not a JSONException.
                        // Score "12500" and elo "1200" show as "12.500 /1.200".
                        ctrScore.setText(formatNumber(cScore) + " /" + formatNumber(cElo));
                        // Money "2500000" shows as "$2.500.000".
                        ctrMoney.setText("$" + formatNumber(cMoney));
                        ctrReqs.setText(cReqs);

                        String cmsg = "";
                        TextView ctrMessages = findViewById(R.id.txtCMessages);
                        ctrMessages.setText("");

                        // Builds one "from: message" line per entry in array order. Each line ends
                        // with "\n", including the last.
                        for (int i = 0; i < chat.length(); i++)
                        {
                            JSONObject eachpart = chat.getJSONObject(i);
                            cmsg = cmsg + eachpart.getString("from") + ": " + eachpart.getString("message") + "\n";
                        }
                        ctrMessages.setText("");
                        // True exactly when at least one entry was added, because every entry adds
                        // a trailing line break; an empty array leaves the view empty.
                        if (cmsg.contains("\n"))
                        {
                            // show messages in reverse order
                            String[] lines = cmsg.split("\n");
                            // Two entries A and B give cmsg "A: x\nB: y\n". split drops the
                            // trailing empty piece, and the loop appends from the end, so the view
                            // reads "\nB: y\nA: x", starting with a blank line. A message
                            // containing its own line break is split and reversed along with the
                            // rest.
                            for (int i = lines.length - 1; i >= 0; i--)
                            {
                                ctrMessages.append("\n" + lines[i]);
                            }

                        } else
                        {
                            // no line break: show as is
                            ctrMessages.setText(cmsg);
                        }

                        // enable scrolling
                        ctrMessages.setMovementMethod(new ScrollingMovementMethod());

                        // The two lines after it override whatever this sets. On this path the
                        // member layout always ends visible, whatever clusterId holds.
                        updateClusterLayout();
                        // Runs after the JSON is read and the views are filled.
                        findViewById(R.id.layGotCluster).setVisibility(View.VISIBLE);
                        findViewById(R.id.layNewCluster).setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Shown when the body is not valid JSON or any key read above is missing.
                        Toast.makeText(getApplicationContext(), R.string.error_cluster_data, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_cluster_data, Toast.LENGTH_LONG).show();
                }
                // end: update layout
            }

            findViewById(R.id.loadingPanel88).setVisibility(View.GONE);
        }
    }

    // create cluster stuff
    class ClusterCreateTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // bring back small loading dialog
            findViewById(R.id.loadingPanel88).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends two keys and two values, each pair joined by "::::": the cluster name first,
            // then the tag.
            String url  = ApiUrlBuilder.buildUrl(getApplicationContext(), "cname::::ctag", params[0] + "::::" + params[1], "vh_clusterAdd.php");
            URL api;
            // Same request steps and fallback strings as ClusterDataTask.doInBackground.
            String result = "URL isn't valid";

            try {
                api = new URL(url);
                result = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) api.openConnection();
                    result = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        result = "Failed to get API Response";
                        try {
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            result = "Failed to read Response";
                            int data = in.read();
                            while(data != -1) {
                                baos.write(data);
                                data = in.read();
                            }
                            result = baos.toString();
                        } catch (IOException e) {
                            // No api reponse
                            urlConnection.disconnect();
                            return result;
                        }

                    } else {
                        result = "Request failed!";
                    }
                    urlConnection.disconnect();

                } catch (IOException e) {
                    // Failed to get Connection Response Code
                    return result;
                }

            } catch (MalformedURLException e) {
                // Didn't open Connection
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden first; on success the reload below shows the panel again in its own
            // onPreExecute.
            findViewById(R.id.loadingPanel88).setVisibility(View.GONE);
            // Codes must match the whole response exactly. Any other text, including the step
            // strings from doInBackground, reaches the default case and is shown as is.
            switch (result) {
                case "0":
                    // Created cluster - savepref - reload data
                    SharedPreferences data = getSharedPreferences("loginData.xml", MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();
                    // Stores "1" as a has-cluster marker; the response carries no cluster id for
                    // this to use.
                    editor.putString("clusterID", "1");
                    // commit writes synchronously, so the preference is saved before the toast and
                    // the reload.
                    editor.commit();

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.cluster_created, Toast.LENGTH_LONG);
                    toast.show();
                    // Any value other than "0" makes updateClusterLayout show the member layout.
                    clusterId = "1";
                    // Reloads the data so the new cluster's name, members and messages fill the
                    // views.
                    ClusterDataTask dataTask = new ClusterDataTask();
                    dataTask.execute("");
                    break;
                case "2":
                    // Failed to create: name in use
                    Toast.makeText(getApplicationContext(), R.string.cluster_name_inuse, Toast.LENGTH_LONG).show();
                    break;
                case "3":
                    // Failed to create: tag in use
                    Toast.makeText(getApplicationContext(), R.string.clan_tag_inuse, Toast.LENGTH_LONG).show();
                    break;
                case "6":
                    // Failed to create: already member of cluster
                    Toast.makeText(getApplicationContext(), R.string.cluster_already_member, Toast.LENGTH_LONG).show();
                    break;
                case "7":
                    // Failed to create: no money
                    Toast.makeText(getApplicationContext(), R.string.not_enough_money, Toast.LENGTH_LONG).show();
                    break;
                case "20":
                    // Failed to create: problem with cluster data
                    Toast.makeText(getApplicationContext(), R.string.error_cluster_data, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }


    // send a request to join any cluster
    class ClusterJoinTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // bring back small loading dialog
            findViewById(R.id.loadingPanel88).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends the requested cluster name under the single key "cname".
            String url  = ApiUrlBuilder.buildUrl(getApplicationContext(), "cname", params[0], "vh_clusterJoin.php");
            URL api;
            // Same request steps and fallback strings as ClusterDataTask.doInBackground.
            String result = "URL isn't valid";

            try {
                api = new URL(url);
                result = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) api.openConnection();
                    result = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        result = "Failed to get API Response";
                        try {
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            result = "Failed to read Response";
                            int data = in.read();
                            while(data != -1) {
                                baos.write(data);
                                data = in.read();
                            }
                            result = baos.toString();
                        } catch (IOException e) {
                            // No api reponse
                            urlConnection.disconnect();
                            return result;
                        }

                    } else {
                        result = "Request failed!";
                    }
                    urlConnection.disconnect();

                } catch (IOException e) {
                    // Failed to get Connection Response Code
                    return result;
                }

            } catch (MalformedURLException e) {
                // Didn't open Connection
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Unlike the data task, this hides the panel before handling the code, so every case
            // below runs with the panel hidden.
            findViewById(R.id.loadingPanel88).setVisibility(View.GONE);
            switch (result) {
                case "0":
                    // join request sent
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.cluster_request_sent, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case "1":
                    // Failed to join: cluster not found
                    Toast.makeText(getApplicationContext(), R.string.cluster_not_found, Toast.LENGTH_LONG).show();
                    break;
                // "X" gets the same not-found message as "1".
                case "X":
                    // Failed to join: cluster not found
                    Toast.makeText(getApplicationContext(), R.string.cluster_not_found, Toast.LENGTH_LONG).show();
                    break;
                case "2":
                    // Failed to join: cluster already full
                    Toast.makeText(getApplicationContext(), R.string.cluster_full, Toast.LENGTH_LONG).show();
                    break;
                case "17":
                    // Failed to join: banned from joining
                    Toast.makeText(getApplicationContext(), "You are banned from joining a cluster. Please try again later!", Toast.LENGTH_LONG).show();
                    break;
                case "3":
                    // Failed to join: already doing a join request
                    Toast.makeText(getApplicationContext(), R.string.cluster_already_sent_request, Toast.LENGTH_LONG).show();
                    break;
                case "10":
                    // old api version
                    Toast.makeText(getApplicationContext(), R.string.get_latest_version, Toast.LENGTH_LONG).show();
                    break;
                default:
                    // Shows server text that matches no case, or a step string from
                    // doInBackground, without change.
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }


    // leave a cluster
    class ClusterLeaveTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // bring back small loading dialog
            findViewById(R.id.loadingPanel88).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends no keys or values; the server decides which cluster to leave.
            String url  = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_clusterLeave.php");
            URL api;
            // Same request steps and fallback strings as ClusterDataTask.doInBackground.
            String result = "URL isn't valid";

            try {
                api = new URL(url);
                result = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) api.openConnection();
                    result = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        result = "Failed to get API Response";
                        try {
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            result = "Failed to read Response";
                            int data = in.read();
                            while(data != -1) {
                                baos.write(data);
                                data = in.read();
                            }
                            result = baos.toString();
                        } catch (IOException e) {
                            // No api reponse
                            urlConnection.disconnect();
                            return result;
                        }

                    } else {
                        result = "Request failed!";
                    }
                    urlConnection.disconnect();

                } catch (IOException e) {
                    // Failed to get Connection Response Code
                    return result;
                }

            } catch (MalformedURLException e) {
                // Didn't open Connection
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.loadingPanel88).setVisibility(View.GONE);
            switch (result) {
                case "0":
                    // Leave ok - update layout
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.cluster_left, Toast.LENGTH_LONG);
                    toast.show();
                    // Setting "0" before the layout update makes it show the create/join layout.
                    // No data reload follows, so the member views keep their old text while
                    // hidden.
                    clusterId = "0";
                    updateClusterLayout();
                    break;
                case "1":
                    // Failed to leave cluster: not found
                    Toast.makeText(getApplicationContext(), R.string.cluster_not_found, Toast.LENGTH_LONG).show();
                    break;
                case "10":
                    // old api version
                    Toast.makeText(getApplicationContext(), R.string.get_latest_version, Toast.LENGTH_LONG).show();
                    break;
                default:
                    // Shows unmatched text, including doInBackground's step strings, without
                    // change.
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }


    // send message
    class ClusterMessageTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // bring back small loading dialog
            findViewById(R.id.loadingPanel88).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends the message text under the key "msg".
            String url  = ApiUrlBuilder.buildUrl(getApplicationContext(), "msg", params[0], "vh_clusterMessage.php");
            URL api;
            // Same request steps and fallback strings as ClusterDataTask.doInBackground.
            String result = "URL isn't valid";

            try {
                api = new URL(url);
                result = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) api.openConnection();
                    result = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        result = "Failed to get API Response";
                        try {
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            result = "Failed to read Response";
                            int data = in.read();
                            while(data != -1) {
                                baos.write(data);
                                data = in.read();
                            }
                            result = baos.toString();
                        } catch (IOException e) {
                            // No api reponse
                            urlConnection.disconnect();
                            return result;
                        }

                    } else {
                        result = "Request failed!";
                    }
                    urlConnection.disconnect();

                } catch (IOException e) {
                    // Failed to get Connection Response Code
                    return result;
                }

            } catch (MalformedURLException e) {
                // Didn't open Connection
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Results of 10 characters or fewer are taken as rejected input. Longer non-JSON text,
            // such as "Request failed!" at 15 characters, throws JSONException and shows the
            // sending error.
            if (result.length() > 10) {
                try {
                    JSONObject response = new JSONObject(result);
                    // "time" is read and saved before "result" is checked, so it is stored even
                    // when the send is reported as failed. A missing "time" key skips both the
                    // save and the echo.
                    String time         = response.getString("time");
                    // save last cmsg
                    SharedPreferences data = getSharedPreferences("loginData.xml", MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("lastcmsg", time);
                    // commit writes the value synchronously before the result is handled.
                    editor.commit();

                    // Only the exact string "0" counts as sent.
                    if (response.getString("result").equals("0")) {
                        // sending was ok: show message in textview
                        TextView ctrMessages = findViewById(R.id.txtCMessages);
                        // Appends at the end of the text, not in the reversed order
                        // ClusterDataTask builds; the next data load rebuilds the whole text from
                        // the server.
                        ctrMessages.append("\n" + userName + ": " + lastMessage);

                    } else {
                        // error while sending
                        Toast.makeText(getApplicationContext(), "Error while sending message", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not JSON or lacks "time" or "result".
                    Toast.makeText(getApplicationContext(), "Error while sending message", Toast.LENGTH_SHORT).show();
                }
            } else {
                // invalid input
                Toast.makeText(getApplicationContext(), "Try again: no special chars! [a-z, 0-9]", Toast.LENGTH_SHORT).show();
            }

            // Hides the panel on every path through the checks above.
            findViewById(R.id.loadingPanel88).setVisibility(View.GONE);
        }
    }
}
