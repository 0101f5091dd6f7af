package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's API server, which can't be had here: a plain server on the JDK's
 * built-in HTTP server that answers the vh_*.php scripts the app calls. It keeps a small
 * in-memory state (players and what they own) and answers from it and from the request's values.
 * The app reaches it as game.example through the hosts file beside it (-Djdk.net.hosts.file).
 */
public class GameApiServer {

    public static class Player {
        public String user, pass, mail;
        long passRequested;
        // The profile that vh_update.php sends, kept as the server's own record of the player.
        public JSONObject profile = new JSONObject();
    }

    public final Map<String, Player> players = new HashMap<>();
    private HttpServer server;
    private int nextId = 1;

    public static GameApiServer start(String host, int port) throws IOException {
        GameApiServer api = new GameApiServer();
        api.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        api.server.createContext("/api/v3/", api::handle);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start("127.0.0.1", 80);
        System.out.println("game API stand-in on http://127.0.0.1:80/api/v3/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String reply;
        try {
            synchronized (this) {
                reply = answer(script, q);
            }
        } catch (JSONException e) {
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(String script, Map<String, String> q) throws JSONException {
        if (script.equals("vh_register.php")) {
            return register(q.get("user1"), q.get("pass2"), q.get("mail"));
        }
        if (script.equals("vh_requestPass.php")) {
            return requestPass(q.get("regmail"));
        }
        Player p = players.get(q.get("user"));
        if (p == null || !p.pass.equals(q.get("pass"))) {
            return "8";
        }
        switch (script) {
            // account
            case "vh_update.php":
                return p.profile.toString();

            // player screens: software, network, notepad, adware

            // player screens: mails, dailys, bonus box, highlow

            // career, levels, hotspots

            // arena, ranking, tournament

            // clusters

            default:
                return null;
        }
    }

    // ---- account

    public String register(String user, String pass, String mail) throws JSONException {
        JSONObject reply = new JSONObject().put("user", user).put("pass", pass).put("needact", "0");
        String result = "0";
        if (!user.matches("[a-zA-Z0-9{}\\[\\]_]+")) {
            result = "11";
        } else if (players.containsKey(user)) {
            result = "2";
        } else {
            for (Player other : players.values()) {
                if (other.mail.equalsIgnoreCase(mail)) {
                    result = "4";
                }
            }
        }
        if (result.equals("0")) {
            Player p = new Player();
            p.user = user;
            p.pass = pass;
            p.mail = mail;
            int id = nextId++;
            p.profile.put("id", "" + id).put("ip", "198.51." + (id / 250) + "." + (id % 250 + 1))
                    .put("money", "5000").put("netcoins", "1000").put("energy", "20")
                    .put("score", "0").put("elo", "1000").put("urmail", "0").put("active", "1")
                    .put("hash", Integer.toHexString((user + "#").hashCode()))
                    .put("uhash", Integer.toHexString((user + "@").hashCode()));
            for (String item : new String[]{"inet", "fw", "av", "sdk", "ipsp", "spam", "scan", "adw", "cpu", "ram", "hdd"}) {
                p.profile.put(item, "1");
            }
            players.put(user, p);
        }
        return reply.put("result", result).toString();
    }

    String requestPass(String mail) {
        for (Player p : players.values()) {
            if (p.mail.equalsIgnoreCase(mail)) {
                if (System.currentTimeMillis() - p.passRequested < 10 * 60 * 1000) {
                    return "2";
                }
                p.passRequested = System.currentTimeMillis();
                return "0";
            }
        }
        return "1";
    }

    // ---- player screens: software, network, notepad, adware

    // ---- player screens: mails, dailys, bonus box, highlow

    // ---- career, levels, hotspots

    // ---- arena, ranking, tournament

    // ---- clusters
}
