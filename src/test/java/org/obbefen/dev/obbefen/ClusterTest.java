package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.GameApiServer;

public class ClusterTest extends ServerTest {

    private static final long TWO_HOURS = 2 * 60 * 60 * 1000;

    // ---- helpers

    private GameApiServer.Player player(String name) throws Exception {
        if (!api.players.containsKey(name)) {
            api.register(name, "secret1", name + "@mail.example");
        }
        return api.players.get(name);
    }

    /** A cluster made and filled through the stand-in's own handlers. */
    private GameApiServer.Cluster cluster(String name, String tag, String leader, String... members) throws Exception {
        api.clusterAdd(player(leader), name, tag);
        for (String member : members) {
            api.clusterJoin(player(member), name);
            api.clusterDecision(player(leader), "1", player(member).profile.getString("id"));
        }
        return api.clusterOf(leader);
    }

    private static void settle(Activity screen, int panel) {
        waitFor(() -> screen.findViewById(panel).getVisibility() == View.GONE);
    }

    /** ClusterActivity as the home screen's Cluster button opens it, loaded. */
    private ClusterActivity openCluster() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCluster).performClick();
        ClusterActivity screen = next(main, ClusterActivity.class);
        settle(screen, R.id.loadingPanel88);
        return screen;
    }

    private <T extends Activity> T openFromCluster(int link, Class<T> screenClass, int panel) {
        ClusterActivity cluster = openCluster();
        cluster.findViewById(link).performClick();
        T screen = next(cluster, screenClass);
        if (panel != 0) {
            settle(screen, panel);
        }
        return screen;
    }

    private ClusterMemberActivity openMembers() {
        return openFromCluster(R.id.lytShowMembers, ClusterMemberActivity.class, R.id.loadingPanel909);
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Taps the view and waits for the toast that answers it. */
    private static String toast(Activity screen, int id) {
        int count = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > count);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses the button of the latest dialog that shows this label and waits for its toast. */
    private static String answer(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int count = ShadowToast.shownToastCount();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button.getText().toString().equals(label)) {
                button.performClick();
            }
        }
        waitFor(() -> ShadowToast.shownToastCount() > count);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void tapRow(Activity screen, int list, int row) {
        ListView listView = (ListView) screen.findViewById(list);
        listView.performItemClick(null, row, 0);
    }

    private static String row(Activity screen, int list, int row, int id) {
        ListView listView = (ListView) screen.findViewById(list);
        return text(listView.getAdapter().getView(row, null, listView), id);
    }

    // ---- ClusterActivity

    @Test
    public void withoutAClusterTheFormsShowAndACreatedClusterShowsItsData() throws Exception {
        loggedIn("neo");
        ClusterActivity screen = openCluster();
        assertEquals(View.VISIBLE, shown(screen, R.id.layNewCluster));
        assertEquals(View.GONE, shown(screen, R.id.layGotCluster));
        type(screen, R.id.txtNewClusterName, "Zion Hackers");
        type(screen, R.id.txtNewClusterTag, "ZH");
        assertEquals(screen.getString(R.string.cluster_created), toast(screen, R.id.btnCreateCluster));
        settle(screen, R.id.loadingPanel88);
        assertEquals(View.VISIBLE, shown(screen, R.id.layGotCluster));
        assertEquals(View.GONE, shown(screen, R.id.layNewCluster));
        assertEquals("ZH / Zion Hackers", text(screen, R.id.txtCName));
        assertEquals("neo", text(screen, R.id.txtCLeader));
        assertEquals("1/10", text(screen, R.id.txtCMembers));
        assertEquals(View.VISIBLE, shown(screen, R.id.txtDDOSREADY));
        assertEquals("3000", api.players.get("neo").profile.getString("money"));
    }

    @Test
    public void creatingRefusesTakenNamesAndTagsBadTagsAnEmptyPurseAndAMember() throws Exception {
        cluster("Zion", "ZN", "morpheus");
        GameApiServer.Player neo = loggedIn("neo");
        ClusterActivity screen = openCluster();
        String[][] tries = {{"zion", "AB"}, {"Matrix", "zn"}, {"Matrix", "Z"}, {"Matrix", "MX"}, {"Matrix", "MX"}, {"Other", "OT"}};
        int[] answers = {R.string.cluster_name_inuse, R.string.clan_tag_inuse, R.string.error_cluster_data,
                R.string.not_enough_money, R.string.cluster_created, R.string.cluster_already_member};
        for (int i = 0; i < tries.length; i++) {
            neo.profile.put("money", i == 3 ? "1999" : "2000");
            type(screen, R.id.txtNewClusterName, tries[i][0]);
            type(screen, R.id.txtNewClusterTag, tries[i][1]);
            assertEquals(screen.getString(answers[i]), toast(screen, R.id.btnCreateCluster));
            settle(screen, R.id.loadingPanel88);
        }
        assertEquals(2, api.clusters.size());
        // an empty field sends nothing
        type(screen, R.id.txtNewClusterTag, "");
        screen.findViewById(R.id.btnCreateCluster).performClick();
        assertEquals(View.GONE, shown(screen, R.id.loadingPanel88));
    }

    @Test
    public void askingToJoinPutsTheRequestOnTheCluster() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus");
        loggedIn("neo");
        ClusterActivity screen = openCluster();
        type(screen, R.id.txtRequestThisCluster, "Zion");
        assertEquals(screen.getString(R.string.cluster_request_sent), toast(screen, R.id.btnRequestJoin));
        assertEquals("[neo]", zion.requests.toString());
    }

    @Test
    public void joinRequestsAnswerUnknownRepeatedAndFullClusters() throws Exception {
        cluster("Zion", "ZN", "morpheus");
        cluster("Logos", "LG", "niobe").maxMember = 1;
        loggedIn("neo");
        ClusterActivity screen = openCluster();
        String[] names = {"Atlantis", "zion", "Zion", "Logos"};
        int[] answers = {R.string.cluster_not_found, R.string.cluster_request_sent,
                R.string.cluster_already_sent_request, R.string.cluster_full};
        for (int i = 0; i < names.length; i++) {
            type(screen, R.id.txtRequestThisCluster, names[i]);
            assertEquals(screen.getString(answers[i]), toast(screen, R.id.btnRequestJoin));
        }
    }

    @Test
    public void leavingAfterYesShowsTheFormsAndBarsJoiningFor12Hours() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo");
        loggedIn("neo");
        ClusterActivity screen = openCluster();
        screen.findViewById(R.id.btnClusterLeave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertSame(zion, api.clusterOf("neo"));
        screen.findViewById(R.id.btnClusterLeave).performClick();
        assertEquals(screen.getString(R.string.cluster_left), answer("Yes"));
        assertEquals(View.VISIBLE, shown(screen, R.id.layNewCluster));
        assertEquals("[morpheus]", zion.positions.keySet().toString());
        type(screen, R.id.txtRequestThisCluster, "Zion");
        assertEquals("You are banned from joining a cluster. Please try again later!", toast(screen, R.id.btnRequestJoin));
    }

    @Test
    public void aSentMessageShowsAndARefreshBringsTheOthers() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo");
        zion.messages.add(0, new String[]{"morpheus", "welcome"});
        loggedIn("neo");
        ClusterActivity screen = openCluster();
        assertEquals("\nmorpheus: welcome", text(screen, R.id.txtCMessages));
        type(screen, R.id.txtClusterMessage, "hello all");
        screen.findViewById(R.id.btnMsgSend).performClick();
        settle(screen, R.id.loadingPanel88);
        assertEquals("\nmorpheus: welcome\nneo: hello all", text(screen, R.id.txtCMessages));
        zion.messages.add(0, new String[]{"morpheus", "hi neo"});
        screen.findViewById(R.id.btnReloadCluster).performClick();
        settle(screen, R.id.loadingPanel88);
        assertEquals("\nmorpheus: welcome\nneo: hello all\nmorpheus: hi neo", text(screen, R.id.txtCMessages));
    }

    @Test
    public void messagesNeedTwoTo120PlainCharacters() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo");
        loggedIn("neo");
        ClusterActivity screen = openCluster();
        for (String message : new String[]{"a", new String(new char[121]).replace('\0', 'a')}) {
            type(screen, R.id.txtClusterMessage, message);
            screen.findViewById(R.id.btnMsgSend).performClick();
            assertEquals("Min 2, max 120 characters!", ShadowToast.getTextOfLatestToast());
        }
        type(screen, R.id.txtClusterMessage, "rm -rf /");
        assertEquals("Try again: no special chars! [a-z, 0-9]", toast(screen, R.id.btnMsgSend));
        assertEquals(0, zion.messages.size());
    }

    @Test
    public void theClusterScreenShowsReadyBlockedAndCooldown() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus");
        GameApiServer.Cluster logos = cluster("Logos", "LG", "niobe");
        loggedIn("morpheus");
        ClusterActivity screen = openCluster();
        assertEquals(View.VISIBLE, shown(screen, R.id.txtDDOSREADY));
        logos.target = zion;
        logos.ddosStarted = System.currentTimeMillis();
        screen.findViewById(R.id.btnReloadCluster).performClick();
        settle(screen, R.id.loadingPanel88);
        assertEquals(View.GONE, shown(screen, R.id.txtDDOSREADY));
        assertEquals("Under DDoS attack by LG", text(screen, R.id.txtBLOCKED));
        logos.ddosStarted = 0;
        zion.ddosStarted = System.currentTimeMillis() - TWO_HOURS;
        screen.findViewById(R.id.btnReloadCluster).performClick();
        settle(screen, R.id.loadingPanel88);
        assertEquals(View.GONE, shown(screen, R.id.txtBLOCKED));
        assertEquals(View.VISIBLE, shown(screen, R.id.txtDDOSCOOLDOWN));
        assertTrue(text(screen, R.id.txtDDOSCOOLDOWN).startsWith("Next DDoS in 21:59:"));
    }

    @Test
    public void theClusterScreenOpensMembersRequestsSystemAndAttackCenter() throws Exception {
        cluster("Zion", "ZN", "morpheus");
        loggedIn("morpheus");
        ClusterActivity screen = openCluster();
        int[] links = {R.id.lytShowMembers, R.id.lytShowRequests, R.id.lytShowSystem, R.id.lytShowAttacks};
        Class<?>[] screens = {ClusterMemberActivity.class, ClusterRequestsActivity.class, ClusterSystem.class, ClusterAttackCenter.class};
        for (int i = 0; i < links.length; i++) {
            screen.findViewById(links[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ---- ClusterMemberActivity

    @Test
    public void membersShowWithTheirPositionsAndAPlainMemberGetsNoSlotButton() throws Exception {
        cluster("Zion", "ZN", "morpheus", "neo", "trinity").positions.put("trinity", "2");
        loggedIn("neo");
        ClusterMemberActivity screen = openMembers();
        assertEquals(3, ((ListView) screen.findViewById(R.id.list88)).getAdapter().getCount());
        assertEquals("morpheus", row(screen, R.id.list88, 0, R.id.txtUserName));
        assertEquals("(Leader)", row(screen, R.id.list88, 0, R.id.txtUserPosition));
        assertEquals("(Member)", row(screen, R.id.list88, 1, R.id.txtUserPosition));
        assertEquals("(Co-Leader)", row(screen, R.id.list88, 2, R.id.txtUserPosition));
        assertEquals("Rep.: 1.000", row(screen, R.id.list88, 2, R.id.txtUserRep));
        assertEquals(View.GONE, shown(screen, R.id.btnAddSlot));
        assertEquals(View.GONE, shown(screen, R.id.lytClaim));
        assertEquals("NOT ready! You need at least 4 members.", text(screen, R.id.txtDailyBonusStatus));
    }

    @Test
    public void aLeaderAddsASlotFromTheClusterBank() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus");
        zion.money = 150000;
        loggedIn("morpheus");
        ClusterMemberActivity screen = openMembers();
        assertEquals("Max members increased successfully.", toast(screen, R.id.btnAddSlot));
        assertEquals(11, zion.maxMember);
        assertEquals(50000, zion.money);
    }

    @Test
    public void theLeaderPromotesAndDemotesAMember() throws Exception {
        cluster("Zion", "ZN", "morpheus", "neo");
        loggedIn("morpheus");
        ClusterMemberActivity screen = openMembers();
        tapRow(screen, R.id.list88, 1);
        assertEquals("Member successfuly promoted.", answer("PROMOTE"));
        settle(screen, R.id.loadingPanel909);
        assertEquals("(Co-Leader)", row(screen, R.id.list88, 1, R.id.txtUserPosition));
        tapRow(screen, R.id.list88, 1);
        assertEquals("Member successfully demoted.", answer("DEMOTE"));
        settle(screen, R.id.loadingPanel909);
        assertEquals("(Member)", row(screen, R.id.list88, 1, R.id.txtUserPosition));
    }

    @Test
    public void theLeaderHandsLeadershipToACoLeader() throws Exception {
        cluster("Zion", "ZN", "morpheus", "neo").positions.put("neo", "2");
        loggedIn("morpheus");
        ClusterMemberActivity screen = openMembers();
        tapRow(screen, R.id.list88, 1);
        assertEquals("Leadership transferred successfuly", answer("TRANSFER LEADERSHIP"));
        settle(screen, R.id.loadingPanel909);
        assertEquals("(Co-Leader)", row(screen, R.id.list88, 0, R.id.txtUserPosition));
        assertEquals("(Leader)", row(screen, R.id.list88, 1, R.id.txtUserPosition));
    }

    @Test
    public void aCoLeaderKicksAMemberButNotTheLeader() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo", "trinity");
        zion.positions.put("neo", "2");
        loggedIn("neo");
        ClusterMemberActivity screen = openMembers();
        tapRow(screen, R.id.list88, 2);
        assertEquals(screen.getString(R.string.cluster_member_kicked), answer("Kick"));
        settle(screen, R.id.loadingPanel909);
        assertEquals(2, ((ListView) screen.findViewById(R.id.list88)).getAdapter().getCount());
        assertEquals(null, api.clusterOf("trinity"));
        tapRow(screen, R.id.list88, 0);
        assertEquals("You cant kick the leader!", answer("Kick"));
    }

    @Test
    public void aMemberClaimsTheLeadershipOfALeaderlessCluster() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo");
        loggedIn("morpheus");
        ClusterActivity leader = openCluster();
        leader.findViewById(R.id.btnClusterLeave).performClick();
        answer("Yes");
        loggedIn("neo");
        ClusterMemberActivity screen = openMembers();
        assertEquals(View.VISIBLE, shown(screen, R.id.lytClaim));
        assertEquals("Success! You are the leader now.", toast(screen, R.id.btnClaimLeader));
        settle(screen, R.id.loadingPanel909);
        assertEquals("(Leader)", row(screen, R.id.list88, 0, R.id.txtUserPosition));
        assertEquals("0", zion.positions.get("neo"));
    }

    @Test
    public void fourActiveMembersClaimTheDailyBonus() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo", "trinity", "tank");
        loggedIn("neo");
        ClusterMemberActivity screen = openMembers();
        assertEquals("Ready! Press CLAIM.", text(screen, R.id.txtDailyBonusStatus));
        assertEquals(screen.getString(R.string.cluster_bonus_claimed), toast(screen, R.id.btnClaimBonus));
        settle(screen, R.id.loadingPanel909);
        assertEquals(View.GONE, shown(screen, R.id.btnClaimBonus));
        assertTrue(text(screen, R.id.txtDailyBonusStatus).startsWith("Claimed! Next claim possible in: 23:59:"));
        assertEquals(20000, zion.money);
    }

    @Test
    public void memberScreenRulesSlotsAndBonus() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo", "trinity", "tank");
        api.seen.remove("trinity");
        api.seen.remove("tank");
        loggedIn("morpheus");
        ClusterMemberActivity screen = openMembers();
        assertEquals("NOT ready! 2 were online.", text(screen, R.id.txtDailyBonusStatus));
        assertEquals(View.GONE, shown(screen, R.id.btnClaimBonus));
        assertEquals("Not enough money on cluster bank!", toast(screen, R.id.btnAddSlot));
        zion.maxMember = 20;
        zion.money = 1000000;
        assertEquals("Clusterslots already on max. level! (20)", toast(screen, R.id.btnAddSlot));
        assertEquals(1000000, zion.money);
    }

    // ---- ClusterRequestsActivity

    @Test
    public void theLeaderAcceptsAJoinRequest() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus");
        api.clusterJoin(player("neo"), "Zion");
        loggedIn("morpheus");
        ClusterRequestsActivity screen = openFromCluster(R.id.lytShowRequests, ClusterRequestsActivity.class, R.id.loadingPanel919);
        assertEquals("neo", row(screen, R.id.list606, 0, R.id.txtRUser));
        assertEquals("1000", row(screen, R.id.list606, 0, R.id.txtRElo));
        tapRow(screen, R.id.list606, 0);
        assertEquals(screen.getString(R.string.request_was_accepted), answer("Accept"));
        settle(screen, R.id.loadingPanel919);
        assertEquals(View.VISIBLE, shown(screen, R.id.rltNoRequests));
        assertSame(zion, api.clusterOf("neo"));
    }

    @Test
    public void decisionsRejectAndRefuseTakenUsersAndFullClusters() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "niobe");
        cluster("Logos", "LG", "ghost", "smith");
        for (String name : new String[]{"neo", "smith", "oracle"}) {
            api.clusterJoin(player(name), "Zion");
        }
        zion.maxMember = 2;
        loggedIn("morpheus");
        ClusterRequestsActivity screen = openFromCluster(R.id.lytShowRequests, ClusterRequestsActivity.class, R.id.loadingPanel919);
        String[] labels = {"Reject", "Accept", "Accept"};
        String[] answers = {screen.getString(R.string.request_rejected), "This user already joined another cluster.",
                screen.getString(R.string.cluster_full)};
        for (int i = 0; i < labels.length; i++) {
            tapRow(screen, R.id.list606, 0);
            assertEquals(answers[i], answer(labels[i]));
            settle(screen, R.id.loadingPanel919);
        }
        assertEquals("[oracle]", zion.requests.toString());
        // a plain member sees the list without actions
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        loggedIn("niobe");
        ClusterRequestsActivity member = openFromCluster(R.id.lytShowRequests, ClusterRequestsActivity.class, R.id.loadingPanel919);
        tapRow(member, R.id.list606, 0);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- ClusterSystem

    @Test
    public void theSystemShowsLevelsAndUpgradesByOneOrTen() throws Exception {
        cluster("Zion", "ZN", "morpheus").money = 100000;
        loggedIn("morpheus");
        ClusterSystem screen = openFromCluster(R.id.lytShowSystem, ClusterSystem.class, R.id.loadingPanel0900);
        assertEquals("Network Level: 1", text(screen, R.id.txtNetworkLevel));
        assertEquals("$100.000", text(screen, R.id.txtClusterBank));
        assertEquals("$55.000", text(screen, R.id.txtNetworkCost10));
        assertEquals("Network was upgraded successfuly.", toast(screen, R.id.btnUpNetwork1));
        assertEquals("Network Level: 2", text(screen, R.id.txtNetworkLevel));
        assertEquals("$2.000", text(screen, R.id.txtNetworkCost1));
        assertEquals("DDoS Protection was upgraded successfuly.", toast(screen, R.id.btnUpDDoS10));
        assertEquals("DDoS Protection Level: 11", text(screen, R.id.txtDDoSLevel));
        assertEquals("$44.000", text(screen, R.id.txtClusterBank));
        assertEquals("$11.000", text(screen, R.id.txtDDoSCost1));
    }

    @Test
    public void upgradesNeedTheMoneyAndACoLeader() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo");
        zion.money = 1000;
        loggedIn("morpheus");
        ClusterSystem screen = openFromCluster(R.id.lytShowSystem, ClusterSystem.class, R.id.loadingPanel0900);
        assertEquals("Not enough money.", toast(screen, R.id.btnUpNetwork10));
        loggedIn("neo");
        screen = openFromCluster(R.id.lytShowSystem, ClusterSystem.class, R.id.loadingPanel0900);
        assertEquals("Upgrade failed! Permission denied. You need to be a (Co-)Leader.", toast(screen, R.id.btnUpNetwork1));
        assertEquals(1, zion.network);
        assertEquals(1000, zion.money);
    }

    // ---- ClusterAttackCenter

    private ClusterAttackCenter openAttackCenter() {
        return openFromCluster(R.id.lytShowAttacks, ClusterAttackCenter.class, 0);
    }

    private static void scan(ClusterAttackCenter screen, String tag) {
        screen.findViewById(R.id.lytClusterInfo).setVisibility(View.GONE);
        type(screen, R.id.txtTargetTag, tag);
        screen.findViewById(R.id.btnSearchTag).performClick();
        waitFor(() -> shown(screen, R.id.lytClusterInfo) == View.VISIBLE);
    }

    @Test
    public void aScannedClusterIsAttackedAndTheAttackShowsOnTheNextVisit() throws Exception {
        cluster("Zion", "ZN", "morpheus");
        cluster("Logos", "LG", "niobe").money = 50000;
        loggedIn("morpheus");
        ClusterAttackCenter screen = openAttackCenter();
        scan(screen, "lg");
        assertEquals("Logos", text(screen, R.id.txtCName));
        assertEquals("1/10", text(screen, R.id.txtCMembers));
        assertEquals("50%", text(screen, R.id.txtCSuccess));
        assertEquals("Success! DDoS Attack is running.", toast(screen, R.id.btnStartDDoS));
        assertEquals(View.VISIBLE, shown(screen, R.id.lytDDoSActive));
        assertEquals("5000", text(screen, R.id.txtDTStolen));
        ClusterAttackCenter again = openAttackCenter();
        waitFor(() -> shown(again, R.id.lytDDoSActive) == View.VISIBLE);
        assertEquals("Logos (LG)", text(again, R.id.txtDTName));
    }

    @Test
    public void scansAndAttacksAnswerWithTheirCodes() throws Exception {
        GameApiServer.Cluster zion = cluster("Zion", "ZN", "morpheus", "neo");
        GameApiServer.Cluster logos = cluster("Logos", "LG", "niobe");
        GameApiServer.Cluster nebu = cluster("Nebuchadnezzar", "NB", "tank");
        loggedIn("neo");
        ClusterAttackCenter screen = openAttackCenter();
        type(screen, R.id.txtTargetTag, "L");
        screen.findViewById(R.id.btnSearchTag).performClick();
        assertEquals("Please enter a valid Cluster Tag.", ShadowToast.getTextOfLatestToast());
        String[] tags = {"XX", "zn"};
        String[] answers = {"Cluster not found.", "That is your own cluster."};
        for (int i = 0; i < tags.length; i++) {
            type(screen, R.id.txtTargetTag, tags[i]);
            assertEquals(answers[i], toast(screen, R.id.btnSearchTag));
        }
        scan(screen, "LG");
        assertEquals("Permission denied. You need to be a (Co-)Leader.", toast(screen, R.id.btnStartDDoS));

        loggedIn("morpheus");
        ClusterAttackCenter leader = openAttackCenter();
        logos.ddos = 2;
        scan(leader, "LG");
        assertEquals("33%", text(leader, R.id.txtCSuccess));
        assertEquals("DDoS Attack blocked!", toast(leader, R.id.btnStartDDoS));
        assertEquals("You already tried to attack this Cluster! Try again later.", toast(leader, R.id.btnStartDDoS));
        scan(leader, "NB");
        logos.target = nebu;
        logos.ddosStarted = System.currentTimeMillis();
        assertEquals("This target is already under attack!", toast(leader, R.id.btnStartDDoS));
        zion.ddosStarted = System.currentTimeMillis() - TWO_HOURS;
        assertEquals("DDoS is on cooldown. Try again later!", toast(leader, R.id.btnStartDDoS));
        zion.ddosStarted = System.currentTimeMillis();
        assertEquals("Your Cluster is already running a DDoS Attack!", toast(leader, R.id.btnStartDDoS));
        assertEquals(1000, zion.elo);
    }

    // ---- RankingActivity

    @Test
    public void theClusterRankingListsTheGoldLeague() throws Exception {
        cluster("Zion", "ZN", "morpheus");
        cluster("Logos", "LG", "niobe").elo = 1200;
        loggedIn("morpheus");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnRanking).performClick();
        RankingActivity screen = next(main, RankingActivity.class);
        settle(screen, R.id.loadingPanel22);
        screen.findViewById(R.id.chkClusters).performClick();
        screen.findViewById(R.id.btnGold).performClick();
        settle(screen, R.id.loadingPanel22);
        assertEquals("Top Clusters (Gold)", text(screen, R.id.txtWhatList));
        assertEquals("[LG] Logos", row(screen, R.id.list22, 0, R.id.txtAUser));
        assertEquals("[ZN] Zion", row(screen, R.id.list22, 1, R.id.txtAUser));
        assertEquals("2 (Gold).", text(screen, R.id.txtYourRank));
        assertEquals("0 / 1.000 / 1.000", text(screen, R.id.txtYourScore));
    }
}
