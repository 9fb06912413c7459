package com.RaltaTro.Megadede.Downloader.bizs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unfinished parts of the stored downloads, database "downloadParts" version 1, one row per url
 * and part index.
 */
class PartDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "parts";
	
	PartDatabase(Context context) {
		super(context, "downloadParts", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + "(url TEXT NOT NULL, part_index INTEGER NOT NULL, start_byte INTEGER,"
				+ " end_byte INTEGER, downloaded INTEGER, PRIMARY KEY(url, part_index))");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
	
	/**
	 * Adds the part or replaces the stored row of the same url and index.
	 */
	void insert(DownloadPart part) {
		ContentValues values = new ContentValues();
		values.put("url", part.url);
		values.put("part_index", part.index);
		values.put("start_byte", part.start);
		values.put("end_byte", part.end);
		values.put("downloaded", part.downloaded);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	void delete(DownloadPart part) {
		getWritableDatabase().delete(TABLE, "url = ? AND part_index = ?",
				new String[]{part.url, String.valueOf(part.index)});
	}
	
	void deleteByUrl(String url) {
		getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
	}
	
	/**
	 * Keeps the parts of the url but sets their downloaded bytes back to 0, for a download that
	 * starts over with the same split.
	 */
	void clearByUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("downloaded", 0);
		getWritableDatabase().update(TABLE, values, "url = ?", new String[]{url});
	}
	
	/**
	 * The parts of the url in index order; empty when none is stored.
	 */
	List< DownloadPart > queryByUrl(String url) {
		List< DownloadPart > parts = new ArrayList<>();
		Cursor c = getReadableDatabase().query(TABLE, null, "url = ?", new String[]{url}, null, null, "part_index");
		try {
			while (c.moveToNext()) {
				parts.add(new DownloadPart(url, c.getInt(c.getColumnIndexOrThrow("part_index")),
						c.getLong(c.getColumnIndexOrThrow("start_byte")), c.getLong(c.getColumnIndexOrThrow("end_byte")),
						c.getLong(c.getColumnIndexOrThrow("downloaded"))));
			}
		} finally {
			c.close();
		}
		return parts;
	}
}
