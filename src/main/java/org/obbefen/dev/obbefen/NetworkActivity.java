/*
 * Shows a network-scan screen where a typed IPv4 address, or one of six image buttons filled from
 * a fetched target list, starts a background HTTP request, and the server's reply is written to a
 * console text view. Three AsyncTask inner classes follow the same pattern. doInBackground fetches
 * a URL from ApiUrlBuilder and returns either the body or an error string naming the failed step.
 * onPostExecute then hands that string to a display method on the UI thread. TargetListTask runs
 * once from onCreate and again on each refresh, and its result rewires the target buttons so they
 * start HostScanTask. A scan reply with vuln "1" opens RemoteActivity with the reported address.
 */
package org.obbefen.dev.obbefen;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views and state that its inner tasks share; the tasks are non-static inner classes, so
 * they reach this activity's views through findViewById and its fields directly.
 */
public class NetworkActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; the scan result handlers later overwrite its text with the address or
     * hostname the server reports.
     */
    public EditText ipInput;
    /**
     * Last address sent from the scan button; it starts empty, so the first valid address always
     * differs from it and gets scanned.
     */
    public String lastTarget = "";
    public String userName;
    public String password;
    public String pendingHost = "";
    public String pendingUrl = "";
    public SharedPreferences prefs;
    LinearLayout[] targetPanels = new LinearLayout[9];
    TextView[] targetNameViews = new TextView[9];
    TextView[] targetIpViews = new TextView[9];
    RelativeLayout[] targetCards = new RelativeLayout[9];
    public final String serverHost = "game-server.example";
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    break;
            }
        }
    };

    /**
     * Builds the screen, loads the stored login values, makes the two checkboxes an either-or
     * choice, hooks up the scan and refresh buttons, and starts the first target-list load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        // Runs full screen, and the soft keyboard is kept hidden whenever the window gains focus.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Missing keys give empty strings for user and password.
        prefs = this.getSharedPreferences("loginData.xml", MODE_PRIVATE);
        userName = prefs.getString("strUser", "");
        password = prefs.getString("strPass", "");

        // Input field for the target IP address.
        ipInput = findViewById(R.id.txtIPAddress);

        // The score box starts checked. With the two listeners below, exactly one box stays
        // checked after any click, even a click on the box that is already checked, which would
        // otherwise uncheck it.
        final CheckBox chkScore = findViewById(R.id.chkScore);
        chkScore.setChecked(true);
        chkScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox) findViewById(R.id.chkScore)).setChecked(true);
                ((CheckBox) findViewById(R.id.chkRep)).setChecked(false);

            }
        });
        final CheckBox chkRep = findViewById(R.id.chkRep);
        chkRep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox) findViewById(R.id.chkScore)).setChecked(false);
                ((CheckBox) findViewById(R.id.chkRep)).setChecked(true);

            }
        });

        /*
         Starts an IP scan once the entered text is a valid IPv4 address
         that differs from the last scanned one.
         */
        Button btnPortScan = findViewById(R.id.btnPortScan);
        btnPortScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText currentIP = findViewById(R.id.txtIPAddress);
                String patternStr = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
                Pattern pattern = Pattern.compile(patternStr);
                Matcher matcher = pattern.matcher(currentIP.getText().toString());
                if (matcher.matches()) {
                    // lastTarget is updated before the request is sent, so pressing the button
                    // again with the same address does nothing, whatever the earlier scan
                    // returned, until a different address is entered.
                    if (!lastTarget.equals(currentIP.getText().toString())) {
                        lastTarget = currentIP.getText().toString();
                        TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                        consoleOutput.setText("Connecting to " + currentIP.getText().toString() + "...\n");
                        // Passing a String[] to the raw execute(Object...) hands over that array
                        // itself, so doInBackground can cast params back to String[] and read the
                        // address at index 0.
                        new IpScanTask().execute(new String[]{currentIP.getText().toString()});
                    }
                }
            }
        });
        // The first load uses mode "0", the same value refresh sends while the score box is
        // checked, which matches the box's default state.
        new NetworkActivity.TargetListTask().execute(new String[]{"0"});
        ImageButton btnRefresh = findViewById(R.id.btnRRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox picks the mode string: "0" when score is checked, otherwise "1".
                // Because the listeners keep the boxes exclusive, "1" is sent exactly when the rep
                // box is checked.
                if (((CheckBox) findViewById(R.id.chkScore)).isChecked()) {
                    new NetworkActivity.TargetListTask().execute(new String[]{"0"});
                } else {
                    new NetworkActivity.TargetListTask().execute(new String[]{"1"});
                }
            }
        });
    }

    /**
     * Loads the target list off the UI thread and rebuilds the six target buttons from it. The
     * refresh button is unclickable from onPreExecute until showTargets ends, so clicking refresh
     * cannot start a second load while one is running.
     */
    class TargetListTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.btnRRefresh).setClickable(false);
            findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] params) {
            return requestTargets((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            showTargets((String) result);
        }

        protected String requestTargets(String... data) {
            String url = "";
            // Only the exact string "1" selects the alternative list; "0" or any other value takes
            // the else branch.
            if (data[0].equals("1")) {
                url = ApiUrlBuilder.buildUrl(getApplicationContext(), "by", "1", "vh_getImg.php");
            } else {
                url = ApiUrlBuilder.buildUrl(getApplicationContext(), "by", "0", "vh_getImg.php");
            }
            // result is set to a message naming the next step before each call that can fail, so
            // an IOException returns the step that broke. For example, a failure inside
            // getResponseCode returns "Failed to get Response Code".
            String result = "URL isn't valid";
            URL url_value = null;
            try {
                url_value = new URL(url);
                result = "Failed to open Connection";
            } catch (MalformedURLException e) {
                // A URL that cannot be parsed returns "URL isn't valid" without opening any
                // connection.
                return result;
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url_value.openConnection();
                result = "Failed to get Response Code";
                int statusCode = con.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Any status other than 200 returns "Request failed!" without reading the body.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    result = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(con.getInputStream());
                    result = "Failed to read Response";
                    // Reads one byte per call until read() returns -1 at end of stream; the
                    // buffered wrapper keeps most of those calls from going to the connection
                    // itself.
                    int i = in.read();
                    while (i != -1) {
                        bo.write(i);
                        i = in.read();
                    }
                    // The collected bytes are turned into a String with the platform default
                    // charset.
                    result = bo.toString();
                } else {
                    result = "Request failed!";
                }
            } catch (IOException e) {
                // con is still null if openConnection itself threw, hence the check before
                // disconnecting.
                if (con != null) {
                    con.disconnect();
                }
                return result;
            }
            con.disconnect();
            return result;
        }

        /**
         * Runs on the UI thread with whatever requestTargets returned, whether a JSON body or one
         * of its error messages.
         */
        protected void showTargets(String result) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            // The length test passes only replies longer than 20 characters. "Request failed!"
            // (15) is skipped. "Failed to open Connection" (25) reaches the parser, throws
            // JSONException and is caught, so the buttons keep their old images and targets.
            if (result.length() > 20) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Expects an object with a "data" array whose entries each carry an "img"
                    // Base64 image and a "hostname"; a missing key throws JSONException.
                    JSONArray array = json.getJSONArray("data");

                    // Both arrays are sized from the response, but the buttons below read indexes
                    // 0 through 5. With fewer than six entries, the buttons past the last one keep
                    // what they showed before.
                    final String[] imgs = new String[array.length()];
                    final String[] hostnames = new String[array.length()];

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject target = array.getJSONObject(i);
                        imgs[i] = target.getString("img");
                        hostnames[i] = target.getString("hostname");
                    }
                    //Target 1
                    byte[] decodedImageBytes = Base64.decode(imgs[0], Base64.DEFAULT);
                    Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedImageBytes, 0, decodedImageBytes.length);
                    ImageButton btnTarget1 = findViewById(R.id.btnTarget1);
                    btnTarget1.setImageBitmap(decodedImage);
                    // hostnames is final so the listener can capture it; a click replaces the
                    // console text and starts HostScanTask with entry 0's hostname.
                    btnTarget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                            consoleOutput.setText("Connecting to " + hostnames[0] + "...\n");
                            new NetworkActivity.HostScanTask().execute(new String[]{hostnames[0]});
                        }
                    });
                    //Target 2
                    byte[] decodedImageBytes2 = Base64.decode(imgs[1], Base64.DEFAULT);
                    Bitmap decodedImage2 = BitmapFactory.decodeByteArray(decodedImageBytes2, 0, decodedImageBytes2.length);
                    ImageButton btnTarget2 = findViewById(R.id.btnTarget2);
                    btnTarget2.setImageBitmap(decodedImage2);
                    btnTarget2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                            consoleOutput.setText("Connecting to " + hostnames[1] + "...\n");
                            new NetworkActivity.HostScanTask().execute(new String[]{hostnames[1]});
                        }
                    });
                    //Target 3
                    byte[] decodedImageBytes3 = Base64.decode(imgs[2], Base64.DEFAULT);
                    Bitmap decodedImage3 = BitmapFactory.decodeByteArray(decodedImageBytes3, 0, decodedImageBytes3.length);
                    ImageButton btnTarget3 = findViewById(R.id.btnTarget3);
                    btnTarget3.setImageBitmap(decodedImage3);
                    btnTarget3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                            consoleOutput.setText("Connecting to " + hostnames[2] + "...\n");
                            new NetworkActivity.HostScanTask().execute(new String[]{hostnames[2]});
                        }
                    });
                    //Target 4
                    byte[] decodedImageBytes4 = Base64.decode(imgs[3], Base64.DEFAULT);
                    Bitmap decodedImage4 = BitmapFactory.decodeByteArray(decodedImageBytes4, 0, decodedImageBytes4.length);
                    ImageButton btnTarget4 = findViewById(R.id.btnTarget4);
                    btnTarget4.setImageBitmap(decodedImage4);
                    btnTarget4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                            consoleOutput.setText("Connecting to " + hostnames[3] + "...\n");
                            new NetworkActivity.HostScanTask().execute(new String[]{hostnames[3]});
                        }
                    });
                    //Target 5
                    byte[] decodedImageBytes5 = Base64.decode(imgs[4], Base64.DEFAULT);
                    Bitmap decodedImage5 = BitmapFactory.decodeByteArray(decodedImageBytes5, 0, decodedImageBytes5.length);
                    ImageButton btnTarget5 = findViewById(R.id.btnTarget5);
                    btnTarget5.setImageBitmap(decodedImage5);
                    btnTarget5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                            consoleOutput.setText("Connecting to " + hostnames[4] + "...\n");
                            new NetworkActivity.HostScanTask().execute(new String[]{hostnames[4]});
                        }
                    });
                    //Target 6
                    byte[] decodedImageBytes6 = Base64.decode(imgs[5], Base64.DEFAULT);
                    Bitmap decodedImage6 = BitmapFactory.decodeByteArray(decodedImageBytes6, 0, decodedImageBytes6.length);
                    ImageButton btnTarget6 = findViewById(R.id.btnTarget6);
                    btnTarget6.setImageBitmap(decodedImage6);
                    btnTarget6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                            consoleOutput.setText("Connecting to " + hostnames[5] + "...\n");
                            new NetworkActivity.HostScanTask().execute(new String[]{hostnames[5]});
                        }
                    });
                } catch (JSONException | ArrayIndexOutOfBoundsException e1) {
                    e1.printStackTrace();
                }
            }
            // Reached after a successful rebuild, after a short reply and after a caught
            // exception, so refresh becomes clickable again in each of those cases.
            findViewById(R.id.btnRRefresh).setClickable(true);
        }
    }

    /**
     * Sends the typed address to the scan script and reports the reply in the console; its
     * onPreExecute adds nothing beyond the base call.
     */
    class IpScanTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {
            return requestScan((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            showScanResult((String) result);
        }

        protected String requestScan(String... data) {
            // The address goes under the "hostname" key, the same key HostScanTask uses for a real
            // hostname; only the script name differs.
            String url = ApiUrlBuilder.buildUrl(getApplicationContext(), "hostname", data[0], "vh_scanIP.php");
            // Uses the same step-by-step error strings and byte-wise read as requestTargets.
            String result = "URL isn't valid";
            URL url_value = null;
            try {
                url_value = new URL(url);
                result = "Failed to open Connection";
            } catch (MalformedURLException e) {
                return result;
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url_value.openConnection();
                result = "Failed to get Response Code";
                int statusCode = con.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    result = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(con.getInputStream());
                    result = "Failed to read Response";
                    int i = in.read();
                    while (i != -1) {
                        bo.write(i);
                        i = in.read();
                    }
                    result = bo.toString();
                } else {
                    result = "Request failed!";
                }
            } catch (IOException e1) {
                if (con != null) {
                    con.disconnect();
                }
                return result;
            }
            con.disconnect();
            return result;
        }

        /**
         * Seven characters separates JSON replies from short codes. Each error string from
         * requestScan has at least 15 characters, so it reaches the parser, fails, and appends
         * "Connection error! Unable to resolve hostname". A code such as "998" has three
         * characters and goes to the switch.
         */
        protected void showScanResult(String result) {
            if (result.length() >= 7) {
                try {
                    JSONObject json = new JSONObject(result);
                    // If "ipaddress", "hostname" or, further down, "vuln" is missing, getString
                    // throws and control passes to the catch.
                    String ipaddress = json.getString("ipaddress");
                    String hostname = json.getString("hostname");
                    TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                    // oldText is the console text from before this reply, so each setText below
                    // rebuilds from it and replaces the line written just above rather than adding
                    // to it.
                    String oldText = consoleOutput.getText().toString();
                    consoleOutput.setText(oldText + "Connected to " + hostname + " (" + ipaddress + ")\n\n");
                    // Only the string "1" counts. The connected line is rewritten with a single
                    // newline, the address goes into the input field, and RemoteActivity starts
                    // with the address in the "target" extra.
                    if (json.getString("vuln").equals("1")) {
                        consoleOutput.setText(oldText + "Connected to " + hostname + " (" + ipaddress + ")\n");
                        ipInput.setText(ipaddress);
                        Intent intent = new Intent(getApplicationContext(), RemoteActivity.class);
                        intent.putExtra("target", ipaddress);
                        startActivity(intent);
                    } else {
                        // Any other vuln value replaces the connected line with a
                        // closed-connection notice.
                        consoleOutput.setText(oldText + "Connection to " + hostname + " closed by remote host.\n" +
                                "Upgrade your Scan+SDK.");
                    }
                    // Runs after either branch, so the input field ends up showing the hostname,
                    // even where the branch above had just put the address there.
                    ipInput.setText(hostname);
                } catch (JSONException e) {
                    TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                    consoleOutput.setText(consoleOutput.getText().toString() + "Connection error! Unable to resolve hostname");
                }
            } else {
                // Short replies must match a case exactly; any other short text, such as an empty
                // body, appends nothing.
                switch (result) {
                    case "7":
                        TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                        consoleOutput.setText(consoleOutput.getText().toString() + "\nATTENTION! You have attacked an FBI Honeypot. \nYour computer may get blocked next time.");
                        break;
                    case "8":
                        TextView consoleOutput1 = findViewById(R.id.txtConsoleOutput);
                        consoleOutput1.setText(consoleOutput1.getText().toString() + "\nATTENTION! You have attacked an FBI Honeypot.\nYour computer is now blocked for 10 minutes.");
                        break;
                    case "9":
                        TextView consoleOutput2 = findViewById(R.id.txtConsoleOutput);
                        consoleOutput2.setText(consoleOutput2.getText().toString() + "\nYour computer is blocked by the FBI.\nPlease try again later.");
                        break;
                    case "13":
                        TextView consoleOutput3 = findViewById(R.id.txtConsoleOutput);
                        consoleOutput3.setText(consoleOutput3.getText().toString() + "\nUnable to resolve hostname.\nPlease upgrade your Scan.");
                        break;
                    case "998":
                        TextView consoleOutput4 = findViewById(R.id.txtConsoleOutput);
                        consoleOutput4.setText(consoleOutput4.getText().toString() + "\nUnable to connect!\nIP-Address not found.");
                        break;
                }
            }
        }
    }

    /**
     * Works like IpScanTask, but it is started from a target button with a hostname and calls a
     * different script. It does not put the hostname into the input field afterwards, and its
     * switch has no "998" case.
     */
    class HostScanTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {
            return requestHost((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            showHostResult((String) result);
        }

        protected String requestHost(String... data) {
            // The hostname goes under the same "hostname" key that the IP scan uses.
            String url = ApiUrlBuilder.buildUrl(getApplicationContext(), "hostname", data[0], "vh_scanHost.php");
            // Uses the same step-by-step error strings and byte-wise read as the other two tasks.
            String result = "URL isn't valid";
            URL url_value = null;
            try {
                url_value = new URL(url);
                result = "Failed to open Connection";
            } catch (MalformedURLException e) {
                return result;
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url_value.openConnection();
                result = "Failed to get Response Code";
                int statusCode = con.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    result = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(con.getInputStream());
                    result = "Failed to read Response";
                    int i = in.read();
                    while (i != -1) {
                        bo.write(i);
                        i = in.read();
                    }
                    result = bo.toString();
                } else {
                    result = "Request failed!";
                }
            } catch (IOException e1) {
                if (con != null) {
                    con.disconnect();
                }
                return result;
            }
            con.disconnect();
            return result;
        }

        /**
         * Uses the same length threshold and JSON handling as showScanResult; a short reply of
         * "998", or any other unlisted code, appends nothing here.
         */
        protected void showHostResult(String result) {
            if (result.length() >= 7) {
                try {
                    JSONObject json = new JSONObject(result);
                    String ipaddress = json.getString("ipaddress");
                    String hostname = json.getString("hostname");
                    TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                    String oldText = consoleOutput.getText().toString();
                    consoleOutput.setText(oldText + "Connected to " + hostname + " (" + ipaddress + ")\n\n");
                    if (json.getString("vuln").equals("1")) {
                        consoleOutput.setText(oldText + "Connected to " + hostname + " (" + ipaddress + ")\n");
                        // This task writes into the input field only on a vuln "1" reply, and it
                        // puts the resolved address there before RemoteActivity opens.
                        ipInput.setText(ipaddress);
                        Intent intent = new Intent(getApplicationContext(), RemoteActivity.class);
                        intent.putExtra("target", ipaddress);
                        startActivity(intent);
                    } else {
                        consoleOutput.setText(oldText + "Connection to " + hostname + " closed by remote host.\n" +
                                "Upgrade your Scan+SDK.");
                    }
                } catch (JSONException e) {
                    TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                    consoleOutput.setText(consoleOutput.getText().toString() + "Connection error! Unable to resolve hostname");
                }
            } else {
                // Codes "7", "8", "9" and "13" each append a fixed notice after a leading newline,
                // keeping the existing console text.
                switch (result) {
                    case "7":
                        TextView consoleOutput = findViewById(R.id.txtConsoleOutput);
                        consoleOutput.setText(consoleOutput.getText().toString() + "\nATTENTION! You have attacked an FBI Honeypot. \nYour computer may get blocked next time.");
                        break;
                    case "8":
                        TextView consoleOutput1 = findViewById(R.id.txtConsoleOutput);
                        consoleOutput1.setText(consoleOutput1.getText().toString() + "\nATTENTION! You have attacked an FBI Honeypot.\nYour computer is now blocked for 10 minutes.");
                        break;
                    case "9":
                        TextView consoleOutput2 = findViewById(R.id.txtConsoleOutput);
                        consoleOutput2.setText(consoleOutput2.getText().toString() + "\nYour computer is blocked by the FBI.\nPlease try again later.");
                        break;
                    case "13":
                        TextView consoleOutput3 = findViewById(R.id.txtConsoleOutput);
                        consoleOutput3.setText(consoleOutput3.getText().toString() + "\nUnable to resolve hostname.\nPlease upgrade your Scan.");
                        break;
                }
            }
        }
    }
}
