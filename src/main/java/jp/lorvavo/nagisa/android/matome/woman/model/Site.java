/*
 * Holds one site and its categories, read from the API's JSON and written to three tables. The
 * constructor parses the categories inline into Category objects. saveToDatabase upserts the sites
 * row so the locally kept display flag survives, refreshes each category's name, and rebuilds the
 * site's rows in sites_categories. getFormattedCategories joins the category names for display.
 * The categories list is never null, because both the field initializer and setCategories
 * guarantee a list.
 */
package jp.lorvavo.nagisa.android.matome.woman.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site (blog) that entries come from, with its categories and whether it is displayed.
 */
public class Site implements Data {

    /** ID */
    private long id;
    /** サイト名 */
    private String title;
    /** URL */
    private String link;
    /** faviconのURL, null if none */
    private String favicon;
    /** 表示するかどうか */
    private boolean display = true;
    /** カテゴリ */
    private List<Category> categories = new ArrayList<Category>();

    public Site() {
    }

    /**
     * Reads id, title, link, favicon and categories from the API's JSON. favicon and categories
     * may be absent.
     * @param json JSON of one site
     * @throws JSONException if id, title or link is missing
     */
    public Site(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.title = json.getString("title");
        this.link = json.getString("link");
        // isNull covers both an absent key and a JSON null, so either case leaves favicon null
        // instead of failing.
        this.favicon = json.isNull("favicon") ? null : json.getString("favicon");
        // optJSONArray gives null when the key is absent or not an array. The field then keeps its
        // empty list, so a site without categories still parses.
        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Category category = new Category();
                // Each category needs both id and name. If one is missing, the JSONException
                // aborts the whole site, not just that category.
                category.setId(object.getLong("id"));
                category.setName(object.getString("name"));
                categories.add(category);
            }
        }
    }

    /**
     * Inserts or updates this site, its categories and its category links. An existing row keeps
     * its display flag; a new row gets the column default (displayed).
     */
    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        // This is the same insert-then-update pattern as Entry. The display column is named in
        // neither statement, so a user's hide choice on an existing row survives a refresh.
        db.execSQL("INSERT OR IGNORE INTO sites (id, title, link, favicon) VALUES (?, ?, ?, ?);",
                new Object[] { id, title, link, favicon });
        db.execSQL("UPDATE sites SET title = ?, link = ?, favicon = ? WHERE id = ?;",
                new Object[] { title, link, favicon, id });

        // The links are rebuilt from scratch. Deleting this site's rows first means a category
        // dropped from the JSON loses its link, and the plain INSERT below never meets an old row
        // for this site.
        db.execSQL("DELETE FROM sites_categories WHERE site_id = ?;", new Object[] { id });
        for (Category category : categories) {
            // INSERT OR REPLACE keeps one categories row per id. When several sites share a
            // category, each save rewrites it with the latest name.
            db.execSQL("INSERT OR REPLACE INTO categories (id, name) VALUES (?, ?);",
                    new Object[] { category.getId(), category.getName() });
            db.execSQL("INSERT INTO sites_categories (category_id, site_id) VALUES (?, ?);",
                    new Object[] { category.getId(), id });
        }
    }

    /**
     * Category names joined with " / ", e.g. "Beauty / Love". Empty when there is none.
     * @return category names for display
     */
    public String getFormattedCategories() {
        StringBuilder builder = new StringBuilder();
        for (Category category : categories) {
            // The separator goes only before the second and later names. For example, categories
            // [Beauty, Love] give "Beauty / Love", a single one gives just its name, and none
            // gives "".
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(category.getName());
        }
        return builder.toString();
    }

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

    public void setLink(String link) {
        this.link = link;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public List<Category> getCategories() {
        // This returns the live list, so changes a caller makes to it affect this site and its
        // next save.
        return categories;
    }

    public void setCategories(List<Category> categories) {
        // A null argument becomes a new empty list, so the loops in saveToDatabase and
        // getFormattedCategories never meet null.
        this.categories = (categories != null) ? categories : new ArrayList<Category>();
    }
}
