/*
 * Holds one mutable package-wide flag, enabled, initially true.
 */
package com.RaltaTro.Megadede.Downloader.bizs;

final class DownloadConfig {
	
	static boolean enabled = true;
	
}
