/*
 * Keeps a record of videos in a local SQLite database named downloadingVideos, in one table,
 * videos, with an auto-increment id and a unique server_url. One shared instance is created on the
 * first getInstance call and reused after that. insertVideo writes a row from a Video,
 * cursorToVideo reads a row back into a Video, and deleteVideo removes rows by server_url.
 * findVideoByUrl and getAllVideos close the database again before returning.
 */
package com.RaltaTro.Megadede.Elementos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedHashMap;

public class VideoDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance; later calls return this same object whatever Context they
     * pass.
     */
    private static VideoDatabase instance=null;

    private VideoDatabase(Context context) {
        super(context, "downloadingVideos", null, 1);
    }

    public static VideoDatabase getInstance(Context contextt){
        if(instance==null)
            instance = new VideoDatabase(contextt);
        return instance;
    }


    public long insertVideo(Video video){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("titulo", video.getTrimmedTitle());
        values.put("titulo_capitulo", video.getSubtitle());
        values.put("capitulo", video.getCapitulo());
        values.put("temporada", video.getTemporada());
        values.put("server_url",video.getPlayUrl());
        values.put("file_url",video.getFileUrl());
        // Returns the new row id, or -1 when insert rejects the row, for example when the same
        // server_url is already stored, since that column is UNIQUE.
        long id = db.insert("videos", null, values);
        Log.d("P-Log","Database insert completed with "+id);

        return id;
    }

    public void closeDatabase(){
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null && db.isOpen()) db.close();
    }

    public Video findVideoByUrl(String url){
        Video video=null;

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM videos WHERE server_url = ?";

        Log.d("P-Log",selectQuery);



        // The url is passed as a bound argument, not concatenated into the query text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});

        if (cursor != null){
            if (cursor.moveToFirst())
                video = cursorToVideo(cursor);
            cursor.close();
        }
        closeDatabase();

        return video;
    }

    private Video cursorToVideo(Cursor c){


        Video video=new Video();
        // Any lookup or read error is logged, and the partly filled Video is returned instead of
        // an exception.
        try {
            video.setTitle(c.getString(c.getColumnIndex("titulo")));
            video.setSubtitle(c.getString(c.getColumnIndex("titulo_capitulo")));
            video.setCapitulo(c.getShort(c.getColumnIndex("capitulo")));
            video.setTemporada(c.getShort(c.getColumnIndex("temporada")));
            video.setFileUrl(c.getString(c.getColumnIndex("file_url")));
            video.setServerUrl(c.getString(c.getColumnIndex("server_url")));

        }catch (Exception e){
            Log.d("P-LOG","MYSQL exception: "+e.getLocalizedMessage());
        }


        return video;
    }

    public LinkedHashMap<String,Video> getAllVideos(){
        LinkedHashMap<String,Video> allVideos = new LinkedHashMap<>();

        String selectQuery = "SELECT  * FROM videos";
        Log.d("P-Log",selectQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding them to the map
        if (cursor.moveToFirst()) {
            do {

                Video video=cursorToVideo(cursor);
                // Entries are keyed by play URL; the LinkedHashMap keeps the order rows were read,
                // and a repeated key replaces the earlier value but keeps its place.
                allVideos.put(video.getPlayUrl(),video);


            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d("P-Log","Found "+allVideos.size()+" downloads");
        closeDatabase();
        return allVideos;
    }

    public void deleteVideo (String videoUrl){
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("videos","server_url = ?", new String[]{String.valueOf(videoUrl)});
        Log.d("P-Log","Deleted download  "+videoUrl+" from database");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String COMMAND = "CREATE TABLE videos(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "titulo TEXT," + "titulo_capitulo TEXT," + "temporada INTEGER," +"capitulo INTEGER,"+"server_url TEXT UNIQUE,"+"file_url TEXT"+")";
        db.execSQL(COMMAND);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DROP TABLE IF EXISTS
        db.execSQL("DROP TABLE IF EXISTS videos");

        // CREATE TABLE AGAIN
        onCreate(db);

    }
}
