package com.RaltaTro.Megadede;

import android.app.Activity;

public class ErrorMessages {
    public static String host;

    /**
     * exitCode indexes R.array.exitcodes directly and must be within the array's bounds. Returns
     * "" without an activity.
     */
    public static String getMessage(Activity activity, int exitCode) {
        if(activity != null) {
            String[] messages = activity.getResources().getStringArray(R.array.exitcodes);
            String mensaje = messages[exitCode];
            // host is set by every request (HttpRequest.fetch) before its error code can reach
            // here; String.replace throws on a null replacement.
            return mensaje.replace("-hostname-", host);
        }
        else
            return "";
    }

}
