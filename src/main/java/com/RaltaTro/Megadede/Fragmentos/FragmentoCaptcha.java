/*
 * Dialog that shows the login captcha image and asks the user to type it. When the view is
 * created, a background task fetches the login page, reads the hidden form token and the captcha
 * query from its HTML, and downloads the captcha image with that token. onPostExecute then shows
 * the image and enables the text field. "Hecho" passes the token and the typed text to
 * ActividadLogin.startLogin, and the task is cancelled when the fragment detaches.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fragmento donde introducir el captcha
 */
public class FragmentoCaptcha extends DialogFragment {

    /**
     * token is written by the background task and read by the "Hecho" handler.
     */
    String token = "";
    String captcha = "";
    AsyncTask async;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Introduce el captcha")
                .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }
                )
                .setPositiveButton("Hecho", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The field belongs to the layout passed to setView, so it is
                                // found through getDialog().
                                EditText editText = (EditText) getDialog().findViewById(R.id.et_captcha);
                                captcha = editText.getText().toString();
                                if (captcha.isEmpty()) {
                                    Toast.makeText(getContext(), "No puedes dejar el texto vacío", Toast.LENGTH_SHORT).show();
                                } else {
                                    ((ActividadLogin) (Activity) getActivity()).startLogin(token, captcha);
                                    dismiss();
                                }
                            }
                        }
                )
                .setView(R.layout.fragmento_captcha)
                .create();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing on the serial default. The super call returns the default, as the content comes
        // from onCreateDialog.
        async = new loadCaptcha().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        // cancel(true) interrupts the background thread, and a cancelled task runs onCancelled
        // instead of onPostExecute.
        if (async != null) {
            async.cancel(true);
        }
        super.onDetach();
    }

    private class loadCaptcha extends AsyncTask<Void, Void, Integer> {

        String captchaQuery;
        Bitmap bitmap;
        HttpRequest request;

        @Override
        protected Integer doInBackground(Void... params) {

            // Cargamos la página de login
            request = new HttpRequest();

            // 7 is only the starting capacity; four headers are added.
            ArrayList<Pair<String, String>> extra_headers = new ArrayList<>(7);
            extra_headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"));
            extra_headers.add(new Pair<>("Referer", "https://www.megadede.com/login"));

            extra_headers.add(new Pair<>("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng;q=0.8"));
            extra_headers.add(new Pair<>("Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3"));

            request.setHeaders(extra_headers);

            // A nonzero code from fetch is returned as is and turned into a message in
            // onPostExecute.
            int exitcode = request.fetch("https://www.megadede.com/login");

            if (exitcode != 0) {
                return exitcode;

            } else if (request.getBody().contains("<title>Redirecting to https://www.megadede.com</title>")) {
                return 16;
            }

            // The token is the value of the hidden _token input, cut at the next "\">". A page
            // without the input or that end can't be read.
            String marker = "<input name=\"_token\" type=\"hidden\" value=\"";
            int markerIndex = request.getBody().indexOf(marker);
            int start = markerIndex + marker.length();
            if (markerIndex == -1 || request.getBody().indexOf("\">", start) == -1) return 7;
            token = request.getBody().substring(start, request.getBody().indexOf("\">", start));

            // The query string after /captcha/flat? is kept so the image can be requested with the
            // same parameters. A page without the captcha link can't be read either.
            marker = "/captcha/flat?";
            markerIndex = request.getBody().indexOf(marker);
            start = markerIndex + marker.length();
            if (markerIndex == -1 || request.getBody().indexOf("\"", start) == -1) return 7;
            captchaQuery = request.getBody().substring(start, request.getBody().indexOf("\"", start));


            HttpURLConnection connection = null;

            try {
                // If the page holds "/captcha/flat?abc\"", captchaQuery is "abc" and the image is
                // fetched from the same path with "abc".
                URL url = new URL("https://www.megadede.com/captcha/flat?" + captchaQuery);
                connection = (HttpURLConnection) url.openConnection();

                // Connecting gets 1 s and reading 3 s; a timeout throws and ends as code 4.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(3000);

                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:58.0) Gecko/20100101 Firefox/58.0");
                connection.setRequestProperty("Content-Language", "es-ES");

                connection.setRequestProperty("Host", url.getHost());

                // The host is stored in the static ErrorMessages.host.
                ErrorMessages.host = url.getHost();

                // The CSRF header is added only when a token was read and the host belongs to the
                // same site.
                if (!token.equals("")) {
                    if (url.getHost().contains("megadede")) {
                        connection.setRequestProperty("X-CSRF-TOKEN", token);
                    }
                }

                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);

                return 0;

            } catch (Throwable e) {
                e.printStackTrace();
                return 4;
            } finally {
                // Runs after the return value is chosen, so the connection is closed on success
                // and on failure.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // A null dialog means the fragment is no longer shown, so the result is dropped.
            if (getDialog() != null) {
                if (integer == 0) {

                    try {
                        ImageView iv = (ImageView) getDialog().findViewById(R.id.iv_captcha);
                        iv.setImageBitmap(bitmap);

                        getDialog().findViewById(R.id.et_captcha).setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (integer == 16) {
                    Log.d("Log", "Logged in");
                } else {

                    // Any other code shows its ErrorMessages text and closes the dialog.
                    Toast.makeText(getContext(), ErrorMessages.getMessage(getActivity(), integer), Toast.LENGTH_SHORT).show();

                    getDialog().dismiss();
                }
            }
        }
    }
}
