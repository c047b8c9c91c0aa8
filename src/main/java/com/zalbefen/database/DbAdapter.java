/*
 * Opens the app's SQLite database through a private SQLiteOpenHelper that creates and upgrades its
 * schema from DbConst. open builds the helper and returns a writable database, which is what makes
 * Android run onCreate or onUpgrade. close must follow open, since the helper exists only after
 * open.
 */
package com.zalbefen.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbAdapter {
	private final Context ctx;
	private DatabaseHelper dbHelper;

	public DbAdapter(Context ctx) {
		this.ctx = ctx;
		
	}

	public SQLiteDatabase open() throws SQLException {
		dbHelper = new DatabaseHelper(ctx);
		return dbHelper.getWritableDatabase();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DbConst.DATABASE_NAME, null, DbConst.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String create : DbConst.CREATE_TABLES) {
				db.execSQL(create);
			}
		}

		/**
		 * From version 3 the three added columns are applied and v becomes 4, so nothing is
		 * dropped. Any other old version, e.g. 2, drops every table and recreates it, losing all
		 * stored blogs and posts.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			int v = oldVersion;
			if (v == DbConst.DB_VERSION_START) {
				db
						.execSQL("ALTER TABLE blogs ADD COLUMN isBlogger TEXT");
				db.execSQL("ALTER TABLE posts ADD COLUMN name TEXT");
				db
						.execSQL("ALTER TABLE posts ADD COLUMN dateModify TEXT");
				v = DbConst.DB_VERSION_BLOGGER;
			}
			if (v != DbConst.DB_VERSION_BLOGGER) {
				for (String tbl : DbConst.TABLES) {
					db.execSQL("DROP TABLE IF EXISTS " +tbl);
				}
				onCreate(db);
			}
		}
	}

	public void close() {
		Log.e("CLOSE", "CLOSEDB");
		dbHelper.close();
	}

}
