/*
 * Keeps the signed-in session's access token and user id in one private SharedPreferences file.
 * Each static helper reopens that file from the given Context, and every write uses apply(), so it
 * is saved in the background rather than before the call returns.
 */
package com.dordavo.client.data;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStore {
    private static final String PREF_NAME = "dordavo_client_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAccessToken(Context context, String token) {
        getPrefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getAccessToken(Context context) {
        // Returns null if no token has been saved or after clear().
        return getPrefs(context).getString(KEY_TOKEN, null);
    }

    public static void saveUserId(Context context, long userId) {
        getPrefs(context).edit().putLong(KEY_USER_ID, userId).apply();
    }

    public static long getUserId(Context context) {
        // Returns -1 when no user id has been stored.
        return getPrefs(context).getLong(KEY_USER_ID, -1L);
    }

    public static void clear(Context context) {
        // Wipes every key in this preferences file, so both the token and the user id are removed
        // together.
        getPrefs(context).edit().clear().apply();
    }
}
