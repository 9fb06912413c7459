/*
 * Fetches a remote configuration in the background as soon as it is built, trying a first address
 * and falling back to a second, both decoded from base64 string resources. On success the body
 * becomes an Update handed to the host callback. The dialog may then be shown, and the update link
 * and report flag are stored in the "RemoteSettings" preferences. On failure the host receives
 * null instead.
 */
package com.RaltaTro.Megadede.Elementos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.RaltaTro.Megadede.Actividades.UpdateCallback;
import com.RaltaTro.Megadede.Fragmentos.UpdateDialog;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.network.HttpRequest;

public class RemoteConfigLoader {
    private UpdateCallback host;

    public RemoteConfigLoader(UpdateCallback host) {
        this.host = host;
        // Runs on the thread pool executor so this fetch does not queue behind other AsyncTasks;
        // host and its activity must be non-null when the constructor runs.
        new ConfigFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, host.getActivity().getString(R.string.adkey)
                , host.getActivity().getString(R.string.adkey2));
    }

    private void onFailure() {
        if (host != null)
            host.onUpdateLoaded(null);
    }

    private void handleResponse(String response) {
        // The Update is parsed before the host null check, so its assignments to MyAPP fields
        // happen even when no host receives it.
        Update update = new Update(response);

        if (host == null)
            return;

        host.onUpdateLoaded(update);

        Activity activity = host.getActivity();

        if (activity == null) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("RemoteSettings", Context.MODE_PRIVATE);

        // 71 is the default and starting number used by Update, so only a remote version above it
        // shows the dialog, and only while the activity is not finishing.
        if (update.getVersionNumber() > 71) {
            if (!activity.isFinishing())
                UpdateDialog.createDialog(activity, update).show();
        }

        try {
            prefs.edit().putString("AppUrl", update.getUpdateUrl()).apply();
            // canReport holds the value that the Update constructor just parsed.
            prefs.edit().putBoolean("CanReport", MyAPP.canReport).apply();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static class ConfigFetchTask extends AsyncTask<String, Void, Integer> {

        private RemoteConfigLoader owner;
        private HttpRequest client;

        ConfigFetchTask(RemoteConfigLoader owner) {
            this.owner = owner;
            client = new HttpRequest();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // 0 indica exito; si la primera direccion falla se prueba la segunda
            int code = client.fetch(decodeBase64(strings[0].getBytes()));
            if (code != 0) {
                // The second attempt's code is returned as is, so when both fail the caller sees
                // the second failure's non-zero code.
                return client.fetch(decodeBase64(strings[1].getBytes()));
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            // onPostExecute runs on the main thread, so the host callback, the dialog and the
            // preference writes all happen there.
            if (code != 0) {
                owner.onFailure();
            } else {
                owner.handleResponse(client.getBody());
            }
        }
    }

    private static String decodeBase64(byte[] encoded) {
        return new String(Base64.decode(new String(encoded), Base64.URL_SAFE));
    }
}
