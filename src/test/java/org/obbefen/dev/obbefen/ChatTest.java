package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import server.ChatServer;

/** The home screen's chat, run by IRCConnection against the chat stand-in. */
public class ChatTest extends ServerTest {
    private ChatServer chat;

    @Before
    public void startChat() throws Exception {
        // ChatSender reads System.in: in a surefire fork that carries surefire's own commands.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        chat = ChatServer.start(InetAddress.getByName("irc.chat.example").getHostAddress(), 7531);
    }

    @After
    public void stopChat() {
        chat.stop();
    }

    /** Another client of the chat stand-in, in the channel. */
    private class Peer {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Peer(String nick) throws IOException {
            socket = new Socket("irc.chat.example", 7531);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
            out.print("NICK " + nick + "\r\nUSER 99 0 * :peer\r\n");
            out.flush();
            while (!in.readLine().contains(" 376 ")) { }
            say("obbeFenXTGuard", ".join 99 hash");
            waitFor(() -> chat.members().contains(nick));
        }

        void say(String to, String text) {
            out.print("PRIVMSG " + to + " :" + text + "\r\n");
            out.flush();
        }

        /** The next message to the channel. */
        String heard() throws IOException {
            String line;
            while (!(line = in.readLine()).contains(" PRIVMSG " + ChatServer.CHANNEL + " :")) { }
            return line;
        }
    }

    /** Opens the home screen as a login does and runs the chat service it starts. */
    private MainActivity home(String user) throws Exception {
        loggedIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("chat", true)).setup().get();
        Robolectric.buildIntentService(IRCConnection.class,
                shadowOf(main.getApplication()).getNextStartedService()).create().handleIntent();
        waitFor(() -> chat.members().contains("v[" + user));
        return main;
    }

    private static void send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.txtChatInput)).setText(text);
        main.findViewById(R.id.btnChatSend).performClick();
    }

    private static String lastRow(MainActivity main) {
        ListView list = main.findViewById(R.id.listChat);
        return ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)
                .findViewById(R.id.txtChatMessage)).getText().toString();
    }

    @Test
    public void aTypedMessageReachesTheOtherClients() throws Exception {
        Peer peer = new Peer("morpheus");
        MainActivity main = home("neo_hacker");
        send(main, "hello <zion>");
        String id = api.players.get("neo_hacker").profile.getString("id");
        assertEquals(":v[neo_hacker!" + id + "@user.chat.example PRIVMSG #obbeFenXT :hello zion", peer.heard());
        waitFor(() -> main.chatMessages.size() == 1);
        assertTrue(lastRow(main), lastRow(main).endsWith("[ neo_hacker ] hello zion"));
        assertEquals("", ((EditText) main.findViewById(R.id.txtChatInput)).getText().toString());
    }

    @Test
    public void aMessageFromAnotherClientShowsInTheList() throws Exception {
        Peer peer = new Peer("morpheus");
        MainActivity main = home("trinity1");
        peer.say(ChatServer.CHANNEL, "follow the white rabbit");
        waitFor(() -> main.chatMessages.size() == 1);
        assertTrue(lastRow(main), lastRow(main).endsWith("[ morpheus ] follow the white rabbit"));
        assertTrue(main.chatMessages.get(0).contains("#7ca9b9"));
    }

    @Test
    public void aLineWithAnIpIsRefusedAndNotSent() throws Exception {
        Peer peer = new Peer("morpheus");
        MainActivity main = home("cypher01");
        send(main, "hack me at 10.0.0.1");
        waitFor(() -> main.chatMessages.size() == 1);
        assertEquals("[Posting IPs in chat is against the rules!]", lastRow(main));
        send(main, "sorry");
        assertTrue(peer.heard().endsWith(":sorry"));
    }
}
