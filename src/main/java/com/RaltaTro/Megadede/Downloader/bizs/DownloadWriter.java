package com.RaltaTro.Megadede.Downloader.bizs;

/**
 * Write side of the stored downloads and their parts.
 */
interface DownloadWriter {
	
	void saveDownload(DownloadEntry entry);
	
	void savePart(DownloadPart part);
	
	void removePart(DownloadPart part);
	
	void removeDownload(DownloadEntry entry);
	
	void removeDownloadByUrl(String url);
	
	void deleteParts(String url);
	
	void clearParts(String url);
}
