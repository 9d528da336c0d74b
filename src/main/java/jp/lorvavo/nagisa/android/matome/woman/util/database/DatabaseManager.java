/*
 * Holds one writable connection to the app database and runs its reads and writes. Each write
 * method uses its own transaction and rolls back on SQLiteException, which is printed and not
 * rethrown. The entry finders build a SELECT from getEntryQueryBase, map each row through
 * getEntryFromCursor, and return up to 200 entries, or an empty list on error. Every entry finder
 * keeps only entries whose site has display = 1, so the site display updates change what they
 * return.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.model.Category;
import jp.lorvavo.nagisa.android.matome.woman.model.Data;
import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Kind;
import jp.lorvavo.nagisa.android.matome.woman.model.Site;

import org.apache.commons.io.IOUtils;

public class DatabaseManager {

	/**
	 * Process-wide singleton: the context from the first getInstance call creates it, and later
	 * calls ignore their context argument.
	 */
	private static DatabaseManager instance;
	private SQLiteDatabase database;
	
	private DatabaseManager(Context context) {
		final DatabaseHelper helper = new DatabaseHelper(context);
		// Opens or creates the file; on first creation SQLiteOpenHelper runs
		// DatabaseHelper.onCreate, so the tables exist before any query here.
		database = helper.getWritableDatabase();
	}
	
	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}
	
	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	/**
	 * Copies the raw database file to the public Downloads folder as romly.db; any failure is
	 * printed and ignored.
	 */
	public void copyToExternal(Context context) {
		final File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		final File db = new File("/data/data/" + context.getPackageName() + "/databases/romly.db");
		try {
			FileInputStream in = new FileInputStream(db);
			FileOutputStream out = new FileOutputStream(new File(sd, "romly.db"));
			IOUtils.copy(in, out);
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All items are written in one transaction, each by its own saveToDatabase, so one
	 * SQLiteException rolls back the whole list.
	 */
	public void saveDataList(List<? extends Data> dataList) {
		database.beginTransaction();
		try {
			for (Data data : dataList) {
				data.saveToDatabase(database);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updateEntryWithLastAccess(Entry entry) {
		database.beginTransaction();
		try {
			database.execSQL("UPDATE entries SET last_accessed = ? WHERE id = ?;", new Object[] {
					entry.getLastAccessed(), entry.getId()
			});
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updateEntriesWithLastAccess() {
		database.beginTransaction();
		try {
			// Clears last_accessed on every entry that has one, which leaves findAccessedEntries
			// returning nothing.
			database.execSQL("UPDATE entries SET last_accessed = ? WHERE last_accessed IS NOT NULL;", new Object[] {
					null
			});
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updateEntryWithFavorited(Entry entry) {
		database.beginTransaction();
		try {
			// The favorited value is stored as given; findFavoriteEntries keeps values above 0 and
			// sorts by them, highest first.
			database.execSQL("UPDATE entries SET favorited = ? WHERE id = ?;", new Object[] {
					entry.getFavorited(), entry.getId()
			});
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updateSiteWithDisplay(boolean display, long siteId) {
		database.beginTransaction();
		try {
			// The boolean is stored as 1 or 0, the form that findBlog reads back and the entry
			// queries filter on.
			database.execSQL("UPDATE sites SET display = ? WHERE id = ?;", new Object[] { (display ? 1 : 0), siteId });
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updateAllSiteWithDisplay(boolean display) {
		database.beginTransaction();
		try {
			database.execSQL("UPDATE sites SET display = ?", new Object[] { (display ? 1 : 0) });
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updateSitesFromCategoryWithDisplay(boolean display, long[] categoryIds) {
		database.beginTransaction();
		try {
			// Sets display on each site linked to any of the given categories; a site in several
			// categories is still updated once. The WHERE on sites_categories.category_id makes
			// the LEFT JOIN keep only linked sites.
			String sql = "UPDATE sites SET display = ? WHERE id IN (SELECT sites.id FROM sites LEFT JOIN sites_categories ON sites.id = sites_categories.site_id WHERE sites_categories.category_id IN (" + join(categoryIds) + "));";
			database.execSQL(sql, new Object[] { (display ? 1 : 0) });
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Quotes each id and joins them with commas, so {3, 7} becomes '3','7'. The array must not be
	 * empty: with no ids the builder stays empty and deleteCharAt(-1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String join(long[] categoryIds) {
		StringBuilder builder = new StringBuilder();
		for (long id : categoryIds) {
			builder.append("'");
			builder.append(id);
			builder.append("'");
			builder.append(",");
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}
	
	/**
	 * The column order is fixed: getEntryFromCursor reads positions 0 to 11 in exactly this order,
	 * so the two must change together.
	 */
	private String getEntryQueryBase() {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		builder.append("entries.id, entries.title, entries.link,");
		builder.append(" ");
		builder.append("bookmarks, pv, thumb_url, created, last_accessed, favorited,");
		builder.append(" ");
		builder.append("sites.id, sites.title, sites.favicon");
		builder.append(" ");
		builder.append("FROM entries LEFT JOIN sites ON entries.site_id = sites.id");
		return builder.toString();
	}
	
	/**
	 * Reads columns by position, not by name, because entries and sites both have id and title
	 * columns.
	 */
	private Entry getEntryFromCursor(Cursor c) {
		Entry entry = new Entry();
		entry.setId(c.getLong(0));
		entry.setTitle(c.getString(1));
		entry.setLink(c.getString(2));
		entry.setBookmarks(c.getInt(3));
		entry.setPv(c.getInt(4));
		entry.setThumbUrl(c.getString(5));
		entry.setCreated(c.getLong(6));
		entry.setLastAccessed(c.getLong(7));
		entry.setFavorited(c.getLong(8));
		Site site = new Site();
		
		site.setId(c.getLong(9));
		site.setTitle(c.getString(10));
		site.setFavicon(c.getString(11));
		entry.setSite(site);
		return entry;
	}
	
	public List<Entry> findDisplayedEntries(Kind kind, long lastId) {
		List<Entry> entries = new ArrayList<Entry>();
		String query = getEntryQueryBase();
		// Only ids above lastId are kept. The sites.display = 1 test also drops entries with no
		// matching site, because the LEFT JOIN gives them a NULL display.
		query += (" WHERE entries.id > " + lastId + " AND");
		query += " sites.display = 1";
		
		String[] args = null;
		// The cutoff is in seconds, the unit of created; kinds other than NEW keep only entries
		// created after it.
		long currentSecond = System.currentTimeMillis() / 1000;
		if (kind == Kind.NEW) {
			query += " ORDER BY created DESC";
		} else {
			// Ranked kinds sort by pv and break ties by newest; NEW sorts by created alone and has
			// no time limit.
			query += " AND created > ? ORDER BY pv DESC,created DESC";
			switch (kind) {
			case DAY:
				// One day is 86400 seconds; WEEK subtracts 604800 and MONTH a fixed 31 days,
				// 2678400. Any other kind besides NEW leaves the cutoff at the current second.
				currentSecond -= 60 * 60 * 24;
				break;
				
			case WEEK:
				currentSecond -= 60 * 60 * 24 * 7;
				break;
				
			case MONTH:
				currentSecond -= 60 * 60 * 24 * 31;
				break;
			default:
				break;
			}
			args = new String[] {
					String.valueOf(currentSecond)
			};
		}
		
		query += " limit 200";
		
		try {
			Cursor c = database.rawQuery(query, args);
			if (c.moveToFirst()) {
				do {
					Entry entry = getEntryFromCursor(c);
					entries.add(entry);
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return entries;
	}
	
	public List<Entry> findAccessedEntries() {
		List<Entry> entries = new ArrayList<Entry>();
		String query = getEntryQueryBase();
		// Most recently opened first; rows with NULL or 0 in last_accessed are left out.
		query += " WHERE sites.display = 1 AND last_accessed IS NOT NULL AND last_accessed > 0 ORDER BY last_accessed DESC limit 200;";
		
		try {
			Cursor c = database.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					Entry entry = getEntryFromCursor(c);
					entries.add(entry);
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return entries;
	}
	
	public List<Entry> findFavoriteEntries() {
		List<Entry> entries = new ArrayList<Entry>();
		String query = getEntryQueryBase();
		// Only favorited values above 0 count, sorted highest first.
		query += " WHERE sites.display = 1 AND favorited IS NOT NULL AND favorited > 0 ORDER BY favorited DESC limit 200;";
		
		try {
			Cursor c = database.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					Entry entry = getEntryFromCursor(c);
					entries.add(entry);
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return entries;
	}
	
	public List<Entry> findEntriesWithTitleQuery(String text) {
		List<Entry> entries = new ArrayList<Entry>();
		// sqlEscapeString wraps the pattern in single quotes and doubles any quote inside, so it's
		// becomes '%it''s%'. A % or _ typed by the user still acts as a LIKE wildcard.
		final String likeQuery = DatabaseUtils.sqlEscapeString("%" + text + "%");
		String query = getEntryQueryBase();
		query += " WHERE sites.display = 1 AND entries.title LIKE " + likeQuery + " ORDER BY pv DESC,created DESC LIMIT 200;";
		
		try {
			Cursor c = database.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					Entry entry = getEntryFromCursor(c);
					entries.add(entry);
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return entries;
	}
	
	public List<Site> findBlog() {
		List<Site> sites = new ArrayList<Site>();
		try {
			String query = "SELECT id, title, link, favicon, display FROM sites ORDER BY id DESC;";
			// Sites come newest id first, and display is true only when the stored value is
			// exactly 1.
			Cursor c = database.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					Site site = new Site();
					site.setId(c.getLong(0));
					site.setTitle(c.getString(1));
					site.setLink(c.getString(2));
					site.setFavicon(c.getString(3));
					site.setDisplay(c.getInt(4) == 1);
					
					// A second query per site loads its categories through the link table. A
					// failure here leaves that site with an empty or partial category list, and
					// the loop moves on to the next site.
					query = "SELECT categories.id, categories.name FROM categories LEFT JOIN sites_categories ON categories.id = sites_categories.category_id WHERE site_id = ?;";
					Cursor c_category = database.rawQuery(query, new String[] {
							String.valueOf(site.getId())
					});
					List<Category> list = new ArrayList<Category>();
					try {
						if (c_category.moveToFirst()) {
							do {
								Category category = new Category();
								category.setId(c_category.getLong(0));
								category.setName(c_category.getString(1));
								list.add(category);
							} while (c_category.moveToNext());
						}
						c_category.close();
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					site.setCategories(list);
					sites.add(site);
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return sites;
	}

	public List<Category> findCategories() {
		List<Category> categories = new ArrayList<Category>();
		try {
			// Returns every category, highest id first, without site links.
			String query = "SELECT id, name FROM categories ORDER BY id DESC;";
			Cursor c = database.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					Category category = new Category();
					category.setId(c.getLong(0));
					category.setName(c.getString(1));
					categories.add(category);
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return categories;
	}
}
