/*
 * Holds one article or one ad row and writes it to the entries table. The JSON constructor fills
 * only the columns the API sends. saveToDatabase upserts in two statements so that the locally
 * kept columns, last_accessed and favorited, are never overwritten. getSubDate turns the created
 * time in seconds into the text shown in list rows, and the share methods build their text from
 * title and link. Ad rows keep their list positions in the adTimeNew and adRank fields, and their
 * bookmarks field is -1.
 */
package jp.lorvavo.nagisa.android.matome.woman.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry (article) of a site. Ads from AdRequest are entries too, flagged with isAd().
 */
public class Entry implements Data {

    /** ID */
    private long id;
    /** タイトル */
    private String title;
    /** URL */
    private String link;
    /** サイト */
    private Site site;
    /** ブックマーク数 (-1 for an ad row) */
    private int bookmarks;
    /** PV */
    private int pv;
    /** サムネイルのURL */
    private String thumbUrl;
    /** 作成日時 (Unix seconds) */
    private long created;
    /** 最終閲覧日時 (Unix seconds, 0 if never opened) */
    private long lastAccessed;
    /** お気に入り登録日時 (Unix seconds, 0 if not a favorite) */
    private long favorited;
    /** 広告かどうか */
    private boolean ad;
    /** 広告: 新着での表示位置 (hours before now) */
    private double adTimeNew;
    /** 広告: デイリーでの表示位置 (PV) */
    private int adRankDaily;
    /** 広告: ウィークリーでの表示位置 (PV) */
    private int adRankWeekly;
    /** 広告: マンスリーでの表示位置 (PV) */
    private int adRankMonthly;
    /** 広告: 除外するURLスキーム */
    private String adExcludeUriScheme;

    public Entry() {
    }

    /**
     * Reads an entry from the API's JSON. The site gets only its id, from site_id. bookmarks and
     * pv default to 0 and thumb_url to an empty string.
     * @param json JSON of one entry
     * @throws JSONException if id, title, link, site_id or created is missing
     */
    public Entry(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.title = json.getString("title");
        this.link = json.getString("link");
        // The Site carries only the id from site_id. Its title and link stay null and its category
        // list stays empty, so code that needs the site's name must fill it first.
        this.site = new Site();
        this.site.setId(json.getLong("site_id"));
        // optInt gives 0 when the key is absent or not a number, so an entry without counts still
        // parses.
        this.bookmarks = json.optInt("bookmarks", 0);
        this.pv = json.optInt("pv", 0);
        // isNull is true both for a missing key and for a JSON null, so either case stores an
        // empty string rather than failing or keeping a null.
        this.thumbUrl = json.isNull("thumb_url") ? "" : json.getString("thumb_url");
        this.created = json.getLong("created");
    }

    /**
     * Inserts or updates this entry. An existing row keeps its last_accessed and favorited. An
     * entry without a site is saved with site_id 0.
     */
    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        long siteId = (site != null) ? site.getId() : 0L;
        // INSERT OR IGNORE writes a row only when the id is new. For an existing id it does
        // nothing, and the UPDATE below refreshes the API columns. Neither statement names
        // last_accessed or favorited, so those keep their stored values. A single INSERT OR
        // REPLACE would delete the old row and lose them.
        db.execSQL("INSERT OR IGNORE INTO entries (id, title, link, site_id, bookmarks, pv, thumb_url, created)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);",
                new Object[] { id, title, link, siteId, bookmarks, pv, thumbUrl, created });
        // This runs after the insert in every case. For a new id it rewrites the values just
        // inserted, which is harmless, so no branch on whether the row existed is needed.
        db.execSQL("UPDATE entries SET title = ?, link = ?, site_id = ?, bookmarks = ?, pv = ?,"
                + " thumb_url = ?, created = ? WHERE id = ?;",
                new Object[] { title, link, siteId, bookmarks, pv, thumbUrl, created, id });
    }

    /**
     * Date shown in the list row, e.g. "2014/03/01 09:30", in the default time zone.
     * @return formatted created time
     */
    public String getSubDate() {
        // Locale.JAPAN sets only the formatting symbols. The time zone is the device default, and
        // a new formatter is built on each call, so no formatter state is shared between calls.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
        // created is in seconds and Date takes milliseconds. For example, created 1393633800
        // becomes 1393633800000 ms, which formats as "2014/03/01 09:30" in a UTC+9 zone.
        return format.format(new Date(created * 1000L));
    }

    /**
     * URL to share for this entry.
     * @param context context
     * @return the entry's link
     */
    public String getShareUrl(Context context) {
        return link;
    }

    /**
     * Text to share on LINE: the title, a space and the link.
     * @return text to share
     */
    public String getShareStrings() {
        return title + " " + link;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public int getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(int bookmarks) {
        this.bookmarks = bookmarks;
    }

    public int getPv() {
        return pv;
    }

    public void setPv(int pv) {
        this.pv = pv;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public long getFavorited() {
        return favorited;
    }

    public void setFavorited(long favorited) {
        this.favorited = favorited;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public double getAdTimeNew() {
        return adTimeNew;
    }

    public void setAdTimeNew(double adTimeNew) {
        this.adTimeNew = adTimeNew;
    }

    public int getAdRankDaily() {
        return adRankDaily;
    }

    public void setAdRankDaily(int adRankDaily) {
        this.adRankDaily = adRankDaily;
    }

    public int getAdRankWeekly() {
        return adRankWeekly;
    }

    public void setAdRankWeekly(int adRankWeekly) {
        this.adRankWeekly = adRankWeekly;
    }

    public int getAdRankMonthly() {
        return adRankMonthly;
    }

    public void setAdRankMonthly(int adRankMonthly) {
        this.adRankMonthly = adRankMonthly;
    }

    public void setAdExcludeUriScheme(String adExcludeUriScheme) {
        this.adExcludeUriScheme = adExcludeUriScheme;
    }
}
