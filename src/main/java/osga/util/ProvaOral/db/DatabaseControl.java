/*
 * Wraps a writable SQLite database with insert, update, delete and lookup operations for three
 * tables, blog, playlist and tracks, whose names and columns come from DatabaseHelper. open() must
 * run first. It builds the helper and fetches the database that the insert, update, delete and
 * query methods share through the database field, and close() releases it. Writes turn a bean into
 * ContentValues through one builder per table. Lookups by id or by field read the first matching
 * row back into a fresh bean, and the fetchAll methods hand a live Cursor to the caller. Lookups
 * by id or field return null rather than throwing when no row matches or a query fails.
 */
package osga.util.ProvaOral.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Date;

import osga.util.ProvaOral.bean.BlogItem;
import osga.util.ProvaOral.bean.PlaylistItem;
import osga.util.ProvaOral.bean.TracksItem;

public class DatabaseControl
{
    /**
     * Kept from the constructor only so that open() can build the helper with it.
     */
    private Context context;
    /**
     * Null until open() runs. close() goes through it, so calling close() before open() throws a
     * NullPointerException.
     */
    private DatabaseHelper dbHelper;
    /**
     * Set by open() and used by every insert, update, delete and query below. Calling any of them
     * before open() dereferences null.
     */
    private SQLiteDatabase database;
    
    /**
     * Only stores the context. No database is opened until open() is called.
     */
    public DatabaseControl(Context context)
    {
    	this.context = context;
    }
    
    /**
     * Returns this, so a caller can write new DatabaseControl(context).open() in one expression.
     */
    public DatabaseControl open() throws SQLiteException 
    {
    	this.dbHelper = new DatabaseHelper(context);
    	// getWritableDatabase creates the file and runs DatabaseHelper.onCreate on first use, or
    	// runs onUpgrade when the stored version is lower than DATABASE_VERSION. An
    	// SQLiteException from here propagates to the caller.
    	this.database = dbHelper.getWritableDatabase();
    	return this;
    }
    
    public void close() 
    {
    	// Closing the helper closes the database it opened, so the database field must not be used
    	// again until open() is called anew.
    	this.dbHelper.close();
    }
    
    //
    //---insert a blog item into the database---
    //
    public long addBlog(BlogItem vo)
    {
    	// The bean's id passes through the builder, which drops it when it is zero or negative so
    	// that SQLite's autoincrement picks the key. A positive id is inserted as given.
    	ContentValues values = this.createBlogContentValues
    	        (
    	            vo.getId(), vo.getTitle(), vo.getDescription(), vo.getDate(), 
    	            vo.getLink(), vo.getImageLink()
    	        );
    	// insert returns the new row id, or -1 when SQLite reports an error such as a duplicate
    	// positive id, instead of throwing.
    	return database.insert(DatabaseHelper.BLOG_TABLE_NAME, null, values);
    }
    //
    //---insert a playlist item into the database---
    //
    public long addPlaylist(PlaylistItem vo)
    {
    	// As with blogs, an id of 0 or less is left out so the playlist row gets an autoincrement
    	// key.
    	ContentValues values = this.createPlaylistContentValues
    	        (
    	            vo.getId(), vo.getPermalink(), vo.getTitle()
    	        );
    	// Returns the new row id, or -1 when the insert failed.
    	return database.insert(DatabaseHelper.PLAYLIST_TABLE_NAME, null, values);
    }
    //
    //---insert a tracks item into the database---
    //
    public long addTracks(TracksItem vo)
    {
    	// All sixteen tracks columns are written. getDate() must be non-null because the builder
    	// calls getTime() on it.
    	ContentValues values = this.createTracksContentValues
    	        (
    	            vo.getId(), vo.getDuration(), vo.getOriginalContentSize(), vo.getPermalink(),
    	            vo.getDescription(), vo.getLabelName(), vo.getRelease(), vo.getReleaseYear(), vo.getReleaseMonth(), vo.getReleaseDay(),
    	            vo.getUri(), vo.getFilePath(), vo.getCurrentPosition(), vo.getDate(), vo.getDownload(), vo.getPlaylistId()
    	        );
    	// Returns the new tracks row id, or -1 on failure.
    	return database.insert(DatabaseHelper.TRACKS_TABLE_NAME, null, values);
    }

