package org.obbefen.dev.obbefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The home screen after login: a button for each screen, and the chat that IRCConnection runs.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity {

    public ArrayList<String> chatUsers = new ArrayList<String>();
    public ArrayList<String> chatMessages = new ArrayList<String>();
    public ChatListAdapter chatAdapter;
    public BroadcastReceiver chatReceiver;

    final Class[] screens = {AdWareActivity.class, ArenaActivity.class, BonusBoxActivity.class,
            CareerActivity.class, ClusterActivity.class, ComActivity.class, DailysActivity.class,
            HighLowActivity.class, HotspotsActivity.class, MailsActivity.class, NetworkActivity.class,
            NotepadActivity.class, OffersActivity.class, RankingActivity.class, SoftwareActivity.class,
            TournamentActivity.class, TutActivity.class};
    final int[] screenButtons = {R.id.btnAdWare, R.id.btnArena, R.id.btnBonusBox, R.id.btnCareer,
            R.id.btnCluster, R.id.btnCom, R.id.btnDailys, R.id.btnHighLow, R.id.btnHotspots,
            R.id.btnMails, R.id.btnNetwork, R.id.btnNotepad, R.id.btnOffers, R.id.btnRanking,
            R.id.btnSoftware, R.id.btnTournament, R.id.btnTut};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        for (int i = 0; i < screens.length; i++) {
            final Class screen = screens[i];
            findViewById(screenButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), screen));
                }
            });
        }

        chatAdapter = new ChatListAdapter(this, chatUsers, chatMessages);
        ((ListView) findViewById(R.id.listChat)).setAdapter(chatAdapter);
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chatUsers.add(intent.getStringExtra("realNICK"));
                chatMessages.add(intent.getStringExtra("ChatMSG"));
                chatAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter("com.mamlambo.intent.action.MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(chatReceiver, filter);

        if (getIntent().getBooleanExtra("chat", false)) {
            startService(new Intent(getApplicationContext(), IRCConnection.class));
        }

        findViewById(R.id.btnChatSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = findViewById(R.id.txtChatInput);
                SharedPreferences.Editor editor = getSharedPreferences("ChatData.xml", MODE_PRIVATE).edit();
                editor.putString("msg", input.getText().toString());
                editor.commit();
                input.setText("");
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(chatReceiver);
        super.onDestroy();
    }
}
