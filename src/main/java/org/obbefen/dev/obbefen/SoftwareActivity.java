/*
 * Shows the upgradeable items of a game account as a list and lets the player buy the next level,
 * fill tasks for a task item, or change the account IP through HTTP calls to the game server.
 * onCreate loads the saved levels and money from the "loginData.xml" preferences into the shared
 * levels array, which the list adapter also reads. Tapping a row stores the item's server key in
 * selectedType and runs UpdateInfoTask, whose reply sets the buy and fill buttons. The buy and
 * fill buttons then run AddUpdateTask or FillTasksTask with that same key. Each task shows a
 * loading panel, fetches the reply on a background thread, and updates views and preferences on
 * the UI thread.
 */
package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareActivity extends android.support.v7.app.AppCompatActivity {
	
	/**
	 * Icons for the list rows, kept in the same order as typeNames, so icon i belongs to label i
	 * and to levels[i].
	 */
	Integer[] iconIds = {R.drawable.os, R.drawable.fw, R.drawable.avira, R.drawable.sdk, R.drawable.ipspoof, R.drawable.spam, R.drawable.scan, R.drawable.adware, R.drawable.cpu, R.drawable.ram, R.drawable.hdd};
	/**
	 * Row labels shown in the list. onItemClick also switches on these exact strings to find the
	 * server key, so renaming a label without changing its case there leaves that row unmapped.
	 */
	String[] typeNames = {
			"Internet",
			"Firewall",
			"Antivirus",
			"SDK",
			"IP-Spoofing",
			"Spam",
			"Scan",
			"Spyware",
			"CPU",
			"RAM",
			"HDD"
	};
	
	public int maxLevel = 100;
	public  int counter = 0;
	public SoftwareListAdapter itemAdapter;
	/**
	 * Item descriptions indexed by the typeIndex derived from a server reply. All eleven slots are
	 * filled in onCreate, in typeNames order.
	 */
	String[] defaultDescriptions = new String[11];
	/**
	 * Benefit texts for the first eight item types, read only when typeIndex is 7 or lower. The
	 * CPU, RAM and HDD texts come from the level-based arrays instead.
	 */
	public String[] benefits;
	/**
	 * Indexed by the new level minus 2, so the ten entries cover new levels 2 to 11, with the last
	 * entry for the top level.
	 */
	public String[] cpuBenefits;
	/**
	 * Fourteen entries, so new levels 2 to 15 are covered, which matches the RAM cap of 15 used in
	 * the reply handlers.
	 */
	public String[] ramBenefits;
	public String[] hddBenefits;
	public SharedPreferences prefs;
	public String lastResponse = "";
	public Button buyButton;
	public Button fillButton;
	public long money = 0;
	/**
	 * Server key sent as "utype" by the buy and fill tasks. It stays "" until a row is tapped, so
	 * pressing a button before any tap sends an empty key.
	 */
	public String selectedType = "";
	public int selectedIndex = 0;
	public final String host = "game-server.example";
	public String userName;
	public String password;
	ListView listView;
	
	/**
	 * Twelve slots: 0 to 10 hold item levels in typeNames order and 11 holds the money as text.
	 * The adapter holds this same array, so writing into it and then calling notifyDataSetChanged
	 * refreshes the list.
	 */
	String[] levels = { "","","","","","","","","","","", "" };
	
    @Override
    public void onBackPressed() {
    	// Back closes the activity directly with finish().
    	finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_software);

        // Hides the status bar while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        benefits = new String[] {
        		getString(R.string.benefit_internet), 
        		getString(R.string.benefit_firewall), 
        		getString(R.string.benefit_antivirus), 
        		getString(R.string.benefit_sdk), 
        		getString(R.string.benefit_ipsp),
        		getString(R.string.benefit_spam), 
        		getString(R.string.benefit_scan), 
        		getString(R.string.def_adware),
        		"Youmudda"
        };
        
        // Ten CPU benefit texts, read by the reply handlers at position new minus 2.
        cpuBenefits = new String[] {
        		getString(R.string.cpubenefit1),
        		getString(R.string.cpubenefit2),
        		getString(R.string.cpubenefit3),
        		getString(R.string.cpubenefit4),
        		getString(R.string.cpubenefit5),
        		getString(R.string.cpubenefit6),
        		getString(R.string.cpubenefit7),
        		getString(R.string.cpubenefit8),
        		getString(R.string.cpubenefit9),
        		getString(R.string.cpubenefit_highend) 
        };
        
        ramBenefits = new String[] {
        		getString(R.string.rambenefit1),
        		getString(R.string.rambenefit2),
        		getString(R.string.rambenefit3),
        		getString(R.string.rambenefit4),
        		getString(R.string.rambenefit5),
        		getString(R.string.rambenefit6),
        		getString(R.string.rambenefit7),
        		getString(R.string.rambenefit8),
        		getString(R.string.rambenefit9),
        		getString(R.string.rambenefit10),
        		getString(R.string.rambenefit11),
        		getString(R.string.rambenefit12),
        		getString(R.string.rambenefit13),
        		getString(R.string.rambenefit_highend)
        };
        
        hddBenefits = new String[] {
        		getString(R.string.hddbenefit1),
        		getString(R.string.hddbenefit2),
        		getString(R.string.hddbenefit3),
        		getString(R.string.hddbenefit4),
        		getString(R.string.hddbenefit5),
        		getString(R.string.hddbenefit6),
        		getString(R.string.hddbenefit7),
        		getString(R.string.hddbenefit8),
        		getString(R.string.hddbenefit9),
        		getString(R.string.hddbenefit_highend)
        };
        
        // Filled in typeNames order so that each typeIndex from the reply switches picks the
        // matching description.
        defaultDescriptions[0] = getString(R.string.def_internet);
    	defaultDescriptions[1] = getString(R.string.def_firewall);
    	defaultDescriptions[2] = getString(R.string.def_antivirus);
    	defaultDescriptions[3] = getString(R.string.def_sdk);
    	defaultDescriptions[4] = getString(R.string.def_ipsp);
    	defaultDescriptions[5] = getString(R.string.def_spam);
    	defaultDescriptions[6] = getString(R.string.def_scan);
    	defaultDescriptions[7] = getString(R.string.arrdef_adware);
    	defaultDescriptions[8] = getString(R.string.def_cpu);
    	defaultDescriptions[9] = getString(R.string.def_ram);
    	defaultDescriptions[10] = getString(R.string.def_hdd);
     
    	// The same preferences file that showUpgradeResult writes levels and money to, so
    	// reopening the screen shows the last values the server sent.
    	prefs = getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
		userName = prefs.getString("strUser", "");
		password = prefs.getString("strPass", "");
		
		// Set Cash here

    	money = Long.parseLong(prefs.getString("money", "0"));
	    // A missing key yields "", which the adapter receives as the level text for that row.
	    levels[0] = prefs.getString("inet", "");
	    levels[1] = prefs.getString("fw", "");
	    levels[2] = prefs.getString("av", "");
	    levels[3] = prefs.getString("sdk", "");
	    levels[4] = prefs.getString("ipsp", "");
	    levels[5] = prefs.getString("spam", "");
	    levels[6] = prefs.getString("scan", "");
	    levels[7] = prefs.getString("adw", "");
	    levels[8] = prefs.getString("cpu", "");
	    levels[9] = prefs.getString("ram", "");
	    levels[10] = prefs.getString("hdd", "");
	    // Money is stored as text here so the adapter can treat every slot the same way. It is
	    // read from the "money" preference just above, which defaults to "0".
	    levels[11] = "" + money;
	    
	    // The adapter gets this activity, the labels, the icons and the levels array, all in the
	    // same index order.
	    itemAdapter = new SoftwareListAdapter(this, typeNames, iconIds, levels);
	    
		TextView txtMoney = findViewById(R.id.txtMoney2);
		// A value of 1234567 shows as "$1.234.567".
		txtMoney.setText("$" + formatMoney("" + money));
	    
	    buyButton = findViewById(R.id.btnBuy1);
	    // Buy stays disabled until an info reply shows that the wallet covers the price.
	    buyButton.setClickable(false);
    	buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	// Both buttons are disabled while the request is running, so a second tap cannot
		    	// send a duplicate purchase. The reply handler turns buy back on.
		    	buyButton.setClickable(false);
		    	fillButton.setClickable(false);
		    	// Passing a String[] into execute makes it the varargs array itself, so
		    	// doInBackground can cast its params back to String[].
		    	new AddUpdateTask().execute(new String[] {selectedType});
			}
    		
    	});
    	
    	fillButton = findViewById(R.id.btnFill);
    	fillButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fill disables buy too, so the two requests cannot overlap. showFillResult turns
				// buy back on when the reply arrives.
				buyButton.setClickable(false);
				fillButton.setClickable(false);
		    	new FillTasksTask().execute(new String[] {selectedType});
			}
    		
    	});
    	
		// Asks for confirmation before the IP change, because the request spends currency on the
		// server side.
		findViewById(R.id.btnChangeIP).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SoftwareActivity.this);
				// Not cancelable, so the dialog closes only through Yes or No.
				builder.setCancelable(false);
				builder.setMessage("Do you really want to change your IP for 10k NetCoins?");
				builder.setPositiveButton(R.string.answer_yes,
					    new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// ChangeIpTask gets one empty string as its parameter.
							new ChangeIpTask().execute(new String[] {""});
						}
					});
				builder.setNegativeButton(R.string.answer_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// No closes the dialog and sends no request.
							dialog.cancel();
						}
					});

				AlertDialog alert = builder.create();
				alert.show();
				
			}
		});
	    
		listView = findViewById(R.id.list);
        listView.setAdapter(itemAdapter);
        
        buyButton.setClickable(false);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 // Credentials are re-read on every tap, so the fields always match the current
				 // preferences.
				 prefs = getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
			     userName = prefs.getString("strUser", "");
			     password = prefs.getString("strPass", "");
			     // position indexes typeNames directly, because the adapter was built from the
			     // same array.
			     String clicked = typeNames[position];
			     
			     // Each of the eleven labels has a case. A label with no case would leave
			     // selectedType at its previous value.
			     switch (clicked) {
		     		case "Internet":
		     			selectedType = "inet";
		     			selectedIndex = 0;
		     			break;
		     			
		     		case "Antivirus":
		     			selectedType = "av";
		     			selectedIndex = 2;
		     			break;
		     			
		     		case "Firewall":
		     			selectedType = "fw";
		     			selectedIndex = 1;
		     			break;
		     			
		     		case "IP-Spoofing":
		     			selectedType = "ipsp";
		     			selectedIndex = 4;
		     			break;
		     			
		     		case "SDK":
		     			selectedType = "sdk";
		     			selectedIndex = 3;
		     			break;
		     			
		     		case "Scan":
		     			selectedType = "scan";
		     			selectedIndex = 6;
		     			break;
		     			
		     		case "Spam":
		     			selectedType = "spam";
		     			selectedIndex = 5;
		     			break;
		     			
		     		case "Spyware":
		     			selectedType = "adw";
		     			selectedIndex = 7;
		     			break;
		     			
		     		case "CPU":
		     			selectedType = "cpu";
		     			selectedIndex = 8;
		     			break;
		     			
		     		case "HDD":
		     			selectedType = "hdd";
		     			selectedIndex = 9;
		     			break;
		     			
		     		case "RAM":
		     			selectedType = "ram";
		     			selectedIndex = 10;
		     			break;
			     }
			     
			     TextView txtType = findViewById(R.id.txtSType);
			     // Shows the tapped label as the heading of the upgrade panel.
			     txtType.setText(clicked);
			     
			     // Fetches price, wallet and next level for the tapped item. showUpgradeInfo then
			     // sets the buttons from that reply.
			     new UpdateInfoTask().execute(new String[] {selectedType});
			  }
			});
    }
    
    /**
     * Groups digits with "%,d" in the US locale, then turns commas into dots. For example
     * "1234567" becomes "1,234,567" and then "1.234.567". Non-numeric input throws
     * NumberFormatException.
     */
    public String formatMoney(String money) {
    	long moneyL = Long.parseLong(money);
        String moneyString = String.format(Locale.US, "%,d", moneyL);
    	moneyString = moneyString.replace(",", ".");
    	
    	return moneyString;
    }
    
    /**
     * Raw AsyncTask: onPreExecute shows the loading panel, doInBackground runs the HTTP request
     * off the UI thread, and onPostExecute renders the reply string on the UI thread.
     */
    @SuppressWarnings("unchecked")
  	class UpdateInfoTask extends AsyncTask
      	{
          @Override
          protected Object doInBackground(Object[] params) {
              // The cast works because execute was given a String[], which becomes the params
              // array itself.
              return requestUpdateInfo((String[]) params);
          }
          @Override
          protected void onPostExecute(Object result) {
          	showUpgradeInfo((String) result);
          }         
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              findViewById(R.id.loadingPanel5).setVisibility(View.VISIBLE);
          }        
          /**
           * response is reassigned before each step, so when an IOException is caught the returned
           * text names the step that failed. A non-200 status returns "Request failed!" instead of
           * a body.
           */
          protected String requestUpdateInfo(String... params) {
          	String utype = params[0];  	
          	// The URL carries the item key as the "utype" parameter for the info endpoint.
          	String postURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "utype", utype, "vh_updateInfo.php");
  
          	// Logs the request URL at error level under the tag "Update".
          	Log.e("Update", postURL);
  
          	String response = "URL isn't valid";
          	
          	int code = 0;
          	
      	    URL url;
      	    try {
    	        url = new URL(postURL);
      	        response = "Failed to open Connection";
	            HttpURLConnection urlConnection = null;
	            urlConnection = (HttpURLConnection) url.openConnection();
		        response = "Failed to get Response Code";
		        code = urlConnection.getResponseCode();
		        if (code ==  HttpURLConnection.HTTP_OK) {
		            response = "Failed to get API Response";
		            InputStream in = null;
		            in = new BufferedInputStream(urlConnection.getInputStream());
		            response = "Failed to read Response";
		            // Reads one byte at a time until -1. The BufferedInputStream keeps these
		            // single-byte reads from each hitting the socket.
		            int readData = in.read();
		            ByteArrayOutputStream bo = new ByteArrayOutputStream();
		            while (readData != -1) {
		                bo.write(readData);
		                readData = in.read();   
		            }
		            // ByteArrayOutputStream.toString decodes the bytes with the platform default
		            // charset.
		            response = bo.toString();
		        } else {
		            response = "Request failed!";
		        }
		        // Disconnect runs only when no exception was thrown before this point.
		        urlConnection.disconnect();
      	    } catch (IOException e) {
    	        return response;	
      	    }

            return response;
          }
          
          /**
           * Hides the loading panel and shows the upgrade layout before parsing, so the layout
           * stays visible even when the reply cannot be parsed.
           */
          protected void showUpgradeInfo(String result) {   
          	findViewById(R.id.loadingPanel5).setVisibility(View.GONE);
          	findViewById(R.id.lytUpgradeNfo).setVisibility(View.VISIBLE);
          	
          	Log.e("RESPONSEUI", result);
          	
          	String newVal = "";
          	
          	String costs = "";
          	String type = "";
          	// These locals hide the field money, so the activity's money field is not
          	// updated here.
          	String money = "";
          	String fillprice = "";
          	
          	
          	int typeIndex = 0;
          	
          	// Replies of ten characters or fewer skip all parsing. Longer text that is not JSON
          	// makes the JSONObject constructor throw, and the catch below logs it.
          	if (result.length() > 10) {
              	try {
              		JSONObject json = new JSONObject(result);
              		
              		// getString throws JSONException when a key is missing, so all five keys must
              		// be present before any view is changed.
              		costs = json.getString("costs");
              		type = json.getString("type");
              		money = json.getString("money");
              		newVal = json.getString("new");
              		fillprice = json.getString("fillprice");
              		
              		String benefit = "";
              		
              		if (type.equals("cpu")) {
                 		// Worked example: new "5" reads cpuBenefits[3]. A new value below 2 would
                 		// give a negative index and throw.
                 		benefit = cpuBenefits[Integer.parseInt(newVal) - 2];
                 	}
                 	
                 	if (type.equals("ram")) {
                 		benefit = ramBenefits[Integer.parseInt(newVal) - 2];
                 	}
                 	
                 	if (type.equals("hdd")) {
                 		benefit = hddBenefits[Integer.parseInt(newVal) - 2];
                 	}
                 	
                 	// Turns the server key into the row index used by typeNames and
                 	// defaultDescriptions. An unknown key leaves typeIndex at 0, the Internet
                 	// slot.
                 	switch (type) {
						case "inet":
							typeIndex = 0;
							break;
							
						case "av":
							typeIndex = 2;
							break;
							
						case "fw":
							typeIndex = 1;
							break;
							
						case "ipsp":
							typeIndex = 4;
							break;
							
						case "sdk":
							typeIndex = 3;
							break;
							
						case "scan":
							typeIndex = 6;
							break;
							
						case "spam":
							typeIndex = 5;
							break;
							
						case "adw":
							typeIndex = 7;
							break;
						case "cpu":
							typeIndex = 8;
							break;
						case "ram":
							typeIndex = 9;
							break;
						case "hdd":
							typeIndex = 10;
							break;
             		}
                 	
                 	// Indexes 0 to 7 take the fixed benefit text. For CPU (8), RAM (9) and HDD
                 	// (10), the level-based text chosen above stays.
                 	if (typeIndex <= 7) benefit = benefits[typeIndex];
                 	
                 	
              		// An empty price counts as 0, so parseInt below does not throw on it, and any
              		// wallet of 0 or more covers it.
              		if (costs.equals("")) costs = "0";

                 	String info = defaultDescriptions[typeIndex];
                 	
                 	 
                 	// A non-numeric money value throws NumberFormatException, which the
                 	// JSONException handler does not catch.
                 	long wallet = Long.parseLong(money);
                 	int priceI = Integer.parseInt(costs);
                 	
                 	TextView infoBox = findViewById(R.id.txtUpgradeInfo1);
          	        infoBox.setText(info);
                 	
                 	TextView benefitTxt = findViewById(R.id.txtUpgradeBenefits1);
                 	TextView txtMoney = findViewById(R.id.txtMoney2);
                 	// Worked example: a reply money of "250000" shows as "$250.000".
                 	txtMoney.setText("$" + formatMoney(money));
                 	benefitTxt.setText(benefit);
                 	// A successful fill hides buy; the next item's info shows it again.
                 	buyButton.setVisibility(View.VISIBLE);
                 	
                 	// Hardware and Internet are levelled upgrades with no fill, so the fill button
                 	// is always hidden for them. Buy depends only on the level cap and on whether
                 	// the wallet covers the price.
                 	if (type.equals("hdd") || type.equals("cpu") || type.equals("ram") || type.equals("inet")) {
                 		findViewById(R.id.btnFill).setVisibility(View.GONE);
	                 	if (type.equals("ram")) {
	                 		// RAM caps at 15. Example: new 14, wallet 5000 and costs "3000" give
	                 		// an enabled button whose label has "3.000" in place of {PRICE}.
	                 		if (Integer.parseInt(newVal) < 15) {
			                 	 if (wallet >= priceI) {
			                 		String priceI2 = formatMoney("" + priceI);
			                     	String buttonLabel = getString(R.string.buy_for).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 		buyButton.setClickable(true);
			                 	} else {
			                 		// Short on money: buy stays disabled, and the no_money text
			                 		// still shows the formatted price.
			                 		buyButton.setClickable(false);
			                 		String priceI2 = formatMoney("" + priceI);
			                 		String buttonLabel = getString(R.string.no_money).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 	}
	                 		} else {
	                 			buyButton.setClickable(false);
		                 		buyButton.setText("-");
		                 		// At the cap the button shows "-", and the already_highend text
		                 		// replaces the benefit text chosen above.
		                 		benefitTxt.setText(R.string.already_highend);
	                 		}
	                 	} else {
		                 	
		                 	// CPU, HDD and Internet cap at 11. new "11" counts as maxed even
		                 	// though cpuBenefits has a text for it.
		                 	if (Integer.parseInt(newVal) < 11) {
			                 	 if (wallet >= priceI) {
			                 		String priceI2 = formatMoney("" + priceI);
			                     	String buttonLabel = getString(R.string.buy_for).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 		buyButton.setClickable(true);
			                 	} else {
			                 		buyButton.setClickable(false);
			                 		String priceI2 = formatMoney("" + priceI);
			                 		String buttonLabel = getString(R.string.no_money).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 	}   
		                 	} else {
		                 		buyButton.setClickable(false);
		                 		buyButton.setText("-");
		                 		benefitTxt.setText(R.string.already_highend);
		                 	}
	                 	}
                 	} else {
                 		 // Fill is considered only when the wallet covers the upgrade price.
                 		 // Otherwise the fill button is hidden.
                 		 if (wallet >= priceI) {
                 			 // Fill is offered only when the reply carries a non-zero fillprice.
                 			 // Example: fillprice "1500" gives the label "FILL for $1.500".
                 			 String priceI2 = formatMoney("" + priceI);
                 			 if (fillprice.equals("") || fillprice.equals("0")) {
                 				 findViewById(R.id.btnFill).setVisibility(View.GONE);
                 			 } else {
                 				// fillprice is parsed again inside formatMoney, so a non-numeric
                 				// value throws NumberFormatException there.
                 				String fillprice2 = formatMoney("" + fillprice);
                 				findViewById(R.id.btnFill).setVisibility(View.VISIBLE);
                 				fillButton.setText("FILL for $" + fillprice2);
                 				fillButton.setClickable(true);
                 			}
	                 	    String buttonLabel = getString(R.string.buy_for).replace("{PRICE}", priceI2);
	                 	    buyButton.setText(buttonLabel);
	                 	    buyButton.setClickable(true);
	                 	} else {
	                 		buyButton.setClickable(false);
	                 		findViewById(R.id.btnFill).setVisibility(View.GONE);
	                 		String priceI2 = formatMoney("" + priceI);
	                 		String buttonLabel = getString(R.string.no_money).replace("{PRICE}", priceI2);
	                 	    buyButton.setText(buttonLabel);
	                 	}
                 	}
              	} catch (JSONException e) {
              		e.printStackTrace();
              	}
          	}

          }     
      }
    
    /**
     * Same lifecycle as UpdateInfoTask, but it calls the purchase endpoint, and its reply also
     * carries every level and the new money.
     */
    @SuppressWarnings("unchecked")
  	class AddUpdateTask extends AsyncTask
      	{
          @Override
          protected Object doInBackground(Object[] params) {
              return requestAddUpdate((String[]) params);
          }
          @Override
          protected void onPostExecute(Object result) {
          	showUpgradeResult((String) result);
          }         
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              findViewById(R.id.loadingPanel5).setVisibility(View.VISIBLE);
          }        
          protected String requestAddUpdate(String... params) {
          	String utype = params[0];  	
          	// Sends the selected item key as "utype" to the endpoint that performs the upgrade or
          	// adds the task.
          	String postURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "utype", utype, "vh_addUpdate.php");
  
          	String response = "URL isn't valid";
          	
          	int code = 0;
          	
      	    URL url;
      	    try {
    	        url = new URL(postURL);
      	        // The same staged response messages as in requestUpdateInfo, so a caught
      	        // IOException returns the name of the step that failed.
      	        response = "Failed to open Connection";
	            HttpURLConnection urlConnection = null;
	            urlConnection = (HttpURLConnection) url.openConnection();
		        response = "Failed to get Response Code";
		        code = urlConnection.getResponseCode();
		        if (code ==  HttpURLConnection.HTTP_OK) {
		            response = "Failed to get API Response";
		            InputStream in = null;
		            in = new BufferedInputStream(urlConnection.getInputStream());
		            response = "Failed to read Response";
		            int readData = in.read();
		            ByteArrayOutputStream bo = new ByteArrayOutputStream();
		            while (readData != -1) {
		                bo.write(readData);
		                readData = in.read();
		               
		            }
		            response = bo.toString();
		        } else
		        {
		            response = "Request failed!";
		        }

      	    } catch (IOException e) {
    	        return response;	
      	    }

            return response;
          }
          
          /**
           * Hides the loading panel, copies the new levels into the list and the preferences,
           * shows a toast for the result code, and then redraws the panel in the same way as
           * showUpgradeInfo.
           */
          protected void showUpgradeResult(String result) {   
          	findViewById(R.id.loadingPanel5).setVisibility(View.GONE);
          	
          	// Replies of ten characters or fewer skip straight to re-enabling buy at the end of
          	// this method.
          	if (result.length() > 10) {
              	try {
              		JSONObject json = new JSONObject(result);
              		  
              		String resp = json.getString("result");
              		String costs = json.getString("costs");
              		String type = json.getString("type");
              		String money = json.getString("money");
              		String fillprice = json.getString("fillprice");
              		String newVal = json.getString("new");
              		// The levels are written in place into the array the adapter holds. If any of
              		// these keys is missing, a JSONException stops the copy partway, and the
              		// following notify and save are skipped.
              		levels[0] = json.getString("inet");
            	    levels[1] = json.getString("fw");
            	    levels[2] = json.getString("av");
            	    levels[3] = json.getString("sdk");
            	    levels[4] = json.getString("ipsp");
            	    levels[5] = json.getString("spam");
            	    levels[6] = json.getString("scan");
            	    levels[7] = json.getString("adw");
            	    levels[8] = json.getString("cpu");
            	    levels[9] = json.getString("ram");
            	    levels[10] = json.getString("hdd");
            	    levels[11] = money;
            	    // Tells the list to redraw from the updated levels array.
            	    itemAdapter.notifyDataSetChanged();
            	    // Refresh List
            	    
            	    SharedPreferences loginData = getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
            	    SharedPreferences.Editor prefsEditor = loginData.edit();
            	    
            	    prefsEditor.putString("inet", levels[0]);
            	    prefsEditor.putString("fw", levels[1]);
            	    prefsEditor.putString("av", levels[2]);
            	    prefsEditor.putString("sdk", levels[3]);
            	    prefsEditor.putString("ipsp", levels[4]);
            	    prefsEditor.putString("spam", levels[5]);
            	    prefsEditor.putString("scan", levels[6]);
            	    prefsEditor.putString("adw", levels[7]);
                	prefsEditor.putString("cpu", levels[8]);
                	prefsEditor.putString("ram", levels[9]);
                	prefsEditor.putString("hdd", levels[10]);
                	prefsEditor.putString("money", money);
                 	// commit writes synchronously on the UI thread, so the values are on disk
                 	// before the next onCreate reads them.
                 	prefsEditor.commit();
                 	
                 	// Result codes: "0" means success (an upgrade for CPU, HDD, Internet or RAM,
                 	// an added task for other types), "1" means not enough money, "2" means max
                 	// level, "3" means max tasks. Any other code shows no toast.
                 	if (resp.equals("0")) {
                 		if (type.equals("cpu") || type.equals("hdd") || type.equals("inet") || type.equals("ram")) {
                 			Toast.makeText(SoftwareActivity.this, R.string.upgrade_successful, Toast.LENGTH_SHORT).show();
                 		} else {
                 			Toast.makeText(SoftwareActivity.this, R.string.task_added, Toast.LENGTH_SHORT).show();
                 		}
                 	}
                 	
                 	if (resp.equals("1")) {
                 		Toast.makeText(SoftwareActivity.this, R.string.not_enough_money, Toast.LENGTH_SHORT).show();
                 	}
                 	
                 	if (resp.equals("2")) {
                 		Toast.makeText(SoftwareActivity.this, R.string.max_lvl_reached, Toast.LENGTH_SHORT).show();
                 	}
                 	
                 	if (resp.equals("3")) {
                 		Toast.makeText(SoftwareActivity.this, R.string.max_tasks_reached, Toast.LENGTH_SHORT).show();
                 	}
                 	 
                 	// The panel is rebuilt from this reply, so the buy label reflects the new
                 	// price and the wallet after the purchase.
                 	String benefit = "";
                 	
                 	int typeIndex = 0;
                 	
                 	if (type.equals("cpu")) {
                 		// Index new - 2, as in showUpgradeInfo: new 2 reads cpuBenefits[0].
                 		benefit = cpuBenefits[Integer.parseInt(newVal) - 2];
                 	}
                 	
                 	if (type.equals("ram")) {
                 		benefit = ramBenefits[Integer.parseInt(newVal) - 2];
                 	}
                 	
                 	if (type.equals("hdd")) {
                 		benefit = hddBenefits[Integer.parseInt(newVal) - 2];
                 	}
                 	
                 	// Same key-to-index mapping as in showUpgradeInfo. An unknown key again falls
                 	// back to 0.
                 	switch (type) {
						case "inet":
							typeIndex = 0;
							break;
							
						case "av":
							typeIndex = 2;
							break;
							
						case "fw":
							typeIndex = 1;
							break;
							
						case "ipsp":
							typeIndex = 4;
							break;
							
						case "sdk":
							typeIndex = 3;
							break;
							
						case "scan":
							typeIndex = 6;
							break;
							
						case "spam":
							typeIndex = 5;
							break;
							
						case "adw":
							typeIndex = 7;
							break;
						case "cpu":
							typeIndex = 8;
							break;
						case "ram":
							typeIndex = 9;
							break;
						case "hdd":
							typeIndex = 10;
							break;
             		}
                 	
                 	if (typeIndex <= 7) benefit = benefits[typeIndex];
              		
              		// An empty price becomes "0", so the parseInt below succeeds.
              		if (costs.equals("")) costs = "0";
              		
              		String info = defaultDescriptions[typeIndex];
                 	
                 	 
                 	// The post-purchase money decides whether the next level is affordable.
                 	// Example: money "800" and costs "1000" give the no_money label.
                 	long wallet = Long.parseLong(money);
                 	int priceI = Integer.parseInt(costs);
                 	
                 	TextView infoBox = findViewById(R.id.txtUpgradeInfo1);
          	        infoBox.setText(info);

                 	TextView benefitTxt = findViewById(R.id.txtUpgradeBenefits1);
                 	TextView txtMoney = findViewById(R.id.txtMoney2);
                 	txtMoney.setText("$" + formatMoney(money));
                 	benefitTxt.setText(benefit);
                 	
                 	// Same cap rule as in showUpgradeInfo: RAM below 15 and the others below 11
                 	// may still be bought, and at the cap the button shows "-".
                 	if (type.equals("hdd") || type.equals("cpu") || type.equals("ram") || type.equals("inet")) {
                 		findViewById(R.id.btnFill).setVisibility(View.GONE);
                 		if (type.equals("ram")) {
	                 		if (Integer.parseInt(newVal) < 15) {
			                 	 if (wallet >= priceI) {
			                 		String priceI2 = formatMoney("" + priceI);
			                     	String buttonLabel = getString(R.string.buy_for).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 		buyButton.setClickable(true);
			                 	} else {
			                 		buyButton.setClickable(false);
			                 		String priceI2 = formatMoney("" + priceI);
			                 		String buttonLabel = getString(R.string.no_money).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 	}
                 			} else {
                 				buyButton.setClickable(false);
		                 		buyButton.setText("-");
		                 		benefitTxt.setText(R.string.already_highend);
                 			}
                 		} else {
                 		
		                 	if (Integer.parseInt(newVal) < 11) {
			                 	 if (wallet >= priceI) {
			                 		String priceI2 = formatMoney("" + priceI);
			                     	String buttonLabel = getString(R.string.buy_for).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 		buyButton.setClickable(true);
			                 	} else {
			                 		buyButton.setClickable(false);
			                 		String priceI2 = formatMoney("" + priceI);
			                 		String buttonLabel = getString(R.string.no_money).replace("{PRICE}", priceI2);
			                     	buyButton.setText(buttonLabel);
			                 	}   
		                 	} else {
		                 		buyButton.setClickable(false);
		                 		buyButton.setText("-");
		                 		benefitTxt.setText(R.string.already_highend);
		                 	}
                 		}
                 	} else {
                 		 // For task items the fill button reappears only when the wallet covers
                 		 // the price and fillprice is neither "" nor "0".
                 		 if (wallet >= priceI) {
                 			 String priceI2 = formatMoney("" + priceI);
                 			
                 			 if (fillprice.equals("") || fillprice.equals("0")) {
                 				 findViewById(R.id.btnFill).setVisibility(View.GONE);
                 			 } else {
                 				String fillprice2 = formatMoney("" + fillprice);
                 				findViewById(R.id.btnFill).setVisibility(View.VISIBLE);
                 				fillButton.setText("FILL for $" + fillprice2);
                 				fillButton.setClickable(true);
                 			 } 
                 			 
	                 	     String buttonLabel = getString(R.string.buy_for).replace("{PRICE}", priceI2);
	                 	     buyButton.setText(buttonLabel);
	                 	     buyButton.setClickable(true);
	                 	 } else {
	                 		buyButton.setClickable(false);
	                 		// As in showUpgradeInfo, a short wallet hides the fill button as well.
	                 		findViewById(R.id.btnFill).setVisibility(View.GONE);
	                 		String priceI2 = formatMoney("" + priceI);
	                 		String buttonLabel = getString(R.string.no_money).replace("{PRICE}", priceI2);
	                 	    buyButton.setText(buttonLabel);
	                 	 }
                 	}
                 	// The branches above have set buy as the reply allows.
                 	return;
              	} catch (JSONException e) {
              		e.printStackTrace();
              	}
          	}

          	// Reached only when the reply was not parsed: buy, disabled by its tap, is clickable
          	// again.
          	buyButton.setClickable(true);     }     
      }
    
    /**
     * Same lifecycle as the other tasks, posting to the fill endpoint. Its reply is a bare code
     * rather than JSON.
     */
    @SuppressWarnings("unchecked")
  	class FillTasksTask extends AsyncTask
      	{
          @Override
          protected Object doInBackground(Object[] params) {
              return requestFillTasks((String[]) params);
          }
          @Override
          protected void onPostExecute(Object result) {
          	showFillResult((String) result);
          }         
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              findViewById(R.id.loadingPanel5).setVisibility(View.VISIBLE);
          }        
          protected String requestFillTasks(String... params) {
          	String utype = params[0];  	
          	// Sends the selected key as "utype". The request is only started from the fill button,
          	// which is shown only for task-type items.
          	String postURL = ApiUrlBuilder.buildUrl(getApplicationContext(), "utype", utype, "vh_fillTasks.php");
  
          	Log.e("Filltasks.. ", postURL);
          	
          	String response = "URL isn't valid";
          	
          	int code = 0;
          	
      	    URL url;
      	    try {
    	        url = new URL(postURL);
      	        // The same staged response messages as the other requests, returned unchanged when
      	        // an IOException is caught.
      	        response = "Failed to open Connection";
	            HttpURLConnection urlConnection = null;
	            urlConnection = (HttpURLConnection) url.openConnection();
		        response = "Failed to get Response Code";
		        code = urlConnection.getResponseCode();
		        if (code ==  HttpURLConnection.HTTP_OK) {
		            response = "Failed to get API Response";
		            InputStream in = null;
		            in = new BufferedInputStream(urlConnection.getInputStream());
		            response = "Failed to read Response";
		            int readData = in.read();
		            ByteArrayOutputStream bo = new ByteArrayOutputStream();
		            while (readData != -1) {
		                bo.write(readData);
		                readData = in.read();
		               
		            }
		            response = bo.toString();
		        } else
		        {
		            response = "Request failed!";
		        }

      	    } catch (IOException e) {
    	        return response;	
      	    }

            return response;
          }
          
          /**
           * Only a body of exactly "0" counts as success. Stage messages such as "Request failed!"
           * reach the error toast.
           */
          protected void showFillResult(String result) {   
          	Log.e("HEHE", result);
          	findViewById(R.id.loadingPanel5).setVisibility(View.GONE);
          	
          	if (result.equals("0")) {
             	 Toast.makeText(getApplicationContext(), "Tasks filled!", Toast.LENGTH_SHORT).show();
             	// Hides both buttons after a fill. The next info reply shows buy again.
             	findViewById(R.id.btnFill).setVisibility(View.GONE);
             	findViewById(R.id.btnBuy1).setVisibility(View.GONE);
             } else {
             	Toast.makeText(getApplicationContext(), "Error! Please try again later.", Toast.LENGTH_SHORT).show();
             }

          	// Buy becomes clickable again whatever the outcome. Fill stays unclickable until a
          	// later reply sets it up again.
          	buyButton.setClickable(true);     }     
      }
    
	/**
	 * Unlike the other tasks, it shows no loading panel and leaves the buttons as they are.
	 */
	class ChangeIpTask extends AsyncTask {

	    @Override
	    protected void onPreExecute(){
	        super.onPreExecute();
	    }

	    protected String requestChangeIp(String... params){
	    	String countryCode = params[0];
	    	String keys = "";  	
	    	// Builds the IP-change URL with an empty key and an empty value.
	    	String postURL = ApiUrlBuilder.buildUrl(getApplicationContext(), keys, "", "vh_changeIP.php");

	    	String response = "URL isn't valid";
	    	
	    	int code = 0;
	    	
		    URL url;
		    try {
	    	    url = new URL(postURL);
		        // The same staged messages as the other requests. A caught IOException returns the
		        // name of the failed step.
		        response = "Failed to open Connection";
	            HttpURLConnection urlConnection = null;
	            urlConnection = (HttpURLConnection) url.openConnection();
		        response = "Failed to get Response Code";
		        code = urlConnection.getResponseCode();
		        if (code ==  HttpURLConnection.HTTP_OK) {
		            response = "Failed to get API Response";
		            InputStream in = null;
		            in = new BufferedInputStream(urlConnection.getInputStream());
		            response = "Failed to read Response";
		            int readData = in.read();
		            ByteArrayOutputStream bo = new ByteArrayOutputStream();
		            while (readData != -1) {
		                bo.write(readData);
		                readData = in.read();
		               
		            }
		            response = bo.toString();
		        }
	
		        else
		        {
		            response = "Request failed!";
		        }
		    } catch (IOException e){
		        return response;    
		    }

	        return response;
	    }
	    
	    protected void showChangeIpResult(String result){
	    	 // "0" means success and "2" means too few NetCoins. Every other body, including the
	    	 // stage messages, shows the generic error toast.
	    	 if (result.equals("0")) {
		     	 Toast.makeText(getApplicationContext(), "IP was changed successfully", Toast.LENGTH_SHORT).show();
		     } else if (result.equals("2")) {
		     	Toast.makeText(getApplicationContext(), "Not enough NetCoins!", Toast.LENGTH_SHORT).show();
		     } else {
		     	Toast.makeText(getApplicationContext(), "Error. Please try again later.", Toast.LENGTH_SHORT).show();
		     }
		}

		@Override
	    protected Object doInBackground(Object[] params) {
	        // The cast works because the dialog passes a String[] to execute.
	        return requestChangeIp((String[]) params);
	    }
	    
	    @Override
	    protected void onPostExecute(Object result) {
	    	// Runs on the UI thread, so the toast can be shown directly from here.
	    	showChangeIpResult((String) result);
	    }

	}	
}
