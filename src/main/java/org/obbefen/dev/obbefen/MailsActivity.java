/*
 * Shows the user's mail from the game API. onCreate reads the stored login and starts
 * MailListTask, which fetches the list off the main thread and fills five parallel arrays that
 * share one index per mail. It then binds subjects, senders and read flags to the ListView.
 * Tapping a row starts MailDetailTask with that row's mail id. When it finishes it reads the same
 * arrays at the tapped position, so a detail view depends on a list load having filled them. Both
 * fetch methods return either the response body or a short error text instead of throwing.
 */
package org.obbefen.dev.obbefen;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailsActivity extends android.support.v7.app.AppCompatActivity {
	// Deklariere Variablen
	ListView listView;
	public String user;
	public String password;
	public TournamentListAdapter adapter;
	/**
	 * Holds the login data and also receives elo, money and the urmail flag written by this
	 * activity.
	 */
	public SharedPreferences prefs;
	public String[] fromList;
	public String[] subjectList;
	public String[] readList;
	public String[] idList;
	public String[] timeList;
	public int selectedPosition;
	public final String host = "api-server.example";
	public String placeholder = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mails);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Setze die Thread Policy
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Lade die Daten aus der Config
		prefs = getSharedPreferences("loginData.xml", MODE_PRIVATE);
		// Missing keys fall back to empty strings, so the request still goes out with no
		// credentials.
		user = prefs.getString("strUser", "");
		password = prefs.getString("strPass", "");
		// Lade die Emails Liste
		MailListTask listTask = new MailListTask();
		listTask.execute("http://game.example/api/v3/vh_mails.php?action=list&user=" + user
				+ "&pass=" + password);

	}

	/**
	 * Runs fetchList on a worker thread and showList on the main thread, with the loading panel
	 * visible in between.
	 */
	class MailListTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return fetchList(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showList(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.loadingPanel1).setVisibility(View.VISIBLE);
		}

		protected String fetchList(String... params) {
			Log.e("mails","REQUEST!");
			String urlString = ApiUrlBuilder.buildUrl(getApplicationContext(), "action", "list", "vh_mails.php");
			// outputString is reassigned before each step, so a failure returns the message of the
			// step that failed rather than a generic one.
			String outputString = "URL isn't valid";
			URL url = null;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				return outputString;
			}
			outputString = "Failed to open Connection";
			HttpURLConnection connection = null;
			int resCode = 0;
			try {
				connection = (HttpURLConnection) url.openConnection();
				resCode = 0;
				outputString = "Failed to get Response Code";
				resCode = connection.getResponseCode();
			} catch (IOException e1) {
				// connection can still be null here if openConnection itself threw.
				if (connection != null) connection.disconnect();
				return outputString;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream in = null;
			// Only HTTP 200 has its body read; any other status yields the fixed failure text.
			if (resCode == HttpURLConnection.HTTP_OK) {
				outputString = "Failed to get API Response";
				try {
					in = new BufferedInputStream(connection.getInputStream());
					outputString = "Failed to read Response";
					// Reads one byte at a time; the BufferedInputStream keeps this from hitting
					// the socket for every byte.
					for (int c = in.read(); c != -1; c = in.read())
						baos.write(c);
				} catch (IOException e) {
					connection.disconnect();
					return outputString;
				}
				// Decodes the collected bytes with the platform default charset.
				outputString = baos.toString();

			} else {
				outputString = "Request failed!";
			}
			connection.disconnect();

			return outputString;
		}

		protected void showList(String content) {
			findViewById(R.id.loadingPanel1).setVisibility(View.GONE);
			// Short strings count as an empty mailbox. For example, "Request failed!" has 15
			// characters and shows the no-mails toast. "Failed to read Response" has 23, so it
			// reaches the JSON parser, fails and shows the unknown-error toast.
			if(content.length()>20) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(content);
					String money = jsonObj.getString("money");
					String elo = jsonObj.getString("elo");
					JSONArray jsonarray = jsonObj.getJSONArray("data");
					// commit writes synchronously, so elo and money are stored before the list is
					// built.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("elo", elo);
					editor.putString("money", money);
					editor.commit();
					// All five arrays are sized to the data array so index i refers to the same
					// mail in each.
					fromList = new String[jsonarray.length()];
					subjectList = new String[jsonarray.length()];
					readList = new String[jsonarray.length()];
					idList = new String[jsonarray.length()];
					timeList = new String[jsonarray.length()];
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						fromList[i] = jsonobject.getString("from");
						subjectList[i] = jsonobject.getString("subject");
						readList[i] = jsonobject.getString("read");
						idList[i] = jsonobject.getString("id");
						timeList[i] = jsonobject.getString("time");
					}
					// The adapter receives subjects, senders and read flags in that order; ids and
					// times stay here for the click handler and detail view.
					adapter = new TournamentListAdapter(MailsActivity.this,
							subjectList, fromList, readList);

					listView = findViewById(R.id.list3);
					// Assign adapter to ListView
					listView.setAdapter(adapter);

					// ListView Item Click Listener
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// ListView Clicked item value

							String itemValue = subjectList[position];
							// Set before the task is created, because MailDetailTask copies this
							// field when it is constructed.
							selectedPosition = position;
							SharedPreferences.Editor editor = prefs.edit();
							// Resets the urmail flag to "0" before the mail is fetched.
							editor.putString("urmail","0");
							editor.commit();
							MailDetailTask detailTask = new MailDetailTask();
							// The mail id arrives in fetchMail as params[0].
							detailTask.execute(idList[position]);
						}
					});


				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("PARSE","ERROR");
					Toast.makeText(MailsActivity.this,R.string.unknown_error,Toast.LENGTH_LONG).show();
				}
			} else {
				// Also reached for short error texts from fetchList, not only for an empty
				// mailbox.
				Toast.makeText(MailsActivity.this,R.string.no_mails,Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Fetches one mail body by id and opens the detail panel for the position stored in
	 * mailPosition.
	 */
	class MailDetailTask extends AsyncTask<String, Void, String> {
		// The mail tapped for this request, kept should another be tapped before it answers.
		int mailPosition = selectedPosition;

		@Override
		protected String doInBackground(String... params) {
			return fetchMail(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showMail(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.loadingPanel1).setVisibility(View.VISIBLE);
		}

		protected String fetchMail(String... params) {
			Log.e("mails","REQUEST!");
			// The mail id is appended to the value string passed alongside the combined key.
			String urlString = ApiUrlBuilder.buildUrl(getApplicationContext(), "action::::mID",
					"getmail::::" + params[0], "vh_mails.php");
			// Follows the same step-by-step error reporting as fetchList, so error text is
			// displayed as the mail body.
			String outputString = "URL isn't valid";
			URL url = null;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				return outputString;
			}
			outputString = "Failed to open Connection";
			HttpURLConnection connection = null;
			int resCode = 0;
			try {
				connection = (HttpURLConnection) url.openConnection();
				resCode = 0;
				outputString = "Failed to get Response Code";
				resCode = connection.getResponseCode();
			} catch (IOException e1) {
				if (connection != null) connection.disconnect();
				return outputString;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream in = null;
			if (resCode == HttpURLConnection.HTTP_OK) {
				outputString = "Failed to get API Response";
				try {
					in = new BufferedInputStream(connection.getInputStream());
					outputString = "Failed to read Response";
					for (int c = in.read(); c != -1; c = in.read())
						baos.write(c);
				} catch (IOException e) {
					connection.disconnect();
					return outputString;
				}
				outputString = baos.toString();

			} else {
				outputString = "Request failed!";
			}
			connection.disconnect();

			return outputString;
		}

		protected void showMail(String mail) {
			// Restores the shared field from this task's copy so the fields below describe the
			// mail whose body just arrived.
			selectedPosition = mailPosition;
			findViewById(R.id.rltCloseMail).setVisibility(View.VISIBLE);
			findViewById(R.id.rltCloseButtons).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtMailFeld)).setText(mail);
			((TextView) findViewById(R.id.txtFrom)).setText(fromList[selectedPosition]);
			((TextView) findViewById(R.id.txtSubject)).setText(subjectList[selectedPosition]);
			// The time field holds seconds since the epoch and Date needs milliseconds. For
			// example, "1500000000" becomes 1500000000000. The pattern shows day, month and time
			// without a year, in the device's default time zone.
			Date d = new Date(Long.parseLong(timeList[selectedPosition]) * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. / HH:mm");
			((TextView) findViewById(R.id.txtTime)).setText(sdf.format(d));
			// Marks the entry read in the array given to the adapter and asks the list to redraw,
			// without telling the server.
			readList[selectedPosition] = "1";
			adapter.notifyDataSetChanged();
			findViewById(R.id.loadingPanel1).setVisibility(View.GONE);
			Button btnAccept = findViewById(R.id.btnAccept);
			Button btnDecline = findViewById(R.id.btnDecline);
			// The accept and decline buttons are hidden whenever a mail is shown through this
			// path.
			btnAccept.setVisibility(View.GONE);
			btnDecline.setVisibility(View.GONE);
		}
	}
}
