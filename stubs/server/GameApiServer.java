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
            case "vh_arenaInfo.php": return arenaInfo(p);
            case "vh_arenaAttack.php": return arenaAttack(p, q.get("target"));
            case "vh_ranking.php": return ranking(p, "1", q.get("lig"));
            case "vh_rankingArena.php": return ranking(p, "3", q.get("lig"));
            case "vh_tournamentData.php": return tournamentData(p);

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

    // Each player's arena record (wins, losses), the times of their attacks (five in five
    // minutes), when they last attacked each target (once an hour) and when they last called
    // one of these scripts (online for five minutes after).
    final Map<String, int[]> arenaRecord = new HashMap<>();
    final Map<String, java.util.List<Long>> arenaAttacks = new HashMap<>();
    final Map<String, Long> arenaTargets = new HashMap<>();
    final Map<String, Long> arenaSeen = new HashMap<>();
    // The daily tournament runs for two hours from tournamentStart (20:00 UTC).
    public long tournamentStart = java.time.LocalDate.now(java.time.ZoneOffset.UTC).atTime(20, 0)
            .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();

    static int rankValue(Player p, String key) {
        return Integer.parseInt(p.profile.optString(key, "0"));
    }

    /** All players, best first: hackers ("1") by score, arena ("3") by reputation (elo). */
    java.util.List<Player> rankedBy(String coh) {
        String key = coh.equals("1") ? "score" : "elo";
        java.util.List<Player> list = new java.util.ArrayList<>(players.values());
        list.sort(java.util.Comparator.comparingInt((Player o) -> -rankValue(o, key)).thenComparing(o -> o.user));
        return list;
    }

    /** Gold "1", silver "2", bronze "3"; a hacker with no score yet is unranked, "0". */
    static String rankLeague(Player p, String coh) {
        int value = rankValue(p, coh.equals("1") ? "score" : "elo");
        int[] floors = coh.equals("1") ? new int[]{10000, 1000, 1} : new int[]{1200, 1000, 1};
        for (int i = 0; i < floors.length; i++) {
            if (value >= floors[i]) {
                return "" + (i + 1);
            }
        }
        return "0";
    }

    String arenaOnline(Player p) {
        return arenaSeen.getOrDefault(p.user, 0L) > System.currentTimeMillis() - 5 * 60 * 1000 ? "1" : "0";
    }

    int arenaAttacksLeft(Player p) {
        java.util.List<Long> times = arenaAttacks.computeIfAbsent(p.user, k -> new java.util.ArrayList<>());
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
        arenaSeen.put(p.user, System.currentTimeMillis());
        org.json.JSONArray rivals = new org.json.JSONArray();
        for (Player o : rankedBy("3")) {
            if (o != p) {
                int[] record = arenaRecord.computeIfAbsent(o.user, k -> new int[2]);
                rivals.put(new JSONObject().put("username", o.user).put("score", o.profile.getString("score"))
                        .put("elo", o.profile.getString("elo")).put("online", arenaOnline(o))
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
        arenaSeen.put(p.user, now);
        Player rival = null;
        for (Player o : players.values()) {
            if (o != p && o.profile.getString("id").equals(target)) {
                rival = o;
            }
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
        boolean won = rankValue(p, "score") >= rankValue(rival, "score");
        double expected = 1 / (1 + Math.pow(10, (rankValue(rival, "elo") - rankValue(p, "elo")) / 400.0));
        int change = (int) Math.round(32 * (won ? 1 - expected : -expected));
        p.profile.put("elo", "" + (rankValue(p, "elo") + change));
        rival.profile.put("elo", "" + (rankValue(rival, "elo") - change));
        arenaRecord.get(p.user)[won ? 0 : 1]++;
        arenaRecord.computeIfAbsent(rival.user, k -> new int[2])[won ? 1 : 0]++;
        return arenaFigures(p).put("result", won ? "0" : "1").put("winelo", "" + change).toString();
    }

    /** The players of league lig in the hackers ("1") or arena ("3") ranking, and the player's own place. */
    String ranking(Player p, String coh, String lig) throws JSONException {
        arenaSeen.put(p.user, System.currentTimeMillis());
        java.util.List<Player> list = rankedBy(coh);
        org.json.JSONArray rows = new org.json.JSONArray();
        for (Player o : list) {
            if (rankLeague(o, coh).equals(lig)) {
                rows.put(new JSONObject().put("username", o.user).put("score", o.profile.getString("score"))
                        .put("elo", o.profile.getString("elo")).put("online", arenaOnline(o)));
            }
        }
        String mylig = rankLeague(p, coh);
        return new JSONObject().put("rank", mylig.equals("0") ? "-" : "" + (list.indexOf(p) + 1))
                .put("score", p.profile.getString("score")).put("elo", p.profile.getString("elo"))
                .put("coh", coh).put("lig", lig).put("mylig", mylig).put("data", rows).toString();
    }

    /** The running tournament (players ranked by score, minutes left) or the next one's date. */
    String tournamentData(Player p) throws JSONException {
        long now = System.currentTimeMillis();
        arenaSeen.put(p.user, now);
        while (now >= tournamentStart + 2 * 3600 * 1000L) {
            tournamentStart += 24 * 3600 * 1000L;
        }
        java.util.List<Player> list = rankedBy("1");
        org.json.JSONArray rows = new org.json.JSONArray();
        for (Player o : list) {
            rows.put(new JSONObject().put("user", o.user));
        }
        JSONObject reply = new JSONObject().put("data", rows);
        if (now >= tournamentStart) {
            return reply.put("running", "1").put("myrank", "" + (list.indexOf(p) + 1))
                    .put("tleft", (tournamentStart + 2 * 3600 * 1000L - now + 59999) / 60000 + " min").toString();
        }
        return reply.put("running", "0").put("nexttournament", java.time.format.DateTimeFormatter
                .ofPattern("dd.MM.yyyy HH:mm 'UTC'").withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochMilli(tournamentStart))).toString();
    }

    // ---- clusters
}
