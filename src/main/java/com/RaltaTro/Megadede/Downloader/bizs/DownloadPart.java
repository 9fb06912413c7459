package com.RaltaTro.Megadede.Downloader.bizs;

/**
 * One byte range of a download, fetched with its own ranged request. start and end are inclusive
 * offsets in the file (end -1: up to the end of an unknown length); downloaded counts the bytes
 * already written from start on. The repository keeps the parts still unfinished, keyed by the
 * download's url and the part's index.
 */
class DownloadPart {
	final String url;
	final int index;
	final long start;
	final long end;
	long downloaded;
	
	DownloadPart(String url, int index, long start, long end, long downloaded) {
		this.url = url;
		this.index = index;
		this.start = start;
		this.end = end;
		this.downloaded = downloaded;
	}
	
	boolean isComplete() {
		return end >= 0 && start + downloaded > end;
	}
}
