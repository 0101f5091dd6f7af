/*
 * Fills a hotspot screen from one server request that runs again each time the activity resumes.
 * An AsyncTask fetches a JSON document over HTTP on a background thread and returns either the
 * response body or a short message naming the step that failed. Back on the UI thread, the result
 * is parsed into the player's own hotspot panel, the energy and strength values, three top-host
 * rows and a list built with HotspotListAdapter. Tapping a top row or a list item opens a
 * confirmation dialog from the shared builder; answering yes starts Level3Activity with that host
 * as the "target" extra.
 */
package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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

public class HotspotsActivity extends AppCompatActivity {
    /**
     * Parallel arrays: index i of each array comes from element i of the JSON "data" array. Each
     * successful parse replaces all four. The list click handler reads hostNames when yes is
     * pressed, so it always sees the latest parse.
     */
    public String[] hostNames;
    public String[] ownerNames;
    public String[] sinceDates;
    public String[] strengths;
    /**
     * Copies of the three top hosts, kept so the row click handlers can read them later. They stay
     * null until the first successful parse.
     */
    public String top1Host;
    public String top2Host;
    public String top3Host;
    /**
     * Shared by all four click handlers. Each click resets the message and both buttons before
     * calling create(), so a dialog always carries the handler that opened it.
     */
    AlertDialog.Builder dialogBuilder;
    ListView hotspotListView;
    public HotspotListAdapter hotspotAdapter;

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first fetch starts here. Returning from
        // Level3Activity triggers a fresh fetch, and the builder is rebuilt for this activity each
        // time.
        dialogBuilder = new AlertDialog.Builder(this);
        // A new task instance is needed on every resume because an AsyncTask can be executed only
        // once.
        new HotspotsTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspots);

        dialogBuilder = new AlertDialog.Builder(this);

        // Hides the status bar so the screen draws fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public String formatNumber(String num) {
        // Groups digits with commas (US locale, whatever the device's) and turns them into dots:
        // "1234567" becomes "1,234,567", then "1.234.567". Input must be a whole number that fits a
        // long, or Long.parseLong throws NumberFormatException.
        return String.format(Locale.US, "%,d", Long.parseLong(num)).replace(",",".");
    }

    /**
     * The String parameters are passed through but the URL does not use them, and no progress is
     * published. The result is either the HTTP body or a failure message.
     */
    class HotspotsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the UI thread, so it only does network work; all view updates wait for
            // onPostExecute.
            return requestHotspotInfo(strings);
        }

        protected String requestHotspotInfo(String... strings)
        {
            String urlAddress = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_hotspotInfo.php");
            HttpURLConnection urlConnection = null;
            // Before each call that can fail, response is set to the message for that step, and
            // every catch returns it unchanged. For example, if getResponseCode throws, the caller
            // receives "Failed to get Response Code".
            String response = "URL isn't valid";
            URL url = null;
            InputStream in;
            int responseCode;

            try {
                url = new URL(urlAddress);
                response = "Failed to open Connection";
            } catch (MalformedURLException e) {
                return response;
            }
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                response = "Failed to get Response Code";
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                // urlConnection is still null here if openConnection itself threw, so disconnect
                // is guarded.
                if (urlConnection != null) urlConnection.disconnect();
                return response;
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int input;
            // Any code other than 200 gives "Request failed!" without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    response = "Failed to get API Response";
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    response = "Failed to read Response";
                    // Reads one byte at a time until read() returns -1 at end of stream. The
                    // buffered wrapper keeps each single-byte read from reaching the socket.
                    input = in.read();
                    while (input != -1) {
                        body.write(input);
                        input = in.read();
                    }
                } catch (IOException e) {
                    // Releases the connection before returning the message of the step that
                    // failed.
                    urlConnection.disconnect();
                    return response;
                }
                // The collected bytes are decoded with the platform's default charset.
                response = body.toString();
            }
            else
                response = "Request failed!";
            urlConnection.disconnect();
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            showHotspotInfo(s);
        }

        protected void showHotspotInfo(String result) {
            // Logs the raw result at error level, whether it is a body or a failure message.
            Log.e("ESS", result);

            // Bodies of five characters or fewer show the toast. The longer failure messages
            // returned by requestHotspotInfo reach the JSON parser, throw JSONException and end in
            // the catch below, which shows the same toast.
            if (result.length() > 5) {
                JSONObject jObject, jhsObject;
                try {
                    jObject = new JSONObject(result);
                    // "myhotspot" is read as a string and converted to an int. Only the value 1
                    // fills and shows the player's own panel; any other value leaves it as the
                    // layout defines it.
                    int myHotspot = Integer.valueOf(jObject.getString("myhotspot")).intValue();
                    if (myHotspot == 1) {
                        TextView txtMyEarned = findViewById(R.id.txtMyHEarned);
                        TextView txtMyHost = findViewById(R.id.txtMyHHost);
                        TextView txtMySince = findViewById(R.id.txtMyHSince);

                        txtMyEarned.setText(formatNumber(jObject.getString("myearn")));
                        txtMyHost.setText(jObject.getString("myhost"));
                        txtMySince.setText(jObject.getString("mysince"));

                        // This method shows the panel but never hides it again, so the panel stays
                        // visible after a later response without a hotspot.
                        findViewById(R.id.lytMyHotSpot).setVisibility(View.VISIBLE);
                    }
                    TextView txtEnergy = findViewById(R.id.txtHSEnergy);
                    // Energy is shown against a fixed maximum; an "energy" of "12" displays as
                    // "12/25".
                    txtEnergy.setText(jObject.getString("energy") + "/25");

                    TextView txtStr = findViewById(R.id.txtHSStr);
                    txtStr.setText(formatNumber(jObject.getString("strength")));

                    TextView txtTop1Host = findViewById(R.id.txtTop1Host);
                    TextView txtTop2Host = findViewById(R.id.txtTop2Host);
                    TextView txtTop3Host = findViewById(R.id.txtTop3Host);
                    txtTop1Host.setText(jObject.getString("top1host"));
                    txtTop2Host.setText(jObject.getString("top2host"));
                    txtTop3Host.setText(jObject.getString("top3host"));

                    TextView txtTop1Owner = findViewById(R.id.txtTop1Owner);
                    TextView txtTop2Owner = findViewById(R.id.txtTop2Owner);
                    TextView txtTop3Owner = findViewById(R.id.txtTop3Owner);
                    txtTop1Owner.setText(jObject.getString("top1owner"));
                    txtTop2Owner.setText(jObject.getString("top2owner"));
                    txtTop3Owner.setText(jObject.getString("top3owner"));

                    TextView txtTop1Since = findViewById(R.id.txtTop1Since);
                    TextView txtTop2Since = findViewById(R.id.txtTop2Since);
                    TextView txtTop3Since = findViewById(R.id.txtTop3Since);
                    txtTop1Since.setText(jObject.getString("top1since"));
                    txtTop2Since.setText(jObject.getString("top2since"));
                    txtTop3Since.setText(jObject.getString("top3since"));

                    TextView txtTop1Str = findViewById(R.id.txtTop1Strength);
                    TextView txtTop2Str = findViewById(R.id.txtTop2Strength);
                    TextView txtTop3Str = findViewById(R.id.txtTop3Strength);
                    txtTop1Str.setText(formatNumber(jObject.getString("top1strength")));
                    txtTop2Str.setText(formatNumber(jObject.getString("top2strength")));
                    txtTop3Str.setText(formatNumber(jObject.getString("top3strength")));

                    // JSON array of data
                    JSONArray hotspotsInfo = jObject.getJSONArray("data");

                    // The arrays are sized from the JSON array. An empty "data" array gives empty
                    // arrays and an empty list.
                    hostNames = new String[hotspotsInfo.length()];
                    ownerNames = new String[hotspotsInfo.length()];
                    sinceDates = new String[hotspotsInfo.length()];
                    strengths = new String[hotspotsInfo.length()];

                    // Any element missing one of the four keys throws JSONException. The catch
                    // then shows the toast, and the list keeps its previous adapter.
                    for (int i = 0; i < hotspotsInfo.length(); i++) {
                        jhsObject = hotspotsInfo.getJSONObject(i);
                        hostNames[i] = jhsObject.getString("host");
                        strengths[i] = jhsObject.getString("strength");
                        sinceDates[i] = jhsObject.getString("since");
                        ownerNames[i] = jhsObject.getString("owner");
                    }

                    // Argument order (hosts, owners, dates, strengths) differs from the order the
                    // fields are filled in above; the adapter receives them by position.
                    hotspotAdapter = new HotspotListAdapter(HotspotsActivity.this, hostNames, ownerNames, sinceDates, strengths);
                    hotspotListView = findViewById(R.id.list765);
                    hotspotListView.setAdapter(hotspotAdapter);

                    // Stores the same top-host values shown in the rows, so the handlers below
                    // start an attack on exactly the host that was displayed.
                    top1Host = jObject.getString("top1host");
                    top2Host = jObject.getString("top2host");
                    top3Host = jObject.getString("top3host");

                    // Listeners are attached again after each successful parse; setOnClickListener
                    // replaces the earlier listener rather than adding another.
                    LinearLayout lytHot1 = findViewById(R.id.lytHot1);
                    LinearLayout lytHot2 = findViewById(R.id.lytHot2);
                    LinearLayout lytHot3 = findViewById(R.id.lytHot3);

                    // The three row handlers are identical except for which top-host field they
                    // pass as the target.
                    lytHot1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Non-cancelable, so back or an outside touch cannot dismiss the
                            // dialog; only the two buttons close it.
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setMessage("Do you really want to start an attack on this target?");
                            dialogBuilder.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The host string goes to Level3Activity under the "target"
                                    // key. Because the field is read at click time, a refresh
                                    // between showing the dialog and pressing yes changes the
                                    // target.
                                    Intent intent = new Intent(getApplicationContext(), Level3Activity.class);
                                    intent.putExtra("target", top1Host);
                                    startActivity(intent);
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining just closes the dialog and stays on this screen.
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = dialogBuilder.create();
                            alert.show();
                        }
                    });

                    // Same flow as the first row, using top2Host.
                    lytHot2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setMessage("Do you really want to start an attack on this target?");
                            dialogBuilder.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), Level3Activity.class);
                                    intent.putExtra("target", top2Host);
                                    startActivity(intent);
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = dialogBuilder.create();
                            alert.show();
                        }
                    });

                    // Same flow as the first row, using top3Host.
                    lytHot3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setMessage("Do you really want to start an attack on this target?");
                            dialogBuilder.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), Level3Activity.class);
                                    intent.putExtra("target", top3Host);
                                    startActivity(intent);
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = dialogBuilder.create();
                            alert.show();
                        }
                    });

                    // position must be final so the inner dialog listener can capture it. It
                    // indexes hostNames, which matches the adapter's order.
                    hotspotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setMessage("Do you really want to start an attack on this target?");
                            dialogBuilder.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), Level3Activity.class);
                                    // The array is read when yes is pressed, so it must still have
                                    // an entry at position; a newer parse with fewer rows would
                                    // not.
                                    intent.putExtra("target", hostNames[position]);
                                    startActivity(intent);
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = dialogBuilder.create();
                            alert.show();
                        }
                    });

                } catch (JSONException e1) {
                    // Reached by malformed JSON, a missing key, or a failure message long enough
                    // to pass the length check. Views set before the failing key keep their new
                    // text.
                    e1.printStackTrace();
                    Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Covers results of five characters or fewer, such as an empty body.
                Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