    //
    //---updates a blog entry---
    //
    public boolean updateBlog(BlogItem vo)
    {
    	// Every column is rewritten from the bean, so a null title or link in the bean overwrites
    	// the stored value with NULL. The id goes into the values only when positive; it then
    	// equals the WHERE key and changes nothing.
    	ContentValues values = this.createBlogContentValues
    		(
				vo.getId(), vo.getTitle(), vo.getDescription(), vo.getDate(), 
				vo.getLink(), vo.getImageLink()
			);
    	// The id is concatenated as a number, e.g. id 7 gives the clause id=7. The result is true
    	// when at least one row changed, so an id that matches nothing yields false rather than an
    	// exception.
    	return database.update(DatabaseHelper.BLOG_TABLE_NAME, values, 
    							DatabaseHelper.BLOG_ID 
									+ "=" + vo.getId()
								, null) 
    		> 0;
    }
    //
    //---updates a playlist entry---
    //
    public boolean updatePlaylist(PlaylistItem vo)
    {
    	ContentValues values = this.createPlaylistContentValues
    		(
				vo.getId(), vo.getPermalink(), vo.getTitle()
			);
    	// Same rule as updateBlog. For id 0 the clause is id=0, which matches no row inserted
    	// through this class, so the call returns false.
    	return database.update(DatabaseHelper.PLAYLIST_TABLE_NAME, values, 
    							DatabaseHelper.PLAYLIST_ID 
									+ "=" + vo.getId()
								, null) 
    		> 0;
    }
    //
    //---updates a tracks entry---
    //
    public boolean updateTracks(TracksItem vo)
    {
    	ContentValues values = this.createTracksContentValues
    		(
				vo.getId(), vo.getDuration(), vo.getOriginalContentSize(), vo.getPermalink(),
				vo.getDescription(), vo.getLabelName(), vo.getRelease(), vo.getReleaseYear(), vo.getReleaseMonth(), vo.getReleaseDay(),
				vo.getUri(), vo.getFilePath(), vo.getCurrentPosition(), vo.getDate(), vo.getDownload(), vo.getPlaylistId()
			);
    	// True only when a tracks row with the bean's id existed and was rewritten.
    	return database.update(DatabaseHelper.TRACKS_TABLE_NAME, values, 
    							DatabaseHelper.TRACKS_ID 
									+ "=" + vo.getId()
								, null) 
    		> 0;
    }
    //
    //---builds the column values of a blog row; the id is only set when positive---
    //
    private ContentValues createBlogContentValues(long id, String title, String description, Date date, String link, String imageLink)
    {
		ContentValues values = new ContentValues();
		// This check lets the same builder serve both inserts and updates. A new bean with id 0
		// yields values without the id column, so the autoincrement primary key is assigned, while
		// a stored bean keeps its key.
		if (id > 0)
		{
			values.put(DatabaseHelper.BLOG_ID, id);
		}
		values.put(DatabaseHelper.BLOG_TITLE, title);
		values.put(DatabaseHelper.BLOG_DESCRIPTION, description);
		// Dates are stored as epoch milliseconds in the NUMERIC date column, and the lookups turn
		// them back with new Date(long). A null date throws a NullPointerException here.
		values.put(DatabaseHelper.BLOG_DATE, date.getTime());
		values.put(DatabaseHelper.BLOG_LINK, link);
		values.put(DatabaseHelper.BLOG_IMAGE_LINK, imageLink);
		return values;
    }
    //
    //---builds the column values of a playlist row; the id is only set when positive---
    //
    private ContentValues createPlaylistContentValues(long id, String permalink, String title)
    {
		ContentValues values = new ContentValues();
		// Same id rule as the blog builder: 0 or negative leaves the key to autoincrement.
		if (id > 0)
		{
			values.put(DatabaseHelper.PLAYLIST_ID, id);
		}
		values.put(DatabaseHelper.PLAYLIST_PERMALINK, permalink);
		values.put(DatabaseHelper.PLAYLIST_TITLE, title);
		return values;
    }
    //
    //---builds the column values of a tracks row; the id is only set when positive---
    //
    private ContentValues createTracksContentValues(long id, int duration, int originalContentSize, String permalink, String description, String labelName, String release, int releaseYear, int releaseMonth, int releaseDay, String uri, String filePath, int currentPosition, Date date, int download, long playlistId)
    {
		ContentValues values = new ContentValues();
		// Same id rule as the blog builder. playlistId, by contrast, is written as given, even
		// when 0.
		if (id > 0)
		{
			values.put(DatabaseHelper.TRACKS_ID, id);
		}
		values.put(DatabaseHelper.TRACKS_DURATION, duration);
		values.put(DatabaseHelper.TRACKS_ORIGINAL_CONTENT_SIZE, originalContentSize);
		values.put(DatabaseHelper.TRACKS_PERMALINK, permalink);
		values.put(DatabaseHelper.TRACKS_DESCRIPTION, description);
		values.put(DatabaseHelper.TRACKS_LABEL_NAME, labelName);
		values.put(DatabaseHelper.TRACKS_RELEASE, release);
		values.put(DatabaseHelper.TRACKS_RELEASE_YEAR, releaseYear);
		values.put(DatabaseHelper.TRACKS_RELEASE_MONTH, releaseMonth);
		values.put(DatabaseHelper.TRACKS_RELEASE_DAY, releaseDay);
		values.put(DatabaseHelper.TRACKS_URI, uri);
		values.put(DatabaseHelper.TRACKS_FILE_PATH, filePath);
		values.put(DatabaseHelper.TRACKS_CURRENT_POSITION, currentPosition);
		// Stored as epoch milliseconds, which is what makes the date DESC sort in
		// fetchAllTracksItems order by time. The date must not be null.
		values.put(DatabaseHelper.TRACKS_DATE, date.getTime());
		values.put(DatabaseHelper.TRACKS_DOWNLOAD, download);
		values.put(DatabaseHelper.TRACKS_PLAYLIST_ID, playlistId);
		return values;
    }

