/*
 * A checked exception that only carries a message.
 */
package com.RaltaTro.Megadede.Downloader.bizs;

class DLException extends Exception{
	
	DLException(String message) {
		super(message);
	}
	
}
