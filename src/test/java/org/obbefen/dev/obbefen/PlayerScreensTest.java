package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.GameApiServer;

/** The player's own screens: software, network, notepad and adware, opened from the home screen. */
public class PlayerScreensTest extends ServerTest {

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps a view and waits for the toast that follows. */
    private static String tapForToast(View view) {
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static View dialogButton(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    private static String started(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("target");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
    }

    // ---- SoftwareActivity

    private static void pick(SoftwareActivity screen, int position, int description) {
        tapRow(screen.listView, position);
        waitFor(() -> screen.getString(description).equals(text(screen, R.id.txtUpgradeInfo1)));
    }

    @Test
    public void softwareBuyRaisesTheLevelAndLowersTheMoney() throws Exception {
        GameApiServer.Player me = loggedIn("buyer");
        SoftwareActivity screen = open(SoftwareActivity.class, R.id.btnSoftware);
        assertEquals("Level 1", rowText(screen.listView, 8, R.id.txtSLevel));
        assertEquals("$5.000", text(screen, R.id.txtMoney2));
        pick(screen, 8, R.string.def_cpu);
        assertEquals("Next CPU level: 2.", text(screen, R.id.txtUpgradeBenefits1));
        assertEquals("Buy for $400", text(screen, R.id.btnBuy1));

        assertEquals(screen.getString(R.string.upgrade_successful), tapForToast(screen.buyButton));
        assertEquals("Level 2", rowText(screen.listView, 8, R.id.txtSLevel));
        assertEquals("$4.600", text(screen, R.id.txtMoney2));
        assertEquals("Next CPU level: 3.", text(screen, R.id.txtUpgradeBenefits1));
        assertEquals("Buy for $900", text(screen, R.id.btnBuy1));
        assertEquals("2", me.profile.getString("cpu"));
        assertEquals("4600", me.profile.getString("money"));
        assertEquals("2", prefs().getString("cpu", ""));
        assertEquals("4600", prefs().getString("money", ""));
    }

    @Test
    public void softwareFillAddsTasksForEveryFreeSlot() throws Exception {
        GameApiServer.Player me = loggedIn("filler");
        SoftwareActivity screen = open(SoftwareActivity.class, R.id.btnSoftware);
        pick(screen, 1, R.string.def_firewall);
        assertEquals(View.VISIBLE, screen.fillButton.getVisibility());
        assertEquals("FILL for $2.900", text(screen, R.id.btnFill));
        assertEquals("Tasks filled!", tapForToast(screen.fillButton));
        assertEquals(View.GONE, screen.fillButton.getVisibility());
        assertEquals("4", me.profile.getString("fw"));
        assertEquals("2100", me.profile.getString("money"));
        pick(screen, 2, R.string.def_antivirus);
        assertEquals(View.VISIBLE, screen.buyButton.getVisibility());
    }

    @Test
    public void softwareBuyAnswersEachRefusal() throws Exception {
        GameApiServer.Player me = loggedIn("refused");
        me.profile.put("cpu", "10").put("ram", "14");
        SoftwareActivity screen = open(SoftwareActivity.class, R.id.btnSoftware);
        pick(screen, 8, R.string.def_cpu);
        assertEquals("-", text(screen, R.id.btnBuy1));
        assertEquals(screen.getString(R.string.already_highend), text(screen, R.id.txtUpgradeBenefits1));
        pick(screen, 9, R.string.def_ram);
        assertEquals("-", text(screen, R.id.btnBuy1));

        // RAM level 1 runs three tasks at a time
        me.profile.put("ram", "1").put("money", "100000");
        pick(screen, 2, R.string.def_antivirus);
        for (int i = 0; i < 3; i++) {
            assertEquals(screen.getString(R.string.task_added), tapForToast(screen.buyButton));
        }
        assertEquals(screen.getString(R.string.max_tasks_reached), tapForToast(screen.buyButton));
        assertEquals("4", me.profile.getString("av"));

        pick(screen, 0, R.string.def_internet);
        me.profile.put("money", "100");
        assertEquals(screen.getString(R.string.not_enough_money), tapForToast(screen.buyButton));
        assertEquals("Not enough money ($400)", text(screen, R.id.btnBuy1));
        assertEquals("1", me.profile.getString("inet"));
    }

    @Test
    public void changeIpAfterYesCostsNetCoins() throws Exception {
        GameApiServer.Player me = loggedIn("mover");
        String ip = me.profile.getString("ip");
        SoftwareActivity screen = open(SoftwareActivity.class, R.id.btnSoftware);
        screen.findViewById(R.id.btnChangeIP).performClick();
        assertEquals("Not enough NetCoins!", tapForToast(dialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(ip, me.profile.getString("ip"));

        me.profile.put("netcoins", "25000");
        screen.findViewById(R.id.btnChangeIP).performClick();
        assertEquals("IP was changed successfully", tapForToast(dialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertFalse(ip.equals(me.profile.getString("ip")));
        assertEquals("15000", me.profile.getString("netcoins"));
    }

    // ---- NetworkActivity

    private static void loaded(NetworkActivity screen) {
        waitFor(() -> screen.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
    }

    private static void scan(NetworkActivity screen, String address, String line) {
        screen.ipInput.setText(address);
        screen.findViewById(R.id.btnPortScan).performClick();
        waitFor(() -> text(screen, R.id.txtConsoleOutput).endsWith(line));
    }

    @Test
    public void networkTargetsFollowScoreOrReputation() throws Exception {
        loggedIn("scanner");
        NetworkActivity screen = open(NetworkActivity.class, R.id.btnNetwork);
        loaded(screen);
        ImageButton first = (ImageButton) screen.findViewById(R.id.btnTarget1);
        assertEquals(16, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        assertEquals(16, ((BitmapDrawable) ((ImageButton) screen.findViewById(R.id.btnTarget6)).getDrawable()).getBitmap().getWidth());
        first.performClick();
        assertEquals("Connecting to bank.example...\n", text(screen, R.id.txtConsoleOutput));
        waitFor(() -> text(screen, R.id.txtConsoleOutput).endsWith("Upgrade your Scan+SDK."));
        assertTrue(text(screen, R.id.txtConsoleOutput).contains("Connection to bank.example closed by remote host."));

        screen.findViewById(R.id.chkRep).performClick();
        screen.findViewById(R.id.btnRRefresh).performClick();
        loaded(screen);
        first.performClick();
        assertEquals("203.0.113.20", started(screen));
        assertTrue(text(screen, R.id.txtConsoleOutput).endsWith("Connected to shop.example (203.0.113.20)\n"));
    }

    @Test
    public void ipScanOfAVulnerablePlayerOpensRemote() throws Exception {
        loggedIn("scanner");
        api.register("victim", "secret1", "victim@mail.example");
        String ip = api.players.get("victim").profile.getString("ip");
        NetworkActivity screen = open(NetworkActivity.class, R.id.btnNetwork);
        loaded(screen);
        screen.ipInput.setText("no address here");
        screen.findViewById(R.id.btnPortScan).performClick();
        assertEquals("", text(screen, R.id.txtConsoleOutput));

        screen.ipInput.setText(ip);
        screen.findViewById(R.id.btnPortScan).performClick();
        assertEquals(ip, started(screen));
        assertEquals("victim", screen.ipInput.getText().toString());
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, new Intent().putExtra("target", ip)).setup().get();
        assertEquals("Connected to " + ip, text(remote, R.id.txtRemoteTarget));
    }

    @Test
    public void ipScanPrintsEachReplyCode() throws Exception {
        loggedIn("scanner");
        NetworkActivity screen = open(NetworkActivity.class, R.id.btnNetwork);
        loaded(screen);
        scan(screen, "203.0.113.99", "\nUnable to connect!\nIP-Address not found.");
        scan(screen, "203.0.113.50", "\nUnable to resolve hostname.\nPlease upgrade your Scan.");
        scan(screen, "203.0.113.60", "\nATTENTION! You have attacked an FBI Honeypot. \nYour computer may get blocked next time.");
        scan(screen, "203.0.113.70", "\nATTENTION! You have attacked an FBI Honeypot.\nYour computer is now blocked for 10 minutes.");
        scan(screen, "203.0.113.20", "\nYour computer is blocked by the FBI.\nPlease try again later.");
    }

    @Test
    public void networkShowsAShortListAndRefreshesAgainAfterAFailure() throws Exception {
        loggedIn("scanner");
        api.hosts.subList(4, api.hosts.size()).clear();
        NetworkActivity screen = open(NetworkActivity.class, R.id.btnNetwork);
        loaded(screen);
        screen.findViewById(R.id.btnTarget4).performClick();
        assertEquals("Connecting to news.example...\n", text(screen, R.id.txtConsoleOutput));

        // a refused login gives a short reply
        prefs().edit().putString("strPass", "wrong").commit();
        screen.findViewById(R.id.btnRRefresh).performClick();
        loaded(screen);
        assertTrue(screen.findViewById(R.id.btnRRefresh).isClickable());
    }

    // ---- NotepadActivity

    @Test
    public void notepadSaveKeepsTheNoteLocallyAndOnline() throws Exception {
        loggedIn("writer");
        NotepadActivity screen = open(NotepadActivity.class, R.id.btnNotepad);
        waitFor(() -> screen.findViewById(R.id.rltNoIPSAdded).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.txtNotepad)).setText("bank.example has fw 6");
        assertEquals("Saved.", tapForToast(screen.findViewById(R.id.btnSave)));
        assertEquals("bank.example has fw 6", prefs().getString("notepad", ""));

        prefs().edit().remove("notepad").commit();
        NotepadActivity again = open(NotepadActivity.class, R.id.btnNotepad);
        waitFor(() -> "bank.example has fw 6".equals(text(again, R.id.txtNotepad)));
    }

    @Test
    public void notepadAddIpChecksTheFormThenListsIt() throws Exception {
        loggedIn("writer");
        NotepadActivity screen = open(NotepadActivity.class, R.id.btnNotepad);
        screen.findViewById(R.id.btnAddIP).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rltAddIP).getVisibility());
        EditText ip = (EditText) screen.findViewById(R.id.txtTargetIP);
        EditText description = (EditText) screen.findViewById(R.id.txtTargetDescription);
        ip.setText("10.0.0");
        description.setText("mail server");
        screen.findViewById(R.id.btnSendAdd).performClick();
        assertEquals("Thats not an IP-Address!", ShadowToast.getTextOfLatestToast());
        ip.setText("10.0.0.5");
        description.setText("abc");
        screen.findViewById(R.id.btnSendAdd).performClick();
        assertEquals("Please enter an IP-Address and a description.", ShadowToast.getTextOfLatestToast());

        description.setText("mail server");
        assertEquals("IP added successfuly.", tapForToast(screen.findViewById(R.id.btnSendAdd)));
        assertEquals(View.GONE, screen.findViewById(R.id.rltAddIP).getVisibility());
        waitFor(() -> screen.ipListView != null && screen.ipListView.getAdapter().getCount() == 1);
        assertEquals("10.0.0.5", rowText(screen.ipListView, 0, R.id.txtIpAddress));
        assertEquals("mail server", rowText(screen.ipListView, 0, R.id.txtIpDescription));
    }

    @Test
    public void notepadCopiesPastesAndRemovesAnIp() throws Exception {
        GameApiServer.Player me = loggedIn("writer");
        api.addNotepadIP(me, "10.0.0.1", "first host");
        api.addNotepadIP(me, "10.0.0.2", "second host");
        NotepadActivity screen = open(NotepadActivity.class, R.id.btnNotepad);
        waitFor(() -> screen.ipListView != null);
        tapRow(screen.ipListView, 1);
        assertEquals("10.0.0.2 copied to clipboard.", tapForToast(dialogButton(DialogInterface.BUTTON_NEGATIVE)));
        screen.findViewById(R.id.btnAddIP).performClick();
        screen.findViewById(R.id.btnPasteIP).performClick();
        assertEquals("10.0.0.2", text(screen, R.id.txtTargetIP));

        tapRow(screen.ipListView, 0);
        assertEquals("IP removed.", tapForToast(dialogButton(DialogInterface.BUTTON_POSITIVE)));
        waitFor(() -> screen.ipListView.getAdapter().getCount() == 1);
        assertEquals("10.0.0.2", rowText(screen.ipListView, 0, R.id.txtIpAddress));
    }

    // ---- AdWareActivity

    /** Me with installs on alice and bob, and one of alice's on me. */
    private AdWareActivity infected() throws Exception {
        loggedIn("spy");
        api.register("alice", "secret1", "alice@mail.example");
        api.register("bob", "secret1", "bob@mail.example");
        api.spyware.put("spy", new java.util.ArrayList<>(java.util.Arrays.asList(
                new GameApiServer.Install("alice"), new GameApiServer.Install("bob"))));
        api.spyware.put("alice", new java.util.ArrayList<>(java.util.Arrays.asList(new GameApiServer.Install("spy"))));
        AdWareActivity screen = open(AdWareActivity.class, R.id.btnAdWare);
        waitFor(() -> screen.spywareListView != null);
        return screen;
    }

    private String ipOf(String user) throws Exception {
        return api.players.get(user).profile.getString("ip");
    }

    @Test
    public void adwareRemovesTheLocalInfections() throws Exception {
        AdWareActivity screen = infected();
        assertEquals("1 infections found", text(screen, R.id.txtLocalAdware));
        assertEquals(2, screen.spywareListView.getAdapter().getCount());
        assertEquals(ipOf("alice"), rowText(screen.spywareListView, 0, R.id.txtSpyIP));
        assertEquals("bob", rowText(screen.spywareListView, 1, R.id.txtSpyUser));
        assertEquals("2/25 Spyware installs. (VIP)", text(screen, R.id.txtTotalInstalls));
        assertTrue(screen.findViewById(R.id.button2).isEnabled());

        assertEquals(screen.getString(R.string.adware_removed), tapForToast(screen.findViewById(R.id.button2)));
        assertEquals(screen.getString(R.string.system_clean), text(screen, R.id.txtLocalAdware));
        assertTrue(api.spyware.get("alice").isEmpty());
    }

    @Test
    public void adwareRemovesOneRemoteInstallThenCopiesAnIp() throws Exception {
        AdWareActivity screen = infected();
        tapRow(screen.spywareListView, 0);
        assertEquals("Spyware removed successfully", tapForToast(dialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(1, screen.spywareListView.getAdapter().getCount());
        assertEquals("1/15 Spyware installs.", text(screen, R.id.txtTotalInstalls));
        assertEquals(1, api.spyware.get("spy").size());

        tapRow(screen.spywareListView, 0);
        assertEquals(ipOf("bob") + " copied to clipboard.", tapForToast(dialogButton(DialogInterface.BUTTON_NEGATIVE)));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ipOf("bob"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        api.spyware.get("spy").clear();
        tapRow(screen.spywareListView, 0);
        assertEquals("Remove Spyware failed.", tapForToast(dialogButton(DialogInterface.BUTTON_POSITIVE)));
    }

    @Test
    public void adwareConnectOpensRemote() throws Exception {
        AdWareActivity screen = infected();
        tapRow(screen.spywareListView, 1);
        dialogButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ipOf("bob"), started(screen));
    }
}
