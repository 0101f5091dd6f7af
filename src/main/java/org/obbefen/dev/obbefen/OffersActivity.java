/*
 * Full-screen activity that only shows the activity_offers layout; its public intent field starts
 * null and nothing here assigns it.
 */
package org.obbefen.dev.obbefen;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class OffersActivity extends android.support.v7.app.AppCompatActivity {

    public Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide android statusbar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_offers);
    }

}
