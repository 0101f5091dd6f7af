package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists pending join requests for the user's cluster. Only positions "0" and "2" may accept or
 * reject them, and the list reloads after every decision.
 */
public class ClusterRequestsActivity extends android.support.v7.app.AppCompatActivity {

    public String userName;
    public String password;
    public String[] usernames;
    public String[] userElos;
    public String[] userScores;
    public String[] userIds;
    public ListView requestListView;
    public RequestListAdapter requestAdapter;
    public String myPosition;
    public String selectedUsername;
    public String selectedUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluster_requests);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        SharedPreferences loginStorage = getSharedPreferences("loginData.xml", MODE_PRIVATE);
        this.userName = loginStorage.getString("strUser", "");
        this.password = loginStorage.getString("strPass", "");

        new ClusterRequestListTask().execute(new String[0]);
    }


    class ClusterRequestListTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading panel shown here is hidden at the end of showClusterRequests on every
            // path, including JSON failures.
            findViewById(R.id.loadingPanel919).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestClusterRequests((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showClusterRequests((String)result);
        }


        protected String requestClusterRequests(String... args) {
            String error = "Failed to open Connection";
            String urlStr = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_getClusterRequests.php");
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                error = "URL isn't valid";
                return error;
            }
            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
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

        protected void showClusterRequests (String result) {
            Log.e("ELL", result);
            // The bare code "1" is checked before the length test, so it never reaches the JSON
            // parser. Other results of 20 characters or fewer fall through and only hide the
            // loading panel.
            if (result.equals("1")) {
                Toast.makeText(getApplicationContext(), "Error while loading requestlist", Toast.LENGTH_SHORT).show();
            }
            else if (result.length() > 20) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String gotSomething = resultJson.getString("got");

                    if (gotSomething.equals("1")) {
                        JSONArray requestsJson = resultJson.getJSONArray("requests");

                        // Four parallel arrays sized to the request count. Index i in each array
                        // describes the same request, and that index is also the list position
                        // passed to onItemClick.
                        usernames = new String[requestsJson.length()];
                        userElos = new String[requestsJson.length()];
                        userScores = new String[requestsJson.length()];
                        userIds = new String[requestsJson.length()];

                        // Read before the loop. If the key is missing, the JSONException stops
                        // processing before any adapter is set.
                        myPosition = resultJson.getString("myposition");

                        for(int i=0; i<requestsJson.length(); i++) {
                            JSONObject jsonobject = requestsJson.getJSONObject(i);
                            usernames[i] = jsonobject.getString("username");
                            userElos[i] = jsonobject.getString("userelo");
                            userScores[i] = jsonobject.getString("userscore");
                            userIds[i] = jsonobject.getString("userid");
                        }

                        // Arguments are passed as usernames, scores, elos, which is not the order
                        // the fields are declared in.
                        requestAdapter = new RequestListAdapter(ClusterRequestsActivity.this, usernames, userScores, userElos);
                        requestListView = findViewById(R.id.list606);
                        requestListView.setAdapter(requestAdapter);

                        // The click handler is attached only for positions "0" and "2". Any other
                        // position sees the list without actions.
                        if (myPosition.equals("0") || myPosition.equals("2")) {
                            requestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                                    // The selection is stored in fields because the dialog buttons
                                    // fire later. A second tap before choosing overwrites it.
                                    selectedUsername = usernames[i];
                                    selectedUserId = userIds[i];
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ClusterRequestsActivity.this);
                                    builder.setCancelable(true);
                                    builder.setMessage("What do you want to do with " + selectedUsername + "? ");
                                    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Params are the decision flag ("1" accept, "0"
                                            // reject) and the user id, read by requestDecision as
                                            // args[0] and args[1].
                                            new ClusterDecisionTask().execute(new String[]{"1", selectedUserId});
                                        }
                                    });
                                    builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            new ClusterDecisionTask().execute(new String[]{"0", selectedUserId});
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        }
                    }
                    else {
                        // Any "got" value other than "1" swaps the list for the empty-state view.
                        findViewById(R.id.rltNoRequests).setVisibility(View.VISIBLE);
                        findViewById(R.id.list606).setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            findViewById(R.id.loadingPanel919).setVisibility(View.GONE);
        }
    }


    /**
     * Sends one accept/reject decision, then refreshes the request list.
     */
    class ClusterDecisionTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loadingPanel919).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestDecision((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDecisionResult((String) result);
        }


        protected String requestDecision(String... args) {
            String error = "Failed to open Connection";
            // Two parameters are packed into one name/value pair joined by "::::". For example,
            // decision "1" and user id "42" give the name "decision::::user_id" and the value
            // "1::::42".
            String urlStr = ApiUrlBuilder.buildUrl(getApplicationContext(), "decision::::user_id", args[0] + "::::" + args[1], "vh_clusterDecision.php");
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                error = "URL isn't valid";
                return error;
            }
            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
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
         * The response here is a bare code, not JSON. result is never null, since requestDecision
         * returns a string on every path.
         */
        protected void showDecisionResult (String result) {
            findViewById(R.id.loadingPanel919).setVisibility(View.GONE);

            switch (result) {
                case "0":
                    Toast.makeText(getApplicationContext(), R.string.request_was_accepted, Toast.LENGTH_LONG).show();
                    break;

                case "5":
                    Toast.makeText(getApplicationContext(), R.string.request_rejected, Toast.LENGTH_LONG).show();
                    break;

                case "12":
                    Toast.makeText(getApplicationContext(), R.string.request_not_found, Toast.LENGTH_LONG).show();
                    break;

                case "1":
                    Toast.makeText(getApplicationContext(), "This user already joined another cluster.", Toast.LENGTH_LONG).show();
                    break;

                case "2":
                    Toast.makeText(getApplicationContext(), R.string.cluster_full, Toast.LENGTH_LONG).show();
                    break;

                case "10":
                    Toast.makeText(getApplicationContext(), R.string.get_latest_version, Toast.LENGTH_LONG).show();
                    break;

                // Unknown codes and the fixed error strings are shown to the user verbatim.
                default:
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
            }

            // Reloads after every outcome, including errors, so handled requests drop out. If none
            // remain, the empty-state view replaces the list.
            new ClusterRequestListTask().execute(new String[0]);
        }
    }

}
