/*
 * Shows the member list of the signed-in user's cluster and runs the cluster actions: claiming
 * leadership, claiming the daily bonus, adding a slot, kicking, promoting or demoting, and
 * transferring leadership. Every action is an inner AsyncTask. It shows loadingPanel909 in
 * onPreExecute, fetches one server script over HTTP in doInBackground, and in onPostExecute hides
 * the panel and reacts to the reply text. MemberListTask fills the parallel member arrays and
 * decides which controls appear, and the item click handler and its dialogs read those arrays and
 * the selected fields. Most successful changes start a fresh MemberListTask, so the list and role
 * flags are rebuilt.
 */
package org.obbefen.dev.obbefen;

import android.app.AlertDialog;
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
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner tasks extend the raw AsyncTask type, so their execute calls raise unchecked warnings,
 * which this annotation silences.
 */
@SuppressWarnings("unchecked")
public class ClusterMemberActivity extends android.support.v7.app.AppCompatActivity
{

    /**
     * Parallel arrays indexed by list row: entry i of each belongs to the same member of the last
     * parsed reply. showMembers replaces them all on each load that parses, and the item click
     * handler reads them by the tapped position.
     */
    public String[] usernames;
    public String[] scores;
    public String[] elos;
    public String[] positions;
    public String[] lastActiveTimes;
    /**
     * Filled from each user's "userla" field alongside the others, but not handed to the list
     * adapter.
     */
    public String[] userLa;
    /**
     * Member ids. Kick, promote/demote and transfer send these to the server, not the usernames.
     */
    public String[] userIds;

    /**
     * Copied from the tapped row before its dialog opens, because the dialog button handlers run
     * later and read these fields rather than the row position.
     */
    public String selectedUsername;
    public String selectedUserId;


