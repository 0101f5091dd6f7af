/*
 * Shows a notepad text field and a list of saved IP addresses with descriptions, backed by a web
 * API whose URLs come from ApiUrlBuilder. onCreate shows the note stored in shared preferences,
 * starts FetchNotepadTask and wires the buttons. Each nested AsyncTask sends an HttpURLConnection
 * request off the UI thread, returns the response body or an error text, and handles that string
 * on the UI thread. Adding or removing an IP re-runs FetchNotepadTask when the server answers "0",
 * which rebuilds the four parallel arrays and the list adapter that item clicks read by position.
 */
package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotepadActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Rebuilt on each successful fetch and handed the current parallel arrays.
     */
    public IpListAdapter ipAdapter;
    ListView ipListView;
    SharedPreferences prefs;
    /**
     * Parallel arrays: index i in each describes the same list row. They are reallocated in
     * populateFromJson and stay null until the first fetch parses.
     */
    public String[] ipIds, userIds, ipAddresses, ipDescriptions;

    /**
     * Closes the add-IP panel if it is showing, otherwise leaves the activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        RelativeLayout addip = findViewById(R.id.rltAddIP);
        if (addip.getVisibility() == View.VISIBLE) {
            findViewById(R.id.rltAddIP).setVisibility(View.GONE);
            addip.setVisibility(View.GONE);
        }else{
            finish(); // exit window
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notepad);
        //hide android statusbar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        //Shared Preferences
        prefs = getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
        // A single editor, captured by the save listener and reused on every click.
        final SharedPreferences.Editor editor = prefs.edit();

        //Fetch notepad
        new FetchNotepadTask().execute(new String[]{""});

        // The local copy is shown at once, but FetchNotepadTask runs in parallel and its result
        // may replace this text with the server's note.
        final EditText notesField = findViewById(R.id.txtNotepad);

        //try to set data from local save
        if (!prefs.getString("notepad", "").equals("")) {
            notesField.setText(prefs.getString("notepad", ""));
        }

        //paste to target
        Button btnPaste = findViewById(R.id.btnPasteIP);
        btnPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Reads only when a clip exists and is plain text; item 0 then fills the target IP
                // field, replacing what was typed there.
                if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
                    String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    EditText txtTarget = findViewById(R.id.txtTargetIP);
                    txtTarget.setText(text);
                }
            }
        });

        //Save button
        Button save = findViewById(R.id.btnSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Store data locally
                editor.putString("notepad", notesField.getText().toString());
                // commit writes synchronously before the network save starts, so the note stays on
                // the device even if the server request fails.
                editor.commit();
                //store online
                new SaveNotepadTask().execute(new String[]{notesField.getText().toString()});
            }
        });

        Button btnSendAdd = findViewById(R.id.btnSendAdd);
        btnSendAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText txtTargetIP = findViewById(R.id.txtTargetIP);
                EditText txtTargetDescription = findViewById(R.id.txtTargetDescription);

                // Both fields belong to the add-IP panel; the values are read at click time, not
                // when the listener is created.
                String ipaddress = txtTargetIP.getText().toString();
                String ipdescription = txtTargetDescription.getText().toString();

                Pattern ipAddr = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
                if (ipAddr.matcher(ipaddress).matches()) {
                    // The description needs at least four characters; "abc" gets the error toast
                    // even though the IP is valid.
                    if (ipdescription.length() > 3) {
                        new AddIpTask().execute(new String[]{ipaddress, ipdescription});
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter an IP-Address and a description.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Thats not an IP-Address!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnAddIP = findViewById(R.id.btnAddIP);
        btnAddIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden again by the back button or by a successful add.
                findViewById(R.id.rltAddIP).setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Raw AsyncTask: execute(new String[]{...}) passes the String[] itself as the varargs array,
     * which is why the casts to String[] and String in the callbacks succeed.
     */
    class FetchNotepadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread, so it must not touch views; populateFromJson runs
            // afterwards on the UI thread.
            return fetchNotepad((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            populateFromJson((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends a request with an empty key and value to the notepad endpoint. errmsg is updated
         * before each step, so if an IOException is thrown the returned text names the last step
         * reached. A 200 response returns the body, and any other status returns "Request
         * failed!".
         */
        protected String fetchNotepad(String... params) {
            String theurl = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_getNotepadData.php");
            String errmsg = "URL isn't valid";
            URL url;
            try {
                url = new URL(theurl);
                errmsg = "Failed to open Connection";
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    errmsg = "Failed to get Response Code";
                    int statuscode = urlConnection.getResponseCode();
                    // Collects the body; reading stops when read() returns -1 at end of stream.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (statuscode == HttpURLConnection.HTTP_OK) {
                        errmsg = "Failed to get API Response";
                        InputStream in;
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        int next;
                        errmsg = "Failed to read Response";
                        next = in.read();
                        while (next != -1) {
                            baos.write(next);
                            next = in.read();
                        }
                        // Decodes the collected bytes with the platform default charset.
                        String clearstring = baos.toString();
                        urlConnection.disconnect();
                        return clearstring;
                    } else {
                        errmsg = "Request failed!";
                        urlConnection.disconnect();
                        return errmsg;
                    }
                } catch (IOException e) {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return errmsg;
                }
            } catch (MalformedURLException e) {
                return errmsg;
            }
        }

        /**
         * Results of 20 characters or fewer, for example "Request failed!" (15), show the
         * empty-state view. Longer error texts such as "Failed to open Connection" reach the JSON
         * parser, throw JSONException and are only printed, so the list stays as it was. A
         * successful body has a "pad" string and a "data" array of objects with ipid, userid,
         * ipaddress and ipdescription.
         */
        protected void populateFromJson(String result) {
            if (result.length() > 20) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray data = json.getJSONArray("data");
                    String pad = json.getString("pad");

                    // New arrays replace the old ones, so the list is rebuilt fully from this
                    // response and never merged with earlier data.
                    ipIds = new String[data.length()];
                    userIds = new String[data.length()];
                    ipAddresses = new String[data.length()];
                    ipDescriptions = new String[data.length()];


                    // A pad of "00" makes the view fall back to the note saved in preferences
                    // instead of server text.
                    if (pad.equals("00")) {
                        ((EditText) findViewById(R.id.txtNotepad)).setText(prefs.getString("notepad", ""));
                    } else {
                        ((EditText) findViewById(R.id.txtNotepad)).setText(pad);
                    }


                    // getString throws if any key is missing, which leaves the arrays partly
                    // filled and skips the adapter and empty-state updates below.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject entry = data.getJSONObject(i);
                        ipIds[i] = entry.getString("ipid");
                        userIds[i] = entry.getString("userid");
                        ipAddresses[i] = entry.getString("ipaddress");
                        ipDescriptions[i] = entry.getString("ipdescription");
                    }

                    //get listview
                    ipListView = findViewById(R.id.list661);

                    //Populate list
                    ipAdapter = new IpListAdapter(NotepadActivity.this, ipIds, userIds, ipAddresses, ipDescriptions);
                    // A new adapter is built on every fetch and replaces the one from the previous
                    // fetch.
                    ipListView.setAdapter(ipAdapter);
                    // position indexes the parallel arrays directly, which assumes the adapter
                    // shows rows in the same order.
                    ipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view,
                                                int position, long id) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NotepadActivity.this);
                            builder.setCancelable(true);
                            // Copied into finals at click time so the dialog buttons keep this
                            // row's values even if a later fetch replaces the arrays.
                            final String ipAddress = ipAddresses[position];
                            final String ipId = ipIds[position];
                            builder.setMessage("What do you want to do with " + ipAddress + "? ");
                            //Set up remove button
                            builder.setPositiveButton("Remove",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Removal is confirmed by the server before the list
                                            // changes; RemoveIpTask re-fetches on success.
                                            new RemoveIpTask().execute(new String[]{ipId});
                                            Log.e("IPID:", ipId);
                                        }
                                    });
                            //Set up copy button
                            builder.setNegativeButton("Copy",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            // Puts the address on the clipboard as plain text,
                                            // which the paste button checks for.
                                            ClipData clip = ClipData.newPlainText("IP", ipAddress);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(getApplicationContext(), ipAddress + " copied to clipboard.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            builder.create().show();
                        }
                    });
                    //Hide no ips added text
                    findViewById(R.id.rltNoIPSAdded).setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                //show no ips added text
                findViewById(R.id.rltNoIPSAdded).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends one ipid to the remove endpoint and re-fetches the list if the removal succeeds.
     */
    class RemoveIpTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] must be the ipid; an empty array would throw inside requestRemoveIp.
            return requestRemoveIp((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleRemoveResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Follows the same request and read steps as fetchNotepad, with the ipid as the value of
         * the key "ipid".
         */
        protected String requestRemoveIp(String... params) {
            String theurl = ApiUrlBuilder.buildUrl(getApplicationContext(), "ipid", params[0], "vh_removeNotepadIP.php");
            String errmsg = "URL isn't valid";
            URL url;
            try {
                url = new URL(theurl);
                errmsg = "Failed to open Connection";
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    errmsg = "Failed to get Response Code";
                    int statuscode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (statuscode == HttpURLConnection.HTTP_OK) {
                        errmsg = "Failed to get API Response";
                        InputStream in;
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        int next;
                        errmsg = "Failed to read Response";
                        next = in.read();
                        while (next != -1) {
                            baos.write(next);
                            next = in.read();
                        }
                        String clearstring = baos.toString();
                        urlConnection.disconnect();
                        return clearstring;
                    } else {
                        errmsg = "Request failed!";
                        urlConnection.disconnect();
                        return errmsg;
                    }
                } catch (IOException e) {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return errmsg;
                }
            } catch (MalformedURLException e) {
                return errmsg;
            }
        }

        protected void handleRemoveResult(String result) {
            Log.e("SKSK", result);
            // Only an exact "0" body counts as success; error texts from the request and any other
            // server reply give the generic toast.
            if (result.equals("0")) {
                Toast.makeText(getApplicationContext(), "IP removed.", Toast.LENGTH_SHORT).show();
                // Re-fetching rebuilds the list so the removed row disappears.
                new FetchNotepadTask().execute(new String[0]);
            } else {
                Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the notepad text after the local save in the save button's listener.
     */
    class SaveNotepadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestSaveNotepad((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleSaveResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same request and read steps as fetchNotepad; the whole note text is passed to
         * ApiUrlBuilder as the value of the key "content".
         */
        protected String requestSaveNotepad(String... params) {
            String theurl = ApiUrlBuilder.buildUrl(getApplicationContext(), "content", params[0], "vh_updateNotepadContent.php");
            String errmsg = "URL isn't valid";
            URL url;
            try {
                url = new URL(theurl);
                errmsg = "Failed to open Connection";
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    errmsg = "Failed to get Response Code";
                    int statuscode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (statuscode == HttpURLConnection.HTTP_OK) {
                        errmsg = "Failed to get API Response";
                        InputStream in;
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        int next;
                        errmsg = "Failed to read Response";
                        next = in.read();
                        while (next != -1) {
                            baos.write(next);
                            next = in.read();
                        }
                        String clearstring = baos.toString();
                        urlConnection.disconnect();
                        return clearstring;
                    } else {
                        errmsg = "Request failed!";
                        urlConnection.disconnect();
                        return errmsg;
                    }
                } catch (IOException e) {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return errmsg;
                }
            } catch (MalformedURLException e) {
                return errmsg;
            }
        }

        protected void handleSaveResult(String result) {
            Log.e("SKSK", result);
            // Only the server's "0" confirms the online save; the local copy is kept either way.
            if (result.equals("0")) {
                Toast.makeText(getApplicationContext(), "Saved.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Submits an IP and its description after the add button's checks pass.
     */
    class AddIpTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // params holds the IP at index 0 and the description at index 1, in that order.
            return requestAddIp((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleAddResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String requestAddIp(String... params) {
            String theurl = ApiUrlBuilder.buildUrl(getApplicationContext(), "ip::::description", params[0] + "::::" + params[1], "vh_addNotepadIP.php");
            String errmsg = "URL isn't valid";
            URL url;
            try {
                url = new URL(theurl);
                errmsg = "Failed to open Connection";
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    errmsg = "Failed to get Response Code";
                    int statuscode = urlConnection.getResponseCode();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (statuscode == HttpURLConnection.HTTP_OK) {
                        errmsg = "Failed to get API Response";
                        InputStream in;
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        int next;
                        errmsg = "Failed to read Response";
                        next = in.read();
                        while (next != -1) {
                            baos.write(next);
                            next = in.read();
                        }
                        String clearstring = baos.toString();
                        urlConnection.disconnect();
                        return clearstring;
                    } else {
                        errmsg = "Request failed!";
                        urlConnection.disconnect();
                        return errmsg;
                    }
                } catch (IOException e) {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return errmsg;
                }
            } catch (MalformedURLException e) {
                return errmsg;
            }
        }

        protected void handleAddResult(String result) {
            // On "0" the panel closes and a new fetch shows the added row; on any other result the
            // panel stays open with its input kept for another try.
            if (result.equals("0")) {
                Toast.makeText(getApplicationContext(), "IP added successfuly.", Toast.LENGTH_SHORT).show();
                findViewById(R.id.rltAddIP).setVisibility(View.GONE);
                new FetchNotepadTask().execute(new String[0]);
            } else {
                Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
