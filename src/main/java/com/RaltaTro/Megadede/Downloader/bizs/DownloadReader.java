package com.RaltaTro.Megadede.Downloader.bizs;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Read side of the stored downloads and their parts.
 */
interface DownloadReader {
	
	LinkedHashMap< String, DownloadEntry > getAllDownloads();
	
	List< DownloadPart > getParts(String url);
	
	DownloadEntry getDownload(String url);
}
