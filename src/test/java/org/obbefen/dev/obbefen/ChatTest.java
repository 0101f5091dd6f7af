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
import java.lang.ref.Reference;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import server.ChatServer;

/** The home screen's chat, run by IRCConnection against the chat stand-in. */
public class ChatTest extends ServerTest {
    private ChatServer chat;
    private IRCConnection irc;
    private ActivityController<MainActivity> homeScreen;

    @Before
    public void startChat() throws Exception {
        // ChatSender reads System.in: in a surefire fork that carries surefire's own commands.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        chat = ChatServer.start(InetAddress.getByName("irc.chat.example").getHostAddress(), 7531);
    }

    @After
    public void stopChat() {
        // Earlier tests' chat threads go on sending: a home screen left open would take their
        // broadcasts between tests, when Robolectric has no application to show them in.
        if (homeScreen != null) {
            homeScreen.pause().stop().destroy();
        }
        chat.stop();
    }

    /** Another client of the chat stand-in, in the channel. */
    private class Peer {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;
        String channel = ChatServer.CHANNEL;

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
            while (!(line = in.readLine()).contains(" PRIVMSG " + channel + " :")) { }
            return line;
        }
    }

    /** Opens the home screen as a login does and runs the chat service it starts. */
    private MainActivity home(String user, String nick) throws Exception {
        loggedIn(user);
        homeScreen = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("chat", true)).setup();
        MainActivity main = homeScreen.get();
        irc = Robolectric.buildIntentService(IRCConnection.class,
                shadowOf(main.getApplication()).getNextStartedService()).create().handleIntent().get();
        waitFor(() -> chat.members().contains(nick));
        return main;
    }

    private static void send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.txtChatInput)).setText(text);
        main.findViewById(R.id.btnChatSend).performClick();
    }

    /**
     * Waits for a row of the home screen's chat list that holds the text and returns what it shows.
     * Earlier tests' chat threads reconnect to this stand-in and may show a message twice.
     */
    private static String shownRow(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.listChat);
        String[] shown = {null};
        waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                String row = ((TextView) list.getAdapter().getView(i, null, list)
                        .findViewById(R.id.txtChatMessage)).getText().toString();
                shown[0] = row.contains(text) ? row : shown[0];
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void aTypedMessageReachesTheOtherClients() throws Exception {
        Peer peer = new Peer("morpheus");
        MainActivity main = home("neo_hacker", "v[neo_hacker");
        send(main, "hello <zion>");
        String id = api.players.get("neo_hacker").profile.getString("id");
        assertEquals(":v[neo_hacker!" + id + "@user.chat.example PRIVMSG #obbeFenXT :hello zion", peer.heard());
        assertTrue(shownRow(main, "hello zion").endsWith("[ neo_hacker ] hello zion"));
        assertEquals("", ((EditText) main.findViewById(R.id.txtChatInput)).getText().toString());
        Thread.sleep(500); // the player types the next line: the first one went once
        send(main, "bye");
        assertTrue(peer.heard().endsWith("PRIVMSG #obbeFenXT :bye"));
    }

    @Test
    public void aMessageFromAnotherClientShowsInTheList() throws Exception {
        Peer peer = new Peer("morpheus");
        MainActivity main = home("trinity1", "v[trinity1");
        peer.say(ChatServer.CHANNEL, "follow the white rabbit");
        assertTrue(shownRow(main, "rabbit").endsWith("[ morpheus ] follow the white rabbit"));
        assertTrue(main.chatMessages.get(0).contains("<font color=#7ca9b9><b> morpheus </b>"));
    }

    @Test
    public void aLineWithAnIpIsRefusedAndNotSent() throws Exception {
        Peer peer = new Peer("morpheus");
        MainActivity main = home("cypher01", "v[cypher01");
        send(main, "hack me at 10.0.0.1");
        assertEquals("[Posting IPs in chat is against the rules!]", shownRow(main, "Posting IPs"));
        send(main, "sorry");
        assertTrue(peer.heard().endsWith(":sorry"));
    }

    @Test
    public void aTakenNickGetsAnUnderscore() throws Exception {
        Peer peer = new Peer("v[smith01");
        MainActivity main = home("smith01", "v[smith01_");
        send(main, "mr anderson");
        assertTrue(peer.heard().startsWith(":v[smith01_!"));
    }

    @Test
    public void colourCommandsGoToTheGuardAndColourTheNick() throws Exception {
        Peer peer = new Peer("morpheus");
        MainActivity main = home("tank0001", "v[tank0001");
        send(main, "setPURPLE");
        waitFor(() -> "setPURPLE".equals(irc.lastMessage));
        send(main, "operator");
        assertTrue(peer.heard().endsWith("@vip2.chat.example PRIVMSG #obbeFenXT :operator"));
        assertTrue(shownRow(main, "operator").endsWith("] operator"));

        peer.say("obbeFenXTGuard", ".setcolor 3 99 hash");
        peer.say(ChatServer.CHANNEL, "gold");
        waitFor(() -> main.chatMessages.toString().contains("<font color=#ffd700><b> morpheus </b>"));
    }

    @Test
    public void aClientTransferredFromAFullChannelTalksInTheOther() throws Exception {
        chat.capacity = 1;
        Peer morpheus = new Peer("morpheus");
        Peer peer = new Peer("seraph01");
        peer.channel = ChatServer.OVERFLOW;
        MainActivity main = home("oracle01", "v[oracle01");
        waitFor(() -> ChatServer.OVERFLOW.equals(irc.channel));
        peer.say(ChatServer.OVERFLOW, "welcome");
        assertTrue(shownRow(main, "welcome").endsWith("[ seraph01 ] welcome"));
        send(main, "cookies");
        assertTrue(peer.heard().endsWith(" PRIVMSG #obbeFenXT2 :cookies"));
        // The collector closes the socket of a peer that nothing reaches any more: morpheus has
        // to hold #obbeFenXT until the end.
        Reference.reachabilityFence(morpheus);
    }

    @Test
    public void aDroppedConnectionEndsItsSender() throws Exception {
        home("dozer001", "v[dozer001");
        chat.stop();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof IRCConnection.ChatSender && ((IRCConnection.ChatSender) t).s.isClosed()));
    }
}
