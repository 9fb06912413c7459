/*
 * Runs video downloads inside a foreground service. onCreate registers a connectivity receiver and
 * posts a generic foreground notification. Each start intent with a "video" extra is recorded in
 * activeDownloads, its database row is rewritten, and it is handed to DownloadManager. The
 * download's listener updates a per-download notification and broadcasts "UPDATE_PROGRESS_BAR"
 * intents. When a download finishes, stops or fails it leaves activeDownloads, and once that set
 * is empty the service leaves the foreground and stops itself.
 */
package com.RaltaTro.Megadede.Downloader;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.RaltaTro.Megadede.Downloader.bizs.DownloadManager;
import com.RaltaTro.Megadede.Downloader.listener.DownloadListenerAdapter;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Elementos.VideoDatabase;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Servicios.Jobs.WifiConnectedJob;
import com.RaltaTro.Megadede.Servicios.WifiReceiver;
import com.RaltaTro.Megadede.Utils;

import java.io.File;
import java.util.Random;

public class DownService extends Service {
	/**
	 * Returned from onBind; clients in the same process use it to reach this instance.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Keyed by the id from the start intent; its size decides whether the service stays alive.
	 */
	private SparseArray<Video> activeDownloads;
	/**
	 * Receives the videos whose download ended with an error, through moveToCompleted.
	 */
	private SparseArray<Video> completedDownloads;
	/**
	 * Built once in onCreate and reused by onUnbind to re-enter the foreground.
	 */
	private Notification notification;
	/**
	 * Kept so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private WifiReceiver wifiReceiver;
	
	/**
	 * Synchronized together with removeDownload so the two arrays change as one step. An unknown
	 * id returns early, so no null is appended. Example: with active {5}, the call moves 5 to
	 * completed, leaving active empty, so the notification is removed and the service stops.
	 */
	public synchronized void moveToCompleted(int id) {
		if (activeDownloads.get(id) == null) return;
		completedDownloads.append(id, activeDownloads.get(id));
		activeDownloads.remove(id);
		if (activeDownloads.size() == 0) {
			stopForeground(true);
			stopSelf();
		}
	}
	
	/**
	 * Drops the id without recording it anywhere. An unknown id still reaches the empty check, so
	 * the call can stop an idle service.
	 */
	public synchronized void removeDownload(int id) {
		activeDownloads.remove(id);
		if (activeDownloads.size() == 0) {
			stopForeground(true);
			stopSelf();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// While a client is bound it keeps the service alive, so the foreground notification is
		// dropped; onUnbind restores it if downloads remain.
		stopForeground(true);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		wifiReceiver = new WifiReceiver();
		registerReceiver(wifiReceiver, filter);
		// The arrays are created here, and every other method relies on onCreate having run before
		// it.
		activeDownloads = new SparseArray<Video>();
		completedDownloads = new SparseArray<Video>();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "megadede");
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setContentTitle("Descargas en curso");
		notification = builder.build();
		// On Android O and later, a service started with startForegroundService must call
		// startForeground soon after, so this runs at creation. Per-download notifications use
		// videoId instead of this random id.
		startForeground(new Random().nextInt(), notification);
	}

    @Override
    public void onDestroy() {
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a "video" extra, including the null intent that a sticky restart can
        // deliver, fall through to the default handling.
        if (intent != null && intent.hasExtra("video")) {
            final Video video = (Video) intent.getSerializableExtra("video");
            // Falls back to -1 when the intent has no id; DownloadStarter always supplies one.
            final int videoId = intent.getIntExtra("id", -1);
            Log.d("P-LOG", "Received start command");
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // One builder per download; the callbacks below mutate it and rebuild it on every
            // notify.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "megadede");
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
            // Extras accumulate on this intent: url now, title and total in onInfo, downloaded on
            // each progress update, ended on finish.
            final Intent progressIntent = new Intent();
            progressIntent.setAction("UPDATE_PROGRESS_BAR");
            progressIntent.putExtra("url", video.getPlayUrl());
            // Total size, shared with the listener callbacks
            final int[] totals = new int[1];

            // Recorded before start, so the callbacks' removal calls find the entry.
            activeDownloads.append(videoId, video);
            // DownloadsFragment finds the video under its play url; the row is written anew so it
            // holds the file url of this start.
            VideoDatabase.getInstance(this).deleteVideo(video.getPlayUrl());
            VideoDatabase.getInstance(this).insertVideo(video);
            DownloadManager.getInstance(this)
                    .start(video, Utils.getDownloadDir().getAbsolutePath(), null, new DownloadListenerAdapter() {
                        @Override
                        public void onInfo(String url, String filename, int total) {
                            String title = video.getDisplayTitle();
                            builder.setContentTitle(title);
                            builder.setChannelId("megadede");
                            progressIntent.putExtra("title", title);
                            progressIntent.putExtra("total", total);
                            totals[0] = total;
                        }

                        @Override
                        public void onProgress(int finished) {
                            // With a total of 2000000 and 1000000 finished, the bar is half full
                            // and the text shows both sizes formatted for the device.
                            builder.setProgress(totals[0], finished, false);
                            builder.setContentText(Formatter.formatFileSize(
                                    DownService.this.getApplicationContext(), finished) + " / "
                                    + Formatter.formatFileSize(
                                    DownService.this.getApplicationContext(), totals[0]));
                            progressIntent.putExtra("downloaded", finished);
                            // Using videoId as the notification id keeps one updating notification
                            // per download.
                            notificationManager.notify(videoId, builder.build());
                            sendBroadcast(progressIntent);
                        }

                        @Override
                        public void onError(int status, String error) {
                            super.onError(status, error);
                            Log.d("Downloader", error);
                            // The receiver leaves with the service: the job starts the interrupted
                            // download again once an unmetered network is back.
                            WifiConnectedJob.schedule();
                            // Only the error path records the video in completedDownloads.
                            moveToCompleted(videoId);
                        }

                        @Override
                        public void onFinished(File file) {
                            progressIntent.putExtra("ended", 0);
                            // A zero max with zero progress removes the bar from the final
                            // notification.
                            builder.setProgress(0, 0, false);
                            builder.setContentText("Descarga completada!");
                            builder.setOngoing(false);
                            notificationManager.notify(videoId, builder.build());
                            sendBroadcast(progressIntent);
                            // Can stop the whole service if this was the last active download.
                            removeDownload(videoId);
                        }

                        @Override
                        public void onStopped(int status) {
                            super.onStopped(status);
                            removeDownload(videoId);
                        }
                    });
            // Asks the system to recreate the service if it is killed, without promising
            // redelivery of this intent.
            return START_STICKY_COMPATIBILITY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

	// Stops when idle, otherwise keeps running in the foreground.
	@Override
    public boolean onUnbind(Intent intent) {
		if (activeDownloads.size() == 0) {
			stopSelf();
		} else {
			// Re-enters the foreground with the notification from onCreate so remaining downloads
			// keep running after clients leave.
			startForeground(new Random().nextInt(), notification);
		}
        return super.onUnbind(intent);
    }

	/**
	 * Works only for binding within the same process: clients cast the IBinder and call
	 * getService.
	 */
	public class LocalBinder extends Binder {
        public DownService getService() {
            return DownService.this;
        }
    }
}
