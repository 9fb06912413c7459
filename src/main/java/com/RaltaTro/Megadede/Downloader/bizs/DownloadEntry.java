/*
 * A mutable record of one download: the url and destination, sizes and progress, status flags, the
 * request's user agent, cookie and headers, its listener, and the parts it is split into.
 */
package com.RaltaTro.Megadede.Downloader.bizs;

import com.RaltaTro.Megadede.Downloader.listener.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadEntry {
	public String destinationPath;
	public String url;
	String referer;
	public String title;
	public int totalSize;
	boolean paused;
	boolean failed;
	boolean finished;
	public int progress;
	public int id;
	String mimeType;
	public String fileName;
	String userAgent;
	String cookie;
	DownloadListener listener;
	List<Header> headers;
	File file;
	/**
	 * addPart and removePart lock the entry, so several parts can register or leave without
	 * corrupting the list.
	 */
	final List< DownloadPart > parts = new ArrayList< DownloadPart >();
	
	DownloadEntry() {
	}
	
	synchronized void addPart(DownloadPart part) {
		parts.add(part);
	}
	
	synchronized void removePart(DownloadPart part) {
		parts.remove(part);
	}
}
