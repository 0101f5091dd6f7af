/*
 * Shows a full-screen tutorial by loading a web page into a WebView with caching turned off.
 */
package org.obbefen.dev.obbefen;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class TutActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tut);



        WebView webView = findViewById(R.id.tutweb);

        // Passing true also deletes files cached on disk, and together with the two settings below
        // each load fetches the page from the server.
        webView.clearCache(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        webView.loadUrl("http://game.example/tutorial/index.html");

    }
}