    //---deletes a particular blog item---
    public boolean deleteBlog(long id) 
    {
    	// The deleted row count decides the result. Deleting the same id twice returns true, then
    	// false.
    	return database.delete(DatabaseHelper.BLOG_TABLE_NAME, 
    							DatabaseHelper.BLOG_ID 
    								+ "=" + id, null) 
    		> 0;
    }
    //---deletes a particular playlist item---
    public boolean deletePlaylist(long id) 
    {
    	// Only the playlist row is removed. Tracks rows holding this id in playlist_id are left as
    	// they are, since the schema declares no cascade.
    	return database.delete(DatabaseHelper.PLAYLIST_TABLE_NAME, 
    							DatabaseHelper.PLAYLIST_ID 
    								+ "=" + id, null) 
    		> 0;
    }
    //---deletes a particular tracks item---
    public boolean deleteTracks(long id) 
    {
    	// Returns false when no tracks row has this id.
    	return database.delete(DatabaseHelper.TRACKS_TABLE_NAME, 
    							DatabaseHelper.TRACKS_ID 
    								+ "=" + id, null) 
    		> 0;
    }

    //---retrieves the blog items matching the selection---
    public Cursor fetchAllBlogItems(String where) throws SQLiteException
    {
    	// where is the WHERE clause, not a sort. Passing null returns every row, in whatever order
    	// SQLite yields. The caller owns the returned cursor and must close it.
    	return database.query
    		(
    			DatabaseHelper.BLOG_TABLE_NAME,
    			new String[]
              	{
                    DatabaseHelper.BLOG_ID, DatabaseHelper.BLOG_TITLE, 
                  	DatabaseHelper.BLOG_DESCRIPTION, DatabaseHelper.BLOG_DATE, 
                  	DatabaseHelper.BLOG_LINK, DatabaseHelper.BLOG_IMAGE_LINK
                },
    			where, // selection
    			null, // selectionArgs
    			null, // groupBy
    			null, // having
    			null  // orderBy
    		);
    }

    //---retrieves the playlist items matching the selection---
    public Cursor fetchAllPlaylistItems(String where) throws SQLiteException
    {
    	// where is the WHERE clause; null returns every playlist row unsorted. The caller closes
    	// the cursor.
    	return database.query
    		(
    			DatabaseHelper.PLAYLIST_TABLE_NAME,
    			new String[]
              	{
                    DatabaseHelper.PLAYLIST_ID, DatabaseHelper.PLAYLIST_PERMALINK, 
                  	DatabaseHelper.PLAYLIST_TITLE
                },
    			where, // selection
    			null, // selectionArgs
    			null, // groupBy
    			null, // having
    			null  // orderBy
    		);
    }

