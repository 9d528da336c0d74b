/*
 * Robolectric tests of the entry detail page that MainActivity's pager adds as a third window when
 * a row of the New list is tapped. Each test starts the app through startMain, taps the first
 * entry with tap(), then drives the DetailWebLayout found at pager index 2: its header and footer
 * buttons, scroll-driven bar hiding, favorite and share items, and the web view's long-press
 * handler. Results are checked through Robolectric shadows, the local test server's page-view
 * counter api.pv, the DatabaseManager singleton and the Tracker.HITS list of analytics hits. The
 * activity field must be set by open() or startMain before tap() reads it.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.ui.detail.DetailWebLayout;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;
import jp.lorvavo.nagisa.android.matome.woman.view.WindowPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class DetailTest extends AppTestCase {
    /**
     * URL the detail web view is expected to load for entry 12, served by the local test server;
     * the last-loaded URL, started intents and clipboard text are all compared against it.
     */
    private static final String LINK = "http://localhost:18741/pages/12.html";
    private MainActivity activity;

    /** Starts the app and opens the first entry of the New list (entry 12). */
    private DetailWebLayout open() throws Exception {
        activity = startMain();
        return tap();
    }

    /**
     * Clicks list position 1, which holds the first entry (12), then waits until the pager has
     * three windows and returns the third. The cast assumes the adapter is a WindowPagerAdapter
     * whose item at index 2 is the DetailWebLayout.
     */
    private DetailWebLayout tap() throws Exception {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        waitFor(() -> activity.pager.getAdapter().getCount() == 3);
        return (DetailWebLayout) ((WindowPager.WindowPagerAdapter) activity.pager.getAdapter()).getItems().get(2);
    }

    /**
     * Collects the "&el" label of every recorded hit whose "&ea" action is "Share", in recording
     * order. Hits with other actions are ignored, and an empty list means no share was tracked.
     */
    private static List<String> shareHits() {
        List<String> labels = new ArrayList<>();
        for (Map<String, String> hit : Tracker.HITS) {
            if ("Share".equals(hit.get("&ea"))) {
                labels.add(hit.get("&el"));
            }
        }
        return labels;
    }

    @Test
    public void openEntryRecordsItAndBackCloses() throws Exception {
        // The baseline is read before the app starts, so the later wait checks that opening the
        // entry adds exactly one page view on the server.
        long pv = api.pv(12);
        activity = startMain();
        // Counted after startup but before the detail opens, so the later wait can check that the
        // detail page's own Volley threads are gone once it closes.
        long threads = volleyThreads();
        DetailWebLayout detail = tap();
        // The tapped entry is already the first accessed (history) entry in the database when
        // tap() returns.
        assertEquals(12, DatabaseManager.getInstance(activity).findAccessedEntries().get(0).getId());
        waitFor(() -> api.pv(12) == pv + 1);
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(LINK, shadowOf((WebView) detail.findViewById(R.id.detail_web)).getLastLoadedUrl());

        // Header back removes the detail window: the pager drops from three windows to two and
        // shows the list at index 1.
        detail.findViewById(R.id.detail_header_back).performClick();
        assertEquals(2, activity.pager.getAdapter().getCount());
        assertEquals(1, activity.pager.getCurrentItem());
        // the closed page's request queue has stopped
        waitFor(() -> volleyThreads() <= threads);
        // After reopening, the first Back only closes the detail and the activity stays; the
        // second, with the list current, finishes the activity.
        tap();
        activity.onBackPressed();
        assertEquals(2, activity.pager.getAdapter().getCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void footerButtonsDriveTheWebView() throws Exception {
        DetailWebLayout detail = open();
        WebView webView = detail.findViewById(R.id.detail_web);
        ShadowWebView web = shadowOf(webView);
        View previous = detail.findViewById(R.id.footer_previous);
        View forward = detail.findViewById(R.id.footer_forward);
        // With an empty history the previous button does nothing, so no goBack is counted.
        previous.performClick();
        assertEquals(0, web.getGoBackInvocations());
        // Pushing two history entries gives the web view a page to go back to; onPageFinished
        // makes the layout refresh its footer, enabling back and leaving forward disabled.
        web.pushEntryToHistory(LINK);
        web.pushEntryToHistory("http://localhost:18741/pages/1.html");
        web.getWebViewClient().onPageFinished(webView, LINK);
        assertTrue(previous.isEnabled());
        assertFalse(forward.isEnabled());
        // View.performClick calls the listener whatever the enabled state is, so each of the three
        // buttons is counted exactly once.
        previous.performClick();
        forward.performClick();
        detail.findViewById(R.id.detail_header_reload).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void barsHideOnScrollDownAndReturnOnScrollUp() throws Exception {
        // Scrolled by finger: out of touch mode the footer shown on return takes focus and its
        // ScrollView jumps to it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        DetailWebLayout detail = open();
        // The layout stores the pager's height under "height" in the "preference" shared
        // preferences, and the footer position checked below is derived from it.
        int height = activity.getSharedPreferences("preference", 0).getInt("height", 0);
        assertEquals(activity.pager.getHeight(), height);
        assertTrue(height > 0);
        ViewGroup scroll = detail.findViewById(R.id.detail_scroll);
        View page = detail.findViewById(R.id.detail_web);
        // Makes the web view 3000 px tall so the ScrollView has room to scroll 1000 px; the wait
        // lets the layout pass finish before scrolling.
        page.getLayoutParams().height = 3000;
        page.requestLayout();
        waitFor(() -> scroll.getChildAt(0).getHeight() > 3000);
        View header = detail.findViewById(R.id.detail_header);
        View footer = detail.findViewById(R.id.detail_footer);
        // Both bars are 48 px tall in this configuration, and the arithmetic below relies on it.
        int bar = header.getHeight();
        assertEquals(48, bar);

        // Scrolling down 1000 px leaves the header at least one bar height above the viewport top
        // (translation minus scroll ≤ -48) and hides the footer.
        scroll.scrollTo(0, 1000);
        assertTrue(header.getTranslationY() - 1000 <= -bar);
        assertEquals(View.INVISIBLE, footer.getVisibility());
        // Scrolling back up (1000 to 900 to 850) pins the header at the viewport top (translation
        // 850 equals scrollY) and puts the footer at 850 + height - 48, the bottom of the pager.
        scroll.scrollTo(0, 900);
        scroll.scrollTo(0, 850);
        assertEquals(850, header.getTranslationY(), 0);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(850 + height - bar, footer.getTranslationY(), 0);

        // 30 of its 48 px scrolled away when the finger lifts: the header settles out of sight.
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // While the finger is down, scrolling 30 px further (850 to 880) keeps the header's
        // translation at 850, so it moves with the content and 30 of its 48 px leave the view.
        scroll.scrollTo(0, 880);
        assertEquals(850, header.getTranslationY(), 0);
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling the main looper for a second lets the settling after ACTION_UP finish before the
        // header position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(header.getTranslationY() - scroll.getScrollY() <= -bar);
    }

    @Test
    public void favoriteAddThenRemoveThroughDialog() throws Exception {
        DetailWebLayout detail = open();
        DatabaseManager db = DatabaseManager.getInstance(activity);
        // Share item 3 toggles the favorite. The dialog text shows whether it will add or remove,
        // so the same item adds the entry and then, once it is favorited, removes it.
        shareItem(detail, 3).performClick();
        confirm(activity, R.string.favorite_add);
        assertEquals(12, db.findFavoriteEntries().get(0).getId());
        assertEquals(activity.getString(R.string.favorite_done), ShadowToast.getTextOfLatestToast());
        shareItem(detail, 3).performClick();
        confirm(activity, R.string.favorite_remove);
        assertTrue(db.findFavoriteEntries().isEmpty());
        // Each confirmed toggle records one Share hit, labelled with its direction.
        assertEquals(List.of("Favorite(add)", "Favorite(remove)"), shareHits());
    }

    @Test
    public void shareHandsLinkToBrowserClipboardLineAndFacebook() throws Exception {
        DetailWebLayout detail = open();
        // Entry 12 at list position 1; its title goes into the LINE message.
        Entry entry = (Entry) list(activity).getItemAtPosition(1);
        // Item 4 opens LINK in a browser through an ACTION_VIEW intent.
        shareItem(detail, 4).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());
        // Item 5 copies LINK to the clipboard and confirms with a toast.
        shareItem(detail, 5).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.webview_uri_copied), ShadowToast.getTextOfLatestToast());
        shareItem(detail, 1).performClick();
        assertEquals("line://msg/text/" + entry.getTitle() + " " + LINK,
                shadowOf(activity).getNextStartedActivity().getDataString());
        // No Facebook session is open: the SDK's login screen is asked for.
        shareItem(detail, 2).performClick();
        assertEquals("com.facebook.LoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only the first three shares record hits, in click order; the Facebook item, which
        // stopped at the login screen, adds none.
        assertEquals(List.of("Web", "Copy", "Line"), shareHits());
    }

    @Test
    public void longPressOnImageSavesItToDcim() throws Exception {
        DetailWebLayout detail = open();
        WebView web = detail.findViewById(R.id.detail_web);
        // An anchor hit is not handled: the listener returns false, leaving the long press to the
        // default behaviour.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK));
        View.OnLongClickListener longClick = shadowOf(web).getOnLongClickListener();
        assertFalse(longClick.onLongClick(web));
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, "http://localhost:18741/images/thumb1.png"));
        // An image hit is consumed (true), and the save finishes asynchronously; the first toast
        // marks its end.
        assertTrue(longClick.onLongClick(web));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The download is the only file in the public DCIM directory. Its name ends with the
        // image's file name, it is non-empty, and its absolute path appears in the success toast.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("thumb1.png"));
        assertTrue(files[0].length() > 0);
        assertEquals(activity.getString(R.string.save_success, files[0].getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());
        // The first broadcast the application sent carries the saved file's URI.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Uri.fromFile(files[0]), scan.getData());
    }
}
