package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.GameApiServer;

/** Career, levels, hotspots and the hijack against the stand-in. New players have strength 110. */
public class CareerTest extends ServerTest {

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Draws a level screen's game view once, as a frame does, and gives the texts it drew. */
    private static List<String> draw(Activity activity) {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (view.getWidth() == 0) {
            view.layout(0, 0, 480, 800);
        }
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Waits for the level threads, which tick in real time. */
    private static void until(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        waitFor(condition);
    }

    private static Intent started(Activity activity, Class<?> screen) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void careerShowsTheStatusAndStartsALevel() throws Exception {
        loggedIn("ace");
        api.nextLevel.put("ace", 2);
        CareerActivity career = open(CareerActivity.class, new Intent());
        waitFor(() -> text(career, R.id.txtCEnergy).equals("20/25"));
        assertEquals("110", text(career, R.id.txtBTStr));
        assertEquals(View.GONE, career.findViewById(R.id.rltLevelInfo).getVisibility());
        assertFalse(career.findViewById(R.id.btnInfoLvl2).isShown());
        career.findViewById(R.id.lytChapter1).performClick();
        assertEquals("2", text(career, R.id.btnInfoLvl2));
        assertTrue(career.findViewById(R.id.btnInfoLvl2).isShown());
        career.findViewById(R.id.btnInfoLvl2).performClick();
        assertEquals(View.VISIBLE, career.findViewById(R.id.rltLevelInfo).getVisibility());
        assertEquals("Level 2", text(career, R.id.txtWLevel));
        assertEquals("220", text(career, R.id.txtLvlSStr));
        assertEquals("3", text(career, R.id.txtLvlCosts));
        career.findViewById(R.id.btnStartLevel).performClick();
        assertEquals(View.GONE, career.findViewById(R.id.rltLevelInfo).getVisibility());
        assertEquals("2", started(career, LevelActivity.class).getStringExtra("lvl"));
    }

    @Test
    public void careerOpensChapterTwoAndChecksTheEnergy() throws Exception {
        GameApiServer.Player player = loggedIn("ace");
        api.nextLevel.put("ace", 13);
        player.profile.put("energy", "3");
        CareerActivity career = open(CareerActivity.class, new Intent());
        waitFor(() -> text(career, R.id.txtCEnergy).equals("3/25"));
        assertEquals(View.GONE, career.findViewById(R.id.lytChapter1).getVisibility());
        assertEquals(View.VISIBLE, career.findViewById(R.id.lytChapter2).getVisibility());
        assertTrue(career.findViewById(R.id.btnInfoLvl3).isClickable());
        assertFalse(career.findViewById(R.id.btnInfoLvl4).isClickable());

        career.findViewById(R.id.btnInfoLvl3).performClick();
        assertEquals("Level 13", text(career, R.id.txtWLevel));
        assertEquals("3750", text(career, R.id.txtLvlSStr));
        assertEquals("4", text(career, R.id.txtLvlCosts));
        career.findViewById(R.id.btnStartLevel).performClick();
        assertEquals("Not enough energy!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(career).getNextStartedActivity());

        career.findViewById(R.id.btnInfoLvl2).performClick();
        career.findViewById(R.id.btnStartLevel).performClick();
        assertEquals("2", started(career, Level2Activity.class).getStringExtra("lvl"));
    }

    @Test
    public void aWonLevelShowsItsReward() throws Exception {
        GameApiServer.Player player = loggedIn("ace");
        LevelActivity level = open(LevelActivity.class, new Intent().putExtra("lvl", "1"));
        waitFor(() -> level.loaded);
        assertTrue(draw(level).contains("Level 1"));
        until(30, () -> level.message.startsWith("+"));
        List<String> texts = draw(level);
        assertTrue(texts.toString(), texts.contains("SUCCESS!"));
        assertTrue(texts.contains("+100 Money!"));
        assertTrue(texts.contains("Level 1: firewall strength 18"));
        assertTrue(texts.contains("Your strength: 110"));
        assertEquals("5100", player.profile.getString("money"));

        CareerActivity career = open(CareerActivity.class, new Intent());
        waitFor(() -> text(career, R.id.txtCEnergy).equals("17/25"));
        assertTrue(career.findViewById(R.id.btnInfoLvl2).isClickable());
    }

    @Test
    public void aLostLevelFailsAndTooLittleEnergyGoesBackToTheCareer() throws Exception {
        GameApiServer.Player player = loggedIn("ace");
        // level 20 has strength 9500: the firewall stage stops at 1%
        Level2Activity level = open(Level2Activity.class, new Intent().putExtra("lvl", "10"));
        waitFor(() -> level.loaded);
        assertTrue(draw(level).contains("Level 20"));
        until(5, () -> level.stage == 4);
        List<String> texts = draw(level);
        assertTrue(texts.toString(), texts.contains("FAILED!"));
        assertTrue(texts.contains("1%"));
        assertEquals("", level.message);
        assertEquals("14", player.profile.getString("energy"));
        assertEquals("5000", player.profile.getString("money"));

        player.profile.put("energy", "2");
        Level2Activity tired = open(Level2Activity.class, new Intent().putExtra("lvl", "1"));
        waitFor(() -> "Not enough Energy!".equals(ShadowToast.getTextOfLatestToast()));
        started(tired, CareerActivity.class);
        assertTrue(tired.isFinishing());
        tired.finished = true;
    }

    /** Opens a level screen whose start fails: it shows the error and closes, and its thread ends with it. */
    private static <T extends Activity> void failsAndEnds(Class<T> screen, Intent intent, Class<?> thread) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        waitFor(controller.get()::isFinishing);
        assertEquals("An error occured. Please try again later.", ShadowToast.getTextOfLatestToast());
        List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
        started.removeIf(t -> before.contains(t) || !thread.isInstance(t));
        assertEquals(1, started.size());
        controller.pause().stop().destroy();
        started.get(0).join(5000);
        assertFalse(started.get(0).isAlive());
    }

    private static void wrongPassword() {
        RuntimeEnvironment.getApplication().getSharedPreferences("loginData.xml", Context.MODE_PRIVATE)
                .edit().putString("strPass", "wrong").commit();
    }

    @Test
    public void aLevelThatFailsToStartClosesAndEndsItsThread() throws Exception {
        loggedIn("ace");
        // no level 21: the stand-in answers 404
        failsAndEnds(Level2Activity.class, new Intent().putExtra("lvl", "11"), Level2Activity.GameThread.class);
        wrongPassword();
        failsAndEnds(LevelActivity.class, new Intent().putExtra("lvl", "1"), Level2Activity.GameThread.class);
    }

    @Test
    public void hotspotsShowTheTopThreeAndAnAttackOpensTheHijack() throws Exception {
        loggedIn("ace");
        HotspotsActivity hotspots = open(HotspotsActivity.class, new Intent());
        waitFor(() -> hotspots.hotspotAdapter != null);
        assertEquals("20/25", text(hotspots, R.id.txtHSEnergy));
        assertEquals("airport.hotspot.example", text(hotspots, R.id.txtTop1Host));
        assertEquals("3.000", text(hotspots, R.id.txtTop1Strength));
        assertEquals("-", text(hotspots, R.id.txtTop1Owner));
        assertEquals("campus.hotspot.example", text(hotspots, R.id.txtTop3Host));
        assertEquals(View.GONE, hotspots.findViewById(R.id.lytMyHotSpot).getVisibility());
        ListView list = hotspots.findViewById(R.id.list765);
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("harbor.hotspot.example", ((TextView) row.findViewById(R.id.txtHHost)).getText().toString());

        hotspots.findViewById(R.id.lytHot2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("station.hotspot.example", started(hotspots, Level3Activity.class).getStringExtra("target"));
        list.performItemClick(row, 4, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(hotspots).getNextStartedActivity());
        list.performItemClick(row, 4, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("harbor.hotspot.example", started(hotspots, Level3Activity.class).getStringExtra("target"));
    }

    @Test
    public void aWonHijackTakesTheHotspot() throws Exception {
        GameApiServer.Player player = loggedIn("ace");
        player.profile.put("fw", "300");
        Level3Activity hijack = open(Level3Activity.class, new Intent().putExtra("target", "airport.hotspot.example"));
        waitFor(() -> hijack.ready);
        assertTrue(draw(hijack).contains("Hijack airport.hotspot.example"));
        until(40, () -> hijack.stage == 3 && hijack.typedText.equals("Hijack successful!"));
        List<String> texts = draw(hijack);
        assertTrue(texts.toString(), texts.contains("Hijack successful!"));
        assertTrue(texts.contains("SUCCESS!"));

        HotspotsActivity hotspots = open(HotspotsActivity.class, new Intent());
        waitFor(() -> hotspots.findViewById(R.id.lytMyHotSpot).getVisibility() == View.VISIBLE);
        assertEquals("airport.hotspot.example", text(hotspots, R.id.txtMyHHost));
        assertEquals("0", text(hotspots, R.id.txtMyHEarned));
        assertEquals("ace", text(hotspots, R.id.txtTop1Owner));
        assertEquals("3.100", text(hotspots, R.id.txtTop1Strength));
        assertEquals("15/25", text(hotspots, R.id.txtHSEnergy));
    }

    @Test
    public void aHijackThatFailsClosesAndEndsItsThread() throws Exception {
        loggedIn("ace");
        // result 1: no such hotspot
        failsAndEnds(Level3Activity.class, new Intent().putExtra("target", "nowhere.example"), Level3Activity.ProgressThread.class);
        wrongPassword();
        failsAndEnds(Level3Activity.class, new Intent().putExtra("target", "airport.hotspot.example"), Level3Activity.ProgressThread.class);
        api.stop();
        failsAndEnds(Level3Activity.class, new Intent().putExtra("target", "airport.hotspot.example"), Level3Activity.ProgressThread.class);
    }

    @Test
    public void aHijackNeedsEnergyAndNoHotspotOfOnesOwn() throws Exception {
        GameApiServer.Player player = loggedIn("ace");
        api.hotspots.get(4).owner = "ace";
        Level3Activity owner = open(Level3Activity.class, new Intent().putExtra("target", "airport.hotspot.example"));
        waitFor(owner::isFinishing);
        assertEquals("You already own a hotspot!", ShadowToast.getTextOfLatestToast());
        owner.finished = true;

        api.hotspots.get(4).owner = null;
        player.profile.put("energy", "4");
        Level3Activity tired = open(Level3Activity.class, new Intent().putExtra("target", "airport.hotspot.example"));
        waitFor(tired::isFinishing);
        assertEquals("Not enough Energy!", ShadowToast.getTextOfLatestToast());
        tired.finished = true;
        assertNull(api.hotspots.get(0).owner);
        assertEquals("4", player.profile.getString("energy"));
    }
}
