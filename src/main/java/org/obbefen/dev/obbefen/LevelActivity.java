package org.obbefen.dev.obbefen;

import android.os.Bundle;

/**
 * Chapter 1 levels: Level2Activity's firewall stage alone, then the reward, from
 * vh_startLevel.php.
 */
public class LevelActivity extends Level2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        levelScript = "vh_startLevel.php";
        levelOffset = 0;
        hijack = false;
        super.onCreate(savedInstanceState);
    }
}
