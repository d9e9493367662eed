/*
 * Represents one playlist entry (id, permalink, title) and moves it between JSON, the local
 * database and the rest of the app. Each persistence method opens its own DatabaseControl, makes
 * one call and closes it. Add, update and delete then send BROADCAST_PLAYLIST_ITEM_CHANGED.
 * parseJSONArray syncs a downloaded list by checking each id with localItemById and then adding or
 * updating the entry.
 */
package osga.util.ProvaOral.bean;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import osga.util.ProvaOral.db.DatabaseControl;

public class PlaylistItem {
	// Constants
	public static final String BROADCAST_PLAYLIST_ITEM_CHANGED = "playlist_db_changed";

	// Attributes
	protected long id;
	protected String permalink;
	protected String title;

	/**
	 * Filled only by loadAllLocalitems on this instance; each PlaylistItem, including those placed
	 * in it, has its own separate list.
	 */
	public final List<PlaylistItem> all = new ArrayList<PlaylistItem>();

	public PlaylistItem() {
	}

	// Public Getters & Setters

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void loadAllLocalitems(Context context, String where) {
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		final Cursor dbCursor = db.fetchAllPlaylistItems(where);

		// Cleared first, so an empty result leaves all empty.
		all.clear();
		// The do-while reads a row before calling moveToNext, so it must be skipped when the
		// cursor holds no rows.
		if (dbCursor.getCount() != 0) {
			dbCursor.moveToFirst();

			do {
				all.add(new PlaylistItem() {
					{
						setId(dbCursor.getLong(dbCursor
								.getColumnIndex("id")));

						setPermalink(dbCursor.getString(dbCursor
								.getColumnIndex("permalink")));

						setTitle(dbCursor.getString(dbCursor
								.getColumnIndex("title")));

					}
				});
			} while (dbCursor.moveToNext());
		}

		dbCursor.close();

		// close database
		db.close();
	}

	public void addItem(Context context) {
		DatabaseControl db;

		// open database
		db = new DatabaseControl(context);
		db.open();

		// add PlaylistItem
		db.addPlaylist(this);

		// close database
		db.close();

		broadcastDBChanged(context);
	}

	public void updateItem(Context context) {
		DatabaseControl db;

		// open database
		db = new DatabaseControl(context);
		db.open();

		// update PlaylistItem
		db.updatePlaylist(this);

		// close database
		db.close();

		broadcastDBChanged(context);
	}

	/**
	 * Uses the id argument, not this object's id field.
	 */
	public void deleteItem(Context context, long id) {
		DatabaseControl db;

		// open database
		db = new DatabaseControl(context);
		db.open();

		// delete item
		db.deletePlaylist(id);

		// close database
		db.close();

		broadcastDBChanged(context);
	}

	/**
	 * On a hit, id, permalink and title are copied from the stored item and true is returned; on a
	 * miss nothing changes and false is returned.
	 */
	public boolean localItemById(Context context, long id) {
		Boolean retVal = false;
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		PlaylistItem instance = db.playlistItemById(id);

		if (instance != null) {
			this.id = instance.getId();
			this.permalink = instance.getPermalink();
			this.title = instance.getTitle();
			retVal = true;
		}

		// close database
		db.close();

		return retVal;
	}

	public boolean localItemByField(Context context, String fieldName,
			String fieldValue) {
		Boolean retVal = false;
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		PlaylistItem instance = db.playlistItemByField(fieldName, fieldValue);

		if (instance != null) {
			this.id = instance.getId();
			this.permalink = instance.getPermalink();
			this.title = instance.getTitle();
			retVal = true;
		}

		// close database
		db.close();

		return retVal;
	}

	/**
	 * Reads the "playlist" array and adds entries with new ids, updating the rest. The check runs
	 * on this instance, so a stored id overwrites this object's fields. A malformed document or
	 * missing "playlist" key is caught at the end and stores nothing.
	 */
	public void parseJSONArray(String json, Context context) {
		try {
			JSONObject jsonObject = new JSONObject(json);

			JSONArray jsonArray = jsonObject.getJSONArray("playlist");

			for (int i = 0; i < jsonArray.length(); i++) {
				// The per-entry try skips only a bad entry: of three entries where the second
				// lacks "permalink", the first and third are still stored.
				try {
					final JSONObject oneObject = jsonArray.getJSONObject(i);
					// Pulling items from the array

					PlaylistItem item = new PlaylistItem() {
						{
							setId(oneObject.getLong("id"));
							setPermalink(oneObject.getString("permalink"));
							setTitle(oneObject.getString("title"));
						}

					};

					// check if item already exist
					if (!localItemById(context, item.getId())) {
						// add not existing item to the database
						item.addItem(context);
					} else {
						// update existing item to the database
						item.updateItem(context);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fields are set in order, so a missing "title" leaves id and permalink updated while title
	 * keeps its old value.
	 */
	public void parseJSON(String json, Context context) {
		try {
			JSONObject oneObject = new JSONObject(json);

			this.id = oneObject.getLong("id");
			this.permalink = oneObject.getString("permalink");
			this.title = oneObject.getString("title");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same three keys that parseJSON reads.
	 */
	public JSONObject toJSONObject() {
		JSONObject jn = null;

		try {
			jn = new JSONObject();
			jn.put("id", this.id);
			jn.put("permalink", this.permalink);
			jn.put("title", this.title);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jn;
	}

	/**
	 * sends a broadcast that the db has changed
	 */
	private void broadcastDBChanged(Context ctx) {
		Intent i = new Intent(BROADCAST_PLAYLIST_ITEM_CHANGED);
		try {
			// Any exception is logged with the action string as tag rather than passed to the
			// caller, whose database write has already finished.
			ctx.sendBroadcast(i);
		} catch (Exception e) {
			Log.e(PlaylistItem.BROADCAST_PLAYLIST_ITEM_CHANGED, e.getMessage());
		}
	}

}
