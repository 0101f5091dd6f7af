package server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's chat server, which can't be had here: a plain IRC server that speaks
 * the lines the app's IRCConnection uses and no more. It registers a client's NICK (433 when the
 * nick is taken), ends the MOTD with 376 once NICK and USER are in, answers PING, puts the client
 * into #obbeFenXT when it asks the guard (obbeFenXTGuard) to ".join <id> <hash>", and relays each
 * PRIVMSG to a channel to its other members with the sender's ":nick!ident@host" prefix. Once
 * #obbeFenXT holds `capacity` members, the guard transfers the next ones to #obbeFenXT2 with the
 * notice "(channel is full) transfering you to #obbeFenXT2".
 * ".setcolor <n> <id> <hash>" sets the host that the app colours a nick by (1 blue, 2 purple, 3 yellow).
 * The app reaches it as irc.chat.example through the hosts file beside it (-Djdk.net.hosts.file).
 */
public class ChatServer {

    public static final String CHANNEL = "#obbeFenXT";
    public static final String OVERFLOW = "#obbeFenXT2";
    static final String[] COLOR_HOSTS = {"user.chat.example", "vip2.chat.example", "vip.chat.example"};

    class Client extends Thread {
        final Socket socket;
        final Writer out;
        String nick, ident, host = COLOR_HOSTS[0];
        // The channel the guard put the client into; null before it joins.
        String channel;
        boolean welcomed;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            setDaemon(true);
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (ChatServer.this) {
                        command(this, line);
                    }
                }
            } catch (IOException e) {
                // the client went away or the server stopped
            } finally {
                synchronized (ChatServer.this) {
                    clients.remove(this);
                }
            }
        }

        void send(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException e) {
                // the reader thread ends this client
            }
        }
    }

    private final List<Client> clients = new ArrayList<>();
    public int capacity = Integer.MAX_VALUE;
    private ServerSocket server;

    public static ChatServer start(String host, int port) throws IOException {
        ChatServer chat = new ChatServer();
        chat.server = new ServerSocket();
        chat.server.setReuseAddress(true);
        chat.server.bind(new InetSocketAddress(host, port));
        Thread accept = new Thread(chat::accept, "chat stand-in");
        accept.setDaemon(true);
        accept.start();
        return chat;
    }

    public synchronized void stop() {
        try {
            server.close();
            for (Client c : clients) {
                c.socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws IOException {
        start("127.0.0.1", 7531);
        System.out.println("chat stand-in on irc://127.0.0.1:7531/" + CHANNEL);
    }

    /** The nicks in either channel. */
    public synchronized List<String> members() {
        List<String> nicks = new ArrayList<>();
        for (Client c : clients) {
            if (c.channel != null) {
                nicks.add(c.nick);
            }
        }
        return nicks;
    }

    private void accept() {
        try {
            while (true) {
                Client c = new Client(server.accept());
                synchronized (this) {
                    clients.add(c);
                }
                c.start();
            }
        } catch (IOException e) {
            // stop() closed the socket
        }
    }

    void command(Client c, String line) {
        String[] w = line.split(" ", 3);
        switch (w[0].toUpperCase()) {
            case "NICK":
                for (Client other : clients) {
                    if (other != c && w[1].equalsIgnoreCase(other.nick)) {
                        c.send(":irc.chat.example 433 * " + w[1] + " :Nickname is already in use");
                        return;
                    }
                }
                c.nick = w[1];
                welcome(c);
                break;
            case "USER":
                c.ident = w[1];
                welcome(c);
                break;
            case "PING":
                c.send(":irc.chat.example PONG irc.chat.example " + line.substring(5));
                break;
            case "PRIVMSG":
                String text = w[2].startsWith(":") ? w[2].substring(1) : w[2];
                if (w[1].equalsIgnoreCase("obbeFenXTGuard")) {
                    String[] order = text.split(" ");
                    if (order[0].equals(".join")) {
                        c.channel = clients.stream().filter(o -> CHANNEL.equals(o.channel)).count() < capacity ? CHANNEL : OVERFLOW;
                        if (c.channel.equals(OVERFLOW)) {
                            c.send(":obbeFenXTGuard!guard@irc.chat.example NOTICE " + c.nick + " :(channel is full) transfering you to " + OVERFLOW);
                        }
                    } else if (order[0].equals(".setcolor") && order[1].matches("[123]")) {
                        c.host = COLOR_HOSTS[Integer.parseInt(order[1]) - 1];
                    }
                } else if (w[1].equalsIgnoreCase(c.channel)) {
                    for (Client other : clients) {
                        if (other != c && c.channel.equals(other.channel)) {
                            other.send(":" + c.nick + "!" + c.ident + "@" + c.host + " PRIVMSG " + c.channel + " :" + text);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    void welcome(Client c) {
        if (!c.welcomed && c.nick != null && c.ident != null) {
            c.welcomed = true;
            c.send(":irc.chat.example 001 " + c.nick + " :Welcome to the chat");
            c.send(":irc.chat.example 376 " + c.nick + " :End of /MOTD command.");
        }
    }
}