    //---retrieves the tracks items matching the selection, newest first---
    public Cursor fetchAllTracksItems(String where) throws SQLiteException
    {
    	// where is the WHERE clause; null returns all tracks. Sorting is fixed to the date column,
    	// which holds epoch milliseconds, so the most recent date comes first. The caller closes
    	// the cursor.
    	return database.query
    		(
    			DatabaseHelper.TRACKS_TABLE_NAME,
    			new String[]
              	{
                    DatabaseHelper.TRACKS_ID, DatabaseHelper.TRACKS_DURATION, 
                  	DatabaseHelper.TRACKS_ORIGINAL_CONTENT_SIZE, DatabaseHelper.TRACKS_PERMALINK, 
                  	DatabaseHelper.TRACKS_DESCRIPTION, DatabaseHelper.TRACKS_LABEL_NAME, 
                  	DatabaseHelper.TRACKS_RELEASE, DatabaseHelper.TRACKS_RELEASE_YEAR, 
                  	DatabaseHelper.TRACKS_RELEASE_MONTH, DatabaseHelper.TRACKS_RELEASE_DAY, 
                  	DatabaseHelper.TRACKS_URI, DatabaseHelper.TRACKS_FILE_PATH, 
                  	DatabaseHelper.TRACKS_CURRENT_POSITION, DatabaseHelper.TRACKS_DATE, 
                  	DatabaseHelper.TRACKS_DOWNLOAD, DatabaseHelper.TRACKS_PLAYLIST_ID
                },
    			where, // selection
    			null, // selectionArgs
    			null, // groupBy
    			null, // having
    			"date DESC"  // orderBy
    		);
    }

