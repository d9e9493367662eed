/*
 * Keeps the fields of one podcast track and moves them between this object and the local database.
 * loadAllLocalitems fills the public list all with new instances read from a cursor. addItem and
 * updateItem write this object's fields. localItemById and localItemByField overwrite this object
 * from a looked-up row through copyFrom. Each database method opens its own DatabaseControl and
 * closes it before returning, so no connection is kept between calls, and mediaMetadataFromItem
 * turns a track into MediaMetadataCompat for a media session.
 */
package osga.util.ProvaOral.bean;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import osga.util.ProvaOral.db.DatabaseControl;

/**
 * Podcast track bean with the same persistence pattern as BlogItem and PlaylistItem: one row of
 * the tracks table, stored through DatabaseControl.
 */
public class TracksItem {
	// Attributes
	protected long id;
	/**
	 * Length in milliseconds: mediaMetadataFromItem publishes it as METADATA_KEY_DURATION, a
	 * millisecond value, and the tests store a one-minute track as 60000.
	 */
	protected int duration;
	protected int originalContentSize;
	protected String permalink;
	protected String description;
	protected String labelName;
	protected String release;
	protected int releaseYear;
	protected int releaseMonth;
	protected int releaseDay;
	protected String uri;
	protected String filePath;
	protected int currentPosition;
	/**
	 * Set to the construction time, so a new item that is never given a date carries the moment it
	 * was created; loaded rows replace it with the stored epoch milliseconds.
	 */
	protected Date date = new Date();
	/**
	 * In the tests this holds a drawable resource id: the download icon for a track whose file is
	 * not on disk, and the discard icon for one whose file is.
	 */
	protected int download;
	protected long playlistId;

	/**
	 * Result list of loadAllLocalitems, filled on this instance; each element in it has its own
	 * empty all list.
	 */
	public List<TracksItem> all = new ArrayList<TracksItem>();

	public TracksItem() {
	}

	// Public Getters & Setters

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getOriginalContentSize() {
		return originalContentSize;
	}

