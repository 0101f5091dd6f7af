package org.obbefen.dev.obbefen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the address of a game API script. keys and values are "::::"-joined lists of the same
 * length (or both empty); the player's user and password from loginData.xml go with every call.
 */
public class ApiUrlBuilder {

    public static String buildUrl(Context context, String keys, String values, String script) {
        SharedPreferences prefs = context.getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
        StringBuilder url = new StringBuilder("http://game.example/api/v3/" + script + "?");
        if (!keys.equals("")) {
            String[] keyList = keys.split("::::");
            String[] valueList = values.split("::::", -1);
            for (int i = 0; i < keyList.length; i++) {
                url.append(keyList[i]).append("=").append(encode(valueList[i])).append("&");
            }
        }
        url.append("user=").append(encode(prefs.getString("strUser", "")));
        url.append("&pass=").append(encode(prefs.getString("strPass", "")));
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
