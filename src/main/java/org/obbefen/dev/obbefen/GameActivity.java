/*
 * Runs the sign-in screen of a game client: it switches between login, registration and
 * password-reset panels and talks to a remote API over plain HTTP GET. onCreate wires the buttons,
 * and each submit button checks its input and then starts one of three AsyncTasks. Every task
 * shows the loading panel in onPreExecute, fetches the response text off the UI thread through
 * onRequest, and handles it back on the UI thread through onResponse. The username and password
 * fields are shared: the click handlers set them and LoginTask saves them with the profile. Login
 * credentials are committed to the "loginData.xml" preferences before LoginTask runs, and a
 * successful registration that needs no verification chains straight into LoginTask.
 */
package org.obbefen.dev.obbefen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends android.support.v7.app.AppCompatActivity  {

    /**
     * Set by the register and login click handlers and read again by LoginTask.onResponse, which
     * writes them into the preferences next to the profile.
     */
    public String username = "";
    public String password = "";
    public String email = "";
    public String spare = "";
    EditText registerUserInput;
    EditText registerPasswordInput;
    EditText registerMailInput;
    RelativeLayout loginLayout;
    RelativeLayout registerLayout;
    public Button switchButton;
    Button registerButton;
    /**
     * Looked up from the same view id as switchButton; the listener is attached through this
     * reference while the label is read and changed through switchButton.
     */
    Button switchListenerButton;
    final String serverHost = "api.obbefen.example";

    public GameActivity() {

    }

    /**
     * Back first closes the reset panel if it is open; in every other case, including an open
     * register panel, it finishes the activity.
     */
    @Override
    public void onBackPressed() {
        final RelativeLayout resetLayout = findViewById(R.id.rltReset);
        if (resetLayout.getVisibility() == View.VISIBLE)
            resetLayout.setVisibility(View.GONE);
        else
            finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag is added before setContentView, so the layout is shown full screen from
        // its first frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);
        // All view lookups come after setContentView, because findViewById can only find views
        // once the layout has been inflated.
        registerUserInput = findViewById(R.id.txtRegisterUser);
        registerPasswordInput = findViewById(R.id.txtRegisterPassword);
        registerMailInput = findViewById(R.id.txtRegisterMail);
        loginLayout = findViewById(R.id.rltLogin);
        registerLayout = findViewById(R.id.rltRegister);
        switchButton = findViewById(R.id.btnSwitch);
        registerButton = findViewById(R.id.btnRegister);
        switchListenerButton = findViewById(R.id.btnSwitch);
        switchListenerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label names the panel that the next tap reveals. When it reads the register
                // text (case-insensitive), the register panel is shown and the label turns to
                // login. Any other label, including the login text, falls to the else branch and
                // restores the login panel.
                if (switchButton.getText().toString().toLowerCase().equals(getString(R.string.lang_register).toLowerCase())) {
                    switchButton.setText(getString(R.string.lang_login));
                    loginLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.VISIBLE);
                } else {
                    switchButton.setText(getString(R.string.lang_register));
                    loginLayout.setVisibility(View.VISIBLE);
                    registerLayout.setVisibility(View.GONE);
                }
            }
        });


        final Button forgotButton = findViewById(R.id.btnForgot);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout resetLayout = findViewById(R.id.rltReset);
                resetLayout.setVisibility(View.VISIBLE);
            }
        });

        final Button getPWButton = findViewById(R.id.btnGetPW);
        getPWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = ((TextView)findViewById(R.id.txtrMail)).getText().toString();
                if (!mail.contains("@") || !mail.contains(".") || mail.length() < 10) {
                    Toast.makeText(getApplicationContext(), "Please enter a valid E-Mail address.", Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    new RecoverPasswordTask().execute(mail);
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = registerUserInput.getText().toString();
                password = registerPasswordInput.getText().toString();
                email = registerMailInput.getText().toString();
                // Spaces are removed before the length check, so "ab cd ef" becomes "abcdef" and
                // passes the 6-character minimum.
                username = username.replace(" ", "");

                // The checks run in order and only the first failure shows a toast. Username and
                // password must each be 6 to 14 characters and must not equal their placeholder
                // text. The email must be at least 10 characters and contain '@' and '.'.
                if (username.equals("") || username.equals("Username") || username.length()<6 || username.length()>=15) {
                    Toast.makeText(GameActivity.this, R.string.enter_valid_user, Toast.LENGTH_LONG).show();
                }else if (password.equals("") || password.equals("Password") || password.length() < 6 || password.length()>=15) {
                    Toast.makeText(GameActivity.this, R.string.enter_valid_password, Toast.LENGTH_LONG).show();
                }else if (email.equals("") || email.equals("EMail") || email.length()<10 || !email.contains("@") || !email.contains(".")) {

                    Toast.makeText(GameActivity.this, R.string.enter_valid_email, Toast.LENGTH_LONG).show();
                }else{

                    // The argument order (username, password, email) matches the params[0..2]
                    // indexing in RegisterTask.onRequest.
                    new RegisterTask().execute(username, password, email);
                }

            }
        });

        final Button ologinButton = findViewById(R.id.btnOLogin);
        ologinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText loginUserInput = findViewById(R.id.txtLoginUser);
                EditText loginPasswordInput = findViewById(R.id.txtLoginPass);
                String user = loginUserInput.getText().toString();
                String pass = loginPasswordInput.getText().toString();
                // If either field is empty the tap is silently ignored, with no message shown.
                if (pass.equals("") || user.equals("")) {}
                else {
                    username=user;
                    password=pass;
                    // commit() writes synchronously, so the new credentials are already stored
                    // when LoginTask starts.
                    SharedPreferences prefs = getSharedPreferences("loginData.xml", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("strUser", username);
                    editor.putString("strPass", password);
                    editor.commit();
                    new LoginTask().execute();
                }
            }
        });
    }

    /**
     * Sends the three registration values and reacts to the JSON result code. It takes exactly
     * three String arguments.
     */
    class RegisterTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return onRequest(params);
        }

        @Override
        protected void onPostExecute(String response) {
            onResponse(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The register button stays disabled while the request runs, which blocks a double
            // submission; onResponse enables it again.
            findViewById(R.id.loadingPanel30).setVisibility(View.VISIBLE);
            findViewById(R.id.btnRegister).setEnabled(false);
        }

        protected String onRequest(String... params) {
            String errorMsg = "URL isn't valid";
            // The three values are joined with "::::" in the same order as the key string and sent
            // to the register script.
            String url = ApiUrlBuilder.buildUrl(getApplicationContext(), "user1::::pass2::::mail", params[0] +"::::"+ params[1] + "::::" + params[2], "vh_register.php");
            URL dUrl;
            String obbefenResponse="";
            // errorMsg is updated before each step, so a caught exception returns the name of the
            // last step reached. If getResponseCode throws an IOException, for instance, the
            // result is "Failed to get Response Code".
            try {
                dUrl = new URL(url);
                errorMsg = "Failed to open Connection";
                // Proxy.NO_PROXY opens a direct connection and ignores any system proxy setting.
                HttpURLConnection urlConnection = (HttpURLConnection) dUrl.openConnection(Proxy.NO_PROXY);
                errorMsg = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                // Any status other than 200 is turned into the fixed text "Request failed!"
                // instead of reading the body.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    errorMsg = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    errorMsg = "Failed to read Response";
                    // The body is read one byte at a time; the BufferedInputStream keeps this from
                    // causing one network read per byte. toString() then decodes the bytes with
                    // the platform default charset.
                    int buffer = in.read();
                    while (buffer != -1) {
                        outputStream.write(buffer);
                        buffer = in.read();
                    }
                    obbefenResponse = outputStream.toString();
                }else{obbefenResponse="Request failed!";}
                urlConnection.disconnect();
                return obbefenResponse;
            } catch (MalformedURLException e) {
                return errorMsg;
            } catch (IOException e) {
                return errorMsg;
            }
        }

        /**
         * The panel and button are restored before the response is checked, so the UI recovers
         * whatever the result is.
         */
        protected void onResponse(String response) {
            findViewById(R.id.loadingPanel30).setVisibility(View.GONE);
            findViewById(R.id.btnRegister).setEnabled(true);
            // Responses of 6 characters or fewer are dropped without a message. Longer non-JSON
            // text lands in the catch, so "Request failed!" (15 chars) shows as "Error: Request
            // failed!".
            if (response.length()>6) {
                JSONObject regLogin = null;
                try {
                    regLogin = new JSONObject(response);

                    // All four keys must be present; a missing one throws a JSONException and
                    // jumps to the catch, even for error results.
                    String resp = ""+regLogin.getString("result");
                    String act = ""+regLogin.getString("needact");
                    String user = regLogin.getString("user");
                    String pass = regLogin.getString("pass");
                    // Translates the server result code into a local case number. For example, "2"
                    // becomes 1, which shows username_inuse. An unknown code leaves -1, which
                    // matches no case below, so no message appears.
                    int resultCase = -1;
                    switch (resp) {
                        case "0":
                            resultCase = 0;
                            break;
                        case "2":
                            resultCase = 1;
                            break;
                        case "3":
                            resultCase = 2;
                            break;
                        case "4":
                            resultCase = 3;
                            break;
                        case "1":
                            resultCase = 4;
                            break;
                        case "5":
                            resultCase = 5;
                            break;
                        case "10":
                            resultCase=6;
                            break;
                        case "11":
                            resultCase=7;
                            break;
                    }

                    switch (resultCase) {
                        case 0:
                            // needact "0" means no verification step: the server-returned
                            // credentials are saved and login starts at once. Any other value
                            // shows the verify message and returns to the login panel.
                            if (act.equals("0")) {
                                Toast.makeText(GameActivity.this, R.string.registration_complete, Toast.LENGTH_LONG).show();
                                SharedPreferences prefs = getSharedPreferences("loginData.xml", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("strUser", user);
                                editor.putString("strPass", pass);
                                editor.commit();
                                new LoginTask().execute();
                            }else{
                                Toast.makeText(GameActivity.this, R.string.registration_complete_verify, Toast.LENGTH_LONG).show();
                                findViewById(R.id.rltLogin).setVisibility(View.VISIBLE);
                                findViewById(R.id.rltRegister).setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            Toast.makeText(GameActivity.this, R.string.username_inuse, Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(GameActivity.this, R.string.bad_password, Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            Toast.makeText(GameActivity.this, R.string.email_inuse, Toast.LENGTH_LONG).show();
                            break;
                        case 4:
                            Toast.makeText(GameActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                            break;
                        case 5:
                            Toast.makeText(GameActivity.this, R.string.enter_valid_user, Toast.LENGTH_LONG).show();
                            break;
                        case 6:
                            Toast.makeText(GameActivity.this, R.string.get_latest_version, Toast.LENGTH_LONG).show();
                            break;
                        case 7:
                            Toast.makeText(GameActivity.this, "Invalid username! (a-z,A-Z,0-9, {}[]_ allowed).", Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Shows the raw response text, so server error pages or the transport messages
                    // from onRequest reach the user.
                    Toast.makeText(getApplicationContext(), "Error: "+response, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the player profile and stores it in preferences. It is executed with no arguments,
     * so it depends on the credentials stored before it starts.
     */
    class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return onRequest(params);
        }

        @Override
        protected void onPostExecute(String response) {
            onResponse(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loadingPanel30).setVisibility(View.VISIBLE);
            findViewById(R.id.btnOLogin).setEnabled(false);
        }

        protected String onRequest(String... params) {
            String errorMsg = "URL isn't valid";
            // The key and value are empty; only the update script name is given to the URL
            // builder.
            String url = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_update.php");
            URL dUrl;
            String obbefenResponse="";
            try {
                dUrl = new URL(url);
                errorMsg = "Failed to open Connection";
                HttpURLConnection urlConnection = (HttpURLConnection) dUrl.openConnection(Proxy.NO_PROXY);
                errorMsg = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    errorMsg = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    errorMsg = "Failed to read Response";
                    int buffer = in.read();
                    while (buffer != -1) {
                        outputStream.write(buffer);
                        buffer = in.read();
                    }
                    obbefenResponse = outputStream.toString();
                }else{obbefenResponse="Request failed!";}
                urlConnection.disconnect();
                return obbefenResponse;
            } catch (MalformedURLException e) {
                return errorMsg;
            } catch (IOException e) {
                return errorMsg;
            }
        }

        protected void onResponse(String response) {
            findViewById(R.id.loadingPanel30).setVisibility(View.GONE);
            findViewById(R.id.btnOLogin).setEnabled(true);
            // Anything longer than 20 characters is treated as profile JSON, and shorter text as a
            // bare error code. "Request failed!" (15 chars) takes the error branch, becomes
            // "Requestfailed!" after whitespace removal, matches no code, and shows nothing.
            if (response.length() > 20) {
                JSONObject profil = null;
                try {

                        profil = new JSONObject(response);
                        // The editor is only committed in the active "1" branch, so the "0" and
                        // "2" states change nothing in storage.
                        SharedPreferences prefs = getSharedPreferences("loginData.xml", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // active "0" and "2" only show a toast. Any value other than "0", "1" or
                        // "2" does nothing at all.
                        if (profil.getString("active").equals("0")) {
                            Toast.makeText(GameActivity.this, R.string.need_verify, Toast.LENGTH_LONG).show();
                        }
                        if (profil.getString("active").equals("2")) {
                            Toast.makeText(GameActivity.this, R.string.account_banned, Toast.LENGTH_LONG).show();
                        }
                        if (profil.getString("active").equals("1")) {
                            // getString throws if a key is missing, so one absent field aborts the
                            // whole block before commit and shows unknown_error instead of saving
                            // a partial profile.
                            editor.putString("money", profil.getString("money"));
                            // The profile id is stored under both "SESS_ID" and "id".
                            editor.putString("SESS_ID", profil.getString("id"));
                            editor.putString("id", profil.getString("id"));
                            editor.putString("inet", profil.getString("inet"));
                            editor.putString("hdd", profil.getString("hdd"));
                            editor.putString("cpu", profil.getString("cpu"));
                            editor.putString("ram", profil.getString("ram"));
                            editor.putString("myip", profil.getString("ip"));
                            editor.putString("fw", profil.getString("fw"));
                            editor.putString("av", profil.getString("av"));
                            editor.putString("sdk", profil.getString("sdk"));
                            editor.putString("ipsp", profil.getString("ipsp"));
                            editor.putString("spam", profil.getString("spam"));
                            editor.putString("scan", profil.getString("scan"));
                            editor.putString("adw", profil.getString("adw"));
                            editor.putString("score", profil.getString("score"));
                            editor.putString("netcoins", profil.getString("netcoins"));
                            editor.putString("energy", profil.getString("energy"));
                            editor.putString("urmail", profil.getString("urmail"));
                            editor.putString("active", profil.getString("active"));
                            editor.putString("elo", profil.getString("elo"));
                            // These values come from the fields, which the login handler or the
                            // register handler set before this task ran.
                            editor.putString("strUser", username);
                            editor.putString("strPass", password);
                            editor.putString("hash", profil.getString("hash"));
                            editor.putString("uhash", profil.getString("uhash"));
                            editor.commit();
                            // MainActivity is started with the boolean extra "chat" set to true;
                            // this activity does not call finish().
                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                            mainIntent.putExtra("chat", true);
                            startActivity(mainIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(GameActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
            }
            else {
                int errcode=-1;
                // Line breaks, tabs and spaces are stripped so that padded replies such as "8\n"
                // still match the bare codes.
                response = response.replace("\n","");
                response = response.replace("\r","");
                response = response.replace("\t", "");
                response = response.replace(" ", "");
                // Maps short error codes to messages. For example, "99" becomes 4, the maintenance
                // notice; an unknown code stays -1 and shows nothing.
                switch (response)
                {
                    case "5":
                        errcode = 0;
                        break;
                    case "8":
                        errcode = 1;
                        break;
                    case "15":
                        errcode = 2;
                        break;
                    case "10":
                        errcode = 3;
                        break;
                    case "99":
                        errcode = 4;
                        break;

                }
                switch (errcode) {
                    case 0:
                        Toast.makeText(GameActivity.this, R.string.check_internet, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(GameActivity.this, R.string.user_pass_wrong, Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(GameActivity.this, R.string.inactive_banned, Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(GameActivity.this, R.string.get_latest_version, Toast.LENGTH_LONG).show();
                        break;
                    case 4:
                        Toast.makeText(GameActivity.this, "Server is down for Maintenance, please be patient.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Asks the server to send recovery information for one email address, passed as the only
     * argument.
     */
    class RecoverPasswordTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return onRequest(params);
        }

        @Override
        protected void onPostExecute(String response) {
            onResponse(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the other tasks, this one disables no button; only the loading panel is
            // shown.
            findViewById(R.id.loadingPanel30).setVisibility(View.VISIBLE);
        }

        protected String onRequest(String... params) {
            String errorMsg = "URL isn't valid";
            // The address is sent under the key "regmail" to the password-request script.
            String url = ApiUrlBuilder.buildUrl(getApplicationContext(), "regmail", params[0], "vh_requestPass.php");
            URL dUrl;
            String obbefenResponse="";
            try {
                dUrl = new URL(url);
                errorMsg = "Failed to open Connection";
                HttpURLConnection urlConnection = (HttpURLConnection) dUrl.openConnection(Proxy.NO_PROXY);
                errorMsg = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    errorMsg = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    errorMsg = "Failed to read Response";
                    int buffer = in.read();
                    while (buffer != -1) {
                        outputStream.write(buffer);
                        buffer = in.read();
                    }
                    obbefenResponse = outputStream.toString();
                }else{obbefenResponse="Request failed!";}
                urlConnection.disconnect();
                return obbefenResponse;
            } catch (MalformedURLException e) {
                return errorMsg;
            } catch (IOException e) {
                return errorMsg;
            }
        }

        protected void onResponse(String response) {
            findViewById(R.id.loadingPanel30).setVisibility(View.GONE);
            int errcode=-1;
            // Only CR and LF are removed here, not spaces or tabs. Transport texts such as
            // "Request failed!" match no code, so the panel just hides without a message.
            response = response.replace("\r","");
            response = response.replace("\n","");
            switch (response)
            {
                case "0":
                    errcode = 0;
                    break;
                case "1":
                    errcode = 1;
                    break;
                case "2":
                    errcode = 2;
                    break;
            }

            switch (errcode) {
                case 0:
                    Toast.makeText(getApplicationContext(), "Recovery informations were sent successfuly!", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), "E-Mail address not found!", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "You already requested a new password. Please wait 10 minutes.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
