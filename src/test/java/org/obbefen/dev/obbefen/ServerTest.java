package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import server.GameApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh game API stand-in on port 80 of the address that the hosts
 * file gives game.example (127.0.0.1 in stubs/hosts; -Dhosts.file=... names another).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected GameApiServer api;

    @Before
    public void startServer() throws Exception {
        api = GameApiServer.start(InetAddress.getByName("game.example").getHostAddress(), 80);
    }

    @After
    public void stopServer() {
        api.stop();
    }

    /** Runs the main looper until the condition holds: the screens' AsyncTasks run on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens a screen by its button on the home screen, as MainActivity starts it. */
    protected static <T extends Activity> T open(Class<T> screen, int button) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(button).performClick();
        return next(main, screen);
    }

    /** Opens the screen that the last tap on another started, checking which it is. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Registers a player with the stand-in and saves its login as GameActivity's LoginTask does. */
    protected GameApiServer.Player loggedIn(String user) throws Exception {
        api.register(user, "secret1", user + "@mail.example");
        GameApiServer.Player player = api.players.get(user);
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("loginData.xml", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = player.profile.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key.equals("ip") ? "myip" : key, player.profile.getString(key));
        }
        editor.putString("strUser", user).putString("strPass", "secret1").commit();
        return player;
    }
}
