/*
 * Supplies empty onStart, onError and onStopped, leaving only onInfo, onProgress and onFinished to
 * implement.
 */
package com.RaltaTro.Megadede.Downloader.listener;

public abstract class DownloadListenerAdapter implements DownloadListener {

	@Override
	public void onStart() {
	}

	@Override
	public void onError(int status, String error) {
	}

	@Override
	public void onStopped(int status) {
	}
}
