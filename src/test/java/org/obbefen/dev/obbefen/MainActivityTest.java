package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends ServerTest {

    @Test
    public void everyScreenOpensFromTheHomeScreen() throws Exception {
        loggedIn("switchboard");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("chat", true)).setup().get();
        assertEquals(IRCConnection.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        for (int i = 0; i < main.screens.length; i++) {
            main.findViewById(main.screenButtons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(main.screens[i].getName(), intent.getComponent().getClassName());
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(main.screens[i].asSubclass(Activity.class), intent).setup();
            waitFor(() -> true);
            Thread.sleep(300);
            waitFor(() -> true);
            assertFalse(screen.get().isFinishing() && main.screens[i] != OffersActivity.class);
            screen.pause().stop().destroy();
        }
    }
}
