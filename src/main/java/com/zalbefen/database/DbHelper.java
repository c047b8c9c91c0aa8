/*
 * A static facade over one shared SQLiteDatabase that stores blogs and posts. init must be called
 * before any other method, since each query uses the db field it sets. Blogs map column by column
 * to Blog fields, while each post is stored as a serialised object, with its title, date and
 * upload flag copied into separate columns so that SQL can sort on them. Ids come from the _id
 * column and are written back into the model after an insert, which later updates and deletes
 * match on.
 */
package com.zalbefen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalbefen.models.Blog;
import com.zalbefen.models.Post;
import com.zalbefen.utils.Utils;

import java.util.ArrayList;

public class DbHelper {

	private static DbAdapter dbAdapter;
	private static SQLiteDatabase db;

	public static void init(Context ctx) {
		dbAdapter = new DbAdapter(ctx);
		db = dbAdapter.open();
Log.e("OPEN", "OPENDB" +db);
	}

	public static boolean isOpen() {
		return (db != null && db.isOpen());
	}

	/**
	 * Exceptions are caught, so calling close before init, when dbAdapter is null, only prints a
	 * stack trace.
	 */
	public static void close() {
		try{
			dbAdapter.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void saveBlog(Blog b) {
		ContentValues cv = new ContentValues();
		cv.put(DbConst.NAME, b.getBlogName());
		cv.put(DbConst.BLOG_ID, b.getBlogId());
		cv.put(DbConst.URL, b.getUrl());
		cv.put(DbConst.XML_RPC, b.getXmlrpcUrl());
		cv.put(DbConst.USERNAME, b.getUsername());
		cv.put(DbConst.PASSWORD, b.getPassword());
		// Booleans are stored as the text "1" or "0", and loadBlogs treats any other value as
		// false.
		cv.put(DbConst.IS_BLOGGER, b.isBlogger()?"1":"0");
		// An id of 0 marks a blog not yet saved; insert returns the new row id, or -1 on failure,
		// which is then stored as the id.
		if (b.getId() == 0) {
			long id = db.insert(DbConst.TBL_BLOG, null, cv);
			b.setId(id);
		} else {
			String where = DbConst.ID + "=?";
			String[] arg = { b.getId() + "" };
			db.update(DbConst.TBL_BLOG, cv, where, arg);
		}
	}

	public static void deleteBlog(Blog b) {
		String where = DbConst.ID + "=?";
		String[] arg = { b.getId() + "" };
		db.delete(DbConst.TBL_BLOG, where, arg);
	}

	public static boolean alreadyAdded(String url) {
		String where = DbConst.URL + "=?";
		// Appending an empty string turns a null url into the text "null", so the query never gets
		// a null argument.
		String[] arg = { url + "" };
		Cursor c = db.query(DbConst.TBL_BLOG, null, where, arg, null, null,
				null);

		// Any matching row counts, so two blogs with the same URL are both reported as added.
		boolean ret = c.getCount() > 0;
		c.close();
		return ret;
	}

	public static ArrayList<Blog> loadBlogs() {
		ArrayList<Blog> list = new ArrayList<Blog>();

		Cursor c = db.query(DbConst.TBL_BLOG, null, null, null, null, null,
				null);
		while (c.moveToNext()) {
			Blog b = new Blog();
			b.setBlogId(c.getString(c.getColumnIndex(DbConst.BLOG_ID)));
			b.setBlogName(c.getString(c.getColumnIndex(DbConst.NAME)));
			b.setId(c.getLong(c.getColumnIndex(DbConst.ID)));
			b.setPassword(c.getString(c.getColumnIndex(DbConst.PASSWORD)));
			b.setUrl(c.getString(c.getColumnIndex(DbConst.URL)));
			b.setUsername(c.getString(c.getColumnIndex(DbConst.USERNAME)));
			b.setXmlrpcUrl(c.getString(c.getColumnIndex(DbConst.XML_RPC)));
			b.setBlogger("1".equals(c.getString(c.getColumnIndex(DbConst.IS_BLOGGER))));
			list.add(b);
		}
		c.close();
		return list;
	}

	public static void savePost(Post p) {
		ContentValues cv = new ContentValues();
		cv.put(DbConst.OBJ_POST, Utils.serialiseObj(p));
		cv.put(DbConst.UPLOADED, p.isUploaded() ? "1" : "0");
		cv.put(DbConst.DATE, p.getDate());
		cv.put(DbConst.NAME, p.getTitle());
		String where = DbConst.ID + "=?";
		String[] arg = { p.getId() + "" };
		// Updates first and inserts only if no row matched; a new post with id 0 matches nothing
		// because autoincrement ids start at 1.
		int count = db.update(DbConst.TBL_POST, cv, where, arg);
		if (count == 0) {
			long id = db.insert(DbConst.TBL_POST, null, cv);
			p.setId(id);
		}
	}

	public static void deletePost(Post p) {
		String where = DbConst.ID + "=?";
		String[] arg = { p.getId() + "" };
		db.delete(DbConst.TBL_POST, where, arg);
	}

	/**
	 * Sort codes: 0 newest first, 1 title A to Z ignoring case, 2 and 3 put uploaded "0" rows
	 * before "1" rows and then sort by date or title, 4 and 5 put uploaded rows first. Any other
	 * value passes a null order, leaving the row order to SQLite.
	 */
	public static ArrayList<Post> loadPosts(int sort, Blog b) {
		String orderBy = null;
		if (sort == 0) {
			orderBy = DbConst.DATE + " DESC";
		} else if (sort == 1) {
			orderBy = DbConst.NAME + " COLLATE NOCASE ASC";
		} else if (sort == 2) {
			orderBy = DbConst.UPLOADED + " ASC, " + DbConst.DATE + " DESC";
		} else if (sort == 3) {
			orderBy = DbConst.UPLOADED + " ASC, " + DbConst.NAME
					+ " COLLATE NOCASE ASC";
		} else if (sort == 4) {
			orderBy = DbConst.UPLOADED + " DESC, " + DbConst.DATE + " DESC";
		} else if (sort == 5) {
			orderBy = DbConst.UPLOADED + " DESC, " + DbConst.NAME
					+ " COLLATE NOCASE ASC";
		}
		ArrayList<Post> list = new ArrayList<Post>();

		Cursor c = db.query(DbConst.TBL_POST, new String[] { DbConst.ID,
				DbConst.OBJ_POST }, null, null, null, null, orderBy);
		while (c.moveToNext()) {
			// Column indexes 1 and 0 follow the two-column projection above; the row id replaces
			// whatever id the stored object carries.
			Post p = (Post) Utils.deSerialiseObj(c.getBlob(1));
			p.setId(c.getLong(0));
			// The blog filter runs in memory after each post is deserialised, using the list's
			// contains check, so every row is read even when few match.
			if (b != null) {
				if (!p.getBlogs().contains(b)) {
					continue;
				}
			}
			list.add(p);
		}

		c.close();
		return list;
	}
}
