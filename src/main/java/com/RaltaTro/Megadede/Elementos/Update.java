/*
 * Parses the remote configuration JSON into update details. As side effects it sets
 * MyAPP.canReport and MyAPP.secret and builds a guest UserData. For both the "update" and "config"
 * objects it takes the entry with the highest number from 71 down to 61, or "default" when none
 * exists. A JSONException at any step is printed, and every field not yet assigned keeps its
 * default, so a partly filled object can result.
 */
package com.RaltaTro.Megadede.Elementos;

import android.util.Base64;

import com.RaltaTro.Megadede.MyAPP;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update implements Serializable {
    /**
     * These defaults remain when parsing fails before they are overwritten; 71 matches the number
     * both lookup loops start from.
     */
    private int versionNumber = 71;
    private String versionName = "1.1.5";
    private String updateUrl = "";
    private boolean shouldForce = false;
    private UpdateType updateType = UpdateType.BROWSER;
    private String changelog = "";
    private UserData guestUser = null;

    public Update(String jsonContent) {
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            versionName = jsonObject.getString("version");
            versionNumber = jsonObject.getInt("versionCode");

            JSONObject updateObject = jsonObject.getJSONObject("update");
            JSONObject changelogObject = jsonObject.getJSONObject("changelog");
            JSONObject configObject = jsonObject.getJSONObject("config");

            JSONObject finalUpdateObject = null;

            // Example: with update_65 and update_70 present, the loop reaches update_70 first and
            // stops. With none from update_71 to update_61 it uses "default", and getJSONObject
            // throws if that key is missing too.
            for (int i = 71; i > 60; i--) {
                if (updateObject.has("update_" + i)) {
                    finalUpdateObject = updateObject.getJSONObject("update_" + i);
                    break;
                }
            }

            if (finalUpdateObject == null) {
                finalUpdateObject = updateObject.getJSONObject("default");
            }

            updateUrl = finalUpdateObject.getString("updateUrl");
            String updateType = finalUpdateObject.getString("updateType");
            // Matching is by substring: the first keyword is tested before "direct", and any other
            // string maps to BROWSER.
            this.updateType = updateType.contains("mediafire") ? UpdateType.MEDIAFIRE : (updateType.contains("direct") ? UpdateType.DIRECT : UpdateType.BROWSER);
            shouldForce = finalUpdateObject.getBoolean("forceUpdate");

            changelog = buildChangelog(versionNumber, changelogObject);

            JSONObject finalConfigObject = null;

            for (int i = 71; i > 60; i--) {
                if (configObject.has("version_" + i)) {
                    finalConfigObject = configObject.getJSONObject("version_" + i);
                    break;
                }
            }

            if (finalConfigObject == null) {
                finalConfigObject = configObject.getJSONObject("default");
            }

            // These static assignments happen only if every earlier read succeeded, since an
            // exception skips the rest of the constructor.
            MyAPP.canReport = finalConfigObject.getBoolean("canReport");
            MyAPP.secret = finalConfigObject.getString("secret").replace("\n", "");

            /// Aqui se asignara el usuario invitado
            guestUser = new UserData();
            guestUser.setUsername(finalConfigObject.getString("guestUsername"));
            // The config holds the guest password base64-encoded, and it is decoded here with
            // default flags.
            guestUser.setPassword(new String(Base64.decode(finalConfigObject.getString("guestPassword"), Base64.DEFAULT)));
            guestUser.setDisplayName("Invitado");
            guestUser.setGuest(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String buildChangelog(int versionNumber, JSONObject changelogObject) throws JSONException {
        StringBuilder builder = new StringBuilder();

        // Gathers notes from versionNumber down to 72, newest first. For example, 73 appends
        // version_73 and then version_72, with each array's entries joined by newlines and ending
        // in one. A versionNumber of 71 or less gives "".
        for (int i = versionNumber; i > 71; i--) {
            if (changelogObject.has("version_" + i)) {
                JSONArray array = changelogObject.getJSONArray("version_" + i);
                for (int c = 0; c < array.length(); c++) {
                    if (c != 0)
                        builder.append("\n");
                    builder.append(array.getString(c));
                }
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    public String getChangelog() {
        return changelog;
    }

    public String getApkFileName() {
        // The file name is the version name placed between a fixed prefix and the .apk extension.
        return "Megadede_" + getVersionName() + ".apk";
    }

    public UserData getGuestUser() {
        return guestUser;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public boolean isForced() {
        return shouldForce;
    }

    public enum UpdateType {MEDIAFIRE, DIRECT, BROWSER}
}
