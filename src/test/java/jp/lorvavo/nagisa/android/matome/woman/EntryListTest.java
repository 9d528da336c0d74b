/*
 * Robolectric tests of MainActivity's article lists: the New and Daily rankings, ads merged into
 * them, history, favorites and title search. Static helpers read and drive the list that list()
 * returns. ids() gives the shown entry ids, row() and tap() turn an id into an adapter position by
 * adding the header count, show() picks a left-menu item and waits for its ids, and pull() and
 * refreshUntil() start pull-to-refresh by calling the list's listener directly. Data comes from
 * the local test server, whose page-view counter api.pv the tests read and which one test stops.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Kind;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.ui.article.EntryFragment;
import jp.lorvavo.nagisa.android.matome.woman.util.api.ApiRequest;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;
import jp.lorvavo.nagisa.android.matome.woman.view.WindowPager;

import org.junit.Test;

public class EntryListTest extends AppTestCase {

    /**
     * Includes ad rows.
     */
    static List<Long> ids(MainActivity a) {
        return ids(a, true);
    }

    /** Ids of the rows shown, in order. */
    static List<Long> ids(MainActivity a, boolean ads) {
        List<Long> ids = new ArrayList<Long>();
        ListView list = list(a);
        // Items that are not Entry rows are skipped. A null list yields an empty result instead of
        // failing, so waitFor can poll before the fragment has built its list.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Entry && (ads || !((Entry) item).isAd())) {
                ids.add(((Entry) item).getId());
            }
        }
        return ids;
    }

    static View row(MainActivity a, long id) {
        ListView list = list(a);
        // ids() counts only Entry rows, so the header count is added to reach the adapter
        // position. An id that is not shown gives -1 plus the header count, not an error.
        int pos = ids(a).indexOf(id) + list.getHeaderViewsCount();
        // Builds a fresh row from the adapter instead of reading the on-screen child, so rows
        // outside the visible area can be checked too.
        return list.getAdapter().getView(pos, null, list);
    }

    static String text(View row, int viewId) {
        // The title view puts zero-width spaces between characters (wrap text mode).
        return ((TextView) row.findViewById(viewId)).getText().toString().replace("\u200B", "");
    }

    /**
     * Reads the fragment currently in main_container; show() checks the result for null before
     * using it.
     */
    static PullToRefreshListView ptr(MainActivity a) {
        return ((EntryFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_container))
                .getPullToRefreshListView();
    }

    /** Taps the left menu item, then waits until the list shows the ids given. */
    static void show(MainActivity a, int position, Long... expected) throws Exception {
        // The left menu is the pager's first window, and the item id passed equals the position.
        // The tests use 1 for Daily, 4 for history, 5 for favorites and 6 for search.
        ListView menu = (ListView) ((WindowPager.WindowPagerAdapter) a.pager.getAdapter()).getItems().get(0);
        menu.performItemClick(null, position, position);
        // Ads are left out of the comparison, so a list that later gains ad rows still matches.
        waitFor(() -> ptr(a) != null && ids(a, false).equals(Arrays.asList(expected)));
    }

    static void tap(MainActivity a, long id) {
        ListView list = list(a);
        // Same position arithmetic as row(); the clicked view is a freshly built row.
        int pos = ids(a).indexOf(id) + list.getHeaderViewsCount();
        list.performItemClick(row(a, id), pos, id);
    }

    /** What a pull does: the refreshing state, then the OnRefreshListener the list holds. */
    static void pull(MainActivity a) throws Exception {
        // The refresh listener sits in a private PullToRefreshBase field, so it is read by
        // reflection.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ptr(a).setRefreshing();
        ((PullToRefreshBase.OnRefreshListener) listener.get(ptr(a))).onRefresh(ptr(a));
    }

    /** Pulls again after each completed refresh until cond holds (ads merge at a later load). */
    static void refreshUntil(MainActivity a, Callable<Boolean> cond) throws Exception {
        waitFor(() -> {
            if (cond.call()) {
                return true;
            }
            // A new pull starts only after the previous refresh has ended, so loads never overlap
            // while waitFor keeps polling cond.
            if (!ptr(a).isRefreshing()) {
                pull(a);
            }
            return false;
        });
    }

    @Test
    public void dailyListRowsAndRefresh() throws Exception {
        MainActivity a = startMain();
        // Menu position 1 shows the Daily list, in the server's order 7, 9, 8, 10, 11, 12.
        show(a, 1, 7L, 9L, 8L, 10L, 11L, 12L);
        assertEquals(ApiRequest.getEntryListUri(a, ApiRequest.Category.DAILY), a.getSupportFragmentManager()
                .findFragmentById(R.id.main_container).getArguments().getString(EntryFragment.KEY_URL));
        View row = row(a, 7);
        // Entry 7 is the first entry row, right after the headers.
        Entry e7 = (Entry) list(a).getItemAtPosition(list(a).getHeaderViewsCount());
        assertEquals("朝5分でできる簡単ヘアアレンジ", text(row, R.id.item_article_title));
        assertEquals(e7.getSubDate(), text(row, R.id.item_article_date));
        // A row shows its page-view count as "<n> PV".
        assertEquals("340 PV", text(row, R.id.item_article_hatebu));
        assertEquals("キレイの教科書", text(row, R.id.item_article_blog_title));
        // An entry that has not been opened uses the unread title color.
        int unread = a.getResources().getColor(R.color.list_entry_title);
        assertEquals(unread, ((TextView) row.findViewById(R.id.item_article_title)).getCurrentTextColor());

        // Opening entry 12 raises its server count to 6. After going back and pulling, the row
        // shows the new count and the read title color.
        tap(a, 12);
        waitFor(() -> api.pv(12) == 6);
        a.onBackPressed();
        pull(a);
        waitFor(() -> text(row(a, 12), R.id.item_article_hatebu).equals("6 PV"));
        assertEquals(a.getResources().getColor(R.color.list_entry_title_read),
                ((TextView) row(a, 12).findViewById(R.id.item_article_title)).getCurrentTextColor());

        tap(a, 12);
        waitFor(() -> api.pv(12) == 7);
        a.onBackPressed();
        // The refresh menu item reloads as well and picks up the second view, 7 PV.
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> text(row(a, 12), R.id.item_article_hatebu).equals("7 PV"));

        // a failed refresh ends too
        api.stop();
        pull(a);
        waitFor(() -> !ptr(a).isRefreshing());
    }

    @Test
    public void adsMergedIntoNewAndDailyLists() throws Exception {
        MainActivity a = startMain();
        // Ads arrive on a later load than the entries, so pulls repeat until ad 9001 appears; it
        // lands between entries 11 and 10 in New, and the list then has 13 rows.
        refreshUntil(a, () -> ids(a).contains(9001L));
        assertEquals(Arrays.asList(12L, 11L, 9001L, 10L, 9L), ids(a).subList(0, 5));
        assertEquals(13, ids(a).size());
        View ad = row(a, 9001);
        // An ad row shows "[PR]" as its blog title and "- PV" in place of a count.
        assertEquals("[PR]", text(ad, R.id.item_article_blog_title));
        assertEquals("- PV", text(ad, R.id.item_article_hatebu));

        // showList(1) switches to Daily without going through the menu; there ad 9002 lands
        // between 8 and 10.
        a.showList(1);
        refreshUntil(a, () -> ids(a).contains(9002L));
        assertEquals(Arrays.asList(7L, 9L, 8L, 9002L, 10L, 11L, 12L), ids(a));
    }

    @Test
    public void historyListsOpenedEntriesAndDeletesAll() throws Exception {
        MainActivity a = startMain();
        // Opening entry 10 from New records it in history, which menu position 4 then lists.
        tap(a, 10);
        a.onBackPressed();
        show(a, 4, 10L);
        // The delete item only asks. The list keeps its rows until the dialog is confirmed, after
        // which both the list and the database history are empty.
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        assertEquals(Arrays.asList(10L), ids(a));
        confirm(a, R.string.alert_delete_all_history);
        assertEquals(Arrays.asList(), ids(a));
        assertTrue(DatabaseManager.getInstance(a).findAccessedEntries().isEmpty());
    }

    @Test
    public void favoritesDeleteModeRemovesOne() throws Exception {
        MainActivity a = startMain();
        DatabaseManager db = DatabaseManager.getInstance(a);
        // Favorite times are in seconds. New's entries at index 1 and 2 (11 and 10) get now-1 and
        // now-2, so 11 is newer and listed first.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 2; i++) {
            Entry e = db.findDisplayedEntries(Kind.NEW, 0).get(i);
            e.setFavorited(now - i);
            db.updateEntryWithFavorited(e);
        }
        show(a, 5, 11L, 10L);
        // Row delete buttons stay hidden until the delete menu item turns delete mode on; in that
        // mode tapping a row asks to remove that favorite.
        assertEquals(View.GONE, row(a, 11).findViewById(R.id.item_articles_delete).getVisibility());
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        assertEquals(View.VISIBLE, row(a, 11).findViewById(R.id.item_articles_delete).getVisibility());
        tap(a, 11);
        confirm(a, R.string.favorite_remove);
        assertEquals(Arrays.asList(10L), ids(a));
        assertEquals(10L, db.findFavoriteEntries().get(0).getId());
        assertEquals(1, db.findFavoriteEntries().size());
    }

    @Test
    public void searchListsTitleMatches() throws Exception {
        MainActivity a = startMain();
        // Menu position 6 is search, which starts with no results.
        show(a, 6);
        SearchView search = (SearchView) a.getActionBar().getCustomView().findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The query matches titles of entries 7 and 10. An empty query clears the list and shows
        // the not-found text.
        search.setQuery("アレンジ", false);
        assertEquals(Arrays.asList(7L, 10L), ids(a));
        search.setQuery("", false);
        assertEquals(Arrays.asList(), ids(a));
        TextView empty = (TextView) a.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.search_result_not_found), empty.getText().toString());
    }
}
