/*
 * Turns each incoming Firebase message into a system notification on the "mensajes" channel, which
 * MyAPP.onCreate creates. If the data payload holds a "url", it first builds a one-shot
 * PendingIntent for the tap. Site URLs open the matching in-app activity, and any other URL opens
 * through ACTION_VIEW. Without a notification payload nothing is shown, and without a usable url
 * the notification has no tap action.
 */
package com.RaltaTro.Megadede;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadLista;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("P-log", "Message received! " + remoteMessage);
        // Stays null when there is no url or building the intent fails, and then the notification
        // gets no content intent.
        PendingIntent pendingIntent = null;

        if (remoteMessage.getData() != null) {
            if (remoteMessage.getData().containsKey("url")) {
                try {
                    String url = remoteMessage.getData().get("url");
                    // The map can hold the key with a null value, and in that case no notification
                    // is posted at all.
                    if(url == null)
                        return;
                    Intent in;
                    // Las URLs de la web abren la actividad que corresponde; las demás, el navegador
                    if(url.startsWith("https://www.megadede.com")) {
                        if (url.contains("/list/")) {
                            in = new Intent(getApplicationContext(), ActividadLista.class);
                        } else if (url.contains("/serie/") || url.contains("/peli/") || url.contains("/tvshow/") || url.contains("/docu/")) {
                            in = new Intent(getApplicationContext(), ActividadContenido.class);
                        } else {
                            in = new Intent(getApplicationContext(), ActividadPrincipal.class);
                        }
                        // In-app activities get the url both as an extra and as the intent data
                        // set below.
                        in.putExtra("url", url);
                    } else {
                        in = new Intent(Intent.ACTION_VIEW);
                    }
                    // For the ACTION_VIEW case, this data URI is what picks the app that opens it.
                    in.setData(Uri.parse(url));
                    // FLAG_ONE_SHOT lets the tap fire only once, and FLAG_IMMUTABLE stops the
                    // receiver from changing the intent.
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, in, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                } catch (Exception e) {
                    // Any failure here only drops the tap action, and the notification is still
                    // posted.
                    e.printStackTrace();
                }
            }
        }

        // A data-only message has no notification part, so there is nothing to show.
        if (remoteMessage.getNotification() == null)
            return;

        // On Android 8 and later the notification shows only if the "mensajes" channel exists,
        // which MyAPP.onCreate creates.
        NotificationCompat.Builder noti = new NotificationCompat.Builder(this, "mensajes");
        noti.setContentTitle(remoteMessage.getNotification().getTitle());
        noti.setContentText(remoteMessage.getNotification().getBody());
        noti.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        noti.setStyle(new NotificationCompat.BigTextStyle());
        noti.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        noti.setSmallIcon(R.mipmap.ic_launcher);
        // Tapping the notification also dismisses it.
        noti.setAutoCancel(true);

        if(pendingIntent != null)
            noti.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 makes each new message replace the one already shown instead of
        // stacking.
        notificationManager.notify(0, noti.build());
    }
}
