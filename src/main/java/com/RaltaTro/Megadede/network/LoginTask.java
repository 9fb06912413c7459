package com.RaltaTro.Megadede.network;

import android.net.Uri;
import android.os.AsyncTask;

import com.RaltaTro.Megadede.Elementos.UserData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the invitation (no-ads) server about the user: execute(username, userId) or, to redeem a
 * friend's code, execute(username, userId, code). The answer, JSON {"invited": bool,
 * "invitations": int}, is stored on the current UserData. Only that answer makes a user ad-free
 * (5 friends invited); a failed request or any other answer changes nothing.
 */
public class LoginTask extends AsyncTask<String, Void, Boolean> {
    public interface LoginCallback {
        void onResult(String message, boolean success);
    }

    private LoginCallback callback;

    public LoginTask(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * True only when a code was sent and the server now counts the user as invited.
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        String param = "username=" + Uri.encode(strings[0]) + "&pasis=" + md5(strings[0]);
        boolean codeSent = strings.length > 2;
        if (codeSent)
            param += "&invited=" + Uri.encode(strings[2]);
        HttpRequest request = new HttpRequest();
        if (request.fetch("https://www.premium-server.example/megadede/login.php?" + param) != 0)
            return false;
        UserData user = UserData.getInstance();
        if (user == null)
            return false;
        try {
            JSONObject json = new JSONObject(request.getBody());
            boolean invited = json.getBoolean("invited");
            int invitations = json.getInt("invitations");
            user.setInvitations(invitations);
            // The server tells whether a code was redeemed, not which one.
            if (!invited)
                user.setRedeemedCode("0");
            else if (codeSent)
                user.setRedeemedCode(strings[2]);
            else if (user.getRedeemedCode() == null || user.getRedeemedCode().equals("0"))
                user.setRedeemedCode("1");
            user.setAdFree(invitations >= 5);
            user.save();
            return codeSent && invited;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success ? "Se ha enviado el codigo de invitacion" : "", success);
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(text.getBytes()))
                hex.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
