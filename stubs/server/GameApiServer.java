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

    /** A cluster: its members (player name to position: "0" leader, "1" member, "2" co-leader) and what it owns. */
    public static class Cluster {
        public String name, tag;
        public long money, elo = 1000, ddosStarted, bonusClaimed, reward;
        public int maxMember = 10, network = 1, ddos = 1;
        public final Map<String, String> positions = new java.util.LinkedHashMap<>();
        public final java.util.List<String> requests = new java.util.ArrayList<>();
        // {from, message}, newest first
        public final java.util.List<String[]> messages = new java.util.ArrayList<>();
        // the cluster this one attacked last, and when each tag blocked an attack of this one
        public Cluster target;
        public final Map<String, Long> blockedAt = new HashMap<>();
    }

    static final long CLUSTER_HOUR = 60 * 60 * 1000, CLUSTER_DAY = 24 * CLUSTER_HOUR;
    static final long CLUSTER_PRICE = 2000, BONUS_PER_MEMBER = 5000, DDOS_TIME = CLUSTER_HOUR;
    public final java.util.List<Cluster> clusters = new java.util.ArrayList<>();
    // by player name: the player's cluster, when the player left one, when the player last called a cluster script
    public final Map<String, Cluster> clusterOf = new HashMap<>();
    public final Map<String, Long> clusterLeft = new HashMap<>(), clusterSeen = new HashMap<>();

    Cluster myCluster(Player p) {
        clusterSeen.put(p.user, System.currentTimeMillis());
        return clusterOf.get(p.user);
    }

    Cluster clusterCalled(String name, boolean byTag) {
        for (Cluster c : clusters) {
            if ((byTag ? c.tag : c.name).equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    Player clusterPlayerWithId(String id) throws JSONException {
        for (Player u : players.values()) {
            if (u.profile.getString("id").equals(id)) {
                return u;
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
            score += Long.parseLong(players.get(member).profile.getString("score"));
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
        org.json.JSONArray messages = new org.json.JSONArray();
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
        long money = Long.parseLong(p.profile.getString("money"));
        if (money < CLUSTER_PRICE) {
            return "7";
        }
        p.profile.put("money", "" + (money - CLUSTER_PRICE));
        Cluster c = new Cluster();
        c.name = name;
        c.tag = tag;
        c.positions.put(p.user, "0");
        clusters.add(c);
        clusterOf.put(p.user, c);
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
        clusterOf.remove(p.user);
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
            if (clusterSeen.containsKey(member) && now - clusterSeen.get(member) < CLUSTER_DAY) {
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

    String clusterMembers(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null) {
            return "1";
        }
        org.json.JSONArray users = new org.json.JSONArray();
        for (Map.Entry<String, String> m : c.positions.entrySet()) {
            JSONObject profile = players.get(m.getKey()).profile;
            Long seen = clusterSeen.get(m.getKey());
            users.put(new JSONObject().put("username", m.getKey()).put("userelo", profile.getString("elo"))
                    .put("userscore", profile.getString("score")).put("userposition", m.getValue())
                    .put("userlastactive", seen == null ? "never" : clusterTime(System.currentTimeMillis() - seen) + " ago")
                    .put("userla", "" + (seen == null ? 0 : seen / 1000)).put("userid", profile.getString("id")));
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
        Player u = clusterPlayerWithId(uid);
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
        Player u = clusterPlayerWithId(uid);
        if (c == null || !"0".equals(c.positions.get(p.user)) || u == null || !"2".equals(c.positions.get(u.user))) {
            return "1";
        }
        c.positions.put(u.user, "0");
        c.positions.put(p.user, "2");
        return "0";
    }

    String clusterKick(Player p, String uid) throws JSONException {
        Cluster c = myCluster(p);
        Player u = clusterPlayerWithId(uid);
        if (!managesCluster(c, p) || u == null || !c.positions.containsKey(u.user)) {
            return "1";
        }
        if (c.positions.get(u.user).equals("0")) {
            return "4";
        }
        c.positions.remove(u.user);
        clusterOf.remove(u.user);
        return "0";
    }

    String clusterClaim(Player p) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null || c.positions.containsValue("0")) {
            return new JSONObject().put("result", "1").toString();
        }
        c.positions.put(p.user, "0");
        return new JSONObject().put("result", "0").toString();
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
        org.json.JSONArray requests = new org.json.JSONArray();
        for (String name : c.requests) {
            JSONObject profile = players.get(name).profile;
            requests.put(new JSONObject().put("username", name).put("userelo", profile.getString("elo"))
                    .put("userscore", profile.getString("score")).put("userid", profile.getString("id")));
        }
        return new JSONObject().put("got", requests.length() > 0 ? "1" : "0")
                .put("myposition", c.positions.get(p.user)).put("requests", requests).toString();
    }

    public String clusterDecision(Player p, String decision, String uid) throws JSONException {
        Cluster c = myCluster(p);
        Player u = clusterPlayerWithId(uid);
        if (!managesCluster(c, p) || u == null || !c.requests.contains(u.user)) {
            return "12";
        }
        if (decision.equals("0")) {
            c.requests.remove(u.user);
            return "5";
        }
        if (clusterOf.containsKey(u.user)) {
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
        clusterOf.put(u.user, c);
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
        return c == null ? new JSONObject().put("result", "1").toString() : clusterSystemReply(c).toString();
    }

    String upgradeCluster(Player p, String what, String cnt) throws JSONException {
        Cluster c = myCluster(p);
        if (c == null || !what.matches("[12]") || !cnt.matches("1|10")) {
            return new JSONObject().put("result", "1").toString();
        }
        if (!managesCluster(c, p)) {
            return new JSONObject().put("result", "3").toString();
        }
        int count = Integer.parseInt(cnt);
        long price = clusterUpgradePrice(what.equals("1") ? c.network : c.ddos, count);
        if (c.money < price) {
            return new JSONObject().put("result", "2").toString();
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
            return new JSONObject().put("result", "1").toString();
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
        return new JSONObject().put("result", result).toString();
    }

    /** Clusters by score and elo, ten to a league: 1 gold, 2 silver, 3 bronze. */
    String clusterRanking(Player p, String league) throws JSONException {
        Cluster mine = myCluster(p);
        java.util.List<Cluster> ranked = new java.util.ArrayList<>(clusters);
        Map<Cluster, Long> total = new HashMap<>();
        for (Cluster c : ranked) {
            total.put(c, clusterScore(c) + c.elo);
        }
        ranked.sort((a, b) -> Long.compare(total.get(b), total.get(a)));
        org.json.JSONArray data = new org.json.JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            Cluster c = ranked.get(i);
            boolean online = false;
            for (String member : c.positions.keySet()) {
                online |= clusterSeen.containsKey(member) && System.currentTimeMillis() - clusterSeen.get(member) < 10 * 60 * 1000;
            }
            if (("" + Math.min(i / 10 + 1, 3)).equals(league)) {
                data.put(new JSONObject().put("username", "[" + c.tag + "] " + c.name).put("score", "" + clusterScore(c))
                        .put("elo", "" + c.elo).put("online", online ? "1" : "0"));
            }
        }
        int rank = ranked.indexOf(mine);
        return new JSONObject().put("coh", "2").put("lig", league).put("data", data)
                .put("rank", mine == null ? "-" : "" + (rank + 1)).put("mylig", mine == null ? "0" : "" + Math.min(rank / 10 + 1, 3))
                .put("score", mine == null ? "0" : "" + clusterScore(mine)).put("elo", mine == null ? "0" : "" + mine.elo).toString();
    }
}
