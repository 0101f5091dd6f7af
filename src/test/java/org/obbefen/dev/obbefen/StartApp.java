package org.obbefen.dev.obbefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the host's part. It starts the stand-ins, launches GameActivity
 * under Robolectric, logs a player in and prints what the home screen shows.
 */
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        api.register("demo_player", "secret1", "demo@player.example");
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        ((EditText) game.findViewById(R.id.txtLoginUser)).setText("demo_player");
        ((EditText) game.findViewById(R.id.txtLoginPass)).setText("secret1");
        game.findViewById(R.id.btnOLogin).performClick();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent home = shadowOf(game).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();

        StringBuilder shown = new StringBuilder("Home screen of demo_player:\n");
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.btnAdWare).getParent();
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.append("  [").append(((Button) grid.getChildAt(i)).getText()).append("]\n");
        }
        shown.append("  chat: ").append(main.chatMessages.size()).append(" messages, [")
                .append(((Button) main.findViewById(R.id.btnChatSend)).getText()).append("]\n");
        System.out.println(shown);
    }
}
