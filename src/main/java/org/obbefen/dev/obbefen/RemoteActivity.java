package org.obbefen.dev.obbefen;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The remote host that "Connect" opens; its callers hand it only the "target" address.
 */
public class RemoteActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_remote);
        ((TextView) findViewById(R.id.txtRemoteTarget)).setText("Connected to " + getIntent().getStringExtra("target"));
    }
}
