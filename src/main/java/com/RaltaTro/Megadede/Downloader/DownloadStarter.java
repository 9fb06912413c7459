/*
 * Starts DownService with the video and a random id, choosing the start call that the platform
 * version requires.
 */
package com.RaltaTro.Megadede.Downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.RaltaTro.Megadede.Elementos.Video;

public final class DownloadStarter {
	
	public static void start(Context context, Video video) {
        Intent service = new Intent(context, DownService.class);
        service.putExtra("video", video);
        // Truncation gives ids from 0 to 1023. DownService uses the id both as its key and as the
        // notification id.
        service.putExtra("id", (int) (Math.random()*1024));
        // On Android O and later, a service must be started in the foreground, and DownService
        // meets this in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
        Log.d("P-LOG", "Showing notification");
	}
}
