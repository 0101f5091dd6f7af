package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.GameApiServer;

/** The player's own screens: mails, dailys, bonus packages and HighLow. */
public class PlayerOwnScreensTest extends ServerTest {

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitForGone(Activity activity, int loadingPanel) {
        waitFor(() -> !shown(activity, loadingPanel));
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static SharedPreferences login() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
    }

    private static String saved(String key) {
        return login().getString(key, null);
    }

    /** Sets a profile value on the server and in the saved login, as a fresh login would. */
    private static void own(GameApiServer.Player player, String key, String value) throws Exception {
        player.profile.put(key, value);
        login().edit().putString(key, value).commit();
    }

    /** Hands the stand-in's draws out in this order. */
    private static Random draws(int... values) {
        return new Random() {
            int next;

            @Override
            public int nextInt(int bound) {
                return values[next++];
            }
        };
    }

    private static int card(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** An unread mail's row is set on its own colour. */
    private static boolean unread(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).getBackground() != null;
    }

    // ---- mails

    @Test
    public void mailListMarksUnreadAndReadingOneShowsIt() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        api.register("trinity", "secret1", "trinity@zion.example");
        api.sendMail("trinity", "neo", "Meet me", "At the phone booth.");
        api.sendMail("trinity", "neo", "Later", "Never mind.");
        MailsActivity mails = open(MailsActivity.class, R.id.btnMails);
        waitForGone(mails, R.id.loadingPanel1);
        ListView list = mails.findViewById(R.id.list3);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Meet me", list.getAdapter().getItem(1));
        assertTrue(unread(list, 1));

        list.performItemClick(null, 1, 0);
        waitFor(() -> text(mails, R.id.txtMailFeld).equals("At the phone booth."));
        assertEquals("trinity", text(mails, R.id.txtFrom));
        assertEquals("Meet me", text(mails, R.id.txtSubject));
        long sent = Long.parseLong(api.mails.get("neo").get(0).getString("time"));
        assertEquals(new SimpleDateFormat("dd.MM. / HH:mm").format(new Date(sent * 1000)), text(mails, R.id.txtTime));
        assertFalse(unread(list, 1));
        assertEquals("1", neo.profile.getString("urmail"));