	public void setOriginalContentSize(int originalContentSize) {
		this.originalContentSize = originalContentSize;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public int getReleaseYear() {
		return releaseYear;
	}

	public void setReleaseYear(int releaseYear) {
		this.releaseYear = releaseYear;
	}

	public int getReleaseMonth() {
		return releaseMonth;
	}

	public void setReleaseMonth(int releaseMonth) {
		this.releaseMonth = releaseMonth;
	}

	public int getReleaseDay() {
		return releaseDay;
	}

	public void setReleaseDay(int releaseDay) {
		this.releaseDay = releaseDay;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}

	public long getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(long playlistId) {
		this.playlistId = playlistId;
	}

	/**
	 * Loads every row matching where into all, newest first.
	 */
	public void loadAllLocalitems(Context context, String where) {
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		final Cursor dbCursor = db.fetchAllTracksItems(where);

		// With no matching rows this branch is skipped and all is not cleared, so it keeps what an
		// earlier call put there; with rows, moveToFirst must come before the first read.
		if (dbCursor.getCount() != 0) {
			dbCursor.moveToFirst();

			// Cleared only here, so each non-empty load replaces the list instead of appending to
			// it.
			all.clear();
			do {
				// Each element is an anonymous TracksItem subclass whose initializer block runs
				// inside its constructor, so it reads the cursor's current row before moveToNext
				// advances it; dbCursor is final so the block can use it.
				all.add(new TracksItem() {
					{
						setId(dbCursor.getLong(dbCursor
								.getColumnIndex("id")));

						setDuration(dbCursor.getInt(dbCursor
								.getColumnIndex("duration")));

						setOriginalContentSize(dbCursor.getInt(dbCursor
								.getColumnIndex("original_content_size")));

						setPermalink(dbCursor.getString(dbCursor
								.getColumnIndex("permalink")));

						setDescription(dbCursor.getString(dbCursor
								.getColumnIndex("description")));

						setLabelName(dbCursor.getString(dbCursor
								.getColumnIndex("label_name")));

						setRelease(dbCursor.getString(dbCursor
								.getColumnIndex("release")));

						setReleaseYear(dbCursor.getInt(dbCursor
								.getColumnIndex("release_year")));

						setReleaseMonth(dbCursor.getInt(dbCursor
								.getColumnIndex("release_month")));

						setReleaseDay(dbCursor.getInt(dbCursor
								.getColumnIndex("release_day")));

						setUri(dbCursor.getString(dbCursor
								.getColumnIndex("uri")));

						setFilePath(dbCursor.getString(dbCursor
								.getColumnIndex("file_path")));

						setCurrentPosition(dbCursor.getInt(dbCursor
								.getColumnIndex("current_position")));

						// The date column holds epoch milliseconds and is rebuilt into a new Date;
						// for example, a stored 1000 gives one second after the epoch.
						setDate(new Date(dbCursor.getLong(dbCursor
								.getColumnIndex("date"))));

						setDownload(dbCursor.getInt(dbCursor
								.getColumnIndex("download")));

						setPlaylistId(dbCursor.getLong(dbCursor
								.getColumnIndex("playlist_id")));
					}
				});
			} while (dbCursor.moveToNext());
		}

		// The cursor is closed before the database that produced it.
		dbCursor.close();

		// close database
		db.close();
	}

	/**
	 * Inserts this item.
	 */
	public void addItem(Context context) {
		// Writes this object's current fields through addTracks; storeTrack in the tests then
		// calls localItemByField on the same object to read the stored row back, id included.
		DatabaseControl db;

		// open database
		db = new DatabaseControl(context);
		db.open();

		// add TracksItem
		db.addTracks(this);

		// close database
		db.close();
	}

	/**
	 * Updates the stored row for this item.
	 */
	public void updateItem(Context context) {
		DatabaseControl db;

		// open database
		db = new DatabaseControl(context);
		db.open();

		// update TracksItem
		db.updateTracks(this);

		// close database
		db.close();
	}

	/**
	 * Returns true and overwrites every field through copyFrom when tracksItemById finds a row;
	 * when it returns null, this returns false and this object's fields stay as they were.
	 */
	public boolean localItemById(Context context, long id) {
		Boolean retVal = false;
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		TracksItem instance = db.tracksItemById(id);

		if (instance != null) {
			copyFrom(instance);
			retVal = true;
		}

		// close database
		db.close();

		return retVal;
	}

	/**
	 * The same lookup by a column name and a text value, such as "uri" with a track's URL in the
	 * tests; which row comes back when several match is decided by tracksItemByField.
	 */
	public boolean localItemByField(Context context, String fieldName,
			String fieldValue) {
		Boolean retVal = false;
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		TracksItem instance = db.tracksItemByField(fieldName, fieldValue);

		if (instance != null) {
			copyFrom(instance);
			retVal = true;
		}

		// close database
		db.close();

		return retVal;
	}

	/**
	 * Copies each persisted field but not all; the Date is assigned by reference, so this object
	 * and instance share one Date object.
	 */
	private void copyFrom(TracksItem instance) {
			this.id = instance.getId();
			this.duration = instance.getDuration();
			this.originalContentSize = instance.getOriginalContentSize();
			this.permalink = instance.getPermalink();
			this.description = instance.getDescription();
			this.labelName = instance.getLabelName();
			this.release = instance.getRelease();
			this.releaseYear = instance.getReleaseYear();
			this.releaseMonth = instance.getReleaseMonth();
			this.releaseDay = instance.getReleaseDay();
			this.uri = instance.getUri();
			this.filePath = instance.getFilePath();
			this.currentPosition = instance.getCurrentPosition();
			this.date = instance.getDate();
			this.download = instance.getDownload();
			this.playlistId = instance.getPlaylistId();
	}

	/**
	 * The session metadata of a track: its id, its description as the title, its label name as
	 * the artist, its date as a string of epoch milliseconds and its duration in milliseconds.
	 */
	public static MediaMetadataCompat mediaMetadataFromItem(TracksItem item) {
		// getTime is called without a check, so the item needs a date, which a new or loaded item
		// has; the id becomes a string, for example 7 gives the media id "7", and the int duration
		// is widened by putLong.
		return new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(item.getId()))
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getDescription())
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getLabelName())
				.putString(MediaMetadataCompat.METADATA_KEY_DATE, String.valueOf(item.getDate().getTime()))
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getDuration())
				.build();
	}

}
