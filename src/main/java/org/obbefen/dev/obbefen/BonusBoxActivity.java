/*
 * Shows the player's NetCoins, money and two package counts, "bonus" (opened by the free-bonus and
 * open-all tasks) and "bonus2" (opened by the gold tasks), read from the loginData.xml
 * preferences, and lets the player buy or open packages through server scripts. Each button starts
 * one of six AsyncTask subclasses, directly for single opens and after a Yes/No dialog for
 * purchases and bulk opens. Each task builds a URL with ApiUrlBuilder, reads the HTTP body on a
 * background thread, then parses it as JSON on the UI thread in showResult. showResult updates the
 * on-screen counters, writes the same values back to the preferences and reveals a result panel or
 * a toast. All six tasks share the loadingPanel1337 spinner.
 */
package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner task classes are non-static, so each one holds a reference to this activity and calls
 * its findViewById, preferences and formatCoins directly; a task that finishes after the screen is
 * gone still touches this instance.
 */
public class BonusBoxActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Loaded from the "strUser" and "strPass" keys in onCreate; both become the empty string when
     * no login was stored.
     */
    public String username;
    public String password;
    /**
     * Assigned in onCreate before any listener is registered, so every task started from a button
     * finds it set; each showResult success path writes its new totals through it.
     */
    public SharedPreferences preferences;

    /**
     * Holds only the most recently built confirmation dialog; every Yes/No click handler below
     * reassigns it, and this class only calls show() on it.
     */
    public AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below; until the layout is inflated those lookups
        // return null.
        setContentView(R.layout.activity_bonus_box);

        // Hides the system status bar so the layout uses the whole screen; it is set once per
        // activity creation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Create shared preferences and set strings
        String FILENAME = "loginData.xml";
        // Other screens must pass the same file name to share
        // these values, and every later read in this class goes through this instance.
        preferences = getSharedPreferences(FILENAME, MODE_PRIVATE);
        username = preferences.getString("strUser", "");
        password = preferences.getString("strPass", "");

        ((TextView)findViewById(R.id.txtNetCoinsB)).setText(formatCoins(preferences.getString("netcoins", "0")));
        ((TextView)findViewById(R.id.txtMoneyB)).setText(formatCoins(preferences.getString("money", "0")));
        ((TextView)findViewById(R.id.txtBoxCountBig)).setText(preferences.getString("bonus", "0"));
        ((TextView)findViewById(R.id.txtBoxCountBig2)).setText(preferences.getString("bonus2", "0"));

        // Opens a single gold package with no confirmation dialog, unlike the bulk and purchase
        // buttons.
        findViewById(R.id.btnOpen1Gold).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenGoldBoxTask openGold = new OpenGoldBoxTask();
                // Passing new String[0] makes the varargs array a String[] at run time, which the
                // (String[]) cast in doInBackground needs; an Object[] would throw
                // ClassCastException there. An AsyncTask runs only once, so each click builds a
                // fresh task.
                openGold.execute(new String[0]);
            }
        });

        findViewById(R.id.btnOpenBuy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only visibility changes here; the panel's buy buttons are wired below whether
                // the panel is shown or not.
                findViewById(R.id.rltBuyPackages).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.btnCloseBuy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.rltBuyPackages).setVisibility(View.GONE);
            }
        });

        // button3 opens one package from the "bonus" count through OpenFreeBonusTask; button17
        // opens all of them after confirmation.
        Button btnOpen1Bonus = findViewById(R.id.button3);

        Button btnOpenAll = findViewById(R.id.button17);

        // The four Silver purchase buttons; each passes its tier "1" to "4" to BuyBonusBoxTask.
        Button btnBuyBonus1 = findViewById(R.id.btnBuyBonus1);
        Button btnBuyBonus2 = findViewById(R.id.btnBuyBonus2);
        Button btnBuyBonus3 = findViewById(R.id.btnBuyBonus3);
        Button btnBuyBonus4 = findViewById(R.id.btnBuyBonus4);


        // rltWinNotice is the single-reward panel that OpenGoldBoxTask and OpenFreeBonusTask
        // reveal; this only hides it again.
        findViewById(R.id.btnNoticeClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.rltWinNotice).setVisibility(View.GONE);
            }
        });

        // rltWinAll is the summary panel OpenAllBonusTask reveals after opening every "bonus"
        // package.
        findViewById(R.id.btnNoticeClose1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.rltWinAll).setVisibility(View.GONE);
            }
        });

        // rltWinAllGold is the summary panel OpenAllGoldTask reveals after opening every "bonus2"
        // package.
        findViewById(R.id.btnNoticeClose2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.rltWinAllGold).setVisibility(View.GONE);
            }
        });


        // Opens one "bonus" package straight away; the server response decides which reward branch
        // showResult takes.
        btnOpen1Bonus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenFreeBonusTask freeBonus = new OpenFreeBonusTask();
                freeBonus.execute(new String[0]);
            }
        });

        btnOpenAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The builder needs the activity as its context, hence BonusBoxActivity.this; a
                // plain this here would be the click listener, which is not a Context.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                // With cancelling disabled, Back or a touch outside does not dismiss the dialog;
                // only Yes or No closes it.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("Do you really want to open all packages?");

                // An AlertDialog button click also dismisses the dialog, so the task's spinner is
                // the next thing the player sees.
                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                OpenAllBonusTask openAll = new OpenAllBonusTask();
                                openAll.execute(new String[0]);
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses without starting any task, so nothing is sent and no stored
                        // value changes.
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

        // Bulk-opens the "bonus2" packages; the confirmation guards against a misclick because the
        // count is reset to zero on success.
        findViewById(R.id.btnOpenAllGold).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("Do you really want to open all Gold Packages?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                OpenAllGoldTask goldTask =  new OpenAllGoldTask();
                                // As with the other tasks, a new instance with a String[] is
                                // needed; the open-all tasks ignore the array's contents.
                                goldTask.execute(new String[0]);
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });


        // The three Gold purchase buttons; each passes its tier "1" to "3" to BuyGoldBoxTask.
        Button btnBuyGold1 = findViewById(R.id.btnBuyBonusGold1);
        Button btnBuyGold2 = findViewById(R.id.btnBuyBonusGold2);
        Button btnBuyGold3 = findViewById(R.id.btnBuyBonusGold3);


        btnBuyGold1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                // The price appears only in this message; the task receives just the tier string,
                // so changing a price here changes nothing that is sent.
                alertDialogBuilder.setMessage("Do you really want to buy a Gold Package for 1,000 NetCoins?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BuyGoldBoxTask buyTask = new BuyGoldBoxTask();
                                // Tier "1" buys one Gold package; fetchResponse reads it from
                                // type[0], so the array must hold at least one element.
                                buyTask.execute(new String[]{"1"});
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

        btnBuyGold2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("Do you really want to buy 10 Gold Packages for 9,000 NetCoins?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BuyGoldBoxTask buyTask = new BuyGoldBoxTask();
                                // Tier "2" is the ten-package Gold bundle from the message above.
                                buyTask.execute(new String[]{"2"});
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

        btnBuyGold3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("Do you really want to buy 100 Gold Packages for 80,000 NetCoins?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BuyGoldBoxTask buyTask = new BuyGoldBoxTask();
                                // Tier "3" is the hundred-package Gold bundle.
                                buyTask.execute(new String[]{"3"});
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

        //SILVER
        btnBuyBonus1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                // Silver purchases go through BuyBonusBoxTask and its own script, but share the
                // same tier numbering starting at "1".
                alertDialogBuilder.setMessage("Do you really want to buy a Silver Package for 200 NetCoins?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BuyBonusBoxTask buyTask = new BuyBonusBoxTask();
                                // Tier "1" buys one Silver package.
                                buyTask.execute(new String[]{"1"});
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

        btnBuyBonus2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("Do you really want to buy 10 Silver Packages for 1,800 NetCoins?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BuyBonusBoxTask buyTask = new BuyBonusBoxTask();
                                // Tier "2" is the ten-package Silver bundle.
                                buyTask.execute(new String[]{"2"});
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

        btnBuyBonus3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("Do you really want to buy 100 Silver Packages for 17,000 NetCoins?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BuyBonusBoxTask buyTask = new BuyBonusBoxTask();
                                // Tier "3" is the hundred-package Silver bundle.
                                buyTask.execute(new String[]{"3"});
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

        btnBuyBonus4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BonusBoxActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("Do you really want to buy 500 Silver Packages for 82,000 NetCoins?");

                alertDialogBuilder.setPositiveButton(R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                BuyBonusBoxTask buyTask = new BuyBonusBoxTask();
                                // Tier "4" is the five-hundred-package bundle; only the Silver set
                                // has a fourth tier.
                                buyTask.execute(new String[]{"4"});
                            }
                        });
                //On No clicked
                alertDialogBuilder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Create Alert Dialog box
                alertDialog = alertDialogBuilder.create();
                //Show Alert Dialog box
                alertDialog.show();
            }
        });

    }

    /**
     * Parses the whole string as a long and groups thousands with dots: "1234567" becomes
     * "1,234,567" (US locale, whatever the device's) and then "1.234.567". Empty, decimal or
     * non-numeric input throws NumberFormatException, which is not a JSONException.
     */
    public String formatCoins(String string) {
        // Long.parseLong also accepts a leading sign, so "-1500" becomes "-1,500" and then
        // "-1.500"; values up to the long range format without overflow.
        return String.format(Locale.US, "%,d", Long.parseLong(string)).replace(",",".");
    }

    /**
     * Buys Silver packages: params must be a String[] whose first element is the tier, and the
     * String result of fetchResponse is handed to showResult.
     */
    class BuyBonusBoxTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the spinner is visible for
            // the whole request.
            super.onPreExecute();
            //Show Loading Panel
            findViewById(R.id.loadingPanel1337).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on a background thread, which keeps the blocking network call off the UI
            // thread; the cast relies on execute having received a String[].
            return fetchResponse((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground returns, so showResult may touch views;
            // the value is always the String from fetchResponse.
            showResult((String)result);
        }

        /**
         * fRet is overwritten just before each risky step, so when an exception is swallowed the
         * method returns the label of the step that failed; for example, an IOException from
         * getResponseCode returns "Failed to get Response Code".
         */
        protected String fetchResponse(String... type) {
            String fRet = "URL isn't valid";
            // The tier from type[0] is passed together with the "pack" key; with an empty array
            // this index would throw ArrayIndexOutOfBoundsException.
            String apiURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "pack", type[0], "vh_buyBonusBox.php");
            URL url;
            HttpURLConnection urlConnection;
            try {
                // A MalformedURLException here leaves fRet at its initial "URL isn't valid" label.
                url = new URL(apiURL);
                fRet = "Failed to open Connection";
                urlConnection = (HttpURLConnection) url.openConnection();
                fRet = "Failed to get Response Code";
                // getResponseCode sends the request and blocks until the status line arrives, so
                // connection failures usually surface here.
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //200 means that the request was successful
                if(statusCode == HttpURLConnection.HTTP_OK){
                    fRet = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    //Copy the InputStream into the ByteArrayOutputStream
                    fRet = "Failed to read Response";
                    // Reads one byte at a time until read returns -1 at end of stream; the
                    // BufferedInputStream wrapper keeps each single-byte read cheap.
                    int i = in.read();
                    while(i != -1){
                        stream.write(i);
                        i = in.read();
                    }
                    // ByteArrayOutputStream.toString decodes the bytes with the platform default
                    // charset, which is UTF-8 on Android.
                    fRet = stream.toString();
                }else{

                    fRet = "Request failed!";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }

            // Never null: fRet starts as a label and every assignment stores a non-null string, so
            // showResult can call length on it safely.
            return fRet;
        }

        /**
         * Runs on the UI thread; it hides the spinner first, so the spinner disappears on every
         * outcome, including a JSON error.
         */
        protected void showResult(String result) {
            //Hide Loading Animation
            findViewById(R.id.loadingPanel1337).setVisibility(View.GONE);

            // Every error label from fetchResponse is longer than five characters, so those labels
            // go on to the JSON parser and land in the catch below; only an empty or very short
            // body reaches the toast.
            if(result.length() > 5){
                String mResult = result;
                try {
                    // The constructor throws JSONException unless the text is a JSON object, which
                    // sends any error label straight to the catch block.
                    JSONObject jObj = new JSONObject(mResult);
                    String success = jObj.getString("success");
                    int resultReason = -1;
                    // Only "1" and "0" are recognised; any other value keeps resultReason at -1,
                    // so neither case below runs and nothing but the hidden spinner changes.
                    switch(success){
                        case "1":
                            resultReason = 1;
                            break;
                        case "0":
                            resultReason = 0;
                            break;
                    }

                    switch(resultReason){
                        case 1://All good
                            TextView textNetcoins = findViewById(R.id.txtNetCoinsB);
                            // "bleft" is the NetCoin balance after the purchase:
                            // {"success":"1","bleft":"12345","bonus":"3","bonus2":"0"} shows
                            // "12.345" here and stores "12345" below.
                            textNetcoins.setText(formatCoins(jObj.getString("bleft")));

                            TextView txtBox1 = findViewById(R.id.txtBoxCountBig);
                            // The package counts go through formatCoins here, so 1500 shows as
                            // "1.500", while onCreate shows stored counts without grouping.
                            txtBox1.setText(formatCoins(jObj.getString("bonus")));

                            TextView txtBox2 = findViewById(R.id.txtBoxCountBig2);
                            txtBox2.setText(formatCoins(jObj.getString("bonus2")));

                            Toast.makeText(getApplication(), "Packages bought successfully!", Toast.LENGTH_SHORT).show();
                            // The purchase panel closes only on success; on "0" it stays open so
                            // another tier can be chosen.
                            findViewById(R.id.rltBuyPackages).setVisibility(View.GONE);

                            // The NetCoin balance and both box counts are written back, so the
                            // next onCreate shows them.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("netcoins", jObj.getString("bleft"));
                            editor.putString("bonus", jObj.getString("bonus"));
                            editor.putString("bonus2", jObj.getString("bonus2"));
                            // commit writes to disk synchronously on the UI thread before the
                            // switch ends.
                            editor.commit();

                            break;
                        case 0:
                            // "0" is the only refusal the server can signal here, and it changes
                            // no stored value.
                            Toast.makeText(getApplication(), "Not enough NetCoins.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                // A body of five characters or fewer is treated as a refusal for lack of NetCoins.
                Toast.makeText(getApplicationContext(), "You dont have enough NetCoins.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Buys Gold packages; the request, parsing and storage match BuyBonusBoxTask, only the server
     * script differs.
     */
    class BuyGoldBoxTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show Loading Panel
            findViewById(R.id.loadingPanel1337).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return fetchResponse((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }

        protected String fetchResponse(String... type) {
            String fRet = "URL isn't valid";
            // Same "pack" key as the Silver purchase, but valid tiers are "1" to "3".
            String apiURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "pack", type[0], "vh_buyGoldBox.php");
            URL url;
            HttpURLConnection urlConnection;
            try {
                url = new URL(apiURL);
                fRet = "Failed to open Connection";
                urlConnection = (HttpURLConnection) url.openConnection();
                fRet = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //200 means that the request was successful
                if(statusCode == HttpURLConnection.HTTP_OK){
                    fRet = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    //Copy the InputStream into the ByteArrayOutputStream
                    fRet = "Failed to read Response";
                    int i = in.read();
                    while(i != -1){
                        stream.write(i);
                        i = in.read();
                    }
                    fRet = stream.toString();
                }else{

                    fRet = "Request failed!";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }

            return fRet;
        }

        /**
         * The Gold response must carry the same "success", "bleft", "bonus" and "bonus2" keys, and
         * both package counts are written back even though only Gold packages were bought.
         */
        protected void showResult(String result) {
            //Hide Loading Animation
            findViewById(R.id.loadingPanel1337).setVisibility(View.GONE);

            if(result.length() > 5){
                String mResult = result;
                try {
                    JSONObject jObj = new JSONObject(mResult);
                    String success = jObj.getString("success");
                    int resultReason = -1;
                    switch(success){
                        case "1":
                            resultReason = 1;
                            break;
                        case "0":
                            resultReason = 0;
                            break;
                    }

                    switch(resultReason){
                        case 1://All good
                            TextView textNetcoins = findViewById(R.id.txtNetCoinsB);
                            textNetcoins.setText(formatCoins(jObj.getString("bleft")));

                            TextView txtBox1 = findViewById(R.id.txtBoxCountBig);
                            txtBox1.setText(formatCoins(jObj.getString("bonus")));

                            TextView txtBox2 = findViewById(R.id.txtBoxCountBig2);
                            txtBox2.setText(formatCoins(jObj.getString("bonus2")));

                            Toast.makeText(getApplication(), "Packages bought successfully!", Toast.LENGTH_SHORT).show();
                            findViewById(R.id.rltBuyPackages).setVisibility(View.GONE);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("netcoins", jObj.getString("bleft"));
                            editor.putString("bonus", jObj.getString("bonus"));
                            editor.putString("bonus2", jObj.getString("bonus2"));
                            editor.commit();

                            break;
                        case 0:
                            Toast.makeText(getApplication(), "Not enough NetCoins.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(getApplicationContext(), "You dont have enough NetCoins.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens every "bonus" package in one request and shows the combined rewards in the rltWinAll
     * panel.
     */
    class OpenAllBonusTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show Loading Panel
            findViewById(R.id.loadingPanel1337).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return fetchResponse((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }

        protected String fetchResponse(String... type) {
            String fRet = "URL isn't valid";
            // No key or value is passed, only the script name, so the task's params array is never
            // read.
            String apiURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_openAllBonus.php");
            URL url;
            HttpURLConnection urlConnection;
            try {
                url = new URL(apiURL);
                fRet = "Failed to open Connection";
                urlConnection = (HttpURLConnection) url.openConnection();
                fRet = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //200 means that the request was successful
                if(statusCode == HttpURLConnection.HTTP_OK){
                    fRet = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    //Copy the InputStream into the ByteArrayOutputStream
                    fRet = "Failed to read Response";
                    int i = in.read();
                    while(i != -1){
                        stream.write(i);
                        i = in.read();
                    }
                    fRet = stream.toString();
                }else{

                    fRet = "Request failed!";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }

            return fRet;
        }

        protected void showResult(String result) {
            //Hide Loading Animation
            findViewById(R.id.loadingPanel1337).setVisibility(View.GONE);

            // A body of five characters or fewer is read as having no packages left to open.
            if(result.length() > 5){
                String mResult = result;
                try {
                    JSONObject jObj = new JSONObject(mResult);
                    // Most reward keys are read before any view changes, so a missing one throws
                    // JSONException and leaves the screen as it was; "newcoins" and "newmoney" are
                    // read later, after the labels have changed.
                    String money  = formatCoins(jObj.getString("money"));
                    String av     = jObj.getString("av");
                    String fw     = jObj.getString("fw");
                    String spam   = jObj.getString("spam");
                    String scan   = jObj.getString("scan");
                    String adw    = jObj.getString("adw");
                    String netcoins = jObj.getString("netcoins");
                    String ipspoof  = jObj.getString("ipsp");
                    String sdk      = jObj.getString("sdk");
                    // The value is discarded, but getString still throws JSONException when "pcs"
                    // is absent, so the response must contain that key.
                    jObj.getString("pcs");
                    String boosters = jObj.getString("boost");

                    TextView txtaMoney = findViewById(R.id.txtaMoney);
                    TextView txtaAV = findViewById(R.id.txtaAV);
                    TextView txtaFW = findViewById(R.id.txtaFW);
                    TextView txtaSpam = findViewById(R.id.txtaSpam);
                    TextView txtaScan = findViewById(R.id.txtaScan);
                    TextView txtaSpyware = findViewById(R.id.txtaSpyware);
                    TextView txtaNetCoins = findViewById(R.id.txtaNetCoins);
                    TextView txtaIPSP = findViewById(R.id.txtaIPSP);
                    TextView txtaSDK = findViewById(R.id.txtaSDK);
                    TextView txtaBooster = findViewById(R.id.txtaBooster);


                    // Only the money total goes through formatCoins; the other amounts are shown
                    // as the server sent them, each with a "+" prefix.
                    txtaMoney.setText("+ $" + money);
                    txtaAV.setText("+" + av);
                    txtaFW.setText("+" + fw);
                    txtaSpam.setText("+" + spam);
                    txtaScan.setText("+" + scan);
                    txtaSpyware.setText("+" + adw);
                    txtaNetCoins.setText("+" + netcoins);
                    txtaIPSP.setText("+" + ipspoof);
                    txtaSDK.setText("+" + sdk);
                    txtaBooster.setText("+" + boosters + " Boosters");

                    TextView txtBoxCountBig = findViewById(R.id.txtBoxCountBig);
                    // The count is set to "0" locally rather than from the response, because
                    // opening all empties it.
                    txtBoxCountBig.setText("0");

                    TextView textNetcoins = findViewById(R.id.txtNetCoinsB);
                    // "newcoins" is the NetCoin balance after the rewards, so it replaces the
                    // shown and stored value instead of being added to it.
                    textNetcoins.setText(formatCoins(jObj.getString("newcoins")));

                    SharedPreferences.Editor editor = preferences.edit();
                    // Money is stored but the Money view is not refreshed here; onCreate shows the
                    // stored value next time.
                    editor.putString("netcoins", jObj.getString("newcoins"));
                    editor.putString("bonus", "0");
                    editor.putString("money", jObj.getString("newmoney"));
                    editor.commit();

                    // The summary panel appears only after the preferences are committed;
                    // btnNoticeClose1 hides it again.
                    findViewById(R.id.rltWinAll).setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(getApplicationContext(), "You dont have any Bonus Packages.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens every "bonus2" package in one request; it mirrors OpenAllBonusTask but resets "bonus2"
     * and fills the rltWinAllGold panel.
     */
    class OpenAllGoldTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show Loading Panel
            findViewById(R.id.loadingPanel1337).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return fetchResponse((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }

        protected String fetchResponse(String... type) {
            String fRet = "URL isn't valid";
            // Like the other open tasks, only the script name is passed.
            String apiURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_openAllGold.php");
            URL url;
            HttpURLConnection urlConnection;
            try {
                url = new URL(apiURL);
                fRet = "Failed to open Connection";
                urlConnection = (HttpURLConnection) url.openConnection();
                fRet = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //200 means that the request was successful
                if(statusCode == HttpURLConnection.HTTP_OK){
                    fRet = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    //Copy the InputStream into the ByteArrayOutputStream
                    fRet = "Failed to read Response";
                    int i = in.read();
                    while(i != -1){
                        stream.write(i);
                        i = in.read();
                    }
                    fRet = stream.toString();
                }else{

                    fRet = "Request failed!";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }

            return fRet;
        }

        protected void showResult(String result) {
            //Hide Loading Animation
            findViewById(R.id.loadingPanel1337).setVisibility(View.GONE);
            // Logs the raw body at error level under the tag "HH" before any check; result is
            // never null here, so the call is always valid.
            Log.e("HH", result);
            if(result.length() > 5){
                String mResult = result;
                try {
                    JSONObject jObj = new JSONObject(mResult);
                    // Pieces are grouped by formatCoins, so 25000 shows as "+25.000"; boosters and
                    // energy are shown raw.
                    String pcs      = formatCoins(jObj.getString("pieces"));
                    String boosters = jObj.getString("boosters");
                    String energy   = jObj.getString("energy");

                    TextView txtbPieces = findViewById(R.id.txtbPieces);
                    TextView txtbEnergy = findViewById(R.id.txtbEnergy);
                    TextView txtbBoosters = findViewById(R.id.txtbBoosters);

                    txtbPieces.setText("+" + pcs);
                    txtbEnergy.setText("+" + energy);
                    txtbBoosters.setText("+" + boosters);

                    TextView txtBoxCountBig2 = findViewById(R.id.txtBoxCountBig2);
                    // The gold count is set to "0" locally; the response holds no remaining count.
                    txtBoxCountBig2.setText("0");

                    TextView textNetcoins = findViewById(R.id.txtNetCoinsB);
                    textNetcoins.setText(formatCoins(jObj.getString("newcoins")));

                    SharedPreferences.Editor editor = preferences.edit();
                    // Stores "newcoins" and "newmoney" as totals, the same way OpenAllBonusTask
                    // does; the Money view on screen keeps its old value.
                    editor.putString("netcoins", jObj.getString("newcoins"));
                    editor.putString("bonus2", "0");
                    editor.putString("money", jObj.getString("newmoney"));
                    editor.commit();

                    // Revealed only after a fully parsed response; btnNoticeClose2 hides it.
                    findViewById(R.id.rltWinAllGold).setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(getApplicationContext(), "You dont have any Bonus Packages.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens one "bonus2" package; the response's "type" picks the reward branch, and "bleft" is
     * the count left afterwards.
     */
    class OpenGoldBoxTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show Loading Panel
            findViewById(R.id.loadingPanel1337).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return fetchResponse((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }

        protected String fetchResponse(String... type) {
            String fRet = "URL isn't valid";
            // No parameters are sent besides the script name.
            String apiURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_openGoldBox.php");
            URL url;
            HttpURLConnection urlConnection;
            try {
                url = new URL(apiURL);
                fRet = "Failed to open Connection";
                urlConnection = (HttpURLConnection) url.openConnection();
                fRet = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //200 means that the request was successful
                if(statusCode == HttpURLConnection.HTTP_OK){
                    fRet = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    //Copy the InputStream into the ByteArrayOutputStream
                    fRet = "Failed to read Response";
                    int i = in.read();
                    while(i != -1){
                        stream.write(i);
                        i = in.read();
                    }
                    fRet = stream.toString();
                }else{

                    fRet = "Request failed!";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }

            return fRet;
        }

        protected void showResult(String result) {
            //Hide Loading Animation
            findViewById(R.id.loadingPanel1337).setVisibility(View.GONE);
            // The same raw-body logging as in OpenAllGoldTask.
            Log.e("HH", result);
            if(result.length() > 5){
                String mResult = result;
                try {
                    JSONObject jObj = new JSONObject(mResult);

                    ImageView imgRewardType = findViewById(R.id.imgRewardType);
                    TextView txtRewardType = findViewById(R.id.txtRewardType);
                    TextView txtRewardAmount = findViewById(R.id.txtRewardAmount);

                    int resultReason = -1;
                    // Android's JSONObject.getString turns a JSON number into its string form, so
                    // both "type":0 and "type":"0" match case "0".
                    switch(jObj.getString("type")){
                        case "0":
                            resultReason = 0;
                            break;
                        case "1":
                            resultReason = 1;
                            break;
                        case "2":
                            resultReason = 2;
                            break;
                    }

                    switch (resultReason){
                        // Pieces: only the reward amount and the remaining "bonus2" count change;
                        // no balance is updated.
                        case 0://botnet pieces
                            imgRewardType.setBackground(getResources().getDrawable(R.drawable.hw));
                            txtRewardType.setText("Botnet Pieces");
                            TextView textNetcoins = findViewById(R.id.txtNetCoinsB);
                            txtRewardAmount.setText("+" + jObj.getString("win"));
                            TextView txtBox2 = findViewById(R.id.txtBoxCountBig2);
                            // "bleft" is shown without formatCoins here, unlike the purchase
                            // tasks.
                            txtBox2.setText(jObj.getString("bleft"));
                            SharedPreferences.Editor editor2 = preferences.edit();
                            editor2.putString("bonus2", jObj.getString("bleft"));
                            editor2.commit();
                            break;
                        // Energy: the win is added to the stored money, not to NetCoins; with
                        // stored money "5000" and win "250", the Money view shows "5.250" and
                        // "5250" is stored.
                        case 1://botnet energy
                            txtRewardType.setText("Botnet Energy");
                            imgRewardType.setBackground(getResources().getDrawable(R.drawable.power4));
                            TextView textMoney = findViewById(R.id.txtMoneyB);
                            // money is a long and newmoney an int, so the sum is computed as a
                            // long; a win that is not a whole number throws NumberFormatException.
                            final long money = Long.parseLong(preferences.getString("money", "0"));
                            final int newmoney = Integer.parseInt(jObj.getString("win"));
                            textMoney.setText(formatCoins("" + (money + newmoney)));
                            txtRewardAmount.setText("+" + jObj.getString("win"));
                            TextView txtBox = findViewById(R.id.txtBoxCountBig2);
                            txtBox.setText(jObj.getString("bleft"));
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("money", "" + (money + newmoney));
                            editor.putString("bonus2", jObj.getString("bleft"));
                            editor.commit();
                            break;
                        // Booster: the NetCoins view takes "netcoins" from the response, and only
                        // "bonus2" is written back to the preferences.
                        case 2: //booster
                            imgRewardType.setBackground(getResources().getDrawable(R.drawable.boost));
                            txtRewardType.setText("Booster");
                            txtRewardAmount.setText("+" + jObj.getString("win"));
                            TextView txtnetcoinsw = findViewById(R.id.txtNetCoinsB);
                            final int mNetcoins = Integer.parseInt(preferences.getString("netcoins", "0"));
                            txtnetcoinsw.setText(formatCoins(jObj.getString("netcoins")));
                            SharedPreferences.Editor editor3 = preferences.edit();
                            editor3.putString("bonus2", jObj.getString("bleft"));
                            TextView txtBox3 = findViewById(R.id.txtBoxCountBig2);
                            txtBox3.setText(jObj.getString("bleft"));
                            editor3.commit();
                            break;
                    }

                    // Shown for every type, including unrecognised ones; in that case the reward
                    // views keep whatever a previous open put there.
                    findViewById(R.id.rltWinNotice).setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(getApplicationContext(), "You dont have any Bonus Packages.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Opens one "bonus" package; the response's "type" selects NetCoins, money, a software level
     * or a booster, and "bleft" is the count left afterwards.
     */
    class OpenFreeBonusTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show Loading Panel
            findViewById(R.id.loadingPanel1337).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return fetchResponse((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }

        protected String fetchResponse(String... type) {
            String fRet = "URL isn't valid";
            // Only the script name is passed, so the empty params array is never read.
            String apiURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_openFreeBonus.php");
            URL url;
            HttpURLConnection urlConnection;
            try {
                url = new URL(apiURL);
                fRet = "Failed to open Connection";
                urlConnection = (HttpURLConnection) url.openConnection();
                fRet = "Failed to get Response Code";
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //200 means that the request was successful
                if(statusCode == HttpURLConnection.HTTP_OK){
                    fRet = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    //Copy the InputStream into the ByteArrayOutputStream
                    fRet = "Failed to read Response";
                    int i = in.read();
                    while(i != -1){
                        stream.write(i);
                        i = in.read();
                    }
                    fRet = stream.toString();
                }else{

                    fRet = "Request failed!";
                }
                urlConnection.disconnect();
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }

            return fRet;
        }

        protected void showResult(String result) {
            //Hide Loading Animation
            findViewById(R.id.loadingPanel1337).setVisibility(View.GONE);

            if(result.length() > 5){
                String mResult = result;
                try {
                    JSONObject jObj = new JSONObject(mResult);

                    ImageView imgRewardType = findViewById(R.id.imgRewardType);
                    TextView txtRewardType = findViewById(R.id.txtRewardType);
                    TextView txtRewardAmount = findViewById(R.id.txtRewardAmount);

                    int resultReason = -1;
                    // The server's "4" maps to case 3 (booster); "3" or any other value keeps
                    // resultReason at -1, and no branch runs.
                    switch(jObj.getString("type")){
                        case "0":
                            resultReason = 0;
                            break;
                        case "1":
                            resultReason = 1;
                            break;
                        case "2":
                            resultReason = 2;
                            break;
                        case "4":
                            resultReason = 3;
                            break;
                    }

                    switch (resultReason){
                        // NetCoins: "netcoins" is the new total and "win" the amount gained;
                        // {"netcoins":"1200","win":"50"} shows "1.200" and "+50", and stores
                        // "1200".
                        case 0://netcoins
                            imgRewardType.setBackground(getResources().getDrawable(R.drawable.coin));
                            txtRewardType.setText("NetCoins");
                            TextView textNetcoins = findViewById(R.id.txtNetCoinsB);
                            final int mNetcoins = Integer.parseInt(jObj.getString("netcoins"));
                            final int newnetcoins = Integer.parseInt(jObj.getString("win"));
                            textNetcoins.setText(formatCoins("" + mNetcoins));
                            // Unlike the gold branches, the reward amount is grouped here too, so
                            // a win of 2000 shows "+2.000".
                            txtRewardAmount.setText("+" + formatCoins("" + newnetcoins));
                            TextView txtBox2 = findViewById(R.id.txtBoxCountBig);
                            txtBox2.setText(jObj.getString("bleft"));
                            SharedPreferences.Editor editor2 = preferences.edit();
                            editor2.putString("netcoins", "" + mNetcoins);
                            editor2.putString("bonus", jObj.getString("bleft"));
                            editor2.commit();
                            break;
                        case 1: //money
                            txtRewardType.setText("Money");
                            imgRewardType.setBackground(getResources().getDrawable(R.drawable.money));
                            TextView textMoney = findViewById(R.id.txtMoneyB);
                            // Same sum as in the gold task. "bonus" is then stored as "bleft"
                            // from the response, the count the view shows.
                            final long money = Long.parseLong(preferences.getString("money", "0"));
                            final int newmoney = Integer.parseInt(jObj.getString("win"));
                            // The new total is shown grouped, and the reward line shows only the
                            // win, also grouped.
                            textMoney.setText(formatCoins("" + (money + newmoney)));
                            txtRewardAmount.setText("+" + formatCoins("" + newmoney));
                            TextView txtBox = findViewById(R.id.txtBoxCountBig);
                            txtBox.setText(jObj.getString("bleft"));
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("money", "" + (money + newmoney));
                            editor.putString("bonus", jObj.getString("bleft"));
                            editor.commit();
                            break;
                        // Software upgrade: "win" is a code from "1" to "7" naming which stored
                        // level rises, and "lvl" is how many levels it rises by.
                        case 2: //software upgrade
                            int bonusw = Integer.parseInt(preferences.getString("bonus", "0"));
                            TextView txtBox3 = findViewById(R.id.txtBoxCountBig);
                            // The package count is committed before "lvl" is parsed, so it is
                            // already stored by the time the level logic runs.
                            txtBox3.setText(jObj.getString("bleft"));
                            SharedPreferences.Editor editorw = preferences.edit();
                            editorw.putString("bonus", jObj.getString("bleft"));
                            editorw.commit();
                            // levelsWon is both the displayed reward and the amount added to the
                            // chosen stored level.
                            int levelsWon = Integer.parseInt(jObj.getString("lvl"));
                            txtRewardAmount.setText("+" + formatCoins("" + levelsWon));
                            // Each code is tested separately, but since "win" holds one value at
                            // most one branch matches; a code outside "1" to "7" leaves the reward
                            // type and image unchanged.
                            if(jObj.getString("win").equals("1")){
                                txtRewardType.setText("Firewall");
                                imgRewardType.setBackground(getResources().getDrawable(R.drawable.fw));
                                // Levels add up: with "fw" stored as "12", "lvl" "3" and "win"
                                // "1", the label reads "Firewall" and "+3", and "15" is stored.
                                final int storedLevel = Integer.parseInt(preferences.getString("fw", "0"));
                                SharedPreferences.Editor editor3 = preferences.edit();
                                editor3.putString("fw", "" + (storedLevel + levelsWon));
                                editor3.commit();
                            }
                            if(jObj.getString("win").equals("2")){
                                txtRewardType.setText("Antivirus");
                                imgRewardType.setBackground(getResources().getDrawable(R.drawable.avira));
                                // Code "2" raises the "av" level the same way.
                                final int storedLevel = Integer.parseInt(preferences.getString("av", "0"));
                                SharedPreferences.Editor editor3 = preferences.edit();
                                editor3.putString("av", "" + (storedLevel + levelsWon));
                                editor3.commit();
                            }
                            if(jObj.getString("win").equals("3")){
                                txtRewardType.setText("SDK");
                                imgRewardType.setBackground(getResources().getDrawable(R.drawable.sdk));
                                // Code "3" raises the "sdk" level.
                                final int storedLevel = Integer.parseInt(preferences.getString("sdk", "0"));
                                SharedPreferences.Editor editor3 = preferences.edit();
                                editor3.putString("sdk", "" + (storedLevel + levelsWon));
                                editor3.commit();
                            }
                            if(jObj.getString("win").equals("4")){
                                txtRewardType.setText("IP-Spoofing");
                                imgRewardType.setBackground(getResources().getDrawable(R.drawable.ipspoof));
                                // Code "4" raises the level stored under "ipsp", the same key the
                                // open-all response uses.
                                final int storedLevel = Integer.parseInt(preferences.getString("ipsp", "0"));
                                SharedPreferences.Editor editor3 = preferences.edit();
                                editor3.putString("ipsp", "" + (storedLevel + levelsWon));
                                editor3.commit();
                            }
                            if(jObj.getString("win").equals("5")){
                                txtRewardType.setText("Spam");
                                imgRewardType.setBackground(getResources().getDrawable(R.drawable.spam));
                                // Code "5" raises the "spam" level.
                                final int storedLevel = Integer.parseInt(preferences.getString("spam", "0"));
                                SharedPreferences.Editor editor3 = preferences.edit();
                                editor3.putString("spam", "" + (storedLevel + levelsWon));
                                editor3.commit();
                            }
                            if(jObj.getString("win").equals("6")){
                                txtRewardType.setText("Scan");
                                imgRewardType.setBackground(getResources().getDrawable(R.drawable.scan));
                                // Code "6" raises the "scan" level.
                                final int storedLevel = Integer.parseInt(preferences.getString("scan", "0"));
                                SharedPreferences.Editor editor3 = preferences.edit();
                                editor3.putString("scan", "" + (storedLevel + levelsWon));
                                editor3.commit();
                            }
                            if(jObj.getString("win").equals("7")){
                                txtRewardType.setText("Spyware");
                                imgRewardType.setBackground(getResources().getDrawable(R.drawable.adware));
                                // Code "7" raises the level stored under "adw", which is shown as
                                // Spyware.
                                final int storedLevel = Integer.parseInt(preferences.getString("adw", "0"));
                                SharedPreferences.Editor editor3 = preferences.edit();
                                editor3.putString("adw", "" + (storedLevel + levelsWon));
                                editor3.commit();
                            }
                            break;
                        // Booster, reached only from the server's type "4".
                        case 3: //booster
                            imgRewardType.setBackground(getResources().getDrawable(R.drawable.boost));
                            txtRewardType.setText("Booster");
                            // The amount is fixed at "+1" rather than read from "win".
                            txtRewardAmount.setText("+1");
                            TextView txtnetcoinsw = findViewById(R.id.txtNetCoinsB);
                            final int mNetcoinsw = Integer.parseInt(preferences.getString("netcoins", "0"));
                            // The NetCoins view shows the response's "netcoins", but only "bonus"
                            // is written back to the preferences.
                            txtnetcoinsw.setText(formatCoins(jObj.getString("netcoins")));
                            SharedPreferences.Editor editor3 = preferences.edit();
                            editor3.putString("bonus", jObj.getString("bleft"));
                            TextView txtBox3w = findViewById(R.id.txtBoxCountBig);
                            txtBox3w.setText(jObj.getString("bleft"));
                            editor3.commit();

                            break;
                    }

                    // Revealed for every type, including unmatched ones, after whatever branch
                    // ran; btnNoticeClose hides it.
                    findViewById(R.id.rltWinNotice).setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(getApplicationContext(), "You dont have any Bonus Packages.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
