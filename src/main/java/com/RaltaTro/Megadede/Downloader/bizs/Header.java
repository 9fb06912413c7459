/*
 * An immutable name and value pair for one request header.
 */
package com.RaltaTro.Megadede.Downloader.bizs;

public class Header {
	public final String name;
	public final String value;
	
	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
