/*
 * A single shared instance serves as both DownloadReader and DownloadWriter. It passes entry
 * operations to DownloadDatabase and part operations to PartDatabase, mostly selecting rows by
 * url. Every public method is synchronized on the instance, so the two stores see one call at a
 * time.
 */
package com.RaltaTro.Megadede.Downloader.bizs;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

final class DownloadRepository implements DownloadReader, DownloadWriter {
	private static DownloadRepository instance;
	private DownloadDatabase downloads;
	private PartDatabase parts;
	
	private DownloadRepository(Context context) {
		downloads = new DownloadDatabase(context);
		parts = new PartDatabase(context);
	}
	
	/**
	 * Lazy creation is not synchronized. Only the first call's Context is used; later arguments
	 * are ignored.
	 */
	static DownloadRepository getInstance(Context app) {
		if (instance == null) instance = new DownloadRepository(app);
		return instance;
	}
	
	public synchronized LinkedHashMap< String, DownloadEntry > getAllDownloads() {
		return downloads.queryAll();
	}

	
	public synchronized void saveDownload(DownloadEntry entry) {
		downloads.insert(entry);
	}
	
	
	public synchronized void savePart(DownloadPart part) {
		parts.insert(part);
	}
	
	
	public synchronized void removePart(DownloadPart part) {
		parts.delete(part);
	}
	
	
	public synchronized void removeDownload(DownloadEntry entry) {
		downloads.delete(entry);
	}
	
	public synchronized void removeDownloadByUrl(String url) {
		downloads.deleteByUrl(url);
	}
	
	public synchronized void deleteParts(String url) {
		parts.deleteByUrl(url);
	}
	
	
	public synchronized void clearParts(String url) {
		parts.clearByUrl(url);
	}
	
	
	public synchronized List< DownloadPart > getParts(String url) {
		return parts.queryByUrl(url);
	}
	
	
	public synchronized DownloadEntry getDownload(String url) {
		return downloads.queryByUrl(url);
	}

}
