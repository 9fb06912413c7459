/*
 * The callbacks a download reports through, from start, size info and progress to an error, a
 * finished file or a stop.
 */
package com.RaltaTro.Megadede.Downloader.listener;

import java.io.File;

public interface DownloadListener {

    void onStart();

    void onInfo(String url, String file, int totalBytes);

    void onProgress(int downloaded);

    void onError(int code, String message);

    void onFinished(File file);

    void onStopped(int code);

}
