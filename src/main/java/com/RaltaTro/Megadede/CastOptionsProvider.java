/*
 * Builds the Cast framework's settings: the receiver application id, plus media options that send
 * both a tap on the Cast media notification and the expanded controller to
 * ActividadCastController.
 */
package com.RaltaTro.Megadede;

import android.content.Context;

import androidx.annotation.Keep;

import com.RaltaTro.Megadede.Actividades.ActividadCastController;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

@Keep
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ActividadCastController.class.getName())
                .build();
        // Uses the same activity for the notification target and the expanded controller, so both
        // paths land on one screen.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ActividadCastController.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId("YOUR_CAST_RECEIVER_APP_ID")
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the framework's own Cast session.
        return null;
    }
}
