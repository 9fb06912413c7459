package com.RaltaTro.Megadede;

import android.app.Activity;

public class ErrorMessages {
    public static String hostname;

    /**
     * exitCode indexes R.array.exitcodes directly and must be within the array's bounds. Returns
     * "" without an activity.
     */
    public static String exitCodeMessage(Activity activity, int exitCode) {
        if(activity != null) {
            String[] messages = activity.getResources().getStringArray(R.array.exitcodes);
            String mensaje = (exitCode == 3 ? messages[3] : messages[exitCode]);
            // hostname must be set beforehand, because String.replace throws on a null
            // replacement.
            return mensaje.replace("-hostname-", hostname);
        }
        else
            return "";
    }

}
