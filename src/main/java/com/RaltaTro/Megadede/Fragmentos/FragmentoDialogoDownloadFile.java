/*
 * Downloads a file from a URL into the download directory while a progress bar fills, then starts
 * the package installer on it. onCreateDialog reads the URL and update flag from the arguments and
 * starts one of two tasks. A link containing "mediafire.com/" first goes through getMediafireLink,
 * which scrapes the page for the direct link and then starts downloadUpdateFile. Any other link
 * goes straight to downloadUpdateFile. If the link lookup or the download fails, the URL is handed
 * to an app chooser instead. For update downloads, dismissing the dialog while the fragment is
 * resumed ends the app's process.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FragmentoDialogoDownloadFile extends DialogFragment {
    /**
     * Read from the arguments in onCreateDialog; the saved file's name is always cut from this
     * field (the part after the last slash), even when the bytes come from a scraped link.
     */
    String url;
    View rootView;
    /**
     * False for update downloads; onDismiss then kills the process instead of letting the app
     * continue.
     */
    boolean can_dismiss;

    /**
     * Both values go into the arguments bundle so they survive fragment recreation. update is a
     * boxed Boolean, so a null is unboxed by putBoolean and throws.
     */
    public static FragmentoDialogoDownloadFile newInstance(String url_to_download, Boolean update) {
        FragmentoDialogoDownloadFile fragment = new FragmentoDialogoDownloadFile();
        Bundle args = new Bundle();
        args.putString("url", url_to_download);
        args.putBoolean("update", update);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        url = args.getString("url");
        // Example: update true gives can_dismiss false.
        can_dismiss = !args.getBoolean("update");
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragmento_dialogo_download_file, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Descargando actualización");
        builder.setView(rootView);
        if (url.contains("mediafire.com/")) {
            // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
            // waiting on the default serial executor.
            new getMediafireLink().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            new downloadUpdateFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Not when the system tears the view down (rotation): the fragment is no longer resumed.
        if (!can_dismiss && isResumed()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void openApkFile(String url) {
        File file = new File(Utils.getDownloadDir(), url.substring(url.lastIndexOf("/") + 1));
        final Intent intent;
        if (file.exists()) {
            Log.d("p-log", "OK");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri apkUri = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            Uri apkUri = FileProvider.getUriForFile(getActivity(), "com.RaltaTro.Megadede.provider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(intent);
    }

    /**
     * Returns 0 on success, 3 when the server answers with anything but 200 or 206, and 4 on any
     * exception.
     */
    private class downloadUpdateFile extends AsyncTask<String, Integer, Integer> {
        ProgressBar pb;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar is looked up here on the UI thread and reused by onProgressUpdate and
            // onPostExecute.
            pb = (ProgressBar) rootView.findViewById(R.id.pb_descarga_update);
            pb.setMax(100);
            final Utils utils = Utils.forActivity(getActivity());
            // This notice cannot be cancelled. Its only button asks for the permission, while
            // doInBackground polls for the grant.
            if (!utils.hasStoragePermission()) {
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setPositiveButton("De acuerdo", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                utils.requestStoragePermission();
                            }
                        })
                        .setTitle("¡Se necesitan permisos!")
                        .setMessage("Para poder descargar la actualización se necesita poder guardar el archivo en el dispositivo. A continuación se le pedirá el permiso")
                        .create().show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            InputStream in = null;
            HttpURLConnection con = null;
            try {
                Utils u = Utils.forActivity(getActivity());
                // Wait until the user grants the storage permission
                while (getActivity() != null && !u.hasStoragePermission()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Any earlier copy is deleted, so the append-mode stream below starts from an
                // empty file.
                File file = new File(Utils.getDownloadDir(), url.substring(url.lastIndexOf("/") + 1));
                if (file.exists()) {
                    file.delete();
                }
                URL url = new URL(params[0]);
                con = (HttpURLConnection) url.openConnection();
                con.connect();
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK && con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    Log.d("P-Log", "Connection refused: Error " + con.getResponseCode());
                    return 3;
                } else {
                    in = con.getInputStream();
                    byte[] buffer = new byte[2048];
                    int resp;
                    long downloaded = 0;
                    // Both counters are long, so downloaded * 100 cannot overflow int on large
                    // files. Example: 512000 of 1024000 bytes gives 50.
                    long fullsize = con.getContentLength();
                    FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                    while ((resp = in.read(buffer)) != -1) {
                        downloaded += resp;
                        fileOutputStream.write(buffer, 0, resp);
                        publishProgress((int) (downloaded * 100 / fullsize));
                    }
                    publishProgress((int) (downloaded * 100 / fullsize));

                    fileOutputStream.flush();
                    return 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return 4;
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    //ignored
                }
                if (con != null) con.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer exitcode) {
            // When the fragment is detached there is no Activity left to show a result or start an
            // Intent.
            if (getActivity() == null)
                return;
            // On success the installer opens at once. The revealed button lets the user open it
            // again later.
            if (exitcode == 0) {
                rootView.findViewById(R.id.bt_open_file).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.bt_open_file).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openApkFile(url);
                    }
                });
                rootView.findViewById(R.id.tv_descargar_completada).setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                openApkFile(url);
            } else {
                // On failure the original URL goes to a chooser, so another app can finish the
                // download.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getActivity().startActivity(Intent.createChooser(i, "Completar accion usando"));
            }
            super.onPostExecute(exitcode);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pb.setProgress(values[0]);
        }
    }

    /**
     * Resolves a share page to its direct link. It returns null if the fetch reports a nonzero
     * code, if the marker anchor is missing, or if parsing throws.
     */
    private class getMediafireLink extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String html;
            HttpRequest request = new HttpRequest();
            if (request.fetch(params[0]) == 0) {
                html = request.getBody();
            } else {
                return null;
            }
            try {
                int startindex = html.indexOf("<a class=\"DownloadButtonAd-startDownload gbtnSecondary\" href='");
                if (startindex == -1)
                    return null;
                // Moves past the marker, so startindex points at the first character of the
                // single-quoted href value.
                startindex += "<a class=\"DownloadButtonAd-startDownload gbtnSecondary\" href='".length();
                // If no closing quote follows, endindex is -1 and substring throws; the catch
                // below then returns null.
                int endindex = html.indexOf("'", startindex);
                return request.getBody().substring(startindex, endindex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            if (getActivity() == null)
                return;
            // A null means no direct link was found, so the original page goes to a chooser;
            // otherwise the scraped link is downloaded.
            if (url == null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(FragmentoDialogoDownloadFile.this.url));
                getActivity().startActivity(Intent.createChooser(i, "Completar accion usando"));
            } else
                new downloadUpdateFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }
}
