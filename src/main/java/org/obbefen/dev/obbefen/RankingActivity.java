/*
 * Shows a leaderboard of hackers, clusters or arena players for the gold, silver or bronze league,
 * loaded over HTTP. In onCreate the checkboxes set the shared field rankingType, and each league
 * button starts a RankingTask with that type and a league number. The task builds a URL through
 * ApiUrlBuilder on a worker thread and reads the response body as a string. On the UI thread,
 * displayResult parses the JSON into a title, the user's rank and score, and list rows through
 * ArenaListAdapter, or shows toasts for short or failed results. The league buttons are disabled
 * when a request starts and enabled again in displayResult, which also hides the loading panel
 * that onPreExecute shows.
 */
package org.obbefen.dev.obbefen;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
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

public class RankingActivity extends android.support.v7.app.AppCompatActivity {

    public SharedPreferences loginPrefs;

    /**
     * Read in onCreate from the preferences keys "strUser" and "strPass", with "" when a key is
     * missing.
     */
    public String username;
    public String password;
    public Button goldButton;
    public Button silverButton;
    public Button bronzeButton;
    /**
     * Ranking kind sent as the first task parameter: "1" hackers, "2" clusters, "3" arena.
     * onCreate sets it to "3" before any listener can read it.
     */
    public String rankingType = "1";

    /**
     * Both adapter fields hold ArenaListAdapter instances. displayResult stores arena lists in
     * arenaAdapter and the other kinds in rankingAdapter.
     */
    public ArenaListAdapter rankingAdapter;
    public ArenaListAdapter arenaAdapter;
        /**
         * Reassigned to the same view on each result before its adapter is replaced.
         */
        ListView rankingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

                                     // Private preferences file "loginData.xml". Absent keys give
                                     // empty strings rather than null.
                                     loginPrefs = getSharedPreferences("loginData.xml", MODE_PRIVATE);
                             username = loginPrefs.getString("strUser", "");
                          password = loginPrefs.getString("strPass", "");

                                  goldButton = findViewById(R.id.btnGold);
                                         silverButton = findViewById(R.id.btnSilver);
                                   bronzeButton = findViewById(R.id.btnBronze);

