/*
 * Represents one blog entry and moves it between JSON, the local database and the rest of the app.
 * Every persistence method opens its own DatabaseControl, makes one call and closes it, so no
 * connection is held between calls. Add, update and delete then send the
 * BROADCAST_BLOG_ITEM_CHANGED broadcast so receivers learn of the change. parseJSONArray drives a
 * sync: it builds an item per JSON entry, asks localItemById whether that id is stored, then adds
 * or updates it.
 */
package osga.util.ProvaOral.bean;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import osga.util.ProvaOral.db.DatabaseControl;

public class BlogItem {
	// Constants
	public static final String BROADCAST_BLOG_ITEM_CHANGED = "blog_db_changed";

	// Attributes
	protected long id;
	protected String title;
	protected String description;
	protected Date date;
	protected String link;
	protected String imageLink;
	
	/**
	 * Filled only by loadAllLocalitems on this instance; every BlogItem, including the ones placed
	 * in it, owns a separate list.
	 */
	public final List<BlogItem> all = new ArrayList<BlogItem>();

	public BlogItem() {
	}

	// Public Getters & Setters

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	/**
	 * Replaces all with the rows that fetchAllBlogItems returns for the given where text, one new
	 * BlogItem per row.
	 */
	public void loadAllLocalitems(Context context, String where) {
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		final Cursor dbCursor = db.fetchAllBlogItems(where);

		// Cleared first, so a load with no rows leaves all empty.
		all.clear();
		// The count check is needed because the do-while reads a row before testing moveToNext; an
		// empty cursor has no first row to read.
		if (dbCursor.getCount() != 0) {
			dbCursor.moveToFirst();

			do {
				all.add(new BlogItem() {
					{
						setId(dbCursor.getLong(dbCursor
								.getColumnIndex("id")));

						setTitle(dbCursor.getString(dbCursor
								.getColumnIndex("title")));

						setDescription(dbCursor.getString(dbCursor
								.getColumnIndex("description")));

						// The date column is read as a long and turned into a Date as milliseconds
						// since the epoch.
						setDate(new Date(dbCursor.getLong(dbCursor
								.getColumnIndex("date"))));

						setLink(dbCursor.getString(dbCursor
								.getColumnIndex("link")));

						setImageLink(dbCursor.getString(dbCursor
								.getColumnIndex("image_link")));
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

		// add blog item
		db.addBlog(this);

		// close database
		db.close();

		broadcastDBChanged(context);
	}

	public void updateItem(Context context) {
		DatabaseControl db;

		// open database
		db = new DatabaseControl(context);
		db.open();

		// update blog item
		db.updateBlog(this);

		// close database
		db.close();

		broadcastDBChanged(context);
	}

	/**
	 * Deletes by the id argument, not by this object's id field, so it can be called on any
	 * instance.
	 */
	public void deleteItem(Context context, long id) {
		DatabaseControl db;

		// open database
		db = new DatabaseControl(context);
		db.open();

		// delete blog
		db.deleteBlog(id);

		// close database
		db.close();

		broadcastDBChanged(context);
	}

	/**
	 * On a hit, all six fields of this object are overwritten with the stored item and true is
	 * returned; on a miss this object is left unchanged and false is returned.
	 */
	public boolean localItemById(Context context, long id) {
		Boolean retVal = false;
		DatabaseControl db;
		// open database
		db = new DatabaseControl(context);
		db.open();

		BlogItem instance = db.blogItemById(id);

		if (instance != null) {
			this.id = instance.getId();
			this.title = instance.getTitle();
			this.description = instance.getDescription();
			this.date = instance.getDate();
			this.link = instance.getLink();
			this.imageLink = instance.getImageLink();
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

		BlogItem instance = db.blogItemByField(fieldName, fieldValue);

		if (instance != null) {
			this.id = instance.getId();
			this.title = instance.getTitle();
			this.description = instance.getDescription();
			this.date = instance.getDate();
			this.link = instance.getLink();
			this.imageLink = instance.getImageLink();
			retVal = true;
		}

		// close database
		db.close();

		return retVal;
	}

	/**
	 * Reads the "blog" array of the top-level object and stores each entry, adding it when its id
	 * is new and updating it otherwise. The existence check runs on this instance, so for a stored
	 * id this object's fields are replaced by the stored row. A malformed document or a missing
	 * "blog" key is caught at the end and stores nothing.
	 */
	public void parseJSONArray(String json, Context context) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			JSONObject jsonObject = new JSONObject(json);

			JSONArray jsonArray = jsonObject.getJSONArray("blog");

			for (int i = 0; i < jsonArray.length(); i++) {
				// Each entry has its own try, so one bad entry is skipped and the rest still load:
				// with three entries where the second lacks "link", the first and third are
				// stored.
				try {
					final JSONObject oneObject = jsonArray.getJSONObject(i);
					// Pulling items from the array

					BlogItem item = new BlogItem() {
						{
							// The anonymous subclass's initializer sets the fields, so a missing
							// key or an unparsable date throws out of the constructor to the
							// catches below.
							setId(oneObject.getLong("id"));
							setTitle(oneObject.getString("title"));
							setDescription(oneObject.getString("description"));
							setDate(sdfDate.parse(oneObject
									.getString("date")));
							setLink(oneObject.getString("link"));

							setImageLink(oneObject.getString("image_link"));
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
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields are set in order, so on a failure the earlier ones keep their new values: a malformed
	 * "date" leaves id, title and description updated but link and imageLink as they were.
	 */
	public void parseJSON(String json, Context context) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			JSONObject oneObject = new JSONObject(json);

			this.id = oneObject.getLong("id");
			this.title = oneObject.getString("title");
			this.description = oneObject.getString("description");
			this.date = sdfDate.parse(oneObject.getString("date"));
			this.link = oneObject.getString("link");

			this.imageLink = oneObject.getString("image_link");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The date is put as a Date object, not in the "yyyy-MM-dd HH:mm:ss" form that parseJSON
	 * reads.
	 */
	public JSONObject toJSONObject() {
		JSONObject jn = null;

		try {
			jn = new JSONObject();
			jn.put("id", this.id);
			jn.put("title", this.title);
			jn.put("description", this.description);
			jn.put("date", this.date);
			jn.put("link", this.link);

			jn.put("image_link", this.imageLink);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jn;
	}

	/**
	 * sends a broadcast that the db has changed
	 */
	private void broadcastDBChanged(Context ctx) {
		// An exception from sendBroadcast is logged with the action string as tag instead of
		// reaching the caller, so a database write that already finished is not reported as
		// failed.
		Intent i = new Intent(BROADCAST_BLOG_ITEM_CHANGED);
		try {
			ctx.sendBroadcast(i);
		} catch (Exception e) {
			Log.e(BlogItem.BROADCAST_BLOG_ITEM_CHANGED, e.getMessage());
		}
	}

}
