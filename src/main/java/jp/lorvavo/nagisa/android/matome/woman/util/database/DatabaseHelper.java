/*
 * Creates the app's SQLite file with four tables: entries, sites, categories, and the
 * sites_categories table that links sites to categories. All four CREATE statements run in one
 * transaction when the file is first created, and IF NOT EXISTS keeps a repeat run harmless.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final int DATABASE_VERSION = 1;
	
	public DatabaseHelper(Context context) {
		// This file name must match the path that copyToExternal reads from the app's databases
		// folder.
		super(context, "romly.db", null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.beginTransaction();
		try {
			StringBuilder createBuilder = new StringBuilder();
			createBuilder.append("CREATE TABLE IF NOT EXISTS \"entries\" (");
			createBuilder.append("\"id\" integer NOT NULL,");
			createBuilder.append("\"title\" text NOT NULL,");
			createBuilder.append("\"link\" text NOT NULL,");
			createBuilder.append("\"site_id\" integer NOT NULL,");
			createBuilder.append("\"bookmarks\" integer,");
			createBuilder.append("\"pv\" integer,");
			createBuilder.append("\"thumb_url\" text NOT NULL,");
			// created holds seconds since the epoch: findDisplayedEntries compares it with
			// System.currentTimeMillis() / 1000.
			createBuilder.append("\"created\" integer NOT NULL,");
			createBuilder.append("\"last_accessed\" integer,");
			createBuilder.append("\"favorited\" integer,");
			createBuilder.append("PRIMARY KEY(\"id\")");
			createBuilder.append(")");
			db.execSQL(createBuilder.toString());
			
			createBuilder = new StringBuilder();
			createBuilder.append("CREATE TABLE IF NOT EXISTS \"sites\" (");
			createBuilder.append("\"id\" integer NOT NULL,");
			createBuilder.append("\"title\" text NOT NULL,");
			createBuilder.append("\"link\" text NOT NULL,");
			createBuilder.append("\"favicon\" text,");
			// New sites default to shown; the entry queries keep only rows whose site has display
			// = 1.
			createBuilder.append("\"display\" integer NOT NULL DEFAULT '1',");
			createBuilder.append("PRIMARY KEY(\"id\")");
			createBuilder.append(")");
			db.execSQL(createBuilder.toString());
			
			createBuilder = new StringBuilder();
			createBuilder.append("CREATE TABLE IF NOT EXISTS \"categories\" (");
			createBuilder.append("\"id\" integer NOT NULL,");
			createBuilder.append("\"name\" text NOT NULL,");
			createBuilder.append("PRIMARY KEY(\"id\")");
			createBuilder.append(")");
			db.execSQL(createBuilder.toString());
			
			createBuilder = new StringBuilder();
			createBuilder.append("CREATE TABLE IF NOT EXISTS \"sites_categories\" (");
			createBuilder.append("\"id\" integer NOT NULL,");
			// There is one row per site-category pair; updateSitesFromCategoryWithDisplay and
			// findBlog join through this table.
			createBuilder.append("\"category_id\" integer NOT NULL,");
			createBuilder.append("\"site_id\" integer NOT NULL,");
			createBuilder.append("PRIMARY KEY(\"id\")");
			createBuilder.append(")");
			db.execSQL(createBuilder.toString());
			
			// If any statement throws SQLiteException, this line is skipped, endTransaction rolls
			// back all four tables together, and the exception is not rethrown.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