        MailsActivity again = open(MailsActivity.class, R.id.btnMails);
        waitForGone(again, R.id.loadingPanel1);
        ListView reloaded = again.findViewById(R.id.list3);
        assertTrue(unread(reloaded, 0));
        assertFalse(unread(reloaded, 1));
    }

    @Test
    public void emptyMailboxSaysSo() throws Exception {
        loggedIn("neo");
        MailsActivity mails = open(MailsActivity.class, R.id.btnMails);
        waitForToast(mails.getString(R.string.no_mails));
        assertEquals(null, ((ListView) mails.findViewById(R.id.list3)).getAdapter());
    }

    // ---- dailys

    @Test
    public void dailysShowProgressAndClaimAReachedReward() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        api.daily("neo").put("scans", "12");
        DailysActivity dailys = open(DailysActivity.class, R.id.btnDailys);
        waitForGone(dailys, R.id.loadingPanel120);
        assertEquals("1/1", text(dailys, R.id.txtProgLogin));
        assertEquals("10/10", text(dailys, R.id.txtProgScan10));
        assertEquals("12/50", text(dailys, R.id.txtProgScan50));
        assertEquals("0/10", text(dailys, R.id.txtProgTransfer10));
        assertTrue(text(dailys, R.id.txtResetTime).startsWith("Reset in "));
        assertTrue(shown(dailys, R.id.btnC1) && shown(dailys, R.id.btnC2));
        assertFalse(shown(dailys, R.id.btnC3) || shown(dailys, R.id.btnC4));

        tap(dailys, R.id.btnC2);
        waitForToast("Reward received successfuly.");
        assertTrue(shown(dailys, R.id.txtC2) && !shown(dailys, R.id.btnC2));
        assertEquals("2", neo.profile.getString("bonus"));

        DailysActivity again = open(DailysActivity.class, R.id.btnDailys);
        waitForGone(again, R.id.loadingPanel120);
        assertTrue(shown(again, R.id.txtC2) && !shown(again, R.id.btnC2));
        assertTrue(shown(again, R.id.btnC1));
    }

    @Test
    public void createdMissionIsListedAndItsRowCopiesTheTarget() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        neo.profile.put("score", "80000");
        api.register("smith", "secret1", "smith@matrix.example");
        String target = api.players.get("smith").profile.getString("ip");
        DailysActivity dailys = open(DailysActivity.class, R.id.btnDailys);
        waitForGone(dailys, R.id.loadingPanel120);
        tap(dailys, R.id.btnAddMission);
        assertTrue(shown(dailys, R.id.rltAddMission));
        type(dailys, R.id.txtMissionTarget, target);
        type(dailys, R.id.txtMissionReward2, "100");
        tap(dailys, R.id.chkAnon);
        tap(dailys, R.id.btnCreateMission);
        waitForToast("Mission created successfuly.");
        assertEquals("900", neo.profile.getString("netcoins"));

        DailysActivity again = open(DailysActivity.class, R.id.btnDailys);
        waitForGone(again, R.id.loadingPanel120);
        ListView list = again.findViewById(R.id.listUIM);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(target, ((TextView) row.findViewById(R.id.txtMTarget)).getText().toString());
        assertEquals("100", ((TextView) row.findViewById(R.id.txtMReward)).getText().toString());
        assertEquals("Anonymous", ((TextView) row.findViewById(R.id.txtMCreator)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals(target + " copied to clipboard.", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(target, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void missionFormAndServerRefusals() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        api.register("smith", "secret1", "smith@matrix.example");
        String target = api.players.get("smith").profile.getString("ip");
        DailysActivity dailys = open(DailysActivity.class, R.id.btnDailys);
        waitForGone(dailys, R.id.loadingPanel120);
        String[][] tries = {
                {"1.2.3", "100", "Please enter a valid Target and Reward!"},
                {target, "5", "Please enter a valid Target and Reward!"},
                {target, "100", "You need a score of at least 80k to create missions."},
                {"203.0.113.9", "100", "Target not found!"},
                {target, "5000", "Reward too high! Min. 50, max. 1000!"},
                {target, "1000", "Not enough NetCoins!"},
                {target, "50", "Mission created successfuly."},
                {target, "60", "Target is already on mission list."}};
        for (String[] attempt : tries) {
            if (attempt[2].startsWith("Target not")) {
                neo.profile.put("score", "80000");
            }
            if (attempt[2].startsWith("Not enough")) {
                neo.profile.put("netcoins", "999");
            }
            ShadowToast.reset();
            type(dailys, R.id.txtMissionTarget, attempt[0]);
            type(dailys, R.id.txtMissionReward2, attempt[1]);
            tap(dailys, R.id.btnCreateMission);
            waitForToast(attempt[2]);
        }
        assertEquals(1, api.missions.size());
        assertEquals("neo", api.missions.get(0).getString("creator"));
    }

    // ---- bonus box

    @Test
    public void buyingPackagesAfterYes() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        own(neo, "netcoins", "1200");
        BonusBoxActivity box = open(BonusBoxActivity.class, R.id.btnBonusBox);
        tap(box, R.id.btnOpenBuy);
        tap(box, R.id.btnBuyBonusGold1);
        yes();
        waitForToast("Packages bought successfully!");
        assertEquals("200", text(box, R.id.txtNetCoinsB));
        assertEquals("1", text(box, R.id.txtBoxCountBig2));
        assertEquals("1", saved("bonus2"));
        assertFalse(shown(box, R.id.rltBuyPackages));

        tap(box, R.id.btnOpenBuy);
        tap(box, R.id.btnBuyBonus1);
        yes();
        waitFor(() -> text(box, R.id.txtNetCoinsB).equals("0"));
        assertEquals("1", text(box, R.id.txtBoxCountBig));
        assertEquals("0", saved("netcoins"));
        assertEquals("1", saved("bonus"));

        ShadowToast.reset();
        tap(box, R.id.btnOpenBuy);
        tap(box, R.id.btnBuyBonus1);
        yes();
        waitForToast("Not enough NetCoins.");
        assertTrue(shown(box, R.id.rltBuyPackages));
        assertEquals("1", neo.profile.getString("bonus"));
        assertEquals("1", neo.profile.getString("bonus2"));
    }

    @Test
    public void openingOnePackageShowsItsReward() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        own(neo, "bonus", "2");
        own(neo, "bonus2", "1");
        // NetCoins +15; Antivirus +3; botnet energy 500
        api.luck = draws(0, 10, 2, 1, 2, 1, 0);
        BonusBoxActivity box = open(BonusBoxActivity.class, R.id.btnBonusBox);
        tap(box, R.id.button3);
        waitFor(() -> text(box, R.id.txtRewardType).equals("NetCoins"));
        assertEquals("+15", text(box, R.id.txtRewardAmount));
        assertEquals("1.015", text(box, R.id.txtNetCoinsB));
        assertEquals("1", text(box, R.id.txtBoxCountBig));
        assertEquals("1015", saved("netcoins"));

        tap(box, R.id.button3);
        waitFor(() -> text(box, R.id.txtRewardType).equals("Antivirus"));
        assertEquals("+3", text(box, R.id.txtRewardAmount));
        assertEquals("4", saved("av"));
        assertEquals("4", neo.profile.getString("av"));
        assertEquals("0", saved("bonus"));

        tap(box, R.id.btnOpen1Gold);
        waitFor(() -> text(box, R.id.txtRewardType).equals("Botnet Energy"));
        assertEquals("+500", text(box, R.id.txtRewardAmount));
        assertEquals("5.500", text(box, R.id.txtMoneyB));
        assertEquals("0", text(box, R.id.txtBoxCountBig2));
        assertEquals("0", saved("bonus2"));
        assertEquals("0", saved("bonus"));
        assertEquals("5500", neo.profile.getString("money"));
        assertTrue(shown(box, R.id.rltWinNotice));
        tap(box, R.id.btnNoticeClose);
        assertFalse(shown(box, R.id.rltWinNotice));
    }

    @Test
    public void openingAllOfEitherKindThenNoneAreLeft() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        own(neo, "bonus", "2");
        own(neo, "bonus2", "2");
        // money +1,000 and Firewall +2; 5 botnet pieces and a booster
        api.luck = draws(1, 0, 2, 0, 1, 0, 4, 2);
        BonusBoxActivity box = open(BonusBoxActivity.class, R.id.btnBonusBox);
        tap(box, R.id.button17);
        yes();
        waitFor(() -> text(box, R.id.txtaMoney).equals("+ $1.000"));
        assertEquals("+2", text(box, R.id.txtaFW));
        assertEquals("+0", text(box, R.id.txtaNetCoins));
        assertEquals("0", text(box, R.id.txtBoxCountBig));
        assertEquals("6000", saved("money"));

        tap(box, R.id.btnOpenAllGold);
        yes();
        waitFor(() -> text(box, R.id.txtbPieces).equals("+5"));
        assertEquals("+1", text(box, R.id.txtbBoosters));
        assertEquals("+0", text(box, R.id.txtbEnergy));
        assertEquals("0", neo.profile.getString("bonus2"));

        for (int button : new int[]{R.id.button3, R.id.btnOpen1Gold, R.id.button17, R.id.btnOpenAllGold}) {
            ShadowToast.reset();
            tap(box, button);
            if (button == R.id.button17 || button == R.id.btnOpenAllGold) {
                yes();
            }
            waitForToast("You dont have any Bonus Packages.");
        }
    }

    @Test
    public void openingSavesTheCountTheServerAnswers() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        // Packages that the saved login doesn't count (the login saves no package counts)
        neo.profile.put("bonus", "2");
        neo.profile.put("bonus2", "2");
        // botnet energy 500; money +1,000
        api.luck = draws(1, 0, 1, 0);
        BonusBoxActivity box = open(BonusBoxActivity.class, R.id.btnBonusBox);
        tap(box, R.id.btnOpen1Gold);
        waitFor(() -> text(box, R.id.txtRewardType).equals("Botnet Energy"));
        assertEquals("1", text(box, R.id.txtBoxCountBig2));
        assertEquals("1", saved("bonus2"));

        tap(box, R.id.button3);
        waitFor(() -> text(box, R.id.txtRewardType).equals("Money"));
        assertEquals("1", text(box, R.id.txtBoxCountBig));
        assertEquals("1", saved("bonus"));
    }

    // ---- highlow

    @Test
    public void bidThenHighOrLowDecidesTheRound() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        // won: 8 then queen; lost: 3 then two; then a 5
        api.luck = draws(5, 10, 0, 0, 2);
        HighLowActivity game = open(HighLowActivity.class, R.id.btnHighLow);
        waitFor(() -> shown(game, R.id.btnStart) && shown(game, R.id.layBids) && !shown(game, R.id.layDecision));
        assertFalse(game.findViewById(R.id.btnHigh).isShown() || game.findViewById(R.id.btnLow).isShown());
        String status = text(game, R.id.txtStatus);
        tap(game, R.id.btnStart);
        assertEquals(status, text(game, R.id.txtStatus));
        assertTrue(shown(game, R.id.layBids));

        tap(game, R.id.btnBid250);
        assertEquals("OK! Press Start.", text(game, R.id.txtStatus));
        tap(game, R.id.btnStart);
        waitFor(() -> text(game, R.id.txtNCoins).equals("750"));
        assertEquals(R.drawable.card8, card(game, R.id.imgCard1));
        assertTrue(shown(game, R.id.layDecision));
        tap(game, R.id.btnHigh);
        waitFor(() -> text(game, R.id.txtStatus).startsWith("Queen! You have won 500 NetCoins!"));
        assertEquals("1.250", text(game, R.id.txtNCoins));
        assertEquals(R.drawable.card12, card(game, R.id.imgCard2));
        assertEquals("1250", saved("netcoins"));

        tap(game, R.id.btnBid100);
        tap(game, R.id.btnStart);
        waitFor(() -> text(game, R.id.txtNCoins).equals("1.150"));
        tap(game, R.id.btnHigh);
        waitFor(() -> text(game, R.id.txtStatus).startsWith("Two! You have lost."));
        assertTrue(shown(game, R.id.btnStart));
        assertEquals("1150", neo.profile.getString("netcoins"));

        tap(game, R.id.btnStart);
        waitFor(() -> text(game, R.id.txtNCoins).equals("1.050"));
        api.stop();
        tap(game, R.id.btnLow);
        waitForToast(game.getString(R.string.unknown_error));
        assertTrue(shown(game, R.id.layDecision));
        assertEquals("Next card higher or lower? Make your choice!", text(game, R.id.txtStatus));
    }

    @Test
    public void runningGameResumesAndABidNeedsTheCoins() throws Exception {
        GameApiServer.Player neo = loggedIn("neo");
        api.luck = draws(8, 12);
        HighLowActivity game = open(HighLowActivity.class, R.id.btnHighLow);
        waitFor(() -> shown(game, R.id.btnStart));
        tap(game, R.id.btnBid1000);
        tap(game, R.id.btnStart);
        waitFor(() -> text(game, R.id.txtNCoins).equals("0"));

        HighLowActivity again = open(HighLowActivity.class, R.id.btnHighLow);
        waitFor(() -> text(again, R.id.txtStatus).equals("Next card higher or lower? Make your choice!"));
        assertEquals(R.drawable.card11, card(again, R.id.imgCard1));
        assertFalse(shown(again, R.id.btnStart) || shown(again, R.id.layBids));
        tap(again, R.id.btnLow);
        waitFor(() -> text(again, R.id.txtStatus).startsWith("ACE! You have lost."));

        tap(again, R.id.btnBid100);
        tap(again, R.id.btnStart);
        waitForToast(again.getString(R.string.unknown_error));
        assertEquals("OK! Press Start.", text(again, R.id.txtStatus));
        assertTrue(shown(again, R.id.btnStart) && shown(again, R.id.layBids) && !shown(again, R.id.layDecision));
        assertTrue(again.findViewById(R.id.btnStart).isClickable());
        assertEquals("0", neo.profile.getString("netcoins"));
    }
}
