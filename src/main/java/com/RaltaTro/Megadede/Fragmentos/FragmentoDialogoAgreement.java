/*
 * Shows a modal usage agreement whose only exits are accepting or ending the app. Accepting stores
 * "agree" = true in the "Agreement" preferences and sets the static flag before dismissing.
 * Pressing Cancel, or any dismissal while the flag is still false, kills the app's own process.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class FragmentoDialogoAgreement extends DialogFragment {

    /**
     * Static, so it is shared by every instance and stays true for the rest of the process once
     * the user accepts.
     */
    private static boolean canDismiss = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = getActivity().getSharedPreferences("Agreement", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Acuerdo de uso")
                .setPositiveButton("Acepto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag must be set before dismiss(), because onDismiss reads it and
                        // would otherwise kill the process.
                        prefs.edit().putBoolean("agree", true).apply();
                        canDismiss = true;
                        dismiss();
                    }
                })
                .setMessage("Ésta aplicación obtiene su contenido de la pagina web 'megadede.com' y de diversos proveedores de servicios de streaming, cuyos enlaces son accesibles desde internet sin estar protegidos por contraseñas y que han sido compartidos por otros individuos. " +
                        "Es por ello que la aplicación no se responsabiliza del contenido que pueda mostrar, ya que únicamente actúa como intermediario entre estas páginas y el usuario, de una forma muy similar a como lo haria un navegador. " +
                        "Si encuentra contenido inapropiado o que infringe sus derechos de autor y quiere que sea eliminado, deberá ponerse en contacto con los administradores de las páginas en cuestión que estén vulnerando sus derechos, y no con el equipo que ha desarrollado esta aplicación (ver megadede.com/dmca), " +
                        "dado que son las páginas y no la aplicación las que alojan este contenido. " +
                        "\nPor su parte, la aplicación únicamente almacena los nombres de usuario de los que la utilizan con e\u00b4único propósito de poder ofrecer una experiencia sin anuncios a aquellos que inviten a otros usuarios. Si quiere que su nombre de usuario sea eliminado de la base de datos por favor póngase en contacto con los desarrolladores de la aplicación. " +
                        "Mediante el uso de la aplicación usted acepta estas condiciones, eximiendo a la aplicación de toda responsabilidad sobre el contenido que pueda mostrar.")
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setCancelable(false);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal that did not come from the accept button ends the process.
        if (!canDismiss) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
