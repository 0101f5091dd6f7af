package org.obbefen.dev.obbefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import server.GameApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
