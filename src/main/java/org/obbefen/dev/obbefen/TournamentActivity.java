/*
 * Shows the tournament state. On creation it starts a background task that downloads JSON from the
 * tournament API. Back on the UI thread, the task fills in the status, the player's rank and the
 * time left or the next start, plus a list of user names. The loading panel is shown before the
 * request and hidden after the reply is handled. fetchData returns either the response body or a
 * short failure message, and showTournament only tries to parse replies longer than 20 characters.
 */
package org.obbefen.dev.obbefen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentActivity extends android.support.v7.app.AppCompatActivity {

    ListView listView;
    public TournamentListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tournament);
        // An empty String[] is passed so the raw task receives an array whose runtime type is
        // String[], which the cast in doInBackground relies on.
        new LoadTournamentTask().execute(new String[0]);
    }



   // http API task
    class LoadTournamentTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; its string result is handed to onPostExecute, which runs on
            // the UI thread.
            return fetchData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTournament((String) result);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loadingPanelxx110).setVisibility(View.VISIBLE);
        }


        protected String fetchData(String... params) {


            String link = ApiUrlBuilder.buildUrl(getApplicationContext(),"", "","vh_tournamentData.php");

            URL url;
            HttpURLConnection urlConnection = null;
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            // The reply is set to each step's failure text before the step runs, so an IOException
            // returns the text of the step that failed; for example, "Failed to get Response Code"
            // is returned when getResponseCode throws.
            String reply = "";

            try {
                url = new URL(link);
                reply = "Failed to open Connection";
            } catch (MalformedURLException e) {
                reply = "URL isn't valid";
                return reply;
            }

            try {
                //open connection to server
                urlConnection = (HttpURLConnection) url.openConnection();
                reply = "Failed to get Response Code";
                //response code
                int responseCode = urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    //get the data
                    reply = "Failed to get API Response";
                    InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
                    //write stream to bytearray
                    reply = "Failed to read Response";
                    // Reads one byte per call until read() returns -1 at the end of the stream;
                    // the buffered stream keeps these single-byte reads from going to the
                    // connection each time.
                    int current = responseStream.read();
                    while (current != -1) {
                        byteArray.write(current);
                        current = responseStream.read();
                    }
                    // The collected bytes are decoded with the platform default charset.
                    reply = byteArray.toString();
                }
                else {
                    // Any non-200 status returns this 15-character text, which showTournament
                    // skips as too short to parse.
                    reply = "Request failed!";
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                if (urlConnection != null) urlConnection.disconnect();
                return reply;
            }

            return reply;
        }

        protected void showTournament(String tData){

            // Replies of 20 characters or fewer, such as "URL isn't valid", skip parsing and leave
            // the screen unchanged. Longer failure texts, such as "Failed to read Response", reach
            // JSONObject, throw JSONException and show the error toast.
            if (tData.length() > 20) {
                try {
                    JSONObject dataObject = new JSONObject(tData);

                    String running = dataObject.getString("running");

                    // Rank and time left are read only while a tournament is running, so those
                    // keys are required only then.
                    if (running.equals("1")) {
                        String timeleft = dataObject.getString("tleft");
                        String myRank = dataObject.getString("myrank");

                        TextView txtTMrank= findViewById(R.id.txtTMrank);
                        txtTMrank.setText(myRank);

                        TextView txtTTleft = findViewById(R.id.txtTTleft);
                        txtTTleft.setText(timeleft);
                    }

                    TextView txtTStatus = findViewById(R.id.txtTStatus);

                    if (running.equals("1")) {
                        txtTStatus.setText("Active!");
                        findViewById(R.id.rltTournamentOff).setVisibility(View.GONE);
                    }
                    else {
                        txtTStatus.setText("Not active.");

                        TextView txtNextTournament  = findViewById(R.id.txtNextTournament);
                        // "nexttournament" is read only when the tournament is not running; if it
                        // is missing, a JSONException is thrown and the rest of the parse is
                        // skipped.
                        txtNextTournament.setText(dataObject.getString("nexttournament"));
                    }


                    // Each element must be an object with a "user" string; a missing key throws
                    // before the adapter is set, so the list is not updated.
                    JSONArray array = dataObject.getJSONArray("data");
                    String[] users = new String[array.length()];

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jsonobject = array.getJSONObject(i);
                        users[i] = jsonobject.getString("user");
                    }


                     // Each successful load creates a new adapter, stores it in the field and
                     // attaches it to the list.
                     adapter = new TournamentListAdapter(TournamentActivity.this, users);

                    listView = findViewById(R.id.tournamentList);

                    listView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TournamentActivity.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after a parse, a skipped parse or a caught JSONException, so the loading panel
            // does not stay visible in those cases.
            findViewById(R.id.loadingPanelxx110).setVisibility(View.GONE);
        }
    }

}
