package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;

/** The community, tutorial and offers screens, opened from the home screen. */
public class ComTutOffersTest extends ServerTest {

    @Test
    public void communityLoadsItsPageInTheApp() {
        WebView web = open(ComActivity.class, R.id.btnCom).findViewById(R.id.Web1);
        assertEquals("https://community.game.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void tutorialLoadsItsPageUncached() {
        WebView web = open(TutActivity.class, R.id.btnTut).findViewById(R.id.tutweb);
        assertEquals("http://game.example/tutorial/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
    }

    @Test
    public void offersOpenInFullScreen() {
        OffersActivity offers = open(OffersActivity.class, R.id.btnOffers);
        assertFalse(offers.isFinishing());
        assertTrue((offers.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
