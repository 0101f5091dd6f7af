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
            case "vh_updateInfo.php":
                return updateInfo(p, q.get("utype"));
            case "vh_addUpdate.php":
                return addUpdate(p, q.get("utype"));
            case "vh_fillTasks.php":
                return fillTasks(p, q.get("utype"));
            case "vh_changeIP.php":
                return changeIP(p);
            case "vh_getImg.php":
                return targets(q.get("by"));
            case "vh_scanIP.php":
                return scan(p, q.get("hostname"), true);
            case "vh_scanHost.php":
                return scan(p, q.get("hostname"), false);
            case "vh_getNotepadData.php":
                return notepad(p);
            case "vh_updateNotepadContent.php":
                notes.put(p.user, q.get("content"));
                return "0";
            case "vh_addNotepadIP.php":
                return addNotepadIP(p, q.get("ip"), q.get("description"));
            case "vh_removeNotepadIP.php":
                return notepadIps.getOrDefault(p.user, new java.util.ArrayList<>())
                        .removeIf(entry -> entry[0].equals(q.get("ipid"))) ? "0" : "1";
            case "vh_spywareInfo.php":
                return spywareInfo(p);
            case "vh_removeSpyware.php":
                return removeSpyware(p);
            case "vh_removeSpywareRemote.php":
                return removeSpywareRemote(p, q.get("target"));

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

    // Software: buying a level costs 100 * level², where the level is the one bought. The
    // hardware (inet, cpu, ram, hdd) is upgraded at once, up to level 10 (RAM 14); the software
    // items are added as tasks, of which 2 + the RAM level run at a time, 10 minutes each.
    static final String[] ITEMS = {"inet", "fw", "av", "sdk", "ipsp", "spam", "scan", "adw", "cpu", "ram", "hdd"};
    final Map<String, java.util.List<Long>> tasks = new HashMap<>();
    private int ipChanges = 0;

    static boolean hardware(String type) {
        return type.equals("inet") || type.equals("cpu") || type.equals("ram") || type.equals("hdd");
    }

    static long price(int level) {
        return 100L * level * level;
    }

    int maxLevel(String type) {
        return type.equals("ram") ? 14 : hardware(type) ? 10 : 100;
    }

    // The free task slots, after dropping the tasks that have run out.
    int freeTasks(Player p) throws JSONException {
        java.util.List<Long> running = tasks.computeIfAbsent(p.user, k -> new java.util.ArrayList<>());
        running.removeIf(end -> end < System.currentTimeMillis());
        return 2 + p.profile.getInt("ram") - running.size();
    }

    // A fill buys the selected item's next levels for all the free task slots.
    long fillPrice(Player p, String type) throws JSONException {
        long sum = 0;
        int level = p.profile.getInt(type);
        for (int i = 1; !hardware(type) && i <= freeTasks(p) && level + i <= maxLevel(type); i++) {
            sum += price(level + i);
        }
        return sum;
    }

    JSONObject itemInfo(Player p, String type) throws JSONException {
        int next = p.profile.getInt(type) + 1;
        return new JSONObject().put("type", type).put("new", "" + next).put("costs", "" + price(next))
                .put("money", p.profile.getString("money")).put("fillprice", "" + fillPrice(p, type));
    }

    String updateInfo(Player p, String type) throws JSONException {
        return p.profile.has(type) ? itemInfo(p, type).toString() : null;
    }

    String addUpdate(Player p, String type) throws JSONException {
        if (!p.profile.has(type)) {
            return null;
        }
        int next = p.profile.getInt(type) + 1;
        long money = p.profile.getLong("money");
        String result = "0";
        if (next > maxLevel(type)) {
            result = "2";
        } else if (money < price(next)) {
            result = "1";
        } else if (!hardware(type) && freeTasks(p) < 1) {
            result = "3";
        } else {
            p.profile.put(type, "" + next).put("money", "" + (money - price(next)));
            if (!hardware(type)) {
                tasks.get(p.user).add(System.currentTimeMillis() + 10 * 60 * 1000);
            }
        }
        JSONObject reply = itemInfo(p, type).put("result", result);
        for (String item : ITEMS) {
            reply.put(item, p.profile.getString(item));
        }
        return reply.toString();
    }

    String fillTasks(Player p, String type) throws JSONException {
        long cost = p.profile.has(type) ? fillPrice(p, type) : 0;
        long money = p.profile.getLong("money");
        if (cost == 0 || money < cost) {
            return "1";
        }
        for (int free = freeTasks(p); free > 0 && p.profile.getInt(type) < maxLevel(type); free--) {
            p.profile.put(type, "" + (p.profile.getInt(type) + 1));
            tasks.get(p.user).add(System.currentTimeMillis() + 10 * 60 * 1000);
        }
        p.profile.put("money", "" + (money - cost));
        return "0";
    }

    // A new address costs 10,000 NetCoins.
    String changeIP(Player p) throws JSONException {
        long netcoins = p.profile.getLong("netcoins");
        if (netcoins < 10000) {
            return "2";
        }
        int n = ++ipChanges;
        p.profile.put("netcoins", "" + (netcoins - 10000)).put("ip", "198.51." + (100 + n / 250) + "." + (n % 250 + 1));
        return "0";
    }

    // Network: the hosts that the game runs, as hostname, address, score, reputation, firewall
    // level (the SDK level that breaks it), hidden level (the Scan level that finds it) and
    // honeypot. The players can be scanned too, by their address.
    static final String[][] HOSTS = {
            {"bank.example", "203.0.113.10", "9000", "40", "6", "1", "0"},
            {"shop.example", "203.0.113.20", "7000", "90", "1", "1", "0"},
            {"mail.example", "203.0.113.30", "5000", "70", "2", "1", "0"},
            {"news.example", "203.0.113.40", "3000", "10", "1", "1", "0"},
            {"lab.example", "203.0.113.50", "2000", "60", "4", "5", "0"},
            {"fbi.example", "203.0.113.60", "1000", "20", "9", "1", "1"},
            {"cia.example", "203.0.113.70", "500", "30", "9", "1", "1"}
    };
    final Map<String, Integer> honeypotHits = new HashMap<>();
    final Map<String, Long> blockedUntil = new HashMap<>();

    String targets(String by) throws JSONException {
        int column = "1".equals(by) ? 3 : 2;
        java.util.List<String[]> hosts = new java.util.ArrayList<>(java.util.Arrays.asList(HOSTS));
        hosts.sort((a, b) -> Integer.parseInt(b[column]) - Integer.parseInt(a[column]));
        org.json.JSONArray data = new org.json.JSONArray();
        for (String[] host : hosts.subList(0, 6)) {
            data.put(new JSONObject().put("hostname", host[0]).put("img", hostImage(host[0])));
        }
        return new JSONObject().put("data", data).toString();
    }

    // A small PNG in the host's own colour, base64 encoded.
    static String hostImage(String hostname) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, hostname.hashCode() & 0xffffff);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // A scan by address (byIp) or by hostname. A blocked player gets 9, an unknown address 998,
    // an unknown or hidden host 13; the first honeypot hit 7, the second 8 and a 10 minute block.
    String scan(Player p, String target, boolean byIp) throws JSONException {
        if (blockedUntil.getOrDefault(p.user, 0L) > System.currentTimeMillis()) {
            return "9";
        }
        String[] host = null;
        for (String[] h : HOSTS) {
            if ((byIp ? h[1] : h[0]).equals(target)) {
                host = h;
            }
        }
        for (Player other : players.values()) {
            if (other != p && (byIp ? other.profile.getString("ip") : other.user).equals(target)) {
                host = new String[]{other.user, other.profile.getString("ip"), "", "",
                        other.profile.getString("fw"), other.profile.getString("ipsp"), "0"};
            }
        }
        if (host == null) {
            return byIp ? "998" : "13";
        }
        if (host[6].equals("1")) {
            int hits = honeypotHits.merge(p.user, 1, Integer::sum);
            if (hits < 2) {
                return "7";
            }
            blockedUntil.put(p.user, System.currentTimeMillis() + 10 * 60 * 1000);
            return "8";
        }
        if (Integer.parseInt(host[5]) > p.profile.getInt("scan")) {
            return "13";
        }
        return new JSONObject().put("hostname", host[0]).put("ipaddress", host[1])
                .put("vuln", p.profile.getInt("sdk") >= Integer.parseInt(host[4]) ? "1" : "0").toString();
    }

    // Notepad: the note ("00" while none is stored) and the saved addresses as {ipid, ip,
    // description}, both kept by player name. With neither there is nothing to send.
    final Map<String, String> notes = new HashMap<>();
    final Map<String, java.util.List<String[]>> notepadIps = new HashMap<>();
    private int nextIpId = 1;

    String notepad(Player p) throws JSONException {
        java.util.List<String[]> ips = notepadIps.getOrDefault(p.user, new java.util.ArrayList<>());
        if (ips.isEmpty() && !notes.containsKey(p.user)) {
            return "1";
        }
        org.json.JSONArray data = new org.json.JSONArray();
        for (String[] entry : ips) {
            data.put(new JSONObject().put("ipid", entry[0]).put("userid", p.profile.getString("id"))
                    .put("ipaddress", entry[1]).put("ipdescription", entry[2]));
        }
        return new JSONObject().put("pad", notes.getOrDefault(p.user, "00")).put("data", data).toString();
    }

    public String addNotepadIP(Player p, String ip, String description) {
        if (ip == null || !ip.matches("(\\d{1,3}\\.){3}\\d{1,3}") || description == null || description.length() < 4) {
            return "1";
        }
        notepadIps.computeIfAbsent(p.user, k -> new java.util.ArrayList<>())
                .add(new String[]{"" + nextIpId++, ip, description});
        return "0";
    }

    // Spyware: the installs each player has on other players' computers, by owner's name.
    // An install pays the owner 50 * his Spyware level each full hour.
    public static class Install {
        public final String target;
        final long since = System.currentTimeMillis();

        public Install(String target) {
            this.target = target;
        }
    }

    public final Map<String, java.util.List<Install>> spyware = new HashMap<>();

    String spywareInfo(Player p) throws JSONException {
        int local = 0;
        for (java.util.List<Install> installs : spyware.values()) {
            for (Install install : installs) {
                local += install.target.equals(p.user) ? 1 : 0;
            }
        }
        java.util.List<Install> mine = spyware.getOrDefault(p.user, new java.util.ArrayList<>());
        org.json.JSONArray data = new org.json.JSONArray();
        for (Install install : mine) {
            JSONObject target = players.get(install.target).profile;
            long minutes = (System.currentTimeMillis() - install.since) / 60000;
            data.put(new JSONObject().put("user", install.target).put("ip", target.getString("ip"))
                    .put("av", target.getString("av")).put("fw", target.getString("fw"))
                    .put("spam", target.getString("spam")).put("next", (60 - minutes % 60) + " min")
                    .put("money", "" + 50 * p.profile.getInt("adw") * (minutes / 60)));
        }
        return new JSONObject().put("local", "" + local).put("remote", "" + mine.size()).put("data", data).toString();
    }

    String removeSpyware(Player p) {
        boolean removed = false;
        for (java.util.List<Install> installs : spyware.values()) {
            removed |= installs.removeIf(install -> install.target.equals(p.user));
        }
        return removed ? "0" : "1";
    }

    String removeSpywareRemote(Player p, String ip) throws JSONException {
        java.util.List<Install> mine = spyware.getOrDefault(p.user, new java.util.ArrayList<>());
        for (Install install : mine) {
            if (players.get(install.target).profile.getString("ip").equals(ip)) {
                mine.remove(install);
                return spywareInfo(p);
            }
        }
        return "1";
    }

    // ---- player screens: mails, dailys, bonus box, highlow

    // ---- career, levels, hotspots

    // ---- arena, ranking, tournament

    // ---- clusters
}
