/*
 * Shows an update prompt built from its arguments: a version, a changelog, a forced flag, a URL
 * and an update type. newInstance packs these values into the arguments bundle, and onCreateDialog
 * reads them back. The positive button is chosen by the update type and the negative button by the
 * forced flag. The static canDismiss flag links the button handlers to onDismiss: while it is
 * false, any dismissal of the resumed dialog ends the whole process, so a forced update can't
 * simply be closed.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentoDialogoUpdate extends DialogFragment {
    /**
     * Bundle keys are instance fields, so newInstance reads them through the fragment it has just
     * created.
     */
    private final String KEY_VERSION = "version";
    private final String KEY_CHANGELOG = "changelog";
    private final String KEY_FORCE = "forceUpdate";
    private final String KEY_URL = "url";
    private final String KEY_UPDATETYPE = "type";
    /**
     * Static, so every instance shares it; onCreateDialog resets it from the forced flag each time
     * a dialog is built.
     */
    private static boolean canDismiss = false;// Se pone a true cuando el usuario pulsa "Actualizar"


    /**
     * The framework needs an empty public constructor to recreate the fragment, so all data
     * travels in the arguments.
     */
    public FragmentoDialogoUpdate(){

    }
    public static FragmentoDialogoUpdate newInstance(String version, String changelog, boolean forceUpdate, String url, String updatetype ){
        FragmentoDialogoUpdate frag= new FragmentoDialogoUpdate();
        Bundle args = new Bundle();
        args.putString(frag.KEY_VERSION,version);
        args.putString(frag.KEY_UPDATETYPE,updatetype);
        args.putString(frag.KEY_URL,url);
        args.putString(frag.KEY_CHANGELOG,changelog);
        args.putBoolean(frag.KEY_FORCE,forceUpdate);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        final String version = b.getString(KEY_VERSION);
        final String changelog = b.getString(KEY_CHANGELOG);
        final boolean forceUpdate = b.getBoolean(KEY_FORCE);
        final String updateUrl = b.getString(KEY_URL);
        final String updateType = b.getString(KEY_UPDATETYPE);

        canDismiss = !forceUpdate; //Si se fuerza la actualización (forceUpdate==true) no se puede salir (canDismiss)

        // The private preferences file "Login", which in this dialog only the "Más tarde" button
        // writes to.
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("Login",Context.MODE_PRIVATE);

        final Calendar cal = Calendar.getInstance();
        // Today's date as day, abbreviated month and year joined by dashes, in the default locale;
        // it is stored only when the user postpones.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        final String date = dateFormat.format(cal.getTime());

        String title = "Actualización ";
        if(!forceUpdate)
            title += " disponible";
        else
            title += "necesaria";


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage("Versión "+version+":\n"+changelog);

        // Only the exact type "direct" downloads inside the app, and any other value opens the URL
        // elsewhere. A null type throws here, since equals is called on it.
        if(updateType.equals("direct")) {
            builder.setPositiveButton(
                    "Actualizar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before dismiss so that onDismiss sees it and doesn't
                            // kill the process. The download dialog then takes over and receives
                            // the forced flag too.
                            canDismiss = true;
                            dialog.dismiss();
                            FragmentoDialogoDownloadFile.newInstance(updateUrl, forceUpdate).show(getFragmentManager(),"fragmento_dialogo_descarga");
                        }
                    }
            );
        }
        else{
            builder.setPositiveButton(
                    "Actualizar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The URL goes through a chooser to any app that can view it. This
                            // branch leaves canDismiss unchanged, so under a forced update the
                            // automatic dismissal after the click still reaches the kill check in
                            // onDismiss.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(updateUrl));
                            getActivity().startActivity(Intent.createChooser(intent,"Completar accion usando"));
                        }
                    }
            );
        }

        // A forced update offers only "Cerrar", whose dismissal ends the process because
        // canDismiss is false. An optional update offers "Más tarde", which records today's date.
        if(forceUpdate){
            builder.setNegativeButton(
                    "Cerrar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }
        else {
            builder.setNegativeButton(
                    "Más tarde",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The date is saved under key "date" with apply, which writes
                            // asynchronously. Leaving the dialog by back or outside touch saves
                            // nothing, because those don't run this handler.
                            sharedPref.edit().putString("date", date).apply();
                        }
                    }
            );
        }
        return builder.create();
    }
    @Override
    public void onDismiss (DialogInterface dialog){
        // Super runs first, so the fragment's own dismissal bookkeeping finishes before the
        // process may be killed.
        super.onDismiss(dialog);

        // Reached for every dismissal, including back, outside touch and the negative button. The
        // one the system makes as it tears the view down (rotation) finds it no longer resumed.
        if(!canDismiss && isResumed()){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
