/*
 * Tests of the rules behind the list screens: where EntryAdapter.mergeAds places ads and how it
 * uses compare, DatabaseManager's age cut-offs and hidden-site filtering, and resaving parsed
 * sites and entries while favorites, access times and display flags are kept. A last test covers
 * AdRequest.AdListener's parsing of ad posts. Each test uses the DatabaseManager singleton fetched
 * in openDatabase() and builds rows with entry(). All times are Unix seconds relative to now,
 * which is taken once per test instance.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;

import android.content.Context;

import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.model.Category;
import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Kind;
import jp.lorvavo.nagisa.android.matome.woman.model.Site;
import jp.lorvavo.nagisa.android.matome.woman.ui.article.EntryAdapter;
import jp.lorvavo.nagisa.android.matome.woman.util.api.AdRequest;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EntryRulesTest extends AppTestCase {
    Context context = RuntimeEnvironment.getApplication();
    DatabaseManager db;
    /**
     * In seconds, like Entry's created, favorited and access times.
     */
    long now = System.currentTimeMillis() / 1000;

    @Before
    public void openDatabase() {
        db = DatabaseManager.getInstance(context); // after AppTestCase has reset the singleton
    }

    static List<Long> ids(List<Entry> entries) {
        List<Long> ids = new ArrayList<Long>();
        for (Entry e : entries) {
            ids.add(e.getId());
        }
        return ids;
    }

    /**
     * Title, link and thumb are placeholders. created doubles as the ad's time-new and pv as its
     * daily rank, so the same helper builds both regular entries and ads.
     */
    static Entry entry(long id, long created, int pv) {
        Entry e = new Entry();
        e.setId(id);
        e.setTitle("t");
        e.setLink("l");
        e.setThumbUrl("");
        e.setCreated(created);
        e.setPv(pv);
        e.setAdTimeNew(created);
        e.setAdRankDaily(pv);
        return e;
    }

    /** The adapter's rows after merging the ads (entry() gives an ad its time-new or rank). */
    List<Long> merged(Kind kind, List<Entry> items, Entry... ads) {
        EntryAdapter adapter = new EntryAdapter(context, new ArrayList<Entry>(items),
                Volley.newRequestQueue(context), kind);
        adapter.mergeAds(new ArrayList<Entry>(Arrays.asList(ads)));
        List<Long> ids = new ArrayList<Long>();
        // Reads every adapter row in order, ads included.
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItem(i).getId());
        }
        return ids;
    }

    @Test
    public void mergeAdsPlacesByTimeOrRankButNeverExcludedOrAfterTheLast() {
        // Newest first, aged 100, 5000 and 9000 s. Ad 91's 1 h is 3600 s, between 100 and 5000. Ad
        // 93's 10 h is 36000 s, past the last entry's 9000, so it is dropped rather than appended.
        List<Entry> byTime = Arrays.asList(entry(1, now - 100, 0), entry(2, now - 5000, 0), entry(3, now - 9000, 0));
        // time-new 1 h goes between 1 and 2; -1 means "not in New"; 10 h is older than the last
        assertEquals(Arrays.asList(1L, 91L, 2L, 3L),
                merged(Kind.NEW, byTime, entry(91, 1, 0), entry(92, -1, 0), entry(93, 10, 0)));

        // Sorted by pv, 300, 200, 0, as the daily list is.
        List<Entry> byPv = Arrays.asList(entry(1, 0, 300), entry(2, 0, 200), entry(3, 0, 0));
        // rank 250 goes between 1 and 2; rank 0 would fit between 2 and 3 but means "not ranked"
        assertEquals(Arrays.asList(1L, 91L, 2L, 3L), merged(Kind.DAY, byPv, entry(91, 0, 250), entry(92, 0, 0)));
        // Weekly and monthly adapters are checked through compare alone: only the first argument
        // changes, 1 passing and 0 failing.
        for (Kind kind : new Kind[] { Kind.WEEK, Kind.MONTH }) {
            EntryAdapter adapter = new EntryAdapter(context, byPv, Volley.newRequestQueue(context), kind);
            assertTrue(adapter.compare(1, 0, 5));
            assertFalse(adapter.compare(0, 0, 5));
        }
    }

    @Test
    public void displayedEntriesCutOffByKindAndHiddenSitesLeaveEveryList() {
        Site shown = new Site();
        Site hidden = new Site();
        for (Site site : Arrays.asList(shown, hidden)) {
            site.setId(site == shown ? 1 : 2);
            site.setTitle("s");
            site.setLink("l");
        }
        // Each pair straddles a cut-off by a minute: one day (86400 s), one week (604800 s) and 31
        // days (2678400 s).
        long[] ages = { 86400 - 60, 86400 + 60, 604800 - 60, 604800 + 60, 2678400 - 60, 2678400 + 60 };
        List<Entry> entries = new ArrayList<Entry>();
        for (int i = 0; i < ages.length; i++) {
            // pv falls as the ids rise (100, 99, ...) and so does age, so every kind returns the
            // entries in id order.
            entries.add(entry(i + 1, now - ages[i], 100 - i));
            entries.get(i).setSite(shown);
        }
        // Entry 7 is the newest and belongs to the site that gets hidden. It is both accessed and
        // favorited, so while its site is shown it heads New and appears in history, favorites and
        // title search.
        Entry other = entry(7, now, 0);
        other.setTitle("hidden one");
        other.setSite(hidden);
        other.setLastAccessed(now);
        other.setFavorited(now);
        entries.add(other);
        db.saveDataList(Arrays.asList(shown, hidden));
        db.saveDataList(entries);
        db.updateEntryWithLastAccess(other);
        db.updateEntryWithFavorited(other);

        // With site 2 hidden, Day keeps entry 1, Week 1-3, Month 1-5 and New all six, since New
        // cuts nothing at these ages. Entry 7 also leaves history, favorites and search.
        db.updateSiteWithDisplay(false, 2);
        assertEquals(Arrays.asList(1L), ids(db.findDisplayedEntries(Kind.DAY, 0)));
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(db.findDisplayedEntries(Kind.WEEK, 0)));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), ids(db.findDisplayedEntries(Kind.MONTH, 0)));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), ids(db.findDisplayedEntries(Kind.NEW, 0)));
        assertEquals(0, db.findAccessedEntries().size() + db.findFavoriteEntries().size()
                + db.findEntriesWithTitleQuery("hidden").size());

        // Showing the site again brings entry 7 back everywhere, first in New as the newest.
        db.updateSiteWithDisplay(true, 2);
        assertEquals(7L, db.findDisplayedEntries(Kind.NEW, 0).get(0).getId());
        assertEquals(Arrays.asList(7L), ids(db.findAccessedEntries()));
        assertEquals(Arrays.asList(7L), ids(db.findFavoriteEntries()));
        assertEquals(Arrays.asList(7L), ids(db.findEntriesWithTitleQuery("hidden")));
    }

    @Test
    public void parsedEntriesAndSitesSaveAndResaveKeepingUserState() throws Exception {
        // org.json accepts unquoted keys and single quotes. Site 1 has categories 1 and 3; site 2
        // has only 3 plus a favicon. Entry 2 has no pv, bookmarks or thumb.
        JSONArray siteJson = new JSONArray("[{id:1,title:'S1',link:'l1',categories:[{id:1,name:'c1'},{id:3,name:'c3'}]},"
                + "{id:2,title:'S2',link:'l2',favicon:'f2',categories:[{id:3,name:'c3'}]}]");
        JSONArray entryJson = new JSONArray("[{id:1,site_id:1,title:'t1',link:'u1',pv:5,bookmarks:2,thumb_url:'p1',created:"
                + (now - 10) + "},{id:2,site_id:2,title:'t2',link:'u2',created:" + (now - 20) + "}]");
        List<Site> sites = new ArrayList<Site>();
        List<Entry> entries = new ArrayList<Entry>();
        for (int i = 0; i < 2; i++) {
            sites.add(new Site(siteJson.getJSONObject(i)));
            entries.add(new Entry(entryJson.getJSONObject(i)));
        }
        // The second pass resaves the same parsed objects over rows that now hold a favorite, an
        // access time and a hidden site 2, checking that saving does not reset them.
        for (int save = 0; save < 2; save++) {
            db.saveDataList(sites);
            db.saveDataList(entries);
            List<Entry> read = db.findDisplayedEntries(Kind.NEW, 0);
            // site 2 is hidden before the second save
            assertEquals(save == 0 ? Arrays.asList(1L, 2L) : Arrays.asList(1L), ids(read));
            Entry e = read.get(0);
            assertEquals("t1 u1 S1 5 2 p1", e.getTitle() + " " + e.getLink() + " " + e.getSite().getTitle()
                    + " " + e.getPv() + " " + e.getBookmarks() + " " + e.getThumbUrl());
            assertEquals(now - 10, e.getCreated());
            // findBlog returns site 2 before site 1, and findCategories lists c3 before c1.
            List<Site> blogs = db.findBlog();
            assertEquals(2, blogs.get(0).getId());
            assertEquals(1, blogs.get(0).getCategories().size());
            assertEquals(2, blogs.get(1).getCategories().size());
            // Site 2 starts displayed and is still hidden after the resave.
            assertEquals(save == 0, blogs.get(0).isDisplay());
            List<Category> categories = db.findCategories();
            assertEquals("c3 c1", categories.get(0).getName() + " " + categories.get(1).getName());
            // Entry 1 is favorited and accessed after the first pass, so each count equals the
            // pass number: 0, then 1.
            assertEquals(save, db.findFavoriteEntries().size());
            assertEquals(save, db.findAccessedEntries().size());

            e.setFavorited(now);
            e.setLastAccessed(now);
            db.updateEntryWithFavorited(e);
            db.updateEntryWithLastAccess(e);
            db.updateSiteWithDisplay(false, 2);
        }
    }

    @Test
    public void adListenerGivesSecondsAndDropsPostsMissingAField() throws Exception {
        // Custom fields shared by both posts; each value is a one-element array.
        String fields = "link:['l'],'time-new':['2'],'rank-daily':['150'],'rank-weekly':['0'],'rank-monthly':['0'],"
                + "'exclude-url-scheme':['']";
        // Post 1 carries a thumb field and is kept. Post 2 lacks it and is dropped.
        JSONObject response = new JSONObject("{posts:[{id:1,slug:'a',title:'A',date:'2014-03-01 12:30:15',"
                + "custom_fields:{" + fields + ",thumb:['t']}},{id:2,slug:'b',title:'B',date:'2014-03-01 12:30:15',"
                + "custom_fields:{" + fields + "}}]}");
        final List<Entry> got = new ArrayList<Entry>();
        // onResponse parses the response and passes the kept posts to onResponseEntry, which here
        // only records them.
        new AdRequest.AdListener() {
            @Override
            public void onResponseEntry(List<Entry> entries) {
                got.addAll(entries);
            }
        }.onResponse(response);
        assertEquals(Arrays.asList(1L), ids(got));
        // The post date is read in the default time zone and stored as seconds.
        long seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2014-03-01 12:30:15").getTime() / 1000;
        assertEquals(seconds, got.get(0).getCreated());
        assertTrue(got.get(0).isAd());
        // The rank-daily string "150" becomes the int daily rank.
        assertEquals(150, got.get(0).getAdRankDaily());
    }
}
