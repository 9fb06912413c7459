/*
 * Shows a login captcha dialog. Creating its view starts a background task that reads the login
 * page HTML, takes the hidden CSRF token and the captcha query from it, and downloads the captcha
 * image. On success the task puts the image into the dialog and enables the text field; on failure
 * it shows an error and closes the dialog. On confirm, the typed text and the token go to the host
 * activity's startLogin, so the host must be an ActividadLogin. The task writes the token and the
 * confirm button reads it, so confirming before the page has loaded sends an empty token.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.network.HttpRequest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CaptchaDialogFragment extends DialogFragment {

    /**
     * Set by CaptchaLoadTask from the hidden input of the login page and sent to startLogin with
     * the captcha text.
     */
    private String csrfToken = "";
    private String captchaText = "";

    /**
     * Kept so onDetach can cancel the load once the fragment leaves its activity.
     */
    private AsyncTask loadTask;

    /**
     * Puts the page HTML in the arguments under the "WEB" key.
     */
    public static CaptchaDialogFragment newInstance(String pageHtml) {
        CaptchaDialogFragment alertDialogFragment = new CaptchaDialogFragment();

        Bundle args = new Bundle();
        args.putString("WEB", pageHtml);
        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( "Introduce el captcha");

        builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        builder.setPositiveButton("Hecho", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // et_captcha comes from the fragmento_captcha layout set as the dialog's view, so
                // it is looked up on the dialog.
                EditText captcha = (EditText) getDialog().findViewById(R.id.et_captcha);
                captchaText = captcha.getText().toString();
                // Blank input is refused with a toast, and login is not started.
                if (captchaText.isEmpty()) {
                    Toast
                            .makeText(getContext(), "No puedes dejar el texto vacío", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                ((ActividadLogin) getActivity()).startLogin(csrfToken, captchaText);
                dismiss();

            }
        });

        builder.setView(R.layout.fragmento_captcha);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (null != args)
            args.getString("WEB", "");

        // The empty string makes doInBackground fetch the login page itself. The thread pool
        // executor runs the task in parallel rather than on the default serial queue.
        loadTask = new CaptchaLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        return (super.onCreateView(inflater, container, savedInstanceState));
    }

    /**
     * Returns 0 on success or an error code: any nonzero code from HttpRequest.fetch, 16 when
     * already logged in, 7 when the token or the captcha link is missing, and 4 when the image
     * request throws.
     */
    private class CaptchaLoadTask extends AsyncTask<String, Void, Integer> {

        String captchaQuery;
        Bitmap bitmap;
        HttpRequest http;

        @Override
        protected Integer doInBackground(String... params) {

            http = new HttpRequest();
            String body;

            // With no HTML given, it fetches the login page with form-style headers and a Referer,
            // and a nonzero fetch result is passed straight up as the error code.
            if (params.length == 0 || params[0].equals("")) {
                ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>(7);
                headers.add(new Pair<String, String>("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"));
                headers.add(new Pair<String, String>("Referer", "https://www.megadede.com/login"));
                headers.add(new Pair<String, String>("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng;q=0.8"));
                headers.add(new Pair<String, String>("Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3"));
                http.setHeaders(headers);

                int response = http.fetch("https://www.megadede.com/login");

                if (response != 0)
                    return response;

                body = http.getBody();
            } else {
                // Otherwise the given string is parsed as the page.
                body = params[0];
            }

            // Already logged in: the login page redirects to the home page
            if (body.contains("<title>Redirecting to https://www.megadede.com</title>"))
                return 16;

            // 42 is the length of the input tag prefix, so the token starts right after value=".
            // A page without this tag (iniPos 41) or its closing quote can't be read.
            int iniPos = body.indexOf("<input name=\"_token\" type=\"hidden\" value=\"") + 42;
            int finPos = body.indexOf("\">", iniPos);
            if (iniPos < 42 || finPos < 0)
                return 7;
            csrfToken = body.substring(iniPos, finPos);

            // 14 is the length of "/captcha/flat?"; the query runs up to the next double quote.
            // A page without the captcha link can't be read either.
            iniPos = body.indexOf("/captcha/flat?") + 14;
            finPos = body.indexOf("\"", iniPos);
            if (iniPos < 14 || finPos < 0)
                return 7;
            captchaQuery = body.substring(iniPos, finPos);

            HttpURLConnection httpConnection = null;

            try {
                URL url = new URL("https://www.megadede.com/captcha/flat?" + captchaQuery);
                // The connection goes to the routed address; the host checks below use the site's.
                httpConnection = (HttpURLConnection) new URL(HttpRequest.route(url.toString())).openConnection();
                // Short limits of 1 s to connect and 3 s to read make a slow image server fail
                // quickly with code 4.
                httpConnection.setConnectTimeout(1000);
                httpConnection.setReadTimeout(3000);
                httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:58.0) Gecko/20100101 Firefox/58.0");
                httpConnection.setRequestProperty("Content-Language", "es-ES");
                httpConnection.setRequestProperty("Host", url.getHost() );
                // Records the host in the shared ErrorMessages.host field before the request, so
                // the field holds this host even when the request fails.
                ErrorMessages.host = url.getHost();

                // The token header is added only when a token was found and only for hosts whose
                // name contains the site name.
                if (!csrfToken.equals("") && url.getHost().contains("megadede"))
                    httpConnection.setRequestProperty("X-CSRF-TOKEN", csrfToken);

                InputStream responseBody = httpConnection.getInputStream();

                bitmap = BitmapFactory.decodeStream(responseBody);
            } catch (Throwable ex) {
                ex.printStackTrace();
                return 4;
            } finally {
                // Runs after success and after failure, so the connection is released either way.
                if (httpConnection != null)
                    httpConnection.disconnect();
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // The dialog may be gone by the time the task ends, and then there is nothing to
            // update.
            if (getDialog() == null)
                return;

            // On success the image is shown and the text field is enabled for typing.
            if (integer == 0) {
                try {
                    ((ImageView) getDialog().findViewById(R.id.iv_captcha)).setImageBitmap(bitmap);
                    getDialog().findViewById(R.id.et_captcha).setEnabled(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Code 16 only logs, and the dialog stays open with no image. Any other code shows
                // its ErrorMessages text and closes the dialog.
                if (integer == 16) {
                    Log.d("Log", "Logged in");
                } else {
                    Toast
                            .makeText(getContext(), ErrorMessages.getMessage(getActivity(), integer), Toast.LENGTH_SHORT)
                            .show();
                    getDialog().dismiss();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Once cancelled, the task runs onCancelled instead of onPostExecute, so it won't touch a
        // detached fragment. cancel(true) also interrupts the worker thread.
        if (loadTask != null)
            loadTask.cancel(true);

        super.onDetach();
    }
}
