/*
 * Keeps a local SQLite table of videos being downloaded, with one row per play url, which the
 * unique server_url column enforces. One shared helper comes from getInstance. saveVideo inserts a
 * row, updateVideo rewrites only the file url for a play url, getVideo and getAllVideos rebuild
 * Video objects through getVideoFromDatabase, and removeVideo deletes a row. updateVideo, getVideo
 * and getAllVideos call closeDB when they finish, so the next call reopens the database through
 * the helper.
 */
package com.RaltaTro.Megadede.Elementos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedHashMap;

public class VideoDB extends SQLiteOpenHelper {

    private static final String LOG = "P-Log";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "downloadingVideos";

    // Table Names
    private static final String TABLE_VIDEOS = "videos";

    // Common column names
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "titulo";
    private static final String KEY_SUBTITLE = "titulo_capitulo";
    private static final String KEY_TEMPORADA = "temporada";
    private static final String KEY_CAPITULO = "capitulo";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_FILE_URL = "file_url";

    // Table Create Statements
    private static final String CREATE_TABLE_VIDEOS = "CREATE TABLE "
            + TABLE_VIDEOS + "(id INTEGER PRIMARY KEY AUTOINCREMENT" + " NOT NULL,"
            + KEY_TITLE + " TEXT," + KEY_SUBTITLE + " TEXT," + KEY_TEMPORADA + " INTEGER,"
            + KEY_CAPITULO + " INTEGER," + KEY_SERVER_URL + " TEXT UNIQUE," + KEY_FILE_URL + " TEXT)";

    /**
     * Created on the first getInstance call and then shared by every later caller.
     */
    private static VideoDB sManager;

    public static VideoDB getInstance(Context context) {
        if (sManager == null) {
            sManager = new VideoDB(context);
        }
        return sManager;
    }

    private VideoDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_VIDEOS);
    }

    /**
     * Dropping and recreating the table discards every stored row whenever the version number
     * rises.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOS);

        onCreate(db);
    }

    /*
     * Creating a Video
     */
    public long saveVideo(Video video) {
        // Returns the new row id, or -1 from insert when the row is rejected, for example a second
        // row with the same play url under the UNIQUE constraint.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_TITLE, video.getTrimmedTitle());
        values.put(KEY_SUBTITLE, video.getSubtitle());
        values.put(KEY_CAPITULO, video.getCapitulo());
        values.put(KEY_TEMPORADA, video.getTemporada());
        values.put(KEY_SERVER_URL, video.getPlayUrl());
        values.put(KEY_FILE_URL, video.getFileUrl());

        // insert row
        long video_id = db.insert(TABLE_VIDEOS, null, values);
        Log.d(LOG, "Database insert completed with " + video_id);

        return video_id;
    }

    public long updateVideo(Video video) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_FILE_URL, video.getFileUrl());

        // Matches rows by play url and changes only file_url. Returns how many rows changed, which
        // is 0 when no row has that url.
        long affectedrows = db.update(TABLE_VIDEOS, values, KEY_SERVER_URL + " = ?",
                new String[]{String.valueOf(video.getPlayUrl())});
        closeDB();

        return affectedrows;
    }

    /*
     * get single video
     */
    public Video getVideo(String server_url) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_VIDEOS + " WHERE "
                + KEY_SERVER_URL + " = ?";

        Log.d(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(server_url)});

        if (c != null) {
            // moveToFirst is false when no row matches, which gives null. Because the column is
            // UNIQUE, at most one row can match.
            Video video = c.moveToFirst() ? getVideoFromDatabase(c) : null;
            c.close();
            closeDB();
            return video;
        }else{
            closeDB();
            return null;
        }
    }

    /*
     * delete a video, not the file on filesystem
     */
    public void removeVideo(String server_url) {
        // Deletes by play url. A url with no row deletes nothing and raises no error. The database
        // is left open after this call.
        SQLiteDatabase db = this.getReadableDatabase();
        // delete row
        db.delete(TABLE_VIDEOS, KEY_SERVER_URL + " = ?", new String[]{String.valueOf(server_url)});
        Log.d(LOG, "Deleted download  " + server_url + " from database");
    }

    /*
     * getting all videos in db
     */
    public LinkedHashMap<String, Video> getAllVideos() {
        LinkedHashMap<String, Video> videos = new LinkedHashMap<String, Video>();
        String selectQuery = "SELECT  * FROM " + TABLE_VIDEOS;

        Log.d(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Video video = getVideoFromDatabase(c);
                // Keyed by play url, and the LinkedHashMap keeps the rows in the order the query
                // returned them.
                videos.put(video.getPlayUrl(), video);
            } while (c.moveToNext());
        }
        c.close();

        Log.d(LOG, "Found " + videos.size() + " downloads");
        closeDB();

        return videos;
    }

    /*
     * rebuild video object from database
     */
    private Video getVideoFromDatabase(Cursor c){
        // Only title, subtitle, episode, season, file url and server url are read; the row id is
        // not. Any failure is logged, and the partly filled Video is still returned.
        Video v = new Video();
        try {
            v.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
            v.setSubtitle(c.getString(c.getColumnIndex(KEY_SUBTITLE)));
            v.setCapitulo(c.getShort(c.getColumnIndex(KEY_CAPITULO)));
            v.setTemporada(c.getShort(c.getColumnIndex(KEY_TEMPORADA)));
            v.setFileUrl(c.getString(c.getColumnIndex(KEY_FILE_URL)));
            v.setServerUrl(c.getString(c.getColumnIndex(KEY_SERVER_URL)));
        } catch (Exception e) {
            Log.d("P-LOG", "MYSQL exception: " + e.getLocalizedMessage());
        }
        return v;
    }

    /**
     * Closing database
     */
    public void closeDB() {
        // Gets the helper's database first so there is a handle to close, and closes it only if it
        // is open.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

}
