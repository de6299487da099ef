/*
 * Marks the user as no longer new by writing false to NEWUSER in the private PRAY preferences.
 */
package app.novena.parse;

import android.content.Context;
import android.content.SharedPreferences;

public class NewUserPrefs {
    public void markNotNewUser(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                "PRAY", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("NEWUSER", false).apply();
    }
}
