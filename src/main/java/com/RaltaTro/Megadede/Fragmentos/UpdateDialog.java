/*
 * An AlertDialog announcing an app update described by an Update object, where a forced update
 * cannot be skipped. createDialog sets the static downloadStarted flag to true for optional
 * updates and false for forced ones. The dismiss listener reads that flag: while it is false, any
 * dismissal ends the app's process. Button clicks go through handleButtonClick, which starts an
 * in-app download fragment, opens the update URL in a chooser, or records the day an optional
 * update was postponed.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.RaltaTro.Megadede.Elementos.Update;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UpdateDialog extends AlertDialog {
    /**
     * Static and shared by every instance, so the latest createDialog call decides it; only a
     * MEDIAFIRE or DIRECT download sets it back to true.
     */
    private static boolean downloadStarted;



    private UpdateDialog(Context context) {
        super(context);
    }

    /**
     * Unwraps ContextWrapper layers until an AppCompatActivity is found. A theme wrapper around an
     * activity resolves to that activity; a plain, non-AppCompat activity gives null, and the
     * clicks then do nothing.
     */
    public static AppCompatActivity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof AppCompatActivity) {
            return (AppCompatActivity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    public static UpdateDialog createDialog(Activity activity, Update update) {

        UpdateDialog dialog = new UpdateDialog(activity);
        downloadStarted=!update.isForced();

        dialog.setTitle("Actualización "+(update.isForced()?"necesaria":"disponible"));
        dialog.setMessage("Versión " + update.getVersionName() + ":\n" + update.getChangelog());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Actualizar", (dialogInterface, which) -> dialog.handleButtonClick(dialogInterface, which, update));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, update.isForced()?"Cerrar":"Mas tarde", (dialogInterface, which) -> dialog.handleButtonClick(dialogInterface, which, update));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Abrir enlace", (dialogInterface, which) -> dialog.handleButtonClick(dialogInterface, which, update));
        // Outside touches are ignored, but a back press still cancels, which dismisses and so
        // reaches dismissOrExit.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(dialogInterface -> dialog.dismissOrExit(dialogInterface));

        return dialog;
    }

    /**
     * Ends the process when no download was started; otherwise just dismisses.
     */
    private void dismissOrExit(DialogInterface dialog) {
        if(!downloadStarted){
            Process.killProcess(Process.myPid());
        }else {
            dialog.dismiss();
        }
    }

    private void handleButtonClick(DialogInterface dialog, int which, Update update) {
        AppCompatActivity activity = findActivity(getContext());
        if (activity == null) {
            return;
        }

        Intent intent;

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                switch (update.getUpdateType()) {
                    case MEDIAFIRE:
                    case DIRECT:
                        // The flag is raised before dismiss so that the dismiss listener does not
                        // end the process for a forced update.
                        downloadStarted=true;
                        dialog.dismiss();
                        FragmentManager fm = activity.getSupportFragmentManager();
                        UpdateDialogFragment newFragment = UpdateDialogFragment.newInstance(update);
                        newFragment.show(fm, "fragmento_dialogo_descarga");
                        break;

                    // These buttons do not touch the flag. The dialog still closes after the
                    // click, so for a forced update the process ends once the chooser is started.
                    case BROWSER:
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(update.getUpdateUrl()));
                        activity.startActivity(Intent.createChooser(intent, "Completar accion usando"));
                        break;
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // Only optional updates store the day of postponing under "date" in the "Login"
                // preferences, formatted "dd-MMM-yyyy" in the default locale. A forced update
                // stores nothing, and dismissOrExit then ends the process.
                if(!update.isForced()){
                    SharedPreferences preferences = activity.getSharedPreferences("Login", Context.MODE_PRIVATE);
                    Calendar calendar = Calendar.getInstance();
                    String currentDay = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(calendar.getTime());
                    preferences.edit().putString("date", currentDay).apply();
                }

                dismissOrExit(dialog);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(update.getUpdateUrl()));
                activity.startActivity(Intent.createChooser(intent, "Completar accion usando"));
                break;
        }
    }
}