    public ClusterMemberListAdapter memberAdapter;
    /**
     * Login name from shared preferences. showMembers finds the current user's own row by
     * comparing it case-insensitively with each member's username.
     */
    public String username;
    public String password;
    public ListView memberList;
    /**
     * Holds two meanings in turn. showMembers sets it to "1" when the current user may manage
     * members and to "0" otherwise; the click handler then overwrites it with the tapped member's
     * position code to pick the dialog buttons.
     */
    public String userPosition;
    /**
     * True only when the current user's own row has position "0". It selects the leader dialog
     * over the manager dialog in the click handler.
     */
    public boolean isLeader = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluster_member);

        // Hides the status bar while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The stored login name is read before the list loads, since showMembers matches rows
        // against it. With no saved login the name is empty, so only a member with an empty
        // username could match.
        SharedPreferences loginData = getSharedPreferences("loginData.xml", MODE_PRIVATE);

        username = loginData.getString("strUser", "");
        password = loginData.getString("strPass", "");

        // The list load starts at once. Its reply also decides whether the claim layout, the bonus
        // button and the management controls become visible.
        MemberListTask memberListTask = new MemberListTask();
        // Passing a String array makes it the params array itself, which is why the cast to
        // String[] in doInBackground succeeds. Passing separate strings would build an Object[]
        // and the cast would throw ClassCastException.
        memberListTask.execute(new String[0]);

        Button claimLeader = findViewById(R.id.btnClaimLeader);

        claimLeader.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new task object per click, since an AsyncTask instance can be executed only
                // once.
                ClaimLeaderTask claimLeaderTask = new ClaimLeaderTask();
                claimLeaderTask.execute(new String[0]);

            }
        });

        Button claimBonus = findViewById(R.id.btnClaimBonus);

        // showMembers makes this button visible when bonusready is "1", and showClaimBonusResult
        // hides it again whatever the reply.
        claimBonus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ClaimBonusTask claimBonusTask = new ClaimBonusTask();
                claimBonusTask.execute(new String[0]);
            }
        });
    }

    /**
     * Loads the member list and bonus state and rebuilds the list view and its click handling. It
     * runs at start-up and again after each successful action except adding a slot.
     */
    class MemberListTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {


            // Runs on a worker thread; the returned string reaches onPostExecute on the UI thread.
            return this.requestMembers((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so showMembers may touch views directly.
            this.showMembers((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown before the request. showMembers hides it again after whichever branch handled
            // the reply.
            findViewById(R.id.loadingPanel909).setVisibility(View.VISIBLE);
        }

        protected String requestMembers(String... args) {
            // Empty parameter name and value: unlike kick, promote and transfer, no member id is
            // passed to the URL builder.
            final String buildUrl = ApiUrlBuilder.buildUrl(getApplicationContext(),"","","vh_getClusterMember.php");

            // result always holds the message for the step about to run, so an early return names
            // the step that failed. For example, an IOException from getResponseCode returns
            // "Failed to get Response Code".
            String result = "URL isn't valid";
            URL url;

            try {
                url = new URL(buildUrl);
                result = "Failed to open Connection";

            } catch (MalformedURLException e) {
                return result;
            }

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                result = "Failed to get Response Code";

                // getResponseCode sends the request and waits for the status line, so network
                // errors surface here rather than at openConnection.
                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {

                return result;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Any status but 200 yields "Request failed!" without reading the body, so a server
            // error page never reaches the parser.
            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                result = "Failed to get API Response";

                InputStream apiResposne;
                try {
                    // Buffering lets the byte-at-a-time loop below avoid a network read for each
                    // byte.
                    apiResposne = new BufferedInputStream(urlConnection.getInputStream());

                    result = "Failed to read Response";
                    // read returns -1 at end of stream; every other value is one byte, appended to
                    // baos in order.
                    int data = apiResposne.read();

                    while (data != -1) {
                        baos.write(data);
                        data = apiResposne.read();
                    }
                } catch (IOException e) {
                    // Releases the connection before returning the failure text.
                    urlConnection.disconnect();
                    return result;
                }
                // Decodes the collected bytes with the platform default charset.
                result = baos.toString();
            }
            else
                result = "Request failed!";

            urlConnection.disconnect();
            return result;
        }

        /**
         * Server codes and local failure texts share one string. "1" is the server's error code,
         * and anything longer than 20 characters is parsed as JSON. Everything else is dropped
         * without a message. For example, "Request failed!" and "URL isn't valid" are 15
         * characters and are ignored. "Failed to open Connection" is 25 characters, fails JSON
         * parsing and gets the same error toast as "1".
         */
        protected void showMembers(String result)
        {
            // Logs the raw reply, local failure texts included, before any parsing.
            Log.e("ELL",result);
            // Checked before the length test, because "1" is under 20 characters and would
            // otherwise be dropped without a message.
            if(result.equals("1"))    // Fehler
            {
                Toast.makeText(getApplicationContext(), "Error while loading memberlist", Toast.LENGTH_SHORT).show();
            }
            else if(result.length() > 20)
            {
                try
                {
                    // The object must carry "users", "claim" and "bonusready". A missing key
                    // throws JSONException and ends in the catch below with the error toast.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("users");

                    // Prüfen ob Clusterclaim bereit ist
                    if(jsonObject.getString("claim").equals("1"))
                        findViewById(R.id.lytClaim).setVisibility(View.VISIBLE);

                    // Prüfen ob daily bonus bereit
                    TextView txtDailyBonusStatus = findViewById(R.id.txtDailyBonusStatus);
                    // bonusready selects the status text. "1" also reveals the claim button; "2",
                    // "0" and "3" only set text; any other value leaves the text as it was. For
                    // "0" the reply must also hold "bonuscount", and for "3" it must hold
                    // "hrsleft", or the catch runs.
                    if(jsonObject.getString("bonusready").equals("1")) {
                        txtDailyBonusStatus.setText("Ready! Press CLAIM.");
                        findViewById(R.id.btnClaimBonus).setVisibility(View.VISIBLE);
                    }
                    if(jsonObject.getString("bonusready").equals("2"))
                        txtDailyBonusStatus.setText("NOT ready! You need at least 4 members.");
                    if(jsonObject.getString("bonusready").equals("0"))
                        txtDailyBonusStatus.setText("NOT ready! "+jsonObject.getString("bonuscount")+" were online.");
                    if(jsonObject.getString("bonusready").equals("3"))
                        txtDailyBonusStatus.setText("Claimed! Next claim possible in: "+jsonObject.getString("hrsleft"));



                    // All arrays get the same length, so index i lines up across them. An empty
                    // users array leaves them empty, shows an empty list and matches no own row.
                    usernames  = new String[jsonArray.length()];
                    elos       = new String[jsonArray.length()];
                    scores     = new String[jsonArray.length()];
                    positions  = new String[jsonArray.length()];
                    lastActiveTimes = new String[jsonArray.length()];
                    userLa = new String[jsonArray.length()];
                    userIds = new String[jsonArray.length()];
                    // Starts each load at "0", so management controls are enabled only if this
                    // reply again contains an own row with position "0" or "2".
                    userPosition = "0";
                    isLeader = false;
                    // Each user object must have all seven keys read below, or getString throws
                    // and the catch runs.
                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonuserobject = jsonArray.getJSONObject(i);
                        usernames[i] = jsonuserobject.getString("username");
                        elos[i] = jsonuserobject.getString("userelo");
                        scores[i] = jsonuserobject.getString("userscore");
                        positions[i] = jsonuserobject.getString("userposition");
                        lastActiveTimes[i] = jsonuserobject.getString("userlastactive");
                        userLa[i] = jsonuserobject.getString("userla");
                        userIds[i] = jsonuserobject.getString("userid");

                        // Position "0" and "2" both allow management; only "0" also counts as
                        // leader.
                        if(usernames[i].toLowerCase().equals(username.toLowerCase()) && (positions[i].equals("0") || positions[i].equals("2")) ) {
                            // isLeader is set back to false before the loop, so a reload after a
                            // transfer drops it.
                            if(positions[i].equals("0")) isLeader = true;
                            userPosition = "1";
                        }

                    }

                    // The adapter receives five of the arrays. userLa and userIds stay in this
                    // class, and the click handler reads userIds.
                    memberAdapter = new ClusterMemberListAdapter(ClusterMemberActivity.this, usernames, scores, elos, positions, lastActiveTimes);

                    memberList = findViewById(R.id.list88);

                    memberList.setAdapter(memberAdapter);

                    // Only a managing user gets the add-slot button and tappable rows.
                    if(userPosition.equals("1"))
                    {
                        // UserClickListener
                        Button addSlot = findViewById(R.id.btnAddSlot);
                        addSlot.setVisibility(View.VISIBLE);
                        addSlot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AddSlotTask addSlotTask = new AddSlotTask();
                                addSlotTask.execute(new String[0]);
                            }
                        });
                        // Replaces any listener set by an earlier load. The handler reads the
                        // fields when tapped, so it always sees the arrays of the latest load.
                        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                // Managers who are not leader get Kick plus one promote/demote
                                // button. A leader gets the choices picked below by the tapped
                                // member's position.
                                if(!isLeader){
                                    // From here userPosition holds the tapped member's code, not
                                    // the current user's. showMembers resets it on the next load.
                                    userPosition = positions[position];
                                    selectedUsername = usernames[position];
                                    selectedUserId = userIds[position];
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ClusterMemberActivity.this);
                                    builder.setCancelable(true);
                                    builder.setMessage("What do you want to do with " + selectedUsername + "? ");
                                    builder.setPositiveButton("Kick", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            KickTask kickTask = new KickTask();
                                            // The id travels as args[0] of the task.
                                            kickTask.execute(new String[]{selectedUserId});
                                        }
                                    });
                                    // The label is the only difference: both labels start the same
                                    // PromoteDemoteTask, and the server's reply code says which
                                    // change happened. Tapping a member with position "1" shows
                                    // "Promote"; tapping one with "2" shows "Demote".
                                    builder.setNegativeButton(userPosition.equals("1") ? "Promote" : "Demote", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PromoteDemoteTask promoteDemoteTask = new PromoteDemoteTask();
                                            promoteDemoteTask.execute(new String[]{selectedUserId});
                                        }
                                    });

                                    AlertDialog adialog = builder.create();
                                    adialog.show();
                                } else {
                                    // The leader path copies the same row fields, so the dialog
                                    // handlers below read selectedUserId in the same way.
                                    userPosition = positions[position];
                                    selectedUsername = usernames[position];
                                    selectedUserId = userIds[position];
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ClusterMemberActivity.this);
                                    builder.setCancelable(true);
                                    builder.setMessage("What do you want to do with " + selectedUsername + "? ");
                                    // A leader tapping a member with position "2" may transfer
                                    // leadership or demote. Any other tapped row offers kick or
                                    // promote.
                                    if(userPosition.equals("2"))
                                    {
                                        builder.setPositiveButton("TRANSFER LEADERSHIP", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                TransferLeaderTask transferLeaderTask = new TransferLeaderTask();
                                                // After a successful transfer the reload recomputes
                                                // isLeader and userPosition from the new positions.
                                                transferLeaderTask.execute(new String[]{selectedUserId});
                                            }
                                        });
                                        builder.setNegativeButton("DEMOTE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                PromoteDemoteTask promoteDemoteTask = new PromoteDemoteTask();
                                                promoteDemoteTask.execute(new String[]{selectedUserId});
                                            }
                                        });
                                        AlertDialog adialog = builder.create();
                                        adialog.show();
                                    } else {
                                        builder.setPositiveButton("KICK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                KickTask kickTask = new KickTask();
                                                kickTask.execute(new String[]{selectedUserId});
                                            }
                                        });
                                        builder.setNegativeButton("PROMOTE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                PromoteDemoteTask promoteDemoteTask = new PromoteDemoteTask();
                                                promoteDemoteTask.execute(new String[]{selectedUserId});
                                            }
                                        });
                                        AlertDialog adialog = builder.create();
                                        adialog.show();
                                    }

                                }
                            }
                        });
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse failure ends here, including non-JSON text longer than 20
                    // characters such as "Failed to get API Response".
                    Toast.makeText(getApplicationContext(), "Error while loading memberlist", Toast.LENGTH_SHORT).show();
                }
            }

            // Hides the panel after whichever branch ran, including replies that were ignored
            // because they were 20 characters or shorter.
            findViewById(R.id.loadingPanel909).setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server to raise the cluster's member limit. Only managing users see its button.
     */
    class AddSlotTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {


            return this.requestAddSlot((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showAddSlotResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.loadingPanel909).setVisibility(View.VISIBLE);
        }

        protected String requestAddSlot(String... args) {
            // Same request flow as requestMembers, against a different script, with no member id
            // passed to the URL builder.
            final String buildUrl = ApiUrlBuilder.buildUrl(getApplicationContext(),"","","vh_addClusterSlot.php");

            String result = "URL isn't valid";
            URL url;

            try {
                url = new URL(buildUrl);
                result = "Failed to open Connection";

            } catch (MalformedURLException e) {
                return result;
            }

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                result = "Failed to get Response Code";

                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {

                return result;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Non-200 statuses become "Request failed!", which showAddSlotResult shows raw through
            // its default branch.
            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                result = "Failed to get API Response";

                InputStream apiResposne;
                try {
                    apiResposne = new BufferedInputStream(urlConnection.getInputStream());

                    result = "Failed to read Response";
                    int data = apiResposne.read();

                    while (data != -1) {
                        baos.write(data);
                        data = apiResposne.read();
                    }
                } catch (IOException e) {
                    return result;
                }
                result = baos.toString();
            }
            else
                result = "Request failed!";

            return result;
        }

        protected void showAddSlotResult(String result)
        {
            findViewById(R.id.loadingPanel909).setVisibility(View.GONE);
            // Known codes map to fixed messages. Any other reply, local failure texts such as
            // "Request failed!" included, is shown raw. A success does not reload the list.
            switch (result) {
                case "1":   // Fehler
                    Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
                    break;
                case "0":   // Erfolgreich
                    Toast.makeText(getApplicationContext(), "Max members increased successfully.", Toast.LENGTH_LONG).show();
                    break;
                case "2":   // Nicht genug Geld
                    Toast.makeText(getApplicationContext(), "Not enough money on cluster bank!", Toast.LENGTH_LONG).show();
                    break;
                case "5":   // MAX slots erreicht
                    Toast.makeText(getApplicationContext(), "Clusterslots already on max. level! (20)", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Hands leadership to the member id given as args[0]. Only a leader reaches it, from the
     * dialog for a position "2" member.
     */
    class TransferLeaderTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {


            return this.requestTransfer((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showTransferResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.loadingPanel909).setVisibility(View.VISIBLE);
        }

        protected String requestTransfer(String... args) {
            // The id is sent under the parameter name "uid".
            final String buildUrl = ApiUrlBuilder.buildUrl(getApplicationContext(),"uid",args[0],"vh_clusterTransferLeader.php");

            String result = "URL isn't valid";
            URL url;

            try {
                url = new URL(buildUrl);
                result = "Failed to open Connection";

            } catch (MalformedURLException e) {
                return result;
            }

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                result = "Failed to get Response Code";

                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {

                return result;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                result = "Failed to get API Response";

                InputStream apiResposne;
                try {
                    apiResposne = new BufferedInputStream(urlConnection.getInputStream());

                    result = "Failed to read Response";
                    int data = apiResposne.read();

                    while (data != -1) {
                        baos.write(data);
                        data = apiResposne.read();
                    }
                } catch (IOException e) {
                    return result;
                }
                result = baos.toString();
            }
            else
                result = "Request failed!";

            return result;
        }

        protected void showTransferResult(String result)
        {
            findViewById(R.id.loadingPanel909).setVisibility(View.GONE);
            // With no default branch, any reply other than "0" or "1" only hides the panel and
            // shows no message; local failure texts are included.
            switch (result) {
                case "1":   // Fehler
                    Toast.makeText(getApplicationContext(), "Transfer failed.", Toast.LENGTH_LONG).show();
                    break;
                case "0":   // Erfolgreich
                    Toast.makeText(getApplicationContext(), "Leadership transferred successfuly", Toast.LENGTH_LONG).show();
                    // Reload so the dialogs follow the new roles. The existing comment in
                    // showMembers explains how isLeader is dropped.
                    MemberListTask memberListTask = new MemberListTask();
                    memberListTask.execute(new String[0]);
                    break;
            }
        }
    }

    /**
     * Promotes or demotes the member id in args[0]. The same request serves both, and the reply
     * code tells which happened.
     */
    class PromoteDemoteTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {


            return this.requestPromotion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showPromotionResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.loadingPanel909).setVisibility(View.VISIBLE);
        }

        protected String requestPromotion(String... args) {
            // Uses the same "uid" parameter name as the transfer request.
            final String buildUrl = ApiUrlBuilder.buildUrl(getApplicationContext(),"uid",args[0],"vh_clusterPromote.php");

            String result = "URL isn't valid";
            URL url;

            try {
                url = new URL(buildUrl);
                result = "Failed to open Connection";

            } catch (MalformedURLException e) {
                return result;
            }

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                result = "Failed to get Response Code";

                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {

                return result;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                result = "Failed to get API Response";

                InputStream apiResposne;
                try {
                    apiResposne = new BufferedInputStream(urlConnection.getInputStream());

                    result = "Failed to read Response";
                    int data = apiResposne.read();

                    while (data != -1) {
                        baos.write(data);
                        data = apiResposne.read();
                    }
                } catch (IOException e) {
                    return result;
                }
                result = baos.toString();
            }
            else
                result = "Request failed!";

            return result;
        }

        protected void showPromotionResult(String result)
        {
            findViewById(R.id.loadingPanel909).setVisibility(View.GONE);
            // "0" and "2" both reload the list, so position codes and dialog labels reflect the
            // change. Other replies, local failure texts included, appear raw.
            switch (result) {
                case "1":   // Fehler
                    Toast.makeText(getApplicationContext(), "Change permission failed.", Toast.LENGTH_LONG).show();
                    break;
                case "0":   // Erfolgreich
                    Toast.makeText(getApplicationContext(), "Member successfuly promoted.", Toast.LENGTH_LONG).show();
                    MemberListTask memberListTask = new MemberListTask();
                    memberListTask.execute(new String[0]);
                    break;
                case "2":
                    Toast.makeText(getApplicationContext(), "Member successfully demoted.", Toast.LENGTH_LONG).show();
                    MemberListTask memberListTask2 = new MemberListTask();
                    memberListTask2.execute(new String[0]);
                    break;
                default:
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Claims leadership for the current user. It is started from the claim button inside the
     * layout that showMembers reveals when "claim" is "1".
     */
    class ClaimLeaderTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {


            return this.requestClaimLeader((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showClaimLeaderResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.loadingPanel909).setVisibility(View.VISIBLE);
        }

        protected String requestClaimLeader(String... args) {
            // No member id is passed to the URL builder; the request is the same for every caller
            // of this screen.
            final String buildUrl = ApiUrlBuilder.buildUrl(getApplicationContext(),"","","vh_clusterClaim.php");

            String result = "URL isn't valid";
            URL url;

            try {
                url = new URL(buildUrl);
                result = "Failed to open Connection";

            } catch (MalformedURLException e) {
                return result;
            }

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                result = "Failed to get Response Code";

                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {

                return result;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                result = "Failed to get API Response";

                InputStream apiResposne;
                try {
                    apiResposne = new BufferedInputStream(urlConnection.getInputStream());

                    result = "Failed to read Response";
                    int data = apiResposne.read();

                    while (data != -1) {
                        baos.write(data);
                        data = apiResposne.read();
                    }
                } catch (IOException e) {
                    return result;
                }
                result = baos.toString();
            }
            else
                result = "Request failed!";

            return result;
        }

        /**
         * Unlike the other calls, this reply is a JSON object whose "result" field carries the
         * code. A non-JSON reply, such as a local failure text, gets the same error toast as "1".
         */
        protected void showClaimLeaderResult(String result)
        {
            findViewById(R.id.loadingPanel909).setVisibility(View.GONE);
            try
            {
                JSONObject resultObject = new JSONObject(result);

                // A "result" value other than "0" or "1" produces no toast; only the panel is
                // hidden.
                switch(resultObject.getString("result"))
                {
                    case "1":   // Fehler
                        Toast.makeText(getApplicationContext(), "Error occured.", Toast.LENGTH_LONG).show();
                        break;
                    case "0":   // Erfolgreich
                        Toast.makeText(getApplicationContext(), "Success! You are the leader now.", Toast.LENGTH_LONG).show();
                        // The reload makes showMembers find the own row at position "0", which
                        // sets isLeader and enables the leader dialog.
                        MemberListTask memberListTask = new MemberListTask();
                        memberListTask.execute(new String[0]);
                        break;
                }
            }
            catch (JSONException e){
                Toast.makeText(getApplicationContext(), "Error occured.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Claims the daily cluster bonus. Its button appears when the list reply reports bonusready
     * "1".
     */
    class ClaimBonusTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {


            return this.requestClaimBonus((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showClaimBonusResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.loadingPanel909).setVisibility(View.VISIBLE);
        }

        protected String requestClaimBonus(String... args) {
            final String buildUrl = ApiUrlBuilder.buildUrl(getApplicationContext(),"","","vh_claimClusterBonus.php");

            String result = "URL isn't valid";
            URL url;

            try {
                url = new URL(buildUrl);
                result = "Failed to open Connection";

            } catch (MalformedURLException e) {
                return result;
            }

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                result = "Failed to get Response Code";

                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {

                return result;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                result = "Failed to get API Response";

                InputStream apiResposne;
                try {
                    apiResposne = new BufferedInputStream(urlConnection.getInputStream());

                    result = "Failed to read Response";
                    int data = apiResposne.read();

                    while (data != -1) {
                        baos.write(data);
                        data = apiResposne.read();
                    }
                } catch (IOException e) {
                    return result;
                }
                result = baos.toString();
            }
            else
                result = "Request failed!";

            return result;
        }

        protected void showClaimBonusResult(String result)
        {
            // The button is hidden before the reply is checked, so it disappears whatever the
            // outcome. On "0" the reload shows it again only if the new reply still reports
            // bonusready "1".
            findViewById(R.id.btnClaimBonus).setVisibility(View.GONE);
            findViewById(R.id.loadingPanel909).setVisibility(View.GONE);
            // Logs the raw reply, local failure texts included.
            Log.e("JJ", result);
                switch (result) {
                    case "0":
                        // Success and failure messages come from string resources; other replies
                        // are shown raw through the default branch.
                        Toast.makeText(getApplicationContext(), R.string.cluster_bonus_claimed, Toast.LENGTH_LONG).show();
                        MemberListTask memberListTask = new MemberListTask();
                        memberListTask.execute(new String[0]);
                        break;
                    case "1":   // Fehler
                        Toast.makeText(getApplicationContext(), R.string.cluster_bonus_failed, Toast.LENGTH_LONG).show();
                        break;
                    case "4":       // Leader kicken
                        Toast.makeText(getApplicationContext(), "You cant kick the leader!", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        break;
                }
        }
    }

    /**
     * Removes the member with the id in args[0] from the cluster.
     */
    class KickTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {


            return this.requestKick((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showKickResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.loadingPanel909).setVisibility(View.VISIBLE);
        }

        protected String requestKick(String... args) {
            // The id goes under the parameter name "user2kick", not "uid".
            final String buildUrl = ApiUrlBuilder.buildUrl(getApplicationContext(),"user2kick",args[0],"vh_clusterKick.php");

            String result = "URL isn't valid";
            URL url;

            try {
                url = new URL(buildUrl);
                result = "Failed to open Connection";

            } catch (MalformedURLException e) {
                return result;
            }

            HttpURLConnection urlConnection;
            int responseCode;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                result = "Failed to get Response Code";

                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {

                return result;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                result = "Failed to get API Response";

                InputStream apiResposne;
                try {
                    apiResposne = new BufferedInputStream(urlConnection.getInputStream());

                    result = "Failed to read Response";
                    int data = apiResposne.read();

                    while (data != -1) {
                        baos.write(data);
                        data = apiResposne.read();
                    }
                } catch (IOException e) {
                    return result;
                }
                result = baos.toString();
            }
            else
                result = "Request failed!";

            return result;
        }

        protected void showKickResult(String result)
        {
            findViewById(R.id.loadingPanel909).setVisibility(View.GONE);
            // "0" reloads the list so the removed member's row disappears. "4" is the server's
            // refusal to remove the leader. Anything else, local failure texts included, is shown
            // raw.
            switch (result) {
                case "0":   // Mitglied gekickt
                    Toast.makeText(getApplicationContext(), R.string.cluster_member_kicked, Toast.LENGTH_LONG).show();
                    MemberListTask memberListTask = new MemberListTask();
                    memberListTask.execute(new String[0]);
                    break;
                case "1":   // Fehler
                    Toast.makeText(getApplicationContext(), R.string.cluster_kick_failed, Toast.LENGTH_LONG).show();
                    break;
                case "4":       // Leader kicken
                    Toast.makeText(getApplicationContext(), "You cant kick the leader!", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
