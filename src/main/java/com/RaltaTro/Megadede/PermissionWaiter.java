/*
 * Polls once a second on a background thread until storage permission is granted or the helper's
 * activity becomes null. Then it posts the download back to Utils.startDownload on the UI thread
 * through RetryOnUiThread.
 */
package com.RaltaTro.Megadede;

import android.app.Activity;

import com.RaltaTro.Megadede.Elementos.Video;

class PermissionWaiter implements Runnable {
    final Utils utils;
    final Video video;
    final boolean showToast;

    PermissionWaiter(Utils utils, Video video, boolean showToast) {
        this.utils = utils;
        this.video = video;
        this.showToast = showToast;
    }

    @Override
    public void run() {
        while (utils.activity != null) {
            if (utils.hasStoragePermission())
                break;
            else try {
                // The one-second sleep keeps the loop from spinning; an interrupt is only logged,
                // so polling goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The activity may have been cleared while polling; then there is nothing to start.
        Activity activity = utils.activity;
        if (activity != null)
            activity.runOnUiThread(new RetryOnUiThread(this));
    }
}
