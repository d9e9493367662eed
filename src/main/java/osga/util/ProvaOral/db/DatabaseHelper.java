/*
 * Defines the SQLite schema for the blog, playlist and tracks tables as public column-name
 * constants plus private CREATE statements, and gives Android's SQLiteOpenHelper the file name and
 * version to open. getWritableDatabase, called from DatabaseControl.open(), runs onCreate on a new
 * file and onUpgrade when the stored version is older. Both paths end with the same three empty
 * tables.
 */
package osga.util.ProvaOral.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    //
    //---database info---
    public static final String PROVAORAL_DB_DB_NAME = "provaoral_db";

    //
    //---table blog info---
    //
    //------columns---
    public final static String BLOG_ID = "id";
    /**
     * Each column constant must match its name in BLOG_TABLE_CREATE, because DatabaseControl
     * builds every query and ContentValues key from these constants.
     */
    public final static String BLOG_TITLE = "title";
    public final static String BLOG_DESCRIPTION = "description";
    public final static String BLOG_DATE = "date";
    public final static String BLOG_LINK = "link";
    public final static String BLOG_IMAGE_LINK = "image_link";
    //
    //---blog table name and create statement---
    public final static String BLOG_TABLE_NAME = "blog";
    /**
     * The date column is NUMERIC and receives epoch milliseconds from DatabaseControl.
     * AUTOINCREMENT keeps ids increasing and never reuses those of deleted rows.
     */
    private final static String BLOG_TABLE_CREATE = "CREATE TABLE blog ( id INTEGER primary key autoincrement  ,title TEXT  ,description TEXT  ,date NUMERIC  ,link TEXT  ,image_link TEXT  );";
    //
    //---table playlist info---
    //
    //------columns---
    public final static String PLAYLIST_ID = "id";
    public final static String PLAYLIST_PERMALINK = "permalink";
    public final static String PLAYLIST_TITLE = "title";
    //
    //---playlist table name and create statement---
    public final static String PLAYLIST_TABLE_NAME = "playlist";
    private final static String PLAYLIST_TABLE_CREATE = "CREATE TABLE playlist ( id INTEGER primary key autoincrement  ,permalink TEXT  ,title TEXT  );";
    //
    //---table tracks info---
    //
    //------columns---
    public final static String TRACKS_ID = "id";
    public final static String TRACKS_DURATION = "duration";
    public final static String TRACKS_ORIGINAL_CONTENT_SIZE = "original_content_size";
    public final static String TRACKS_PERMALINK = "permalink";
    public final static String TRACKS_DESCRIPTION = "description";
    public final static String TRACKS_LABEL_NAME = "label_name";
    public final static String TRACKS_RELEASE = "release";
    public final static String TRACKS_RELEASE_YEAR = "release_year";
    public final static String TRACKS_RELEASE_MONTH = "release_month";
    public final static String TRACKS_RELEASE_DAY = "release_day";
    public final static String TRACKS_URI = "uri";
    public final static String TRACKS_FILE_PATH = "file_path";
    public final static String TRACKS_CURRENT_POSITION = "current_position";
    /**
     * Shares the name date with BLOG_DATE. The literal date DESC sort in DatabaseControl depends
     * on this string.
     */
    public final static String TRACKS_DATE = "date";
    public final static String TRACKS_DOWNLOAD = "download";
    public final static String TRACKS_PLAYLIST_ID = "playlist_id";
    //
    //---tracks table name and create statement---
    public final static String TRACKS_TABLE_NAME = "tracks";
    /**
     * Sixteen columns. DatabaseControl looks each one up by name, so their order here does not
     * affect reads.
     */
    private final static String TRACKS_TABLE_CREATE = "CREATE TABLE tracks ( id INTEGER primary key autoincrement  ,duration INTEGER  ,original_content_size INTEGER  ,permalink TEXT  ,description TEXT  ,label_name TEXT  ,release TEXT  ,release_year INTEGER  ,release_month INTEGER  ,release_day INTEGER  ,uri TEXT  ,file_path TEXT  ,current_position INTEGER  ,date NUMERIC  ,download INTEGER  ,playlist_id INTEGER  );";
    //
    //---database version for scheme changes---
    private static final int DATABASE_VERSION = 4;
    
    /**
     * The null factory makes SQLite use its default cursors. DATABASE_VERSION is compared with the
     * version stored in the file to decide whether onUpgrade runs.
     */
    public DatabaseHelper(Context context)
    {
    	//---4th argument is the database version---
    	super(context, 
    		  PROVAORAL_DB_DB_NAME,
    		  null, 
    		  DATABASE_VERSION);
    }

    /**
     * Called only when the database file does not exist yet. SQLiteOpenHelper runs it inside a
     * transaction, so a failing statement leaves no partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	//
    	//---create table blog---
    	db.execSQL(BLOG_TABLE_CREATE);
    	//
    	//---create table playlist---
    	db.execSQL(PLAYLIST_TABLE_CREATE);
    	//
    	//---create table tracks---
    	db.execSQL(TRACKS_TABLE_CREATE);
    }

    /**
     * Ignores oldVersion and newVersion. Any upgrade drops and recreates all three tables, so
     * raising DATABASE_VERSION clears all stored rows on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// Each table is dropped just before it is recreated. IF EXISTS keeps the drop from failing
    	// when a table is absent.
    	db.execSQL("DROP TABLE IF EXISTS " + BLOG_TABLE_NAME);
    	db.execSQL(BLOG_TABLE_CREATE);
    	db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE_NAME);
    	db.execSQL(PLAYLIST_TABLE_CREATE);
    	db.execSQL("DROP TABLE IF EXISTS " + TRACKS_TABLE_NAME);
    	db.execSQL(TRACKS_TABLE_CREATE);
    }
}
