package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends ServerTest {

    private GameActivity open() {
        return Robolectric.setupActivity(GameActivity.class);
    }

    private static Intent nextStarted(GameActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void registerLogsTheNewPlayerIn() {
        GameActivity activity = open();
        activity.findViewById(R.id.btnSwitch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rltRegister).getVisibility());
        type(activity, R.id.txtRegisterUser, "neo_hacker");
        type(activity, R.id.txtRegisterPassword, "matrix42");
        type(activity, R.id.txtRegisterMail, "neo@zion.example");
        activity.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("matrix42", api.players.get("neo_hacker").pass);

        // the same name again is refused by the server
        type(activity, R.id.txtRegisterMail, "other@zion.example");
        activity.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> activity.getString(R.string.username_inuse).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerChecksTheFormBeforeAsking() {
        GameActivity activity = open();
        type(activity, R.id.txtRegisterUser, "neo");
        type(activity, R.id.txtRegisterPassword, "matrix42");
        type(activity, R.id.txtRegisterMail, "neo@zion.example");
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.enter_valid_user), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.txtRegisterUser, "neo_hacker");
        type(activity, R.id.txtRegisterMail, "neo.zion.example");
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(0, api.players.size());
    }

    @Test
    public void loginRefusesAWrongPasswordThenOpensTheHomeScreen() throws Exception {
        api.register("trinity1", "secret1", "trinity@zion.example");
        GameActivity activity = open();
        type(activity, R.id.txtLoginUser, "trinity1");
        type(activity, R.id.txtLoginPass, "wrong12");
        activity.findViewById(R.id.btnOLogin).performClick();
        waitFor(() -> activity.getString(R.string.user_pass_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted(activity));

        type(activity, R.id.txtLoginPass, "secret1");
        activity.findViewById(R.id.btnOLogin).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(true, home.getBooleanExtra("chat", false));
        SharedPreferences prefs = activity.getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
        assertEquals(api.players.get("trinity1").profile.getString("money"), prefs.getString("money", ""));
        assertEquals(api.players.get("trinity1").profile.getString("hash"), prefs.getString("hash", ""));
    }

    @Test
    public void recoverPasswordAnswersByMail() throws Exception {
        api.register("morpheus", "secret1", "morpheus@zion.example");
        GameActivity activity = open();
        activity.findViewById(R.id.btnForgot).performClick();
        type(activity, R.id.txtrMail, "nobody@zion.example");
        activity.findViewById(R.id.btnGetPW).performClick();
        waitFor(() -> "E-Mail address not found!".equals(ShadowToast.getTextOfLatestToast()));
        type(activity, R.id.txtrMail, "morpheus@zion.example");
        activity.findViewById(R.id.btnGetPW).performClick();
        waitFor(() -> "Recovery informations were sent successfuly!".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btnGetPW).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("You already requested"));
    }
}
