package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The community, tutorial and offers screens, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ComTutOffersTest {

    private static <T extends Activity> T openFromHome(int button, Class<T> screen) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void communityLoadsItsPageInTheApp() {
        WebView web = openFromHome(R.id.btnCom, ComActivity.class).findViewById(R.id.Web1);
        assertEquals("https://community.game.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void tutorialLoadsItsPageUncached() {
        WebView web = openFromHome(R.id.btnTut, TutActivity.class).findViewById(R.id.tutweb);
        assertEquals("http://game.example/tutorial/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
    }

    @Test
    public void offersOpenInFullScreen() {
        OffersActivity offers = openFromHome(R.id.btnOffers, OffersActivity.class);
        assertFalse(offers.isFinishing());
        assertTrue((offers.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
