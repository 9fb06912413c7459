/*
 * Downloads an app update into the app's private files and starts the package installer, showing
 * progress in a dialog. onCreateDialog reads the Update argument. Depending on its type, it either
 * downloads the update url directly with UpdateDownloadTask, or first runs MediafireLinkTask to
 * pull a direct link out of the hosting page and then chains the download. On success the dialog
 * reveals an open button and calls openInstaller; on failure the update url is offered to a
 * browser chooser. A forced update ends the process when the dialog is dismissed while the
 * fragment is resumed.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.RaltaTro.Megadede.Elementos.Update;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.network.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDialogFragment extends DialogFragment{
    private View dialogView;
    private Update update;
    public static UpdateDialogFragment newInstance(Update update){
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("update", update);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the file under the same name that UpdateDownloadTask wrote into getFilesDir. From
     * Android N on, exposing a file Uri to another app throws, so a FileProvider content Uri is
     * used. Its authority must match the provider declared for the app.
     */
    public void openInstaller(){
        File file = new File(getActivity().getFilesDir(), update.getApkFileName());
        if(file.exists()) Log.d("p-log", "OK");
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The installer reads a file link itself, so the private file is made readable to it.
            file.setReadable(true, false);
            Uri fileUri = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.RaltaTro.Megadede.provider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(fileUri);
            // Grants the installer temporary read access to the content Uri, replacing any other
            // flags.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(intent);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Expects the arguments set by newInstance.
        update = (Update) getArguments().get("update");
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragmento_dialogo_download_file, null);
        dialog.setContentView(dialogView);
        dialog.setTitle("Descargando actualización");
        if(update.getUpdateType() == Update.UpdateType.MEDIAFIRE) new MediafireLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, update.getUpdateUrl());
        else
        new UpdateDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, update.getUpdateUrl());
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Not when the system tears the view down (rotation): the fragment is no longer resumed.
        if(update.isForced() && isResumed()){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private class UpdateDownloadTask extends AsyncTask<String, Integer, Integer>{
        ProgressBar progressBar;
        @Override
        protected Integer doInBackground(String... strings) {
            HttpURLConnection conn = null;
            InputStream is = null;
            try{
                conn = (HttpURLConnection) new URL(HttpRequest.route(strings[0])).openConnection();

                conn.connect();
                // Only 200 and 206 are accepted; any other code returns 3, which onPostExecute
                // treats as failure like any nonzero result.
                if(conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL){
                    Log.d("P-Log", "Connection refused: Error " + conn.getResponseCode());
                    return 3;
                }
                is = conn.getInputStream();
                byte[] buffer = new byte[2048];
                int numRead;
                long numWritten = 0;
                // Used as the divisor for progress: 1,048,576 bytes written of 2,097,152 gives 50.
                long length = conn.getContentLength();
                // MODE_PRIVATE replaces any earlier file with the same name, so a retry starts
                // from an empty file.
                FileOutputStream fos = getContext().openFileOutput(update.getApkFileName(), Context.MODE_PRIVATE);
                while ((numRead = is.read(buffer)) != -1 ) {
                    numWritten += numRead;
                    fos.write(buffer, 0, numRead);
                    publishProgress((int) (numWritten * 100 / length));
                }
                publishProgress((int) (numWritten * 100 / length));
                fos.flush();
                return 0;
            }catch (Exception e){
                e.printStackTrace();
                // Any exception during the transfer returns 4, which sends the user to the browser
                // fallback.
                return 4;
            }finally {
                if(is != null)try {
                    is.close();
                } catch (IOException e) { }
                if(conn != null)conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Skips all UI work if the fragment was detached while the download ran.
            if(getActivity() == null) return;
            if(integer == 0){
                dialogView.findViewById(R.id.bt_open_file).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.bt_open_file).setOnClickListener(v -> openInstaller());
                dialogView.findViewById(R.id.tv_descargar_completada).setVisibility(View.VISIBLE);
                // progressBar was assigned in onPreExecute, which runs on the main thread before
                // doInBackground starts.
                progressBar.setVisibility(View.GONE);
                openInstaller();
            }else{
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(UpdateDialogFragment.this.update.getUpdateUrl()));
                // Falls back to the original update url, not the scraped link, so the user can
                // fetch the file manually.
                getActivity().startActivity(Intent.createChooser(browser, "Completar accion usando"));
            }
            super.onPostExecute(integer);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = dialogView.findViewById(R.id.pb_descarga_update);
            progressBar.setMax(100);
        }
    }

    private class MediafireLinkTask extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... strings) {
            HttpRequest request = new HttpRequest();
            // A fetch result of 0 is taken as success; any other value gives null and the browser
            // fallback.
            if(request.fetch(strings[0]) == 0){
                try {
                    final String TOKEN_LINK = "<div class=\"download_link\" id=\"download_link\">";
                    final String LINK_OPEN = "href=\"";
                    final String LINK_CLOSE = "\">";
                    // Finds the download block, then the next anchor with class input after it,
                    // then the text between that anchor's href=" and the following ">. If the
                    // block is missing, the result is null; a failed substring is caught and also
                    // gives null.
                    int token_index = request.getBody().indexOf(TOKEN_LINK);
                    if(token_index == -1) return null;
                    int start_index = request.getBody().indexOf("<a class=\"input\"", token_index);
                    start_index = request.getBody().indexOf(LINK_OPEN, start_index) + LINK_OPEN.length();
                    int end_index = request.getBody().indexOf(LINK_CLOSE, start_index);
                    return request.getBody().substring(start_index, end_index);
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(getActivity() == null) return;
            if(s == null){
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(UpdateDialogFragment.this.update.getUpdateUrl()));
                getActivity().startActivity(Intent.createChooser(browser, "Completar accion usando"));
            }else{
                // Chains the real download onto the scraped direct link.
                new UpdateDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
            }
        }
    }
}
