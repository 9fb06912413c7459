/*
 * Stores the app's download records in one SQLite table on the device and converts them to and
 * from Descarga objects. SQLiteOpenHelper creates the table on first use and drops and recreates
 * it when the version is raised. saveDownload inserts a whole record under the Descarga's own id,
 * and updateDownload later changes only its file URL and byte counts. getDescarga and
 * getAllDownloads both use getDownloadFromDatabase to turn the current cursor row into a Descarga,
 * and borrarDescarga deletes a row by id.
 */
package com.RaltaTro.Megadede.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.RaltaTro.Megadede.Elementos.Descarga;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "P-Log";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "offlineItems";

    // Table Names
    private static final String TABLE_DESCARGAS = "descargas";

    //Descargas columns
    private static final String KEY_ID = "id";
    /**
     * Column names shared by the create statement, the ContentValues keys and the cursor lookups.
     * A renamed key no longer matches tables already created, and getColumnIndex then returns -1
     * for it.
     */
    private static final String KEY_CONTENEDOR_ID = "contenedor_id";
    private static final String KEY_CAPITULO_ID = "capitulo_id";
    private static final String KEY_TITLE = "titulo";
    private static final String KEY_SUBTITLE = "titulo_capitulo";
    private static final String KEY_CAPITULO = "capitulo";
    private static final String KEY_TEMPORADA = "temporada";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_FILE_URL = "file_url";
    private static final String KEY_BYTES_DOWNLOADED = "bytes_downloaded";
    private static final String KEY_BYTES_TOTAL = "bytes_total";
    private static final String KEY_STATUS = "status";


    // Table Create Statements
    private static final String CREATE_TABLE_DESCARGAS = "CREATE TABLE " + TABLE_DESCARGAS + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
            KEY_CONTENEDOR_ID + " INTEGER," + KEY_CAPITULO_ID + " INTEGER," + KEY_TITLE + " TEXT," + KEY_SUBTITLE +
            " TEXT," + KEY_TEMPORADA + " INTEGER," + KEY_CAPITULO + " INTEGER," + KEY_SERVER_URL + " TEXT," +
            KEY_FILE_URL + " TEXT," + KEY_BYTES_DOWNLOADED + " LONG," + KEY_BYTES_TOTAL + " LONG," + KEY_STATUS + " INTEGER" + ")";


    /**
     * Opens the offlineItems database with the default cursor factory. The database is only
     * created or upgraded on the first getWritableDatabase or getReadableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creamos las tablas
        db.execSQL(CREATE_TABLE_DESCARGAS);
    }

    /**
     * Runs when DATABASE_VERSION is raised above the stored version. It deletes every saved
     * download row rather than migrating it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Si cambiamos el esquema de la base de datos, se borran las existentes y se crean las nuevas
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DESCARGAS);

        // Creamos las nuevas tablas
        onCreate(db);
    }

    // Funcion para registrar una descarga
    public long saveDownload(Descarga descarga) {
        // The status column is never filled here, so inserted rows hold NULL there.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, descarga.getId());
        values.put(KEY_CONTENEDOR_ID, descarga.getContenedorId());
        values.put(KEY_CAPITULO_ID, descarga.getCapituloId());
        values.put(KEY_TITLE, descarga.getTitle());
        values.put(KEY_SUBTITLE, descarga.getSubtitle());
        values.put(KEY_CAPITULO, descarga.getCapitulo());
        values.put(KEY_TEMPORADA, descarga.getTemporada());
        values.put(KEY_SERVER_URL, descarga.getServerUrl());
        values.put(KEY_FILE_URL, descarga.getFileUrl());
        values.put(KEY_BYTES_DOWNLOADED, descarga.getBytesDownloaded());
        values.put(KEY_BYTES_TOTAL, descarga.getBytesTotal());
        // KEY_ID is an INTEGER PRIMARY KEY, so the Descarga id becomes the rowid. insert returns
        // that rowid, or -1 if it fails, for example when the id is already stored.
        long status = db.insert(TABLE_DESCARGAS, null, values);
        Log.d(LOG, "Database insert completed with " + status);
        return status;
    }

    /**
     * Updates only the file URL and byte counts. The return value is the number of rows changed,
     * which is 0 when no row has this id.
     */
    public long updateDownload(Descarga descarga) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put(KEY_FILE_URL, descarga.getFileUrl());
        content.put(KEY_BYTES_DOWNLOADED, descarga.getBytesDownloaded());
        content.put(KEY_BYTES_TOTAL, descarga.getBytesTotal());
        return db.update(TABLE_DESCARGAS, content, KEY_ID + " = " + descarga.getId(), null);
    }

    // Funcion para obtener una descarga por el ID
    public Descarga getDescarga(long id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_DESCARGAS + " WHERE "
                + KEY_ID + " = " + id;

        Log.d(LOG, selectQuery);
        Cursor c = db.rawQuery(selectQuery, null);
        // When no row matches, moveToFirst returns false. The cursor reads in
        // getDownloadFromDatabase then throw and are caught, so the object never gets an id from
        // the database. The id-equals-0 check below is what reports "not found".
        if (c != null) {
            c.moveToFirst();
            Descarga descarga = getDownloadFromDatabase(c);
            // Cerramos el cursor
            c.close();
            if (descarga.getId() == 0) {
                Log.d(LOG, "No se ha encontrado la descarga");
                return null;
            } else {
                return descarga;
            }
        }
        return null;
    }

    public void borrarDescarga(long id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Deletes by primary key, so at most one row goes. An unknown id deletes nothing and still
        // logs.
        db.delete(TABLE_DESCARGAS, KEY_ID + " = " + id, null);
        Log.e(LOG, "Deleted download with id " + id + " from database");
    }

        // Funcion para obtener todas las descargas de la BBDD
        public SparseArray<Descarga> getAllDownloads() {
            SparseArray<Descarga> downloadsArray = new SparseArray<>();
            String query = "SELECT " + " * FROM " + TABLE_DESCARGAS;

            Log.d(LOG, query);

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery(query, null);
            // An empty table skips the loop and returns an empty array.
            if (c.moveToFirst()) {
                do {

                    Descarga descarga = getDownloadFromDatabase(c);
                    // Rows are keyed by id. Because ids are primary keys, no key repeats. append
                    // also accepts keys that arrive out of order.
                    downloadsArray.append(descarga.getId(), descarga);

                } while (c.moveToNext());
            }
            c.close();
            Log.d(LOG, "Found " + downloadsArray.size() + " downloads");
            return downloadsArray;
        }

        // Funcion para rellenar los datos de una descarga obtenidos de la base de datos
        private Descarga getDownloadFromDatabase(Cursor cursor) {
            // Reads whichever row the cursor currently points at. If a read throws, the exception
            // is only logged and the fields set so far are kept, so callers can get a partly
            // filled object.
            Descarga d = new Descarga();
            try {
                d.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                d.setCapituloId(cursor.getInt(cursor.getColumnIndex(KEY_CAPITULO_ID)));
                d.setContenedorId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENEDOR_ID)));
                d.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
                d.setSubtitle(cursor.getString(cursor.getColumnIndex(KEY_SUBTITLE)));
                // Episode and season are stored as INTEGER but read back as short.
                d.setCapitulo(cursor.getShort(cursor.getColumnIndex(KEY_CAPITULO)));
                d.setTemporada(cursor.getShort(cursor.getColumnIndex(KEY_TEMPORADA)));
                d.setFileUrl(cursor.getString(cursor.getColumnIndex(KEY_FILE_URL)));
                d.setServerUrl(cursor.getString(cursor.getColumnIndex(KEY_SERVER_URL)));
                d.setBytesDownloaded(cursor.getLong(cursor.getColumnIndex(KEY_BYTES_DOWNLOADED)));
                d.setBytesTotal(cursor.getLong(cursor.getColumnIndex(KEY_BYTES_TOTAL)));
            } catch (Exception e) {
                Log.d("P-LOG", "MYSQL exception: " + e.getLocalizedMessage());
            }

            return d;
        }

        public void
        closeDB() {
            // getReadableDatabase may open the database only for it to be closed here.
            SQLiteDatabase db = this.getReadableDatabase();
            if (db != null && db.isOpen())
                db.close();
        }

}
