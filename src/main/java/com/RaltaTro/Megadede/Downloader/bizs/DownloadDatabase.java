/*
 * Saves, finds and deletes download entries in an SQLite table keyed by url. Writing an entry
 * updates the row that has its url and inserts a new row only when none matched. Reading turns
 * each row back into an entry, with the 0/1 columns as booleans and the header text parsed back
 * into a list. A new schema version drops the table together with every saved download.
 */
package com.RaltaTro.Megadede.Downloader.bizs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stored downloads, database "downloads" version 1, one row per url. The request headers are kept
 * as "name: value" lines.
 */
class DownloadDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "downloads";
	
	DownloadDatabase(Context context) {
		super(context, "downloads", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE url column is what insert and the queries match rows on, so each url has at
		// most one row.
		db.execSQL("CREATE TABLE " + TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, url TEXT UNIQUE NOT NULL,"
				+ " title TEXT, destination_path TEXT, file_name TEXT, mime_type TEXT, total_size INTEGER,"
				+ " progress INTEGER, paused INTEGER, failed INTEGER, finished INTEGER, headers TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No rows are migrated; after an upgrade no earlier download is known.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
	
	/**
	 * Updates the row of the entry's url, or adds one and stores its row id in the entry.
	 */
	void insert(DownloadEntry entry) {
		ContentValues values = new ContentValues();
		values.put("url", entry.url);
		values.put("title", entry.title);
		values.put("destination_path", entry.destinationPath);
		values.put("file_name", entry.fileName);
		values.put("mime_type", entry.mimeType);
		values.put("total_size", entry.totalSize);
		values.put("progress", entry.progress);
		values.put("paused", entry.paused ? 1 : 0);
		values.put("failed", entry.failed ? 1 : 0);
		values.put("finished", entry.finished ? 1 : 0);
		values.put("headers", headersToText(entry.headers));
		SQLiteDatabase db = getWritableDatabase();
		// update returns the number of rows changed, and only 0 leads to an insert; an updated row
		// keeps its id, and entry.id is left as it was.
		if (db.update(TABLE, values, "url = ?", new String[]{entry.url}) == 0)
			entry.id = (int) db.insert(TABLE, null, values);
	}
	
	void delete(DownloadEntry entry) {
		deleteByUrl(entry.url);
	}
	
	void deleteByUrl(String url) {
		getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
	}
	
	/**
	 * Returns null when no row has the url.
	 */
	DownloadEntry queryByUrl(String url) {
		Cursor c = getReadableDatabase().query(TABLE, null, "url = ?", new String[]{url}, null, null, null);
		try {
			// A url matches at most one row, so only the first is read.
			return c.moveToFirst() ? cursorToEntry(c) : null;
		} finally {
			c.close();
		}
	}
	
	/**
	 * All rows keyed by url, oldest first.
	 */
	LinkedHashMap< String, DownloadEntry > queryAll() {
		LinkedHashMap< String, DownloadEntry > entries = new LinkedHashMap<>();
		// Sorting by the autoincrement id gives insertion order, which the LinkedHashMap then
		// keeps.
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				DownloadEntry entry = cursorToEntry(c);
				entries.put(entry.url, entry);
			}
		} finally {
			c.close();
		}
		return entries;
	}
	
	private DownloadEntry cursorToEntry(Cursor c) {
		DownloadEntry entry = new DownloadEntry();
		entry.id = c.getInt(c.getColumnIndexOrThrow("id"));
		entry.url = c.getString(c.getColumnIndexOrThrow("url"));
		entry.title = c.getString(c.getColumnIndexOrThrow("title"));
		entry.destinationPath = c.getString(c.getColumnIndexOrThrow("destination_path"));
		entry.fileName = c.getString(c.getColumnIndexOrThrow("file_name"));
		entry.mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
		entry.totalSize = c.getInt(c.getColumnIndexOrThrow("total_size"));
		entry.progress = c.getInt(c.getColumnIndexOrThrow("progress"));
		entry.paused = c.getInt(c.getColumnIndexOrThrow("paused")) != 0;
		entry.failed = c.getInt(c.getColumnIndexOrThrow("failed")) != 0;
		entry.finished = c.getInt(c.getColumnIndexOrThrow("finished")) != 0;
		entry.headers = textToHeaders(c.getString(c.getColumnIndexOrThrow("headers")));
		return entry;
	}
	
	private static String headersToText(List< Header > headers) {
		// A null list is stored as a null column, and textToHeaders turns that back into null
		// rather than an empty list.
		if (headers == null) return null;
		StringBuilder text = new StringBuilder();
		for (Header header : headers)
			text.append(header.name).append(": ").append(header.value).append('\n');
		return text.toString();
	}
	
	private static List< Header > textToHeaders(String text) {
		if (text == null) return null;
		List< Header > headers = new ArrayList<>();
		for (String line : text.split("\n")) {
			int colon = line.indexOf(": ");
			// Only the first ": " splits, so "X: a: b" gives name "X" and value "a: b"; lines
			// without it or with an empty name are skipped.
			if (colon > 0) headers.add(new Header(line.substring(0, colon), line.substring(colon + 2)));
		}
		return headers;
	}
}
