package org.obbefen.dev.obbefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import server.ChatServer;

/**
 * The README's start command: the host's part. It starts the stand-ins, launches GameActivity
 * under Robolectric, logs a player in, runs the chat service and prints what the home screen shows.
 */
public class StartApp extends ServerTest {
    private ChatServer chat;

    @Before
    public void startChat() throws Exception {
        System.setIn(new ByteArrayInputStream(new byte[0])); // ChatSender reads it: not surefire's
        chat = ChatServer.start(InetAddress.getByName("irc.chat.example").getHostAddress(), 7531);
    }

    @After
    public void stopChat() {
        chat.stop();
    }

    @Test
    public void start() throws Exception {
        api.register("demo_player", "secret1", "demo@player.example");
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        ((EditText) game.findViewById(R.id.txtLoginUser)).setText("demo_player");
        ((EditText) game.findViewById(R.id.txtLoginPass)).setText("secret1");
        game.findViewById(R.id.btnOLogin).performClick();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent home = shadowOf(game).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        Robolectric.buildIntentService(IRCConnection.class,
                shadowOf(main.getApplication()).getNextStartedService()).create().handleIntent();
        waitFor(() -> chat.members().contains("v[demo_player"));

        StringBuilder shown = new StringBuilder("Home screen of demo_player:\n");
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.btnAdWare).getParent();
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.append("  [").append(((Button) grid.getChildAt(i)).getText()).append("]\n");
        }
        shown.append("  chat: ").append(main.chatMessages.size()).append(" messages, [")
                .append(((Button) main.findViewById(R.id.btnChatSend)).getText()).append("], in ")
                .append(ChatServer.CHANNEL).append(" with ").append(chat.members()).append("\n");
        System.out.println(shown);
    }
}
