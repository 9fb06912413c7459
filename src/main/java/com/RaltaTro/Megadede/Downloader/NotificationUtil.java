package com.RaltaTro.Megadede.Downloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.RaltaTro.Megadede.Elementos.Video;

public final class NotificationUtil {
    /**
     * Starts DownService for the video, using a random notification id from 0 to 1023, so two
     * downloads can share an id.
     */
    public static void notificationForDLAPK(Context context, Video video) {
        // Intent hacia el servicio de descarga, con un id aleatorio para la notificacion
        Intent downloadService = new Intent(context, DownService.class);
        downloadService.putExtra("video", video);
        downloadService.putExtra("id",
                (int) (Math.random() * 1024));

        context.startService(downloadService);
        Log.d("P-LOG", "Showing notification");
    }
}