               // The three checkboxes act as one choice. Each listener checks its own box,
               // unchecks the other two and sets rankingType. Calling setChecked(true) keeps a box
               // checked even when the user clicks it while it is already checked.
               final CheckBox hackerBox = findViewById(R.id.chkHackers);
               final CheckBox arenaBox = findViewById(R.id.chkArena);
               final CheckBox clusterBox = findViewById(R.id.chkClusters);
               // The arena box starts checked, and rankingType is set to "3" to match, so the
               // first button press fetches the arena ranking.
               arenaBox.setChecked(true);
               rankingType = "3";
               hackerBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                  public void onClick(View v) {
                                                   hackerBox.setChecked(true);
                                                  rankingType = "1";
                                                   arenaBox.setChecked(false);
                                                   clusterBox.setChecked(false);
                                           }
                                       });

               clusterBox.setOnClickListener(new View.OnClickListener() {
                                   @Override
                   public void onClick(View v) {
                                                   hackerBox.setChecked(false);
                                                 rankingType = "2";
                                            arenaBox.setChecked(false);
                                                   clusterBox.setChecked(true);
             }
         });

                arenaBox.setOnClickListener(new View.OnClickListener() {
                             @Override
                                        public void onClick(View v) {
                                        clusterBox.setChecked(false);
                                        hackerBox.setChecked(false);
                                        arenaBox.setChecked(true);
                       rankingType = "3";
                                             }
                                   });

                            goldButton.setEnabled(true);
                                   silverButton.setEnabled(true);
                               bronzeButton.setEnabled(true);

                             // Gold requests league "1". Disabling all three buttons stops a
                             // second request from starting until displayResult enables them
                             // again.
                             goldButton
                                             .setOnClickListener(new View.OnClickListener() {
                           public void onClick(View v) {
                                                goldButton.setEnabled(false);
                                           silverButton.setEnabled(false);
                                                bronzeButton.setEnabled(false);
                                                // The lytsall layout is hidden for the arena ranking
                                                // ("3") and shown for hackers and clusters. This is
                                                // decided at click time from the current
                                                // rankingType.
                                                if(rankingType.equals("3")) {
                                                                      findViewById(R.id.lytsall).setVisibility(View.GONE);
                                                           } else {
                                                                findViewById(R.id.lytsall).setVisibility(View.VISIBLE);
                             }
                                                new RankingTask().execute(rankingType, "1");
                       }
                                    });

                      // Silver requests league "2". Otherwise it does the same as the gold
                      // handler.
                      silverButton
                                                .setOnClickListener(new View.OnClickListener() {
                              public void onClick(View v) {
                                                   goldButton.setEnabled(false);
                     silverButton.setEnabled(false);
                              bronzeButton.setEnabled(false);
                                                   if(rankingType.equals("3")) {
                                             findViewById(R.id.lytsall).setVisibility(View.GONE);
                   } else {
                                                    findViewById(R.id.lytsall).setVisibility(View.VISIBLE);
                                       }
                                                   new RankingTask().execute(rankingType, "2");
             }
                 });

          // Bronze requests league "3". Otherwise it does the same as the gold handler.
          bronzeButton
                                                .setOnClickListener(new View.OnClickListener() {
                         public void onClick(View v) {
                                                   goldButton.setEnabled(false);
                                                    silverButton.setEnabled(false);
                                            bronzeButton.setEnabled(false);
                                                   if(rankingType.equals("3")) {
                                       findViewById(R.id.lytsall).setVisibility(View.GONE);
                                                    } else {
                  findViewById(R.id.lytsall).setVisibility(View.VISIBLE);
             }
                                                   new RankingTask().execute(rankingType, "3");
             }
                  });
                      // The initial load fetches the gold arena ranking with lytsall hidden, which
                      // matches the preselected arena box.
                      findViewById(R.id.lytsall).setVisibility(View.GONE);
                      new RankingTask().execute("3", "1");
    }

    /**
     * Groups thousands with commas (US locale, whatever the device's), then turns them into dots:
     * "1234567" becomes "1.234.567". Non-integer input throws NumberFormatException.
     */
    public String formatNumber(String input) {
        return String.format(Locale.US, "%,d", Integer.parseInt(input)).replace(",",".");
    }

    /**
     * Parameters are (ranking kind, league). onPreExecute and onPostExecute run on the UI thread,
     * and doInBackground runs on a worker thread.
     */
    class RankingTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading panel, which displayResult hides again whatever the outcome.
            findViewById(R.id.loadingPanel22).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Keeps the network call off the UI thread.
            return fetchRanking(params);
        }

        /**
         * Returns either the response body or a short English error text. The caller tells them
         * apart only by length and content.
         */
        protected String fetchRanking(String... params) {
            URL url = null;

            final String key;

            // The kind picks the page: "1" gives vh_ranking.php, "2" gives vh_rankingCluster.php,
            // and any other value gives vh_rankingArena.php. The key is the same in all three
            // branches. The value joins both parameters, so ("2", "3") becomes "2::::3".
            if (params[0].equals("1")) {
                key = "coh::::lig";
                String value = params[0] + "::::" + params[1];
                String page = "vh_ranking.php";
                Log.e("DD", "USERS");
                String link = ApiUrlBuilder.buildUrl(getApplicationContext(), key, value, page);
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    return "URL isn't valid";
                }

            } else if (params[0].equals("2")) {
                key = "coh::::lig";
                String value = params[0] + "::::" + params[1];
                String page = "vh_rankingCluster.php";
                String link = ApiUrlBuilder.buildUrl(getApplicationContext(), key, value, page);
                Log.e("DD", "CLUSTER");
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    return "URL isn't valid";
                }

            } else {
                key = "coh::::lig";
                String value = params[0] + "::::" + params[1];
                String page = "vh_rankingArena.php";
                String link = ApiUrlBuilder.buildUrl(getApplicationContext(), key, value, page);
                Log.e("DD", "ARENA");
                try {
                    url = new URL(link);
                } catch (MalformedURLException e) {
                    return "URL isn't valid";
                }

            }

            String type = params[0];

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                // url is non-null here, because each branch returns early when the link is
                // malformed.
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                return "Failed to open Connection";
            }

            try {
                // Reading the response code sends the request. A failure here returns an error
                // text after disconnecting.
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                urlConnection.disconnect();
                return "Failed to get Response Code";
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Only HTTP 200 is read. Any other code, such as 404 or 500, gives "Request failed!",
            // which displayResult shows as a toast because it is 15 characters long.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in;
                try {
                    in = new BufferedInputStream(
                            urlConnection.getInputStream());
                } catch (IOException e) {
                    urlConnection.disconnect();
                    return "Failed to get API Response";
                }
                try {
                    int current = -1;

                    // Copies the body one byte at a time through the buffered stream until read
                    // returns -1 at end of stream.
                    while ((current = in.read()) != -1) {
                        baos.write(current);
                    }
                } catch (IOException e) {
                    urlConnection.disconnect();
                    return "Failed to read Response";
                }
                urlConnection.disconnect();
                // The bytes are decoded with the platform default charset.
                return baos.toString();
            } else {
                urlConnection.disconnect();
                return "Request failed!";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so displayResult can update views directly.
            displayResult(result);
        }

        protected void displayResult(String result) {
            Log.e("EE", result);
            findViewById(R.id.loadingPanel22).setVisibility(View.GONE);
            // The buttons are enabled again on every outcome, including errors, so the user can
            // retry.
            goldButton.setEnabled(true);
            silverButton.setEnabled(true);
            bronzeButton.setEnabled(true);

            // Only results longer than 20 characters are parsed as JSON. Shorter ones, such as "8"
            // or "Request failed!" (15 characters), go to the toasts below. Longer error texts
            // such as "Failed to open Connection" (25) reach the parser, throw JSONException and
            // end in the catch, which shows the unknown error toast.
            if (result.length() > 20) {
                try {
                    final TextView listTitle = findViewById(R.id.txtWhatList);

                    JSONObject data;
                    data = new JSONObject(result);
                    // Every key read here is required. A missing key throws JSONException, which
                    // ends in the unknown error toast, and the list is left as it was.
                    final String rank = data.getString("rank");
                    final String score = data.getString("score");
                    final String eloScore = data.getString("elo");
                    final String coh = data.getString("coh");
                    final String myLeague = data.getString("mylig");
                    final String league = data.getString("lig");
                    String leagueName = "";
                    // A "lig" value outside "1" to "3" leaves leagueName empty, which gives a
                    // title such as "Top Hackers ()".
                    if (league.equals("1")) {
                        leagueName = "Gold";
                    }
                    if (league.equals("2")) {
                        leagueName = "Silver";
                    }
                    if (league.equals("3")) {
                        leagueName = "Bronze";
                    }

                    // The title follows the "coh" value in the response, not the local
                    // rankingType. Any value other than "1" or "2" is titled as arena.
                    if (coh.equals("1")) {
                        listTitle.setText("Top Hackers (" + leagueName + ")");
                    } else if (coh.equals("2")) {
                        listTitle.setText("Top Clusters (" + leagueName + ")");
                    } else {
                        listTitle.setText("Top Arena Players (" + leagueName + ")");
                    }

                    // score and elo must be integer strings. Otherwise parseInt throws
                    // NumberFormatException, which is not a JSONException. For example, score
                    // "1200" and elo "34" give 1234, displayed as "1.200 / 34 / 1.234".
                    Integer totalInt = Integer.parseInt(score)
                            + Integer.parseInt(eloScore);
                    final TextView yourRank = findViewById(R.id.txtYourRank);
                    TextView yourScore = findViewById(R.id.txtYourScore);
                    yourScore.setText(formatNumber(score) + " / " +
                                      formatNumber(eloScore) + " / " +
                                      formatNumber((totalInt.toString())));
                    // A "mylig" value outside "0" to "3" leaves txtYourRank showing its previous
                    // text.
                    if (myLeague.equals("1")) {
                        yourRank.setText(rank + " (Gold).");
                    }
                    if (myLeague.equals("2")) {
                        yourRank.setText(rank + " (Silver).");
                    }
                    if (myLeague.equals("3")) {
                        yourRank.setText(rank + " (Bronze).");
                    }
                    if (myLeague.equals("0")) {
                        yourRank.setText(rank + " (Unranked).");
                    }
                    // The four arrays are parallel: index i holds the fields of entry i. An empty
                    // "data" array gives an empty list, and any entry without one of the four keys
                    // aborts the whole parse.
                    JSONArray dataArray = data.getJSONArray("data");
                    final String[] names = new String[dataArray.length()];
                    final String[] scores = new String[dataArray.length()];
                    final String[] eloScores = new String[dataArray.length()];
                    final String[] onlines = new String[dataArray.length()];
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonobject = dataArray.getJSONObject(i);
                        names[i] = jsonobject.getString("username");
                        scores[i] = jsonobject.getString("score");
                        eloScores[i] = jsonobject.getString("elo");
                        onlines[i] = jsonobject.getString("online");
                    }

                    // Every ranking (hackers, clusters, arena) uses ArenaListAdapter.
                    if (coh.equals("3")) {
                        arenaAdapter = new ArenaListAdapter(RankingActivity.this, names, scores, eloScores, onlines);
                        rankingList = findViewById(R.id.list22);
                        rankingList.setAdapter(arenaAdapter);
                    } else {
                        rankingAdapter = new ArenaListAdapter(RankingActivity.this, names, scores, eloScores, onlines);
                        rankingList = findViewById(R.id.list22);
                        rankingList.setAdapter(rankingAdapter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RankingActivity.this, R.string.unknown_error,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // Short results are matched exactly. "8" means a banned account.
                switch (result) {
                    case "8":
                        Toast.makeText(RankingActivity.this, R.string.account_banned,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // Any other short result shows two toasts: the generic error, followed by
                        // the raw text, for example "URL isn't valid".
                        Toast.makeText(RankingActivity.this, R.string.unknown_error,
                                Toast.LENGTH_SHORT).show();
                        Toast.makeText(RankingActivity.this, result,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