    //---retrieves a particular blog item; null when missing or on error---
    public BlogItem blogItemById(long id)
    {
        // Filled inside the try and copied to result only after every setter succeeds, so a partly
        // read row is never returned.
        BlogItem vo = new BlogItem();
        BlogItem result = null;
        Cursor mCursor = null;
        try
        {
            // The id is wrapped in quotes, e.g. id= '5'. SQLite applies the INTEGER column's
            // numeric affinity to the text operand, so it still matches row 5. Distinct has no
            // effect because the primary key is among the selected columns.
            mCursor =
                    database.query
			    		(
			    			true, 
			    			DatabaseHelper.BLOG_TABLE_NAME,
			    			new String[]
			              	{
			                    DatabaseHelper.BLOG_ID, DatabaseHelper.BLOG_TITLE, 
			                  	DatabaseHelper.BLOG_DESCRIPTION, DatabaseHelper.BLOG_DATE, 
			                  	DatabaseHelper.BLOG_LINK, DatabaseHelper.BLOG_IMAGE_LINK
			                },
                            DatabaseHelper.BLOG_ID 
    							+ "= " +"'" + id + "' ", // selection
			    			null, // selectionArgs
			    			null, // groupBy
			    			null, // having
			    			null,  // orderBy
			    			null  // limit
			    		);
            // an empty cursor makes the getters below throw
            mCursor.moveToFirst();
			// getColumnIndex finds each column by name in the projection above, so the read order
			// here need not follow the projection order.
			vo.setId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.BLOG_ID)));
			vo.setTitle(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_TITLE)));
			vo.setDescription(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_DESCRIPTION)));
			// The stored epoch milliseconds become a Date again.
			vo.setDate(new Date(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.BLOG_DATE))));
			vo.setLink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_LINK)));
			vo.setImageLink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_IMAGE_LINK)));
            result = vo;
        }
        catch (SQLiteException SQLe)
        {
            // Query errors are logged and swallowed, and result stays null.
            Log.e("SQL",SQLe.toString());
        }
        catch(Exception e)
        {
            // This also catches the CursorIndexOutOfBoundsException from an empty cursor, which is
            // how a missing id turns into a null return.
            Log.e("DB", e.toString());
        }
        finally
        {
            // Closed on every path, whether the row was found or not.
            if (mCursor != null)
            {
                mCursor.close();
            }
        }
        return result;
    }

    //---retrieves a particular playlist item; null when missing or on error---
    public PlaylistItem playlistItemById(long id)
    {
        // Filled first and published through result only once every column has been read.
        PlaylistItem vo = new PlaylistItem();
        PlaylistItem result = null;
        Cursor mCursor = null;
        try
        {
            // Same quoted-id selection as blogItemById, matched through the INTEGER column's
            // affinity.
            mCursor =
                    database.query
			    		(
			    			true, 
			    			DatabaseHelper.PLAYLIST_TABLE_NAME,
			    			new String[]
			              	{
			                    DatabaseHelper.PLAYLIST_ID, DatabaseHelper.PLAYLIST_PERMALINK, 
			                  	DatabaseHelper.PLAYLIST_TITLE
			                },
                            DatabaseHelper.PLAYLIST_ID 
    							+ "= " +"'" + id + "' ", // selection
			    			null, // selectionArgs
			    			null, // groupBy
			    			null, // having
			    			null,  // orderBy
			    			null  // limit
			    		);
            // an empty cursor makes the getters below throw
            mCursor.moveToFirst();
			vo.setId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.PLAYLIST_ID)));
			vo.setPermalink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.PLAYLIST_PERMALINK)));
			vo.setTitle(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.PLAYLIST_TITLE)));
            // Reached only when the row existed and all three columns were read.
            result = vo;
        }
        catch (SQLiteException SQLe)
        {
            Log.e("SQL",SQLe.toString());
        }
        catch(Exception e)
        {
            // Catches the index exception from an empty cursor, so an unknown id gives null.
            Log.e("DB", e.toString());
        }
        finally
        {
            if (mCursor != null)
            {
                mCursor.close();
            }
        }
        return result;
    }

    //---retrieves a particular tracks item; null when missing or on error---
    public TracksItem tracksItemById(long id)
    {
        // Unlike the blog and playlist lookups, there is no result variable. The try returns vo
        // directly, and the code after the try returns null.
        TracksItem vo = new TracksItem();
        Cursor mCursor = null;
        try
        {
            mCursor =
                    database.query
			    		(
			    			true, 
			    			DatabaseHelper.TRACKS_TABLE_NAME,
			    			new String[]
			              	{
			                    DatabaseHelper.TRACKS_ID, DatabaseHelper.TRACKS_DURATION, 
			                  	DatabaseHelper.TRACKS_ORIGINAL_CONTENT_SIZE, DatabaseHelper.TRACKS_PERMALINK, 
			                  	DatabaseHelper.TRACKS_DESCRIPTION, DatabaseHelper.TRACKS_LABEL_NAME, 
			                  	DatabaseHelper.TRACKS_RELEASE, DatabaseHelper.TRACKS_RELEASE_YEAR, 
			                  	DatabaseHelper.TRACKS_RELEASE_MONTH, DatabaseHelper.TRACKS_RELEASE_DAY, 
			                  	DatabaseHelper.TRACKS_URI, DatabaseHelper.TRACKS_FILE_PATH, 
			                  	DatabaseHelper.TRACKS_CURRENT_POSITION, DatabaseHelper.TRACKS_DATE, 
			                  	DatabaseHelper.TRACKS_DOWNLOAD, DatabaseHelper.TRACKS_PLAYLIST_ID
			                },
                            DatabaseHelper.TRACKS_ID 
    							+ "= " +"'" + id + "' ", // selection
			    			null, // selectionArgs
			    			null, // groupBy
			    			null, // having
			    			null,  // orderBy
			    			null  // limit
			    		);
            // an empty cursor makes the getters below throw
            mCursor.moveToFirst();
			// Each value is looked up by column name, so adding a column to the projection does
			// not shift these reads.
			vo.setId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.TRACKS_ID)));
			vo.setDuration(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DURATION)));
			vo.setOriginalContentSize(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_ORIGINAL_CONTENT_SIZE)));
			vo.setPermalink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_PERMALINK)));
			vo.setDescription(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DESCRIPTION)));
			vo.setLabelName(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_LABEL_NAME)));
			vo.setRelease(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE)));
			vo.setReleaseYear(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE_YEAR)));
			vo.setReleaseMonth(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE_MONTH)));
			vo.setReleaseDay(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE_DAY)));
			vo.setUri(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_URI)));
			vo.setFilePath(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_FILE_PATH)));
			vo.setCurrentPosition(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_CURRENT_POSITION)));
			vo.setDate(new Date(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DATE))));
			vo.setDownload(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DOWNLOAD)));
			vo.setPlaylistId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.TRACKS_PLAYLIST_ID)));
            // The finally block still closes the cursor before this value reaches the caller.
            return vo;
        }
        catch (SQLiteException SQLe)
        {
            Log.e("SQL",SQLe.toString());
        }
        catch(Exception e)
        {
            // Covers the empty-cursor case as well, which makes a missing id return null.
            Log.e("DB", e.toString());
        }
        finally
        {
            if (mCursor != null)
            {
                mCursor.close();
            }
        }
        // Reached only when one of the catch blocks ran.
        return null;
    }

    //---retrieves the first blog item whose field equals the value; null when missing or on error---
    public BlogItem blogItemByField(String fieldName, String fieldValue)
    {
        BlogItem vo = new BlogItem();
        BlogItem result = null;
        Cursor mCursor = null;
        try
        {
            // fieldName is placed into the SQL text, so it must be a real column of the blog table
            // such as DatabaseHelper.BLOG_LINK. fieldValue is bound through the ? placeholder as a
            // string and needs no quoting. With several matches, the first row in SQLite's order
            // is read, since no orderBy is given.
            mCursor =
                    database.query
			    		(
			    			true, 
			    			DatabaseHelper.BLOG_TABLE_NAME,
			    			new String[]
			              	{
			                    DatabaseHelper.BLOG_ID, DatabaseHelper.BLOG_TITLE, 
			                  	DatabaseHelper.BLOG_DESCRIPTION, DatabaseHelper.BLOG_DATE, 
			                  	DatabaseHelper.BLOG_LINK, DatabaseHelper.BLOG_IMAGE_LINK
			                },
                            fieldName
    							+ "= ?", // selection
			    			new String[] { fieldValue }, // selectionArgs
			    			null, // groupBy
			    			null, // having
			    			null,  // orderBy
			    			null  // limit
			    		);
            // an empty cursor makes the getters below throw
            mCursor.moveToFirst();
			vo.setId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.BLOG_ID)));
			vo.setTitle(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_TITLE)));
			vo.setDescription(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_DESCRIPTION)));
			vo.setDate(new Date(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.BLOG_DATE))));
			vo.setLink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_LINK)));
			vo.setImageLink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.BLOG_IMAGE_LINK)));
            // Set only after all six columns were read from the first matching row.
            result = vo;
        }
        catch (SQLiteException SQLe)
        {
            // An unknown fieldName surfaces here as an SQLiteException and yields null.
            Log.e("SQL",SQLe.toString());
        }
        catch(Exception e)
        {
            Log.e("DB", e.toString());
        }
        finally
        {
            if (mCursor != null)
            {
                mCursor.close();
            }
        }
        return result;
    }

    //---retrieves the first playlist item whose field equals the value; null when missing or on error---
    public PlaylistItem playlistItemByField(String fieldName, String fieldValue)
    {
        PlaylistItem vo = new PlaylistItem();
        PlaylistItem result = null;
        Cursor mCursor = null;
        try
        {
            // Same contract as blogItemByField. For example,
            // playlistItemByField(DatabaseHelper.PLAYLIST_PERMALINK, p) reads the first playlist
            // whose permalink equals p.
            mCursor =
                    database.query
			    		(
			    			true, 
			    			DatabaseHelper.PLAYLIST_TABLE_NAME,
			    			new String[]
			              	{
			                    DatabaseHelper.PLAYLIST_ID, DatabaseHelper.PLAYLIST_PERMALINK, 
			                  	DatabaseHelper.PLAYLIST_TITLE
			                },
                            fieldName
    							+ "= ?", // selection
			    			new String[] { fieldValue }, // selectionArgs
			    			null, // groupBy
			    			null, // having
			    			null,  // orderBy
			    			null  // limit
			    		);
            // an empty cursor makes the getters below throw
            mCursor.moveToFirst();
			vo.setId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.PLAYLIST_ID)));
			vo.setPermalink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.PLAYLIST_PERMALINK)));
			vo.setTitle(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.PLAYLIST_TITLE)));
            result = vo;
        }
        catch (SQLiteException SQLe)
        {
            // A bad column name ends here and the method returns null.
            Log.e("SQL",SQLe.toString());
        }
        catch(Exception e)
        {
            Log.e("DB", e.toString());
        }
        finally
        {
            if (mCursor != null)
            {
                mCursor.close();
            }
        }
        return result;
    }

    //---retrieves the first tracks item whose field equals the value; null when missing or on error---
    public TracksItem tracksItemByField(String fieldName, String fieldValue)
    {
        // As in tracksItemById, vo is returned from inside the try, and null is returned after it.
        TracksItem vo = new TracksItem();
        Cursor mCursor = null;
        try
        {
            // Bound values are strings, but a numeric column such as playlist_id still matches.
            // For example, fieldValue "3" finds a track with playlist_id 3, because the column's
            // INTEGER affinity converts the text.
            mCursor =
                    database.query
			    		(
			    			true, 
			    			DatabaseHelper.TRACKS_TABLE_NAME,
			    			new String[]
			              	{
			                    DatabaseHelper.TRACKS_ID, DatabaseHelper.TRACKS_DURATION, 
			                  	DatabaseHelper.TRACKS_ORIGINAL_CONTENT_SIZE, DatabaseHelper.TRACKS_PERMALINK, 
			                  	DatabaseHelper.TRACKS_DESCRIPTION, DatabaseHelper.TRACKS_LABEL_NAME, 
			                  	DatabaseHelper.TRACKS_RELEASE, DatabaseHelper.TRACKS_RELEASE_YEAR, 
			                  	DatabaseHelper.TRACKS_RELEASE_MONTH, DatabaseHelper.TRACKS_RELEASE_DAY, 
			                  	DatabaseHelper.TRACKS_URI, DatabaseHelper.TRACKS_FILE_PATH, 
			                  	DatabaseHelper.TRACKS_CURRENT_POSITION, DatabaseHelper.TRACKS_DATE, 
			                  	DatabaseHelper.TRACKS_DOWNLOAD, DatabaseHelper.TRACKS_PLAYLIST_ID
			                },
                            fieldName
    							+ "= ?", // selection
			    			new String[] { fieldValue }, // selectionArgs
			    			null, // groupBy
			    			null, // having
			    			null,  // orderBy
			    			null  // limit
			    		);
            // an empty cursor makes the getters below throw
            mCursor.moveToFirst();
			vo.setId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.TRACKS_ID)));
			vo.setDuration(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DURATION)));
			vo.setOriginalContentSize(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_ORIGINAL_CONTENT_SIZE)));
			vo.setPermalink(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_PERMALINK)));
			vo.setDescription(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DESCRIPTION)));
			vo.setLabelName(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_LABEL_NAME)));
			vo.setRelease(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE)));
			vo.setReleaseYear(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE_YEAR)));
			vo.setReleaseMonth(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE_MONTH)));
			vo.setReleaseDay(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_RELEASE_DAY)));
			vo.setUri(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_URI)));
			vo.setFilePath(mCursor.getString(mCursor.getColumnIndex(DatabaseHelper.TRACKS_FILE_PATH)));
			vo.setCurrentPosition(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_CURRENT_POSITION)));
			vo.setDate(new Date(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DATE))));
			vo.setDownload(mCursor.getInt(mCursor.getColumnIndex(DatabaseHelper.TRACKS_DOWNLOAD)));
			vo.setPlaylistId(mCursor.getLong(mCursor.getColumnIndex(DatabaseHelper.TRACKS_PLAYLIST_ID)));
            // The cursor is closed by finally before the caller receives the track.
            return vo;
        }
        catch (SQLiteException SQLe)
        {
            Log.e("SQL",SQLe.toString());
        }
        catch(Exception e)
        {
            Log.e("DB", e.toString());
        }
        finally
        {
            if (mCursor != null)
            {
                mCursor.close();
            }
        }
        // Returned after a logged failure, including the case where no track matched.
        return null;
    }

}
