package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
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
    // When each player last called the server, by name: the rankings, arena and cluster screens
    // show a player as online for five minutes after.
    public final Map<String, Long> seen = new HashMap<>();
    private HttpServer server;
    private int nextId = 1;

    boolean online(String user) {
        return seen.getOrDefault(user, 0L) > System.currentTimeMillis() - 5 * 60 * 1000;
    }

    /** A number in the player's profile (0 while missing). */
    static long held(Player p, String key) {
        return Long.parseLong(p.profile.optString(key, "0"));
    }

    /** Adds to (or, negative, takes from) a number in the player's profile. */
    static void give(Player p, String key, long amount) throws JSONException {
        p.profile.put(key, "" + (held(p, key) + amount));
    }

    /**
     * Pays the player the full hours not yet paid of the income that the adware and hotspot
     * screens show: 50 * the Spyware level for each install, 250 for a held hotspot.
     */
    void payIncome(Player p) throws JSONException {
        long now = System.currentTimeMillis();
        for (Install install : spyware.getOrDefault(p.user, new ArrayList<>())) {
            long hours = (now - install.since) / 3600000;
            give(p, "money", 50 * held(p, "adw") * (hours - install.paidHours));
            install.paidHours = hours;
        }
        for (Hotspot h : hotspots) {
            if (p.user.equals(h.owner)) {
                long hours = (now - h.since) / 3600000;
                give(p, "money", 250 * (hours - h.paidHours));
                h.paidHours = hours;
            }
        }
    }

    /** The player whose profile holds the value under the key (as "id" or "ip"), or null. */
    Player playerWith(String key, String value) {
        for (Player p : players.values()) {
            if (p.profile.optString(key).equals(value)) {
                return p;
            }
        }
        return null;
    }

    /** The reply that is only a result code. */
    static String result(String code) throws JSONException {
        return new JSONObject().put("result", code).toString();
    }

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
        seen.put(p.user, System.currentTimeMillis());
        payIncome(p);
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
                return notepadIps.getOrDefault(p.user, new ArrayList<>())
                        .removeIf(entry -> entry[0].equals(q.get("ipid"))) ? "0" : "1";
            case "vh_spywareInfo.php":
                return spywareInfo(p);
            case "vh_removeSpyware.php":
                return removeSpyware(p);
            case "vh_removeSpywareRemote.php":
                return removeSpywareRemote(p, q.get("target"));

            // player screens: mails, dailys, bonus box, highlow
            case "vh_mails.php":
                return mails(p, q.get("action"), q.get("mID"));
            case "vh_getDailyData.php":
                return dailyData(p);
            case "vh_getDaily.php":
                return claimDaily(p, q.get("dtype"));
            case "vh_createMission.php":
                return createMission(p, q.get("target"), q.get("reward"), q.get("anon"));
            case "vh_buyBonusBox.php":
                return buyBoxes(p, "bonus", q.get("pack"), new int[]{1, 10, 100, 500}, new int[]{200, 1800, 17000, 82000});
            case "vh_buyGoldBox.php":
                return buyBoxes(p, "bonus2", q.get("pack"), new int[]{1, 10, 100}, new int[]{1000, 9000, 80000});
            case "vh_openFreeBonus.php":
                return openSilver(p);
            case "vh_openAllBonus.php":
                return openAllSilver(p);
            case "vh_openGoldBox.php":
                return openGold(p);
            case "vh_openAllGold.php":
                return openAllGold(p);
            case "vh_getHiLoStatus.php":
                return hiLoStatus(p);
            case "vh_createHiLo.php":
                return createHiLo(p, q.get("bid"));
            case "vh_HiLoDecision.php":
                return hiLoDecision(p, q.get("decision"));

            // career, levels, hotspots
            case "vh_getCareerStatus.php":
                return careerStatus(p);
            case "vh_startLevel.php":
                return startLevel(p, q.get("lvl"), 0);
            case "vh_startLevel2.php":
                return startLevel(p, q.get("lvl"), 10);
            case "vh_hotspotInfo.php":
                return hotspotInfo(p);
            case "vh_startHijack.php":
                return startHijack(p, q.get("target"));

            // arena, ranking, tournament
            case "vh_arenaInfo.php":
                return arenaInfo(p);
            case "vh_arenaAttack.php":
                return arenaAttack(p, q.get("target"));
            case "vh_ranking.php":
                return ranking(p, "1", q.get("lig"));
            case "vh_rankingArena.php":
                return ranking(p, "3", q.get("lig"));
            case "vh_tournamentData.php":
                return tournamentData(p);

            // clusters
            case "vh_ClusterData.php":
                return clusterData(p);
            case "vh_clusterAdd.php":
                return clusterAdd(p, q.get("cname"), q.get("ctag"));
            case "vh_clusterJoin.php":
                return clusterJoin(p, q.get("cname"));
            case "vh_clusterLeave.php":
                return clusterLeave(p);
            case "vh_clusterMessage.php":
                return clusterMessage(p, q.get("msg"));
            case "vh_getClusterMember.php":
                return clusterMembers(p);
            case "vh_addClusterSlot.php":
                return addClusterSlot(p);
            case "vh_clusterPromote.php":
                return clusterPromote(p, q.get("uid"));
            case "vh_clusterTransferLeader.php":
                return clusterTransferLeader(p, q.get("uid"));
            case "vh_clusterKick.php":
                return clusterKick(p, q.get("user2kick"));
            case "vh_clusterClaim.php":
                return clusterClaim(p);
            case "vh_claimClusterBonus.php":
                return claimClusterBonus(p);
            case "vh_getClusterRequests.php":
                return clusterRequests(p);
            case "vh_clusterDecision.php":
                return clusterDecision(p, q.get("decision"), q.get("user_id"));
            case "vh_clusterSystem.php":
                return clusterSystem(p);
            case "vh_upgradeClusterSoftware.php":
                return upgradeCluster(p, q.get("what"), q.get("cnt"));
            case "vh_attackCenterInfo.php":
                return attackCenterInfo(p);
            case "vh_scanTag.php":
                return scanTag(p, q.get("ctag"));
            case "vh_startDDoS.php":
                return startDDoS(p, q.get("ctag"));
            case "vh_rankingCluster.php":
                return clusterRanking(p, q.get("lig"));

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
            for (String item : ITEMS) {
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
    final Map<String, List<Long>> tasks = new HashMap<>();
    private int ipChanges = 0;

    static boolean hardware(String type) {
        return type.equals("inet") || type.equals("cpu") || type.equals("ram") || type.equals("hdd");
    }

    static long price(long level) {
        return 100L * level * level;
    }

    int maxLevel(String type) {
        return type.equals("ram") ? 14 : hardware(type) ? 10 : 100;
    }

    // The free task slots, after dropping the tasks that have run out.
    int freeTasks(Player p) throws JSONException {
        List<Long> running = tasks.computeIfAbsent(p.user, k -> new ArrayList<>());
        running.removeIf(end -> end < System.currentTimeMillis());
        return 2 + (int) held(p, "ram") - running.size();
    }

    // A fill buys the selected item's next levels for all the free task slots.
    long fillPrice(Player p, String type) throws JSONException {
        long sum = 0;
        long level = held(p, type);
        for (int i = 1; !hardware(type) && i <= freeTasks(p) && level + i <= maxLevel(type); i++) {
            sum += price(level + i);
        }
        return sum;
    }

    JSONObject itemInfo(Player p, String type) throws JSONException {
        long next = held(p, type) + 1;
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
        long next = held(p, type) + 1;
        String result = "0";
        if (next > maxLevel(type)) {
            result = "2";
        } else if (held(p, "money") < price(next)) {
            result = "1";
        } else if (!hardware(type) && freeTasks(p) < 1) {
            result = "3";
        } else {
            give(p, type, 1);
            give(p, "money", -price(next));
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
        if (cost == 0 || held(p, "money") < cost) {
            return "1";
        }
        for (int free = freeTasks(p); free > 0 && held(p, type) < maxLevel(type); free--) {
            give(p, type, 1);
            tasks.get(p.user).add(System.currentTimeMillis() + 10 * 60 * 1000);
        }
        give(p, "money", -cost);
        return "0";
    }

    // A new address costs 10,000 NetCoins.
    String changeIP(Player p) throws JSONException {
        if (held(p, "netcoins") < 10000) {
            return "2";
        }
        int n = ++ipChanges;
        give(p, "netcoins", -10000);
        p.profile.put("ip", "198.51." + (100 + n / 250) + "." + (n % 250 + 1));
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
    // The hosts that run now; the game can run fewer, and the list then gives fewer targets.
    public final List<String[]> hosts = new ArrayList<>(Arrays.asList(HOSTS));
    final Map<String, Integer> honeypotHits = new HashMap<>();
    final Map<String, Long> blockedUntil = new HashMap<>();

    String targets(String by) throws JSONException {
        int column = "1".equals(by) ? 3 : 2;
        List<String[]> ranked = new ArrayList<>(hosts);
        ranked.sort((a, b) -> Integer.parseInt(b[column]) - Integer.parseInt(a[column]));
        JSONArray data = new JSONArray();
        for (String[] host : ranked.subList(0, Math.min(6, ranked.size()))) {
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
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // A scan by address (byIp) or by hostname. A blocked player gets 9, an unknown address 998,
    // an unknown or hidden host 13; the first honeypot hit 7, the second 8 and a 10 minute block.
    String scan(Player p, String target, boolean byIp) throws JSONException {
        if (blockedUntil.getOrDefault(p.user, 0L) > System.currentTimeMillis()) {
            return "9";
        }
        String[] host = null;
        for (String[] h : hosts) {
            if ((byIp ? h[1] : h[0]).equals(target)) {
                host = h;
            }
        }
        Player other = byIp ? playerWith("ip", target) : players.get(target);
        if (other != null && other != p) {
            host = new String[]{other.user, other.profile.getString("ip"), "", "",
                    other.profile.getString("fw"), other.profile.getString("ipsp"), "0"};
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
        if (Integer.parseInt(host[5]) > held(p, "scan")) {
            return "13";
        }
        JSONObject day = daily(p.user);
        day.put("scans", "" + (day.getInt("scans") + 1));
        return new JSONObject().put("hostname", host[0]).put("ipaddress", host[1])
                .put("vuln", held(p, "sdk") >= Integer.parseInt(host[4]) ? "1" : "0").toString();
    }

    // Notepad: the note ("00" while none is stored) and the saved addresses as {ipid, ip,
    // description}, both kept by player name. With neither there is nothing to send.
    final Map<String, String> notes = new HashMap<>();
    final Map<String, List<String[]>> notepadIps = new HashMap<>();
    private int nextIpId = 1;

    String notepad(Player p) throws JSONException {
        List<String[]> ips = notepadIps.getOrDefault(p.user, new ArrayList<>());
        if (ips.isEmpty() && !notes.containsKey(p.user)) {
            return "1";
        }
        JSONArray data = new JSONArray();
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
        notepadIps.computeIfAbsent(p.user, k -> new ArrayList<>())
                .add(new String[]{"" + nextIpId++, ip, description});
        return "0";
    }

    // Spyware: the installs each player has on other players' computers, by owner's name.
    // An install pays the owner 50 * his Spyware level each full hour.
    public static class Install {
        public final String target;
        final long since = System.currentTimeMillis();
        long paidHours;

        public Install(String target) {
            this.target = target;
        }
    }

    public final Map<String, List<Install>> spyware = new HashMap<>();

    String spywareInfo(Player p) throws JSONException {
        int local = 0;
        for (List<Install> installs : spyware.values()) {
            for (Install install : installs) {
                local += install.target.equals(p.user) ? 1 : 0;
            }
        }
        List<Install> mine = spyware.getOrDefault(p.user, new ArrayList<>());
        JSONArray data = new JSONArray();
        for (Install install : mine) {
            JSONObject target = players.get(install.target).profile;
            long minutes = (System.currentTimeMillis() - install.since) / 60000;
            data.put(new JSONObject().put("user", install.target).put("ip", target.getString("ip"))
                    .put("av", target.getString("av")).put("fw", target.getString("fw"))
                    .put("spam", target.getString("spam")).put("next", (60 - minutes % 60) + " min")
                    .put("money", "" + 50 * held(p, "adw") * (minutes / 60)));
        }
        return new JSONObject().put("local", "" + local).put("remote", "" + mine.size()).put("data", data).toString();
    }

    String removeSpyware(Player p) {
        boolean removed = false;
        for (List<Install> installs : spyware.values()) {
            removed |= installs.removeIf(install -> install.target.equals(p.user));
        }
        return removed ? "0" : "1";
    }

    String removeSpywareRemote(Player p, String ip) throws JSONException {
        List<Install> mine = spyware.getOrDefault(p.user, new ArrayList<>());
        for (Install install : mine) {
            if (players.get(install.target).profile.getString("ip").equals(ip)) {
                mine.remove(install);
                return spywareInfo(p);
            }
        }
        return "1";
    }

    // ---- player screens: mails, dailys, bonus box, highlow
    /** Mails by recipient, oldest first: id, from, subject, text, time (seconds) and read ("0" or "1"). */
    public final Map<String, List<JSONObject>> mails = new HashMap<>();
    private int nextMailId = 1;
    private final Map<String, JSONObject> dailys = new HashMap<>();
    /** The missions everyone sees on the dailys screen: target, reward and creator. */
    public final List<JSONObject> missions = new ArrayList<>();
    /** Running HighLow games by player: the bid and the first card. */
    private final Map<String, int[]> hiLoGames = new HashMap<>();
    /** Draws the packages' rewards and the HighLow cards. */
    public Random luck = new Random();

    // The software items (not the hardware), in ITEMS' order: a silver package's "win" is the index plus one.
    static final String[] BOX_SOFTWARE = Arrays.stream(ITEMS).filter(item -> !hardware(item)).toArray(String[]::new);
    static final String[] DAILY_CLAIMS = {"login", "scan1", "scan2", "transfer1", "transfer2"};

    /** Delivers a mail from another player, as the game does when one writes to the player. */
    public void sendMail(String from, String to, String subject, String text) throws JSONException {
        mails.computeIfAbsent(to, user -> new ArrayList<>()).add(new JSONObject()
                .put("id", "" + nextMailId++).put("from", from).put("subject", subject).put("text", text)
                .put("time", "" + System.currentTimeMillis() / 1000).put("read", "0"));
        give(players.get(to), "urmail", 1);
    }

    String mails(Player p, String action, String id) throws JSONException {
        List<JSONObject> box = mails.getOrDefault(p.user, new ArrayList<>());
        if ("getmail".equals(action)) {
            for (JSONObject mail : box) {
                if (mail.getString("id").equals(id)) {
                    if (mail.getString("read").equals("0")) {
                        give(p, "urmail", -1);
                    }
                    return mail.put("read", "1").getString("text");
                }
            }
            return "";
        }
        if (box.isEmpty()) {
            return "0";
        }
        JSONArray data = new JSONArray();
        for (int i = box.size() - 1; i >= 0; i--) {
            JSONObject mail = new JSONObject(box.get(i).toString());
            mail.remove("text");
            data.put(mail);
        }
        return new JSONObject().put("money", p.profile.getString("money")).put("elo", p.profile.getString("elo"))
                .put("data", data).toString();
    }

    /** The player's day so far: the scans and transfers done and which rewards are claimed; a new day starts afresh. */
    public JSONObject daily(String user) throws JSONException {
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        JSONObject day = dailys.get(user);
        if (day == null || !day.getString("day").equals(today)) {
            day = new JSONObject().put("day", today).put("scans", "0").put("transfers", "0");
            for (String claim : DAILY_CLAIMS) {
                day.put(claim, "0");
            }
            dailys.put(user, day);
        }
        return day;
    }

    String dailyData(Player p) throws JSONException {
        long left = 86400 - System.currentTimeMillis() / 1000 % 86400;
        return new JSONObject(daily(p.user).toString()).put("resethours", "" + left / 3600)
                .put("resetminutes", "" + left % 3600 / 60).put("gotmissions", missions.isEmpty() ? "0" : "1")
                .put("data", new JSONArray(missions)).toString();
    }

    /** dtype 1 to 5: the login, 10 and 50 scans, 10 and 50 transfers; each pays silver packages once a day. */
    String claimDaily(Player p, String dtype) throws JSONException {
        int type = Arrays.asList("1", "2", "3", "4", "5").indexOf(dtype);
        JSONObject day = daily(p.user);
        String result = "1";
        if (type >= 0 && day.getString(DAILY_CLAIMS[type]).equals("0")
                && day.getInt(type < 3 ? "scans" : "transfers") >= new int[]{0, 10, 50, 10, 50}[type]) {
            day.put(DAILY_CLAIMS[type], "1");
            give(p, "bonus", new int[]{5, 2, 10, 2, 10}[type]);
            result = "0";
        }
        return result(result);
    }

    /** A mission on another player's IP, paid with the reward in NetCoins by a player of 80k score. */
    String createMission(Player p, String target, String reward, String anon) throws JSONException {
        boolean listed = false;
        for (JSONObject mission : missions) {
            listed |= mission.getString("target").equals(target);
        }
        int coins = reward.matches("[0-9]{1,6}") ? Integer.parseInt(reward) : 0;
        String success = "0";
        if (held(p, "score") < 80000) {
            success = "777";
        } else if (playerWith("ip", target) == null) {
            success = "881";
        } else if (listed) {
            success = "2";
        } else if (coins < 50 || coins > 1000) {
            success = "3";
        } else if (held(p, "netcoins") < coins) {
            success = "1";
        } else {
            give(p, "netcoins", -coins);
            missions.add(new JSONObject().put("target", target).put("reward", "" + coins)
                    .put("creator", "1".equals(anon) ? "Anonymous" : p.user));
        }
        return new JSONObject().put("success", success).toString();
    }

    /** Buys the pack-th offer of silver ("bonus") or gold ("bonus2") packages with NetCoins. */
    String buyBoxes(Player p, String kind, String pack, int[] counts, int[] prices) throws JSONException {
        int offer = Arrays.asList("1", "2", "3", "4").indexOf(pack);
        if (offer < 0 || offer >= counts.length) {
            return null;
        }
        if (held(p, "netcoins") < prices[offer]) {
            return new JSONObject().put("success", "0").toString();
        }
        give(p, "netcoins", -prices[offer]);
        give(p, kind, counts[offer]);
        return new JSONObject().put("success", "1").put("bleft", p.profile.getString("netcoins"))
                .put("bonus", "" + held(p, "bonus")).put("bonus2", "" + held(p, "bonus2")).toString();
    }

    /** Opens a silver package: its type (0 NetCoins, 1 money, 2 software levels, 4 a booster), the key it raised and by how much. */
    String[] silverBox(Player p) throws JSONException {
        int kind = luck.nextInt(4);
        String key = kind == 0 ? "netcoins" : kind == 1 ? "money" : kind == 2 ? BOX_SOFTWARE[luck.nextInt(7)] : "boost";
        int amount = kind == 0 ? 5 + luck.nextInt(46) : kind == 1 ? 1000 + 100 * luck.nextInt(91) : kind == 2 ? 1 + luck.nextInt(3) : 1;
        give(p, "bonus", -1);
        give(p, key, amount);
        return new String[]{"0124".substring(kind, kind + 1), key, "" + amount};
    }

    /** Opens a gold package: its type (0 botnet pieces, 1 botnet energy, paid as money as the screen counts it, 2 a booster), the total it adds to and by how much. */
    String[] goldBox(Player p) throws JSONException {
        int kind = luck.nextInt(3);
        int amount = kind == 0 ? 1 + luck.nextInt(10) : kind == 1 ? 500 + 50 * luck.nextInt(91) : 1;
        give(p, "bonus2", -1);
        give(p, new String[]{"pieces", "money", "boost"}[kind], amount);
        return new String[]{"" + kind, new String[]{"pieces", "energy", "boosters"}[kind], "" + amount};
    }

    String openSilver(Player p) throws JSONException {
        if (held(p, "bonus") < 1) {
            return "0";
        }
        String[] box = silverBox(p);
        JSONObject reply = new JSONObject().put("type", box[0]).put("win", box[2]);
        if (box[0].equals("2")) {
            reply.put("win", "" + (Arrays.asList(BOX_SOFTWARE).indexOf(box[1]) + 1)).put("lvl", box[2]);
        }
        return reply.put("bleft", "" + held(p, "bonus")).put("netcoins", p.profile.getString("netcoins")).toString();
    }

    String openGold(Player p) throws JSONException {
        if (held(p, "bonus2") < 1) {
            return "0";
        }
        String[] box = goldBox(p);
        return new JSONObject().put("type", box[0]).put("win", box[2]).put("bleft", "" + held(p, "bonus2"))
                .put("netcoins", p.profile.getString("netcoins")).toString();
    }

    String openAllSilver(Player p) throws JSONException {
        JSONObject won = new JSONObject().put("netcoins", 0).put("money", 0).put("boost", 0).put("pcs", 0);
        for (String item : BOX_SOFTWARE) {
            won.put(item, 0);
        }
        return openAll(p, "bonus", won);
    }

    String openAllGold(Player p) throws JSONException {
        return openAll(p, "bonus2", new JSONObject().put("pieces", 0).put("energy", 0).put("boosters", 0));
    }

    /** Opens every package of the kind and answers the totals won with the new NetCoins and money. */
    String openAll(Player p, String kind, JSONObject won) throws JSONException {
        if (held(p, kind) < 1) {
            return "0";
        }
        while (held(p, kind) > 0) {
            String[] box = kind.equals("bonus") ? silverBox(p) : goldBox(p);
            won.put(box[1], won.getInt(box[1]) + Integer.parseInt(box[2]));
        }
        return won.put("newcoins", p.profile.getString("netcoins")).put("newmoney", p.profile.getString("money")).toString();
    }

    String hiLoStatus(Player p) throws JSONException {
        int[] game = hiLoGames.get(p.user);
        if (game == null) {
            return result("0");
        }
        return new JSONObject().put("result", "1").put("netcoins", p.profile.getString("netcoins"))
                .put("card", "" + game[1]).toString();
    }

    /** Takes a bid of 100, 250, 500 or 1000 NetCoins and deals the first card (3 to ace, 14). */
    String createHiLo(Player p, String bid) throws JSONException {
        int coins = Arrays.asList("100", "250", "500", "1000").contains(bid) ? Integer.parseInt(bid) : 0;
        if (coins == 0 || hiLoGames.containsKey(p.user) || held(p, "netcoins") < coins) {
            return result("1");
        }
        give(p, "netcoins", -coins);
        int[] game = {coins, 3 + luck.nextInt(12)};
        hiLoGames.put(p.user, game);
        return new JSONObject().put("result", "0").put("netcoins", p.profile.getString("netcoins"))
                .put("card", "" + game[1]).toString();
    }

    /** decision 0 bets the next card (2 to 14) is higher, 1 lower; a win pays twice the bid. */
    String hiLoDecision(Player p, String decision) throws JSONException {
        int[] game = hiLoGames.remove(p.user);
        if (game == null) {
            return "0";
        }
        int card = 2 + luck.nextInt(13);
        boolean won = "0".equals(decision) ? card > game[1] : "1".equals(decision) && card < game[1];
        if (won) {
            give(p, "netcoins", 2 * game[0]);
        }
        return new JSONObject().put("result", won ? "0" : "1").put("card", "" + card)
                .put("netcoins", p.profile.getString("netcoins")).put("amount", "" + 2 * game[0]).toString();
    }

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
        public long since, paidHours;

        Hotspot(String host, int strength) {
            this.host = host;
            this.strength = strength;
        }
    }

    // The next level each player may play (1 to 21, 1 when missing), by player name.
    public final Map<String, Integer> nextLevel = new HashMap<>();
    public final List<Hotspot> hotspots = new ArrayList<>(Arrays.asList(
            new Hotspot("airport.hotspot.example", 3000), new Hotspot("station.hotspot.example", 2500),
            new Hotspot("campus.hotspot.example", 2000), new Hotspot("mall.hotspot.example", 1500),
            new Hotspot("harbor.hotspot.example", 1000)));

    /** The player's strength: ten points for each level of each item. */
    long strength(Player p) {
        long strength = 0;
        for (String item : ITEMS) {
            strength += 10 * held(p, item);
        }
        return strength;
    }

    long hotspotStrength(Hotspot h) {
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
    int fight(Player p, int cost, long theirs) throws JSONException {
        if (held(p, "energy") < cost) {
            return -1;
        }
        give(p, "energy", -cost);
        return (int) Math.min(100, 100 * strength(p) / theirs);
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
            return result("2");
        }
        // A lost level plays without a reward (result 1).
        JSONObject reply = stages(percent == 100 ? "0" : "1", percent);
        if (percent == 100) {
            int reward = 100 * level;
            give(p, "money", reward);
            nextLevel.put(p.user, Math.max(nextLevel.getOrDefault(p.user, 1), level + 1));
            reply.put("rtype", "Money").put("ramount", "" + reward);
        }
        return reply.put("joke", "Level " + level + ": firewall strength " + LEVEL_STRENGTHS[level - 1]
                + "::Your strength: " + strength(p)).toString();
    }

    String hotspotInfo(Player p) throws JSONException {
        List<Hotspot> ranked = new ArrayList<>(hotspots);
        Map<Hotspot, Long> strengths = new HashMap<>();
        for (Hotspot h : ranked) {
            strengths.put(h, hotspotStrength(h));
        }
        ranked.sort((a, b) -> Long.compare(strengths.get(b), strengths.get(a)));
        JSONObject reply = new JSONObject().put("energy", p.profile.getString("energy"))
                .put("strength", "" + strength(p)).put("myhotspot", "0");
        JSONArray data = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            Hotspot h = ranked.get(i);
            String owner = h.owner == null ? "-" : h.owner;
            String since = h.owner == null ? "-" : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)
                    .format(Instant.ofEpochMilli(h.since));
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
                return result("5");
            }
        }
        if (hotspot == null) {
            return result("1");
        }
        int percent = fight(p, HIJACK_COST, hotspotStrength(hotspot));
        if (percent < 0) {
            return result("2");
        }
        if (percent == 100) {
            if (hotspot.owner != null) {
                payIncome(players.get(hotspot.owner));
            }
            hotspot.owner = p.user;
            hotspot.since = System.currentTimeMillis();
            hotspot.paidHours = 0;
        }
        return stages("0", percent).toString();
    }

    // ---- arena, ranking, tournament

    // Each player's arena record (wins, losses), the times of their attacks (five in five
    // minutes) and when they last attacked each target (once an hour).
    final Map<String, int[]> arenaRecord = new HashMap<>();
    final Map<String, List<Long>> arenaAttacks = new HashMap<>();
    final Map<String, Long> arenaTargets = new HashMap<>();
    // The daily tournament runs for two hours from tournamentStart (20:00 UTC).
    public long tournamentStart = LocalDate.now(ZoneOffset.UTC).atTime(20, 0)
            .toInstant(ZoneOffset.UTC).toEpochMilli();

    /** All players, best first: hackers ("1") by score, arena ("3") by reputation (elo). */
    List<Player> rankedBy(String coh) {
        String key = coh.equals("1") ? "score" : "elo";
        List<Player> list = new ArrayList<>(players.values());
        list.sort(Comparator.comparingLong((Player o) -> -held(o, key)).thenComparing(o -> o.user));
        return list;
    }

    /** Gold "1", silver "2", bronze "3"; a hacker with no score yet is unranked, "0". */
    static String rankLeague(Player p, String coh) {
        long value = held(p, coh.equals("1") ? "score" : "elo");
        int[] floors = coh.equals("1") ? new int[]{10000, 1000, 1} : new int[]{1200, 1000, 1};
        for (int i = 0; i < floors.length; i++) {
            if (value >= floors[i]) {
                return "" + (i + 1);
            }
        }
        return "0";
    }

    int arenaAttacksLeft(Player p) {
        List<Long> times = arenaAttacks.computeIfAbsent(p.user, k -> new ArrayList<>());
        times.removeIf(t -> System.currentTimeMillis() - t >= 5 * 60 * 1000);
        return 5 - times.size();
    }

    JSONObject arenaFigures(Player p) throws JSONException {
        int[] record = arenaRecord.computeIfAbsent(p.user, k -> new int[2]);
        return new JSONObject().put("arank", "" + (rankedBy("3").indexOf(p) + 1))
                .put("arenarep", p.profile.getString("elo")).put("attleft", "" + arenaAttacksLeft(p))
                .put("wincount", "" + record[0]).put("losecount", "" + record[1]);
    }

    String arenaInfo(Player p) throws JSONException {
        JSONArray rivals = new JSONArray();
        for (Player o : rankedBy("3")) {
            if (o != p) {
                int[] record = arenaRecord.computeIfAbsent(o.user, k -> new int[2]);
                rivals.put(new JSONObject().put("username", o.user).put("score", o.profile.getString("score"))
                        .put("elo", o.profile.getString("elo")).put("online", online(o.user) ? "1" : "0")
                        .put("wins", "" + record[0]).put("lose", "" + record[1]).put("target", o.profile.getString("id")));
            }
        }
        return arenaFigures(p).put("data", rivals).toString();
    }

    /**
     * Result "0" won, "1" lost (the stronger score wins, a tie goes to the attacker; "winelo" is
     * the Elo change of both sides), "2" no attacks left, "4" this target was attacked within
     * the hour ("left" seconds to wait), "3" no such target.
     */
    String arenaAttack(Player p, String target) throws JSONException {
        long now = System.currentTimeMillis();
        Player rival = playerWith("id", target);
        if (rival == p) {
            rival = null;
        }
        JSONObject reply = arenaFigures(p);
        Long last = rival == null ? null : arenaTargets.get(p.user + ">" + rival.user);
        if (rival == null) {
            return reply.put("result", "3").toString();
        } else if (arenaAttacksLeft(p) == 0) {
            return reply.put("result", "2").toString();
        } else if (last != null && now - last < 3600 * 1000) {
            return reply.put("result", "4").put("left", "" + (3600 * 1000 - (now - last) + 999) / 1000).toString();
        }
        arenaAttacks.get(p.user).add(now);
        arenaTargets.put(p.user + ">" + rival.user, now);
        boolean won = held(p, "score") >= held(rival, "score");
        double expected = 1 / (1 + Math.pow(10, (held(rival, "elo") - held(p, "elo")) / 400.0));
        int change = (int) Math.round(32 * (won ? 1 - expected : -expected));
        give(p, "elo", change);
        give(rival, "elo", -change);
        arenaRecord.get(p.user)[won ? 0 : 1]++;
        arenaRecord.computeIfAbsent(rival.user, k -> new int[2])[won ? 1 : 0]++;
        return arenaFigures(p).put("result", won ? "0" : "1").put("winelo", "" + change).toString();
    }

    /** The players of league lig in the hackers ("1") or arena ("3") ranking, and the player's own place. */
    String ranking(Player p, String coh, String lig) throws JSONException {
        List<Player> list = rankedBy(coh);
        JSONArray rows = new JSONArray();
        for (Player o : list) {
            if (rankLeague(o, coh).equals(lig)) {
                rows.put(rankingRow(o.user, o.profile.getString("score"), o.profile.getString("elo"), online(o.user)));
            }
        }
        String mylig = rankLeague(p, coh);
        return new JSONObject().put("rank", mylig.equals("0") ? "-" : "" + (list.indexOf(p) + 1))
                .put("score", p.profile.getString("score")).put("elo", p.profile.getString("elo"))
                .put("coh", coh).put("lig", lig).put("mylig", mylig).put("data", rows).toString();
    }

    /** A row of the rankings screen's list, for a player or a cluster. */
    static JSONObject rankingRow(String name, String score, String elo, boolean online) throws JSONException {
        return new JSONObject().put("username", name).put("score", score).put("elo", elo).put("online", online ? "1" : "0");
    }

    /** The running tournament (players ranked by score, minutes left) or the next one's date. */
    String tournamentData(Player p) throws JSONException {
        long now = System.currentTimeMillis();
        while (now >= tournamentStart + 2 * 3600 * 1000L) {
            tournamentStart += 24 * 3600 * 1000L;
        }
        List<Player> list = rankedBy("1");
        JSONArray rows = new JSONArray();
        for (Player o : list) {
            rows.put(new JSONObject().put("user", o.user));
        }
        JSONObject reply = new JSONObject().put("data", rows);
        if (now >= tournamentStart) {
            return reply.put("running", "1").put("myrank", "" + (list.indexOf(p) + 1))
                    .put("tleft", (tournamentStart + 2 * 3600 * 1000L - now + 59999) / 60000 + " min").toString();
        }
        return reply.put("running", "0").put("nexttournament", DateTimeFormatter
                .ofPattern("dd.MM.yyyy HH:mm 'UTC'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(tournamentStart))).toString();
    }

    // ---- clusters

    /** A cluster: its members (player name to position: "0" leader, "1" member, "2" co-leader) and what it owns. */
    public static class Cluster {
        public String name, tag;
        public long money, elo = 1000, ddosStarted, bonusClaimed, reward;
        public int maxMember = 10, network = 1, ddos = 1;
        public final Map<String, String> positions = new LinkedHashMap<>();
        public final List<String> requests = new ArrayList<>();
        // {from, message}, newest first
        public final List<String[]> messages = new ArrayList<>();
        // the cluster this one attacked last, and when each tag blocked an attack of this one
        public Cluster target;
        public final Map<String, Long> blockedAt = new HashMap<>();
    }

    static final long CLUSTER_HOUR = 60 * 60 * 1000, CLUSTER_DAY = 24 * CLUSTER_HOUR;
    static final long CLUSTER_PRICE = 2000, BONUS_PER_MEMBER = 5000, DDOS_TIME = CLUSTER_HOUR;
    public final List<Cluster> clusters = new ArrayList<>();
    // by player name: when the player left a cluster
    public final Map<String, Long> clusterLeft = new HashMap<>();

    /** The cluster the player is a member of, or null. */
    public Cluster clusterOf(String user) {
        for (Cluster c : clusters) {
            if (c.positions.containsKey(user)) {
                return c;
            }
        }
        return null;
    }

    // The cluster handlers are also called directly (as by the tests), so they count as a call too.
    Cluster myCluster(Player p) {
        seen.put(p.user, System.currentTimeMillis());
        return clusterOf(p.user);
    }

    Cluster clusterCalled(String name, boolean byTag) {
        for (Cluster c : clusters) {
            if ((byTag ? c.tag : c.name).equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    static boolean managesCluster(Cluster c, Player p) {
        return c != null && !"1".equals(c.positions.get(p.user));
    }

    long clusterScore(Cluster c) throws JSONException {
        long score = 0;
        for (String member : c.positions.keySet()) {
            score += held(players.get(member), "score");
        }
        return score;
    }

    Cluster attackerOf(Cluster c) {
        for (Cluster a : clusters) {
            if (a.target == c && System.currentTimeMillis() - a.ddosStarted < DDOS_TIME) {
                return a;
            }
        }
        return null;
    }

    static String clusterTime(long millis) {
        long s = millis / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    String clusterData(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null) {
            return "8";
        }
        JSONArray messages = new JSONArray();
        for (String[] m : c.messages) {
            messages.put(new JSONObject().put("from", m[0]).put("message", m[1]));
        }
        String leader = "";
        for (Map.Entry<String, String> m : c.positions.entrySet()) {
            if (m.getValue().equals("0")) {
                leader = m.getKey();
            }
        }
        Cluster attacker = attackerOf(c);
        long cooldown = c.ddosStarted + CLUSTER_DAY - System.currentTimeMillis();
        return new JSONObject().put("messages", messages).put("cName", c.name).put("cTag", c.tag)
                .put("cMember", "" + c.positions.size()).put("cMaxMember", "" + c.maxMember).put("cLeader", leader)
                .put("cScore", "" + clusterScore(c)).put("cMoney", "" + c.money).put("cElo", "" + c.elo)
                .put("cReqs", "" + c.requests.size())
                .put("blocked", attacker == null ? "0" : "Under DDoS attack by " + attacker.tag)
                .put("ddosready", cooldown > 0 ? "Next DDoS in " + clusterTime(cooldown) : "0").toString();
    }

    public String clusterAdd(Player p, String name, String tag) throws JSONException {
        if (myCluster(p) != null) {
            return "6";
        }
        if (!name.matches("[a-zA-Z0-9 ]{3,20}") || !tag.matches("[a-zA-Z0-9]{2,5}")) {
            return "20";
        }
        if (clusterCalled(name, false) != null) {
            return "2";
        }
        if (clusterCalled(tag, true) != null) {
            return "3";
        }
        if (held(p, "money") < CLUSTER_PRICE) {
            return "7";
        }
        give(p, "money", -CLUSTER_PRICE);
        Cluster c = new Cluster();
        c.name = name;
        c.tag = tag;
        c.positions.put(p.user, "0");
        clusters.add(c);
        return "0";
    }

    public String clusterJoin(Player p, String name) {
        myCluster(p);
        Long left = clusterLeft.get(p.user);
        Cluster c = clusterCalled(name, false);
        if (left != null && System.currentTimeMillis() - left < 12 * CLUSTER_HOUR) {
            return "17";
        }
        if (c == null) {
            return "1";
        }
        if (c.requests.contains(p.user)) {
            return "3";
        }
        if (c.positions.size() >= c.maxMember) {
            return "2";
        }
        c.requests.add(p.user);
        return "0";
    }

    String clusterLeave(Player p) {
        Cluster c = myCluster(p);
        if (c == null) {
            return "1";
        }
        c.positions.remove(p.user);
        clusterLeft.put(p.user, System.currentTimeMillis());
        if (c.positions.isEmpty()) {
            clusters.remove(c);
        }
        return "0";
    }

    String clusterMessage(Player p, String msg) throws JSONException {
        Cluster c = myCluster(p);
        if (!msg.matches("[a-zA-Z0-9 .,!?]{2,120}")) {
            return "2";
        }
        JSONObject reply = new JSONObject().put("time", "" + System.currentTimeMillis() / 1000);
        if (c == null) {
            return reply.put("result", "1").toString();
        }
        c.messages.add(0, new String[]{p.user, msg});
        return reply.put("result", "0").toString();
    }

    /** bonusready: "2" under 4 members, "3" claimed in the last day, "0" under 4 members seen that day, else "1". */
    JSONObject clusterBonus(Cluster c) throws JSONException {
        long now = System.currentTimeMillis();
        int online = 0;
        for (String member : c.positions.keySet()) {
            if (seen.containsKey(member) && now - seen.get(member) < CLUSTER_DAY) {
                online++;
            }
        }
        if (c.positions.size() < 4) {
            return new JSONObject().put("bonusready", "2");
        } else if (now - c.bonusClaimed < CLUSTER_DAY) {
            return new JSONObject().put("bonusready", "3").put("hrsleft", clusterTime(c.bonusClaimed + CLUSTER_DAY - now));
        } else if (online < 4) {
            return new JSONObject().put("bonusready", "0").put("bonuscount", "" + online);
        }
        return new JSONObject().put("bonusready", "1");
    }

    /** A player's row in the member and request lists. */
    JSONObject memberRow(String name) throws JSONException {
        JSONObject profile = players.get(name).profile;
        return new JSONObject().put("username", name).put("userelo", profile.getString("elo"))
                .put("userscore", profile.getString("score")).put("userid", profile.getString("id"));
    }

    String clusterMembers(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null) {
            return "1";
        }
        JSONArray users = new JSONArray();
        for (Map.Entry<String, String> m : c.positions.entrySet()) {
            Long last = seen.get(m.getKey());
            users.put(memberRow(m.getKey()).put("userposition", m.getValue())
                    .put("userlastactive", last == null ? "never" : clusterTime(System.currentTimeMillis() - last) + " ago")
                    .put("userla", "" + (last == null ? 0 : last / 1000)));
        }
        return clusterBonus(c).put("users", users).put("claim", c.positions.containsValue("0") ? "0" : "1").toString();
    }

    String addClusterSlot(Player p) {
        Cluster c = myCluster(p);
        if (!managesCluster(c, p)) {
            return "1";
        }
        if (c.maxMember >= 20) {
            return "5";
        }
        long price = c.maxMember * 10000L;
        if (c.money < price) {
            return "2";
        }
        c.money -= price;
        c.maxMember++;
        return "0";
    }

    String clusterPromote(Player p, String uid) throws JSONException {
        Cluster c = myCluster(p);
        Player u = playerWith("id", uid);
        if (!managesCluster(c, p) || u == null || !c.positions.containsKey(u.user) || c.positions.get(u.user).equals("0")) {
            return "1";
        }
        if (c.positions.get(u.user).equals("1")) {
            c.positions.put(u.user, "2");
            return "0";
        }
        c.positions.put(u.user, "1");
        return "2";
    }

    String clusterTransferLeader(Player p, String uid) throws JSONException {
        Cluster c = myCluster(p);
        Player u = playerWith("id", uid);
        if (c == null || !"0".equals(c.positions.get(p.user)) || u == null || !"2".equals(c.positions.get(u.user))) {
            return "1";
        }
        c.positions.put(u.user, "0");
        c.positions.put(p.user, "2");
        return "0";
    }

    String clusterKick(Player p, String uid) throws JSONException {
        Cluster c = myCluster(p);
        Player u = playerWith("id", uid);
        if (!managesCluster(c, p) || u == null || !c.positions.containsKey(u.user)) {
            return "1";
        }
        if (c.positions.get(u.user).equals("0")) {
            return "4";
        }
        c.positions.remove(u.user);
        return "0";
    }

    String clusterClaim(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null || c.positions.containsValue("0")) {
            return result("1");
        }
        c.positions.put(p.user, "0");
        return result("0");
    }

    String claimClusterBonus(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null || !clusterBonus(c).getString("bonusready").equals("1")) {
            return "1";
        }
        c.bonusClaimed = System.currentTimeMillis();
        c.money += BONUS_PER_MEMBER * c.positions.size();
        return "0";
    }

    String clusterRequests(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null) {
            return "1";
        }
        JSONArray requests = new JSONArray();
        for (String name : c.requests) {
            requests.put(memberRow(name));
        }
        return new JSONObject().put("got", requests.length() > 0 ? "1" : "0")
                .put("myposition", c.positions.get(p.user)).put("requests", requests).toString();
    }

    public String clusterDecision(Player p, String decision, String uid) throws JSONException {
        Cluster c = myCluster(p);
        Player u = playerWith("id", uid);
        if (!managesCluster(c, p) || u == null || !c.requests.contains(u.user)) {
            return "12";
        }
        if (decision.equals("0")) {
            c.requests.remove(u.user);
            return "5";
        }
        if (clusterOf(u.user) != null) {
            c.requests.remove(u.user);
            return "1";
        }
        if (c.positions.size() >= c.maxMember) {
            return "2";
        }
        for (Cluster other : clusters) {
            other.requests.remove(u.user);
        }
        c.positions.put(u.user, "1");
        return "0";
    }

    static long clusterUpgradePrice(int level, int count) {
        long price = 0;
        for (int i = 0; i < count; i++) {
            price += (level + i) * 1000L;
        }
        return price;
    }

    JSONObject clusterSystemReply(Cluster c) throws JSONException {
        return new JSONObject().put("result", "0").put("internet", "" + c.network).put("fw", "" + c.ddos)
                .put("newmoney", "" + c.money).put("cn1", "" + clusterUpgradePrice(c.network, 1))
                .put("cn10", "" + clusterUpgradePrice(c.network, 10)).put("cd1", "" + clusterUpgradePrice(c.ddos, 1))
                .put("cd10", "" + clusterUpgradePrice(c.ddos, 10));
    }

    String clusterSystem(Player p) throws JSONException {
        Cluster c = myCluster(p);
        return c == null ? result("1") : clusterSystemReply(c).toString();
    }

    String upgradeCluster(Player p, String what, String cnt) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null || !what.matches("[12]") || !cnt.matches("1|10")) {
            return result("1");
        }
        if (!managesCluster(c, p)) {
            return result("3");
        }
        int count = Integer.parseInt(cnt);
        long price = clusterUpgradePrice(what.equals("1") ? c.network : c.ddos, count);
        if (c.money < price) {
            return result("2");
        }
        c.money -= price;
        if (what.equals("1")) {
            c.network += count;
        } else {
            c.ddos += count;
        }
        return clusterSystemReply(c).put("what", what).toString();
    }

    String attackCenterInfo(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null || c.target == null || System.currentTimeMillis() - c.ddosStarted >= DDOS_TIME) {
            return "1";
        }
        return new JSONObject().put("result", "0").put("left", clusterTime(c.ddosStarted + DDOS_TIME - System.currentTimeMillis()))
                .put("reward", "" + c.reward).put("cname", c.target.name).put("ctag", c.target.tag).toString();
    }

    /** The share of the attacker's network level in both levels, in percent; an attack is blocked under 50. */
    static long ddosChance(Cluster attacker, Cluster target) {
        return 100L * attacker.network / (attacker.network + target.ddos);
    }

    String scanTag(Player p, String tag) throws JSONException {
        Cluster c = myCluster(p);
        Cluster t = clusterCalled(tag, true);
        if (c == null || c == t) {
            return new JSONObject().put("result", "3").put("sMSG", c == null ? "You are in no cluster." : "That is your own cluster.").toString();
        }
        if (t == null) {
            return result("1");
        }
        return new JSONObject().put("result", "0").put("members", t.positions.size() + "/" + t.maxMember)
                .put("ascore", "" + clusterScore(t)).put("ddoschance", ddosChance(c, t) + "%")
                .put("cname", t.name).put("ctag", t.tag).toString();
    }

    String startDDoS(Player p, String tag) throws JSONException {
        Cluster c = myCluster(p);
        Cluster t = clusterCalled(tag, true);
        long now = System.currentTimeMillis();
        String result;
        if (c == null || c == t) {
            return new JSONObject().put("result", "3").put("sMSG", c == null ? "You are in no cluster." : "That is your own cluster.").toString();
        } else if (t == null) {
            result = "1";
        } else if (!managesCluster(c, p)) {
            result = "4";
        } else if (now - c.ddosStarted < DDOS_TIME) {
            result = "2";
        } else if (now - c.ddosStarted < CLUSTER_DAY) {
            result = "5";
        } else if (attackerOf(t) != null) {
            result = "6";
        } else if (c.blockedAt.containsKey(t.tag) && now - c.blockedAt.get(t.tag) < CLUSTER_DAY) {
            result = "8";
        } else if (ddosChance(c, t) < 50) {
            c.blockedAt.put(t.tag, now);
            result = "7";
        } else {
            c.target = t;
            c.ddosStarted = now;
            c.reward = t.money / 10;
            t.money -= c.reward;
            c.money += c.reward;
            c.elo += 10;
            t.elo -= 10;
            return attackCenterInfo(p);
        }
        return result(result);
    }

    /** Clusters by score and elo, ten to a league: 1 gold, 2 silver, 3 bronze. */
    String clusterRanking(Player p, String league) throws JSONException {
        Cluster mine = myCluster(p);
        List<Cluster> ranked = new ArrayList<>(clusters);
        Map<Cluster, Long> total = new HashMap<>();
        for (Cluster c : ranked) {
            total.put(c, clusterScore(c) + c.elo);
        }
        ranked.sort((a, b) -> Long.compare(total.get(b), total.get(a)));
        JSONArray data = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            Cluster c = ranked.get(i);
            if (("" + Math.min(i / 10 + 1, 3)).equals(league)) {
                data.put(rankingRow("[" + c.tag + "] " + c.name, "" + clusterScore(c), "" + c.elo,
                        c.positions.keySet().stream().anyMatch(this::online)));
            }
        }
        int rank = ranked.indexOf(mine);
        return new JSONObject().put("coh", "2").put("lig", league).put("data", data)
                .put("rank", mine == null ? "-" : "" + (rank + 1)).put("mylig", mine == null ? "0" : "" + Math.min(rank / 10 + 1, 3))
                .put("score", mine == null ? "0" : "" + clusterScore(mine)).put("elo", mine == null ? "0" : "" + mine.elo).toString();
    }
}
