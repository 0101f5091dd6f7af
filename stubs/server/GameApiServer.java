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
            case "vh_getCareerStatus.php": return careerStatus(p);
            case "vh_startLevel.php": return startLevel(p, q.get("lvl"), 0);
            case "vh_startLevel2.php": return startLevel(p, q.get("lvl"), 10);
            case "vh_hotspotInfo.php": return hotspotInfo(p);
            case "vh_startHijack.php": return startHijack(p, q.get("target"));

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

    // Per level (level minus one), as CareerActivity shows them: the opponent's strength and the
    // energy it costs.
    static final int[] LEVEL_STRENGTHS = {18, 220, 580, 800, 1120, 1310, 1640, 1940, 2222, 2600,
            2800, 3200, 3750, 4150, 4700, 5400, 6200, 7150, 8200, 9500};
    static final int[] LEVEL_COSTS = {3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6};
    static final int HIJACK_COST = 5;

    /** A global hotspot: held by a player (owner) or by nobody, then with its own strength. */
    public static class Hotspot {
        public String host, owner;
        public int strength;
        public long since;

        Hotspot(String host, int strength) {
            this.host = host;
            this.strength = strength;
        }
    }

    // The next level each player may play (1 to 21, 1 when missing), by player name.
    public final Map<String, Integer> nextLevel = new HashMap<>();
    public final java.util.List<Hotspot> hotspots = new java.util.ArrayList<>(java.util.Arrays.asList(
            new Hotspot("airport.hotspot.example", 3000), new Hotspot("station.hotspot.example", 2500),
            new Hotspot("campus.hotspot.example", 2000), new Hotspot("mall.hotspot.example", 1500),
            new Hotspot("harbor.hotspot.example", 1000)));

    /** The player's strength: ten points for each level of each item. */
    int strength(Player p) throws JSONException {
        int strength = 0;
        for (String item : new String[]{"inet", "fw", "av", "sdk", "ipsp", "spam", "scan", "adw", "cpu", "ram", "hdd"}) {
            strength += 10 * Integer.parseInt(p.profile.getString(item));
        }
        return strength;
    }

    int hotspotStrength(Hotspot h) throws JSONException {
        return h.owner == null ? h.strength : strength(players.get(h.owner));
    }

    String careerStatus(Player p) throws JSONException {
        return new JSONObject().put("energy", p.profile.getString("energy")).put("strength", "" + strength(p))
                .put("nextlevel", "" + nextLevel.getOrDefault(p.user, 1)).toString();
    }

    /**
     * Spends the energy and gives the player's strength as a share of the opponent's, in percent
     * (at most 100), or -1 when the energy is short.
     */
    int fight(Player p, int cost, int theirs) throws JSONException {
        int energy = Integer.parseInt(p.profile.getString("energy"));
        if (energy < cost) {
            return -1;
        }
        p.profile.put("energy", "" + (energy - cost));
        return (int) Math.min(100, 100L * strength(p) / theirs);
    }

    /**
     * The level screens count progress from the stage durations: lps 501 ends the firewall stage
     * at exactly 100% and lps2 201 the hijack at 100%; a weaker player's stages stop at its share.
     */
    JSONObject stages(String result, int percent) throws JSONException {
        return new JSONObject().put("result", result)
                .put("lps", "" + (percent == 100 ? 501 : 5 * percent + 1))
                .put("lps2", "" + (percent == 100 ? 201 : 2 * percent + 1));
    }

    String startLevel(Player p, String lvl, int offset) throws JSONException {
        int level = Integer.parseInt(lvl) + offset;
        if (level < 1 || level > 20) {
            return null;
        }
        int percent = fight(p, LEVEL_COSTS[level - 1], LEVEL_STRENGTHS[level - 1]);
        if (percent < 0) {
            return new JSONObject().put("result", "2").toString();
        }
        // A lost level plays without a reward (result 1).
        JSONObject reply = stages(percent == 100 ? "0" : "1", percent);
        if (percent == 100) {
            int reward = 100 * level;
            p.profile.put("money", "" + (Long.parseLong(p.profile.getString("money")) + reward));
            nextLevel.put(p.user, Math.max(nextLevel.getOrDefault(p.user, 1), level + 1));
            reply.put("rtype", "Money").put("ramount", "" + reward);
        }
        return reply.put("joke", "Level " + level + ": firewall strength " + LEVEL_STRENGTHS[level - 1]
                + "::Your strength: " + strength(p)).toString();
    }

    String hotspotInfo(Player p) throws JSONException {
        java.util.List<Hotspot> ranked = new java.util.ArrayList<>(hotspots);
        java.util.Map<Hotspot, Integer> strengths = new HashMap<>();
        for (Hotspot h : ranked) {
            strengths.put(h, hotspotStrength(h));
        }
        ranked.sort((a, b) -> strengths.get(b) - strengths.get(a));
        JSONObject reply = new JSONObject().put("energy", p.profile.getString("energy"))
                .put("strength", "" + strength(p)).put("myhotspot", "0");
        org.json.JSONArray data = new org.json.JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            Hotspot h = ranked.get(i);
            String owner = h.owner == null ? "-" : h.owner;
            String since = h.owner == null ? "-" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(h.since));
            if (i < 3) {
                reply.put("top" + (i + 1) + "host", h.host).put("top" + (i + 1) + "owner", owner)
                        .put("top" + (i + 1) + "since", since).put("top" + (i + 1) + "strength", "" + strengths.get(h));
            }
            if (p.user.equals(h.owner)) {
                // A held hotspot earns 250 money an hour.
                reply.put("myhotspot", "1").put("myhost", h.host).put("mysince", since)
                        .put("myearn", "" + (System.currentTimeMillis() - h.since) / 3600000 * 250);
            }
            data.put(new JSONObject().put("host", h.host).put("owner", owner).put("since", since)
                    .put("strength", "" + strengths.get(h)));
        }
        return reply.put("data", data).toString();
    }

    String startHijack(Player p, String target) throws JSONException {
        Hotspot hotspot = null;
        for (Hotspot h : hotspots) {
            if (h.host.equals(target)) {
                hotspot = h;
            }
            if (p.user.equals(h.owner)) {
                return new JSONObject().put("result", "5").toString();
            }
        }
        if (hotspot == null) {
            return new JSONObject().put("result", "1").toString();
        }
        int percent = fight(p, HIJACK_COST, hotspotStrength(hotspot));
        if (percent < 0) {
            return new JSONObject().put("result", "2").toString();
        }
        if (percent == 100) {
            hotspot.owner = p.user;
            hotspot.since = System.currentTimeMillis();
        }
        return stages("0", percent).toString();
    }

    // ---- arena, ranking, tournament

    // ---- clusters
}
