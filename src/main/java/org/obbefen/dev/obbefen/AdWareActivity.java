package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdWareActivity extends android.support.v7.app.AppCompatActivity {
    public String userName;
    public String password;
    public String vipStatus;
    public SpyListAdapter spywareAdapter;
    ListView spywareListView;
    public String[] antivirus;
    public String[] ips;
    public String[] firewalls;
    public String[] spamCounts;
    public String[] money;
    public String[] nextPayments;
    public String[] users;
    public String selectedIp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set window
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ad_ware);

        // Get saved user data
        SharedPreferences userDetails = getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
        userName = userDetails.getString("strUser", "");
        password = userDetails.getString("strPass", "");
        vipStatus = userDetails.getString("vipleft", "");

        // Remove Button
        Button removeBut = findViewById(R.id.button2);
        // Starts disabled; the info request enables it only when at least one local infection is
        // reported.
        removeBut.setEnabled(false);
        removeBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RemoveSpywareTask removeTask = new RemoveSpywareTask();
                removeTask.execute();
            }
        });

        // Keep the keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Fills the list and decides the remove button's state once the screen is shown.
        SpywareInfoTask infoTask = new SpywareInfoTask();
        infoTask.execute();
    }

    /*
    * API Request : Remove Local Spyware
    */
    class RemoveSpywareTask extends AsyncTask<String, Void, String> {

        /**
         * Runs the removal call off the main thread; no arguments are needed because the request
         * carries no parameters of its own.
         */
        @Override
        protected String doInBackground(String... params) {
            return requestRemoval(params);
        }

        /**
         * Runs on the main thread, where views may be updated.
         */
        @Override
        protected void onPostExecute(String result) {
            showRemovalResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Button removeBut = findViewById(R.id.button2);
            // Disabled for the whole request so repeated taps can't queue more removals; only a
            // failed result turns it back on.
            removeBut.setEnabled(false);
        }

        // Make request
        protected String requestRemoval(String... strings) {
            // Empty name and value lists: this call sends no user, password or target.
            String urlString = ApiUrlBuilder.buildUrl(
                    getApplicationContext(), "", "", "vh_removeSpyware.php"
            );

            URL url;
            // Each stage overwrites this message before it runs, so an IOException returns the
            // name of the last stage reached instead of a body; callers can't tell these messages
            // from a server reply except by content.
            String response = "URL isn't valid";
            try {
                url = new URL(urlString);
                response = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();
                    response = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // The body is read only on HTTP 200; any other status yields "Request
                    // failed!".
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        response = "Failed to get API Response";
                        InputStream in = new BufferedInputStream(
                                urlConnection.getInputStream()
                        );
                        response = "Failed to read Response";
                        // Copies the body byte by byte into memory; the buffered stream keeps
                        // these single-byte reads cheap. toString decodes with the platform
                        // default charset.
                        int i = in.read();
                        while (i != -1) {
                            bo.write(i);
                            i = in.read();
                        }
                        response = bo.toString();

                    } else {
                        response = "Request failed!";
                    }
                } catch (IOException ce) {
                    // Returns the message of the stage that failed.
                    return response;
                }
            } catch (MalformedURLException e) {
                return response;
            }
            return response;
        }

        // Show response from request
        protected void showRemovalResult(String response) {
            // Only an exact reply of "0" counts as removal; any other body or any stage message
            // re-enables the button so the user can try again.
            if (response.equals("0")) {
                Toast.makeText(getApplicationContext(), R.string.adware_removed, Toast.LENGTH_SHORT).show();
                TextView spyText = findViewById(R.id.txtLocalAdware);
                spyText.setText(R.string.system_clean);

            } else {
                Toast.makeText(getApplicationContext(), R.string.adware_remove_failed, Toast.LENGTH_SHORT).show();
                Button removeBut = findViewById(R.id.button2);
                removeBut.setEnabled(true);
            }
        }
    }

    /* API Request : Remove Spyware From Remote Computer */
    class RemoveRemoteSpywareTask extends AsyncTask<String, Void, String> {

        /**
         * Removes spyware from one remote install, given its IP, and then redraws the lists from
         * the reply.
         */
        @Override
        protected String doInBackground(String... params) {
            return requestRemoteRemoval(params);
        }

        protected void onPostExecute(String result) {
            showRemoteRemovalResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown until the reply has been handled.
            findViewById(R.id.loadingPanel556).setVisibility(View.VISIBLE);
        }

        // Make request
        protected String requestRemoteRemoval(String... strings) {
            String urlString = ApiUrlBuilder.buildUrl(
                    getApplicationContext(), "user::::pass::::target", userName + "::::" + password + "::::" + strings[0],
                    "vh_removeSpywareRemote.php"
            );

            URL url;
            String response = "URL isn't valid";

            try {
                url = new URL(urlString);
                response = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    response = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        response = "Failed to get API Response";
                        InputStream in = new BufferedInputStream(
                                urlConnection.getInputStream()
                        );
                        response = "Failed to read Response";
                        int i = in.read();
                        while(i != -1){
                            bo.write(i);
                            i = in.read();
                        }
                        response = bo.toString();
                    }else{
                        response = "Request failed!";
                    }
                }catch(IOException ce){
                    return response;
                }
            } catch(MalformedURLException e){
                return response;
            }
            return response;
        }

        // Show the response from request
        protected void showRemoteRemovalResult(String response) {
            // Hidden before parsing so the panel is already gone if a runtime exception escapes
            // the JSONException handler below.
            findViewById(R.id.loadingPanel556).setVisibility(View.GONE);
            Log.e("String", response);
            // Replies of five characters or fewer count as failure. Longer ones, the stage
            // messages included, go to the JSON parser, and text that isn't JSON ends in the catch
            // below with the list left as it was.
            if (response.length() > 5) {
                Toast.makeText(getApplicationContext(), "Spyware removed successfully", Toast.LENGTH_SHORT).show();
                // Process the JSON response, build arrays
                JSONObject reader;
                try {
                    reader = new JSONObject(response);

                    // Local spyware count and number of remote installs
                    Integer spywareNum = 0;
                    Integer totalInstalls;
                    // "local" and "remote" are sent as decimal strings and parsed here; a missing
                    // key throws JSONException, and a non-numeric value throws
                    // NumberFormatException.
                    spywareNum = Integer.parseInt(reader.getString("local"));
                    totalInstalls = Integer.parseInt(reader.getString("remote"));

                    TextView spyText = findViewById(R.id.txtLocalAdware);
                    if (spywareNum < 1)
                        spyText.setText(R.string.system_clean);
                    else {
                        // The count is prefixed directly to the resource text with no separator
                        // added.
                        spyText.setText(spywareNum + getString(R.string.infections_found));
                        // Enabled only when the reply still reports local infections.
                        Button removeBut = findViewById(R.id.button2);
                        removeBut.setEnabled(true);
                    }

                    // The list is rebuilt only when "remote" is positive, but the array sizes come
                    // from "data", so the shown rows follow "data" even if the two counts differ.
                    if (totalInstalls > 0) {
                        findViewById(R.id.rltNoSpyware).setVisibility(View.GONE);
                        JSONArray installsArray = reader.getJSONArray("data");
                        // Seven parallel arrays indexed by install position; the adapter and the
                        // click handler rely on all of them having the same length and order.
                        antivirus = new String[installsArray.length()];
                        ips = new String[installsArray.length()];
                        firewalls = new String[installsArray.length()];
                        spamCounts = new String[installsArray.length()];
                        money = new String[installsArray.length()];
                        nextPayments = new String[installsArray.length()];
                        users = new String[installsArray.length()];
                        TextView totalInstallsText = findViewById(R.id.txtTotalInstalls);
                        // vipStatus is not read here, so after a remote removal the count always
                        // shows against 15.
                        totalInstallsText.setText(totalInstalls + "/15 Spyware installs.");
                        for (int i = 0; i < installsArray.length(); i++) {
                            JSONObject install = installsArray.getJSONObject(i);
                            antivirus[i] = install.getString("av");
                            ips[i] = install.getString("ip");
                            firewalls[i] = install.getString("fw");
                            money[i] = install.getString("money");
                            nextPayments[i] = install.getString("next");
                            users[i] = install.getString("user");
                            spamCounts[i] = install.getString("spam");
                        }

                        spywareAdapter = new SpyListAdapter(AdWareActivity.this, ips, antivirus, firewalls, spamCounts, money, nextPayments, users);
                        spywareListView = findViewById(R.id.list77);
                        spywareListView.setAdapter(spywareAdapter);

                        // Replaces the listener set by showSpywareList, so after a remote removal
                        // the second button offers Copy IP rather than Connect.
                        spywareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                                // The IP is kept in a field because the dialog buttons run later
                                // and read it from there; ips[position] assumes the adapter rows
                                // are in the same order as ips.
                                selectedIp = ips[position];
                                AlertDialog.Builder b = new AlertDialog.Builder(AdWareActivity.this);
                                b.setCancelable(true);
                                b.setMessage("Copy IP or remove Spyware on " + selectedIp + "?");
                                b.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        RemoveRemoteSpywareTask removeTask = new RemoveRemoteSpywareTask();
                                        removeTask.execute(selectedIp);
                                    }
                                });
                                b.setNegativeButton("Copy IP", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Copies the bare IP under the label "IP" so it can be
                                        // pasted elsewhere.
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        android.content.ClipData clip = android.content.ClipData.newPlainText("IP", selectedIp);
                                        clipboard.setPrimaryClip(clip);
                                        String toastMsg = selectedIp + " copied to clipboard.";
                                        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                                        dialog.cancel();

                                    }
                                });
                                AlertDialog diag = b.create();
                                diag.show();
                            }
                        });
                    } else {
                        // No remote installs: the empty-state view replaces the list.
                        findViewById(R.id.rltNoSpyware).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Remove Spyware failed.", Toast.LENGTH_SHORT).show();
            }
            findViewById(R.id.loadingPanel556).setVisibility(View.GONE);
        }
    }

    /* API Request : List All Known Spyware Installs */
    class SpywareInfoTask extends AsyncTask<String, Void, String> {
        /**
         * Fetches the local infection count and all remote installs when the screen opens.
         */
        @Override
        protected String doInBackground(String... params) {
            return fetchSpywareList(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showSpywareList(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loadingPanel556).setVisibility(View.VISIBLE);
        }

        // Make request
        protected String fetchSpywareList(String... strings) {
            String urlString = ApiUrlBuilder.buildUrl(
                    getApplicationContext(), "", "", "vh_spywareInfo.php"
            );
            URL url;
            String response = "URL isn't valid";

            try {
                url = new URL(urlString);
                response = "Failed to open Connection";
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    response = "Failed to get Response Code";
                    int responseCode = urlConnection.getResponseCode();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        response = "Failed to get API Response";
                        InputStream in = new BufferedInputStream(
                                urlConnection.getInputStream()
                        );
                        response = "Failed to read Response";
                        int i = in.read();
                        while (i != -1) {
                            bo.write(i);
                            i = in.read();
                        }
                        response = bo.toString();
                    } else {
                        response = "Request failed!";
                    }
                } catch (IOException ce) {
                    return response;
                }
            } catch (MalformedURLException e) {
                return response;
            }
            return response;
        }

        // Show the response from request
        protected void showSpywareList(String response) {
            findViewById(R.id.loadingPanel556).setVisibility(View.GONE);

            // Same five-character threshold as the remote removal reply; shorter replies leave the
            // screen unchanged with no message.
            if(response.length() > 5) {
                JSONObject reader;
                try {
                    reader = new JSONObject(response);

                    // Local spyware count and number of remote installs
                    Integer spywareNum = 0;
                    Integer totalInstalls;
                    spywareNum = Integer.parseInt(reader.getString("local"));
                    totalInstalls = Integer.parseInt(reader.getString("remote"));

                    TextView spyText = findViewById(R.id.txtLocalAdware);
                    if (spywareNum < 1)
                        spyText.setText(R.string.system_clean);
                    else {
                        spyText.setText(spywareNum + getString(R.string.infections_found));
                        Button removeBut = findViewById(R.id.button2);
                        removeBut.setEnabled(true);
                    }

                    if (totalInstalls > 0) {
                        findViewById(R.id.rltNoSpyware).setVisibility(View.GONE);
                        JSONArray installsArray = reader.getJSONArray("data");
                        antivirus = new String[installsArray.length()];
                        ips = new String[installsArray.length()];
                        firewalls = new String[installsArray.length()];
                        spamCounts = new String[installsArray.length()];
                        money = new String[installsArray.length()];
                        nextPayments = new String[installsArray.length()];
                        users = new String[installsArray.length()];
                        TextView totalInstallsText = findViewById(R.id.txtTotalInstalls);
                        // vipStatus defaults to "" when no value was saved, which is not "OFF", so
                        // a missing entry shows the VIP limit of 25.
                        if(!vipStatus.equals("OFF")) {
                            totalInstallsText.setText(totalInstalls + "/25 Spyware installs. (VIP)");
                        }else {
                            totalInstallsText.setText(totalInstalls + "/15 Spyware installs.");
                        }

                        // Fill the arrays
                        for(int i = 0; i < installsArray.length(); i++){
                            JSONObject install = installsArray.getJSONObject(i);
                            antivirus[i] = install.getString("av");
                            ips[i] = install.getString("ip");
                            firewalls[i] = install.getString("fw");
                            money[i] = install.getString("money");
                            nextPayments[i] = install.getString("next");
                            users[i] = install.getString("user");
                            spamCounts[i] = install.getString("spam");
                        }

                        spywareAdapter = new SpyListAdapter(AdWareActivity.this, ips, antivirus, firewalls, spamCounts, money, nextPayments, users);
                        spywareListView = findViewById(R.id.list77);
                        spywareListView.setAdapter(spywareAdapter);

                        // This listener offers Remove and Connect for the tapped install.
                        spywareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                                selectedIp = ips[position];
                                AlertDialog.Builder b = new AlertDialog.Builder(AdWareActivity.this);
                                b.setCancelable(true);
                                b.setMessage("Copy IP or remove Spyware on " + selectedIp + "?");
                                b.setPositiveButton("Remove", new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        RemoveRemoteSpywareTask removeTask = new RemoveRemoteSpywareTask();
                                        removeTask.execute(selectedIp);
                                    }
                                });
                                b.setNegativeButton("Connect", new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens RemoteActivity with the chosen IP under the
                                        // "target" extra.
                                        Intent intent = new Intent(getApplicationContext(), RemoteActivity.class);
                                        intent.putExtra("target", selectedIp);
                                        startActivity(intent);
                                    }
                                });
                                AlertDialog clickDialog = b.create();
                                clickDialog.show();
                            }
                        });
                    }else{
                        findViewById(R.id.rltNoSpyware).setVisibility(View.VISIBLE);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            findViewById(R.id.loadingPanel556).setVisibility(View.GONE);
        }
    }
}
