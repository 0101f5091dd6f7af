/*
 * Activity that fills the screen with a WebView, with JavaScript enabled, showing the community
 * site.
 */
package org.obbefen.dev.obbefen;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ComActivity extends android.support.v7.app.AppCompatActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_com);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WebView webView;
        webView = findViewById(R.id.Web1);
        // With a WebViewClient set, clicked links load inside this WebView instead of opening an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://community.game.example");
	}
}
