/*
 * Shows a usage-terms dialog that must be accepted for the app to keep running. Accept stores true
 * under "agree" in the "Agreement" preferences, sets the static agreed flag and dismisses the
 * dialog. Cancel kills the process at once. onDismiss also kills the process whenever the dialog
 * closes while the flag is still false.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AgreementDialogFragment extends DialogFragment{
    /**
     * Static, so it outlives this fragment instance. It turns true only in the accept handler and
     * is never reset here, so later dismissals in the same process do not end it.
     */
    private static boolean agreed = false;
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final SharedPreferences preferences = getActivity().getSharedPreferences("Agreement", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Acuerdo de uso");
        builder.setPositiveButton("Acepto", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // apply writes the preference in the background. The in-memory flag is set before
                // dismiss because dismiss leads to onDismiss, which checks the flag.
                preferences.edit().putBoolean("agree", true).apply();
                AgreementDialogFragment.agreed = true;
                dismiss();
            }
        });
        String message = "Ésta aplicación obtiene su contenido de la pagina web 'megadede.com' y de diversos proveedores de servicios de streaming, cuyos enlaces son accesibles desde internet sin estar protegidos por contraseñas y que han sido compartidos por otros individuos." +
                " Es por ello que la aplicación no se responsabiliza del contenido que pueda mostrar, ya que únicamente actúa como intermediario entre estas páginas y el usuario, de una forma muy similar a como lo haria un navegador." +
                " Si encuentra contenido inapropiado o que infringe sus derechos de autor y quiere que sea eliminado, deberá ponerse en contacto con los administradores de las páginas en cuestión que estén vulnerando sus derechos, y no con el equipo que ha desarrollado esta aplicación (ver megadede.com/dmca), dado que son las páginas y no la aplicación las que alojan este contenido. \n" +
                "Por su parte, la aplicación únicamente almacena los nombres de usuario de los que la utilizan con e´único propósito de poder ofrecer una experiencia sin anuncios a aquellos que inviten a otros usuarios. Si quiere que su nombre de usuario sea eliminado de la base de datos por favor póngase en contacto con los desarrolladores de la aplicación." +
                " Mediante el uso de la aplicación usted acepta estas condiciones, eximiendo a la aplicación de toda responsabilidad sobre el contenido que pueda mostrar.";
        builder.setMessage(message);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Back presses and outside taps cannot close the dialog, so only the two buttons end it.
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Catches every dismissal that did not come through accept, such as the system removing
        // the dialog, and ends the process the same way Cancel does.
        if(!agreed) android.os.Process.killProcess(android.os.Process.myPid());
    }
}
