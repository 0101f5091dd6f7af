/*
 * Shows daily progress counters, reward claim buttons and a shared mission list, and lets the user
 * post a new mission. Each of the three AsyncTask classes fetches a URL built by ApiUrlBuilder on
 * a background thread and handles the reply on the UI thread in handleResult. onCreate reads the
 * stored login values, starts LoadDailyDataTask and wires the add and create buttons. The load
 * task sets the counters, shows a claim button for each reward not yet taken (each starts
 * ClaimRewardTask) and fills the mission list. All three tasks share the loadingPanel120 view,
 * which they show before the request and hide after handling the reply.
 */
package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class DailysActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Filled in onCreate from the shared preferences; a key that is missing gives an empty string.
	 * vipStatus only switches the reward labels when it is not "OFF", so an empty value gets the
	 * VIP labels too.
	 */
	public String userName;
	public String password;
	public String vipStatus;
	public Intent intent = null;
	
	/**
	 * Parallel arrays with one slot per entry of the reply's "data" array, so index i in each
	 * describes the same mission. They stay null until a load reply has gotmissions "1", and the
	 * list click handler reads targets.
	 */
	String targets[];
	String rewards[];
	String creators[];
	
	/**
	 * Both are set only in LoadDailyDataTask.handleResult, and only when the reply has missions.
	 */
	public ListView missionList;
	public MissionAdapter missionAdapter;
	
	
	/**
	 * Back first closes the add-mission panel when it is open; the activity is finished only when
	 * the panel is already hidden.
	 */
	@Override
	public void onBackPressed()
	{
		new AlertDialog.Builder(this);
		RelativeLayout addMissionPanel = findViewById(R.id.rltAddMission);
		if(addMissionPanel.getVisibility() == RelativeLayout.VISIBLE)
			addMissionPanel.setVisibility(View.GONE);
		else
			finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_dailys);
		
		SharedPreferences login_info = getSharedPreferences("loginData.xml", MODE_PRIVATE);
		userName = login_info.getString("strUser", "");
		password = login_info.getString("strPass", "");
		vipStatus = login_info.getString("vipleft", "");
		
		// Keeps the keyboard closed when the screen opens, even though the add-mission panel has
		// text fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The load runs once per creation; its reply is handled in onPostExecute on the UI thread.
		new LoadDailyDataTask().execute();
		
		findViewById(R.id.btnAddMission).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.rltAddMission).setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.btnCreateMission).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String target = ((EditText)findViewById(R.id.txtMissionTarget)).getText().toString();
				String reward = ((EditText)findViewById(R.id.txtMissionReward2)).getText().toString();
				if(target.length() > 6 && reward.length() > 1)
				{
					// The anonymous flag travels as the string "1" or "0" in the third parameter,
					// after target and reward.
					String anon = "0";
					if(((CheckBox)findViewById(R.id.chkAnon)).isChecked())
						anon = "1";
					new CreateMissionTask().execute(target, reward, anon);
				}
				else
					Toast.makeText(getApplicationContext(), "Please enter a valid Target and Reward!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	class LoadDailyDataTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			findViewById(R.id.loadingPanel120).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... param) {
			// Each step sets result to the message for the step that comes next, so a failure
			// returns the text of the first step that failed.
			String result = "URL isn't valid"; //1
			
			String base = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_getDailyData.php");
			Log.e("REHH", base);
			
			URL apiurl;
			try {
				apiurl = new URL(base);
				result = "Failed to open Connection"; //2
			} catch (MalformedURLException e) {
				return result;
			}
			HttpURLConnection urlConnection; int statusCode;
			try {
				urlConnection = (HttpURLConnection) apiurl.openConnection();
				result = "Failed to get Response Code"; //3
				statusCode = urlConnection.getResponseCode();
			} catch (IOException e) {
				return result;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Any status other than 200 gives "Request failed!", which is 15 characters and so is
			// not parsed by handleResult.
			if(statusCode == HttpURLConnection.HTTP_OK)
			{
				InputStream in;
				result = "Failed to get API Response"; //4
				try {
					in = new BufferedInputStream(urlConnection.getInputStream());
					result = "Failed to read Response"; //5
					// Copies the body one byte at a time until read returns -1; the buffered
					// stream keeps these single-byte reads from each going to the socket.
					int next = in.read();
					while(next != -1)
					{
						baos.write(next);
						next = in.read();
					}
				} catch (IOException e) {
					urlConnection.disconnect();
					return result;
				}
				// The bytes are turned into text with the platform's default charset.
				result = baos.toString();
			}
			else
			{
				result = "Request failed!";
			}
			urlConnection.disconnect();

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}
		
		protected void handleResult(String result) {
			Log.e("String", result);
			// Results of 20 characters or fewer are not parsed. Any longer text that is not JSON
			// ends in the JSONException branch, which shows the error. The loading panel is
			// hidden either way.
			if(result.length() > 20)
			{
				try {
					JSONObject json = new JSONObject(result);
					// Every getString throws JSONException when its key is missing, so a missing
					// counter or flag stops the update before any view is changed.
					String login = json.getString("login");
					String scans = json.getString("scans");
					String scan1 = json.getString("scan1");
					String scan2 = json.getString("scan2");
					String trans1 = json.getString("transfer1");
					String trans2 = json.getString("transfer2");
					String trans = json.getString("transfers");
					TextView txtLogin = findViewById(R.id.txtProgLogin);
					TextView txtResTime = findViewById(R.id.txtResetTime);
					TextView txtScan10 = findViewById(R.id.txtProgScan10);
					TextView txtScan50 = findViewById(R.id.txtProgScan50);
					TextView txtTransfer10 = findViewById(R.id.txtProgTransfer10);
					TextView txtTransfer50 = findViewById(R.id.txtProgTransfer50);
					TextView txtLastReward = findViewById(R.id.textView99);
					TextView txtLastReward2 = findViewById(R.id.textView100);
					if(!vipStatus.equals("OFF"))
					{
						txtLastReward.setText("VIP Login");
						txtLastReward2.setText("10 Packages");
					}
						
					final Button btnC1 = findViewById(R.id.btnC1);
					final Button btnC2 = findViewById(R.id.btnC2);
					final Button btnC3 = findViewById(R.id.btnC3);
					final Button btnC4 = findViewById(R.id.btnC4);
					final Button btnC5 = findViewById(R.id.btnC5);
					
					txtResTime.setText("Reset in "+ json.getString("resethours")+" hours, "+json.getString("resetminutes")+" minutes.");
					
					// Both branches show "1/1". A flag of "0" means the login reward is still
					// open, so the claim button appears; any other value shows the claimed marker
					// txtC1.
					if(login.equals("0"))
					{
						txtLogin.setText("1/1");
						btnC1.setVisibility(View.VISIBLE);
						// The click hides the button and shows the claimed marker before the
						// server answers, so the same reward cannot be sent twice from this
						// screen. ClaimRewardTask only shows a toast for the reply.
						btnC1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								findViewById(R.id.btnC1).setVisibility(View.INVISIBLE);
								new ClaimRewardTask().execute("1");
								findViewById(R.id.txtC1).setVisibility(View.VISIBLE);
							}
						});
					}
					else
					{
						txtLogin.setText("1/1");
						findViewById(R.id.txtC1).setVisibility(View.VISIBLE);
					}
					
					
					// Example: scans "37" is at least 10, so this line shows "10/10" and button 2
					// appears if scan1 is "0". It is below 50, so the next block shows "37/50".
					// The transfer blocks follow the same pattern with trans1, trans2 and reward
					// numbers 4 and 5.
					if(Integer.parseInt(scans) >= 10)
					{
						txtScan10.setText("10/10");
						if(scan1.equals("0"))
						{
							btnC2.setVisibility(View.VISIBLE);
							btnC2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									findViewById(R.id.btnC2).setVisibility(View.INVISIBLE);
									new ClaimRewardTask().execute("2");
									findViewById(R.id.txtC2).setVisibility(View.VISIBLE);
								}
							});
						}
						else
							findViewById(R.id.txtC2).setVisibility(View.VISIBLE);
					}
					else
						txtScan10.setText(scans+"/10");
					
					
					if(Integer.parseInt(scans) >= 50)
					{
						txtScan50.setText("50/50");
						if(scan2.equals("0"))
						{
							btnC3.setVisibility(View.VISIBLE);
							btnC3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									findViewById(R.id.btnC3).setVisibility(View.INVISIBLE);
									new ClaimRewardTask().execute("3");
									findViewById(R.id.txtC3).setVisibility(View.VISIBLE);
								}
							});
						}
						else
							findViewById(R.id.txtC3).setVisibility(View.VISIBLE);
					}
					else
						txtScan50.setText(scans+"/50");
					
					
					if(Integer.parseInt(trans) >= 10)
					{
						txtTransfer10.setText("10/10");
						if(trans1.equals("0"))
						{
							btnC4.setVisibility(View.VISIBLE);
							btnC4.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									findViewById(R.id.btnC4).setVisibility(View.INVISIBLE);
									new ClaimRewardTask().execute("4");
									findViewById(R.id.txtC4).setVisibility(View.VISIBLE);
								}
							});
						}
						else
							findViewById(R.id.txtC4).setVisibility(View.VISIBLE);
					}
					else
						txtTransfer10.setText(trans+"/10");
						
					if(Integer.parseInt(trans) >= 50)
					{
						txtTransfer50.setText("50/50");
						if(trans2.equals("0"))
						{
							btnC5.setVisibility(View.VISIBLE);
							btnC5.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									findViewById(R.id.btnC5).setVisibility(View.INVISIBLE);
									new ClaimRewardTask().execute("5");
									findViewById(R.id.txtC5).setVisibility(View.VISIBLE);
								}
							});
						}
						else
							findViewById(R.id.txtC5).setVisibility(View.VISIBLE);
					}
					else
						txtTransfer50.setText(trans+"/50");
					
					// When gotmissions is anything other than "1", the list and the three arrays
					// keep whatever they held before.
					if(json.getString("gotmissions").equals("1"))
					{
						JSONArray jArray = json.getJSONArray("data");
						// The arrays are sized from the JSON array. A mission without target,
						// reward or creator throws, so no adapter is set for that reply.
						targets = new String[jArray.length()];
						rewards = new String[jArray.length()];
						creators = new String[jArray.length()];
						for(int i=0;i < jArray.length(); i++)
						{
							JSONObject mission = jArray.getJSONObject(i);
							targets[i] = mission.getString("target");
							rewards[i] = mission.getString("reward");
							creators[i] = mission.getString("creator");
						}
						
						missionAdapter = new MissionAdapter(DailysActivity.this, targets, rewards, creators);
						missionList = findViewById(R.id.listUIM);
						missionList.setAdapter(missionAdapter);
						// The click position is used directly as the index into targets, and only
						// the target text is copied to the clipboard.
						missionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
                                ClipData clip = ClipData.newPlainText("IP", targets[position]); 
                                clipboard.setPrimaryClip(clip); 
                                Toast.makeText(getApplicationContext(), targets[position]+" copied to clipboard.", Toast.LENGTH_SHORT).show();
                                
							}
			            	
			            });
					}
					
				} catch (JSONException e) {
					e.printStackTrace(); Log.e("PARSE", "ERROR");
					Toast.makeText(getApplicationContext(), "Error, please try again later.", Toast.LENGTH_SHORT).show();
				}
			}
			// Runs on every path, including replies that were too short to parse and replies that
			// failed to parse.
			findViewById(R.id.loadingPanel120).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Claims one daily reward. The single parameter is the reward number "1" to "5" chosen by the
	 * claim buttons.
	 */
	class ClaimRewardTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			findViewById(R.id.loadingPanel120).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... param) {
			String result = "URL isn't valid"; //1
			
			// The reward number is sent as the value of key "dtype"; the rest of the request and
			// the reading of the reply match LoadDailyDataTask.
			String base = ApiUrlBuilder.buildUrl(getApplicationContext(), "dtype", param[0], "vh_getDaily.php");
			Log.e("REHH", base);
			
			URL apiurl;
			try {
				apiurl = new URL(base);
				result = "Failed to open Connection"; //2
			} catch (MalformedURLException e) {
				return result;
			}
			HttpURLConnection urlConnection; int statusCode;
			try {
				urlConnection = (HttpURLConnection) apiurl.openConnection();
				result = "Failed to get Response Code"; //3
				statusCode = urlConnection.getResponseCode();
			} catch (IOException e) {
				return result;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if(statusCode == HttpURLConnection.HTTP_OK)
			{
				InputStream in;
				result = "Failed to get API Response"; //4
				try {
					in = new BufferedInputStream(urlConnection.getInputStream());
					result = "Failed to read Response"; //5
					int next = in.read();
					while(next != -1)
					{
						baos.write(next);
						next = in.read();
					}
				} catch (IOException e) {
					urlConnection.disconnect();
					return result;
				}
				result = baos.toString();
			}
			else
			{
				result = "Request failed!";
			}
			urlConnection.disconnect();

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}
		
		protected void handleResult(String result) {
			Log.e("String", result);
			// Every error text from doInBackground is longer than 5 characters, so each reaches
			// the parser and ends in the error toast. Only replies of 5 characters or fewer are
			// skipped without a message.
			if(result.length() > 5)
			{
				try {
					JSONObject json = new JSONObject(result);
					// Only "0" counts as success; any other value, including a missing key, gives
					// the error toast.
					String res = json.getString("result");
					if(res.equals("0"))
						Toast.makeText(getApplicationContext(), "Reward received successfuly.", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(), "Error, please try again later.", Toast.LENGTH_SHORT).show();
					
				} catch (JSONException e) {
					e.printStackTrace(); Log.e("PARSE", "ERROR");
					Toast.makeText(getApplicationContext(), "Error, please try again later.", Toast.LENGTH_SHORT).show();
				}
			}
			findViewById(R.id.loadingPanel120).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts a new mission. Its parameters come from the create button in the order target, reward,
	 * anon.
	 */
	class CreateMissionTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			findViewById(R.id.loadingPanel120).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... param) {
			// param = target, reward, anon
			String result = "URL isn't valid"; //1
			
			String base = ApiUrlBuilder.buildUrl(getApplicationContext(), "target::::reward::::anon", param[0]+"::::"+param[1]+"::::"+param[2], "vh_createMission.php");
			Log.e("REHH", base);
			
			URL apiurl;
			try {
				apiurl = new URL(base);
				result = "Failed to open Connection"; //2
			} catch (MalformedURLException e) {
				return result;
			}
			HttpURLConnection urlConnection; int statusCode;
			try {
				urlConnection = (HttpURLConnection) apiurl.openConnection();
				result = "Failed to get Response Code"; //3
				statusCode = urlConnection.getResponseCode();
			} catch (IOException e) {
				return result;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if(statusCode == HttpURLConnection.HTTP_OK)
			{
				InputStream in;
				result = "Failed to get API Response"; //4
				try {
					in = new BufferedInputStream(urlConnection.getInputStream());
					result = "Failed to read Response"; //5
					int next = in.read();
					while(next != -1)
					{
						baos.write(next);
						next = in.read();
					}
				} catch (IOException e) {
					urlConnection.disconnect();
					return result;
				}
				result = baos.toString();
			}
			else
			{
				result = "Request failed!";
			}
			urlConnection.disconnect();

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}
		
		protected void handleResult(String result) {
			Log.e("String", result);
			// Same 5-character cutoff as the claim task, but here a parse failure is only logged.
			// A network failure therefore shows no toast; the panel is just hidden.
			if(result.length() > 5)
			{
				try {
					JSONObject json = new JSONObject(result);
					String res = json.getString("success");
					// Known codes each map to one message; a success value not listed here shows
					// nothing.
					if(res.equals("0"))
						Toast.makeText(getApplicationContext(), "Mission created successfuly.", Toast.LENGTH_SHORT).show();
					else if(res.equals("1"))
						Toast.makeText(getApplicationContext(), "Not enough NetCoins!", Toast.LENGTH_SHORT).show();
					else if(res.equals("2"))
						Toast.makeText(getApplicationContext(), "Target is already on mission list.", Toast.LENGTH_SHORT).show();
					else if(res.equals("3"))
						Toast.makeText(getApplicationContext(), "Reward too high! Min. 50, max. 1000!", Toast.LENGTH_SHORT).show();
					else if(res.equals("881"))
						Toast.makeText(getApplicationContext(), "Target not found!", Toast.LENGTH_SHORT).show();
					else if(res.equals("777"))
						Toast.makeText(getApplicationContext(), "You need a score of at least 80k to create missions.", Toast.LENGTH_SHORT).show();
					
				} catch (JSONException e) {
					e.printStackTrace(); Log.e("PARSE", "ERROR");
				}
			}
			findViewById(R.id.loadingPanel120).setVisibility(View.GONE);
		}
	}
}
