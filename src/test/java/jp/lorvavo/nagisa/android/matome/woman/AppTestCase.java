/*
 * Base for the app's Robolectric tests. Before each test it starts the local API and Twitter
 * servers on their default ports, drops the DatabaseManager singleton so a new one is built, and
 * clears recorded analytics hits; after each test it stops both servers. The static helpers drive
 * the main looper: waitFor polls a condition, startMain waits for the first list to fill, and
 * confirm and shareItem click through dialogs and the share menu. The helpers find views the way
 * MainActivity builds them, through android.R.id.list and a detail page's footer_share.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.volley.NetworkDispatcher;
import com.google.analytics.tracking.android.Tracker;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiServer;
import stubs.TwitterServer;

/**
 * Runs each test against the API and Twitter stand-ins on localhost, with a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer api;
    protected TwitterServer twitter;

    @Before
    public void startServers() throws Exception {
        api = ApiServer.start(ApiServer.DEFAULT_PORT);
        twitter = TwitterServer.start(TwitterServer.DEFAULT_PORT);
        // The private static field is reset through reflection, so the next database access builds
        // a new manager instead of reusing one made during an earlier test.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Analytics hits from earlier tests are cleared, so assertions see only this test's hits.
        Tracker.HITS.clear();
    }

    @After
    public void stopServers() {
        api.stop();
        twitter.stop();
    }

    /** Runs the main looper, with short sleeps for network and background work, until done. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // There are 400 rounds of 25 ms each, about 10 seconds of sleep plus looper time, before
        // the test fails.
        for (int i = 0; i < 400; i++) {
            // idle runs every queued main-thread task, such as MainActivity's posted showList(0)
            // and responses handed back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // The sleep gives network and background threads time to finish before the next round.
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** MainActivity started, with its first list (New) loaded from the API stand-in. */
    public static MainActivity startMain() throws Exception {
        return startMainController().get();
    }

    /** The same, as its controller, for tests that drive its lifecycle. */
    public static ActivityController<MainActivity> startMainController() throws Exception {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // posted its first showList.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The list must exist and hold more than 12 rows; findViewById gives null until the list
        // page is attached, so null is checked first.
        waitFor(() -> list(activity) != null && list(activity).getCount() > 12);
        return controller;
    }

    /** Answers yes to the latest dialog, which must ask the given message. */
    public static void confirm(Context context, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is run so the click's effects on the main thread have happened when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a detail page's share menu and gives its item: 0 Twitter, 1 LINE, 2 Facebook, 3 favorite, 4 web, 5 copy. */
    public static View shareItem(View page, int item) {
        ((ViewGroup) page.findViewById(R.id.footer_share)).getChildAt(0).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((ViewGroup) menu.getContentView()).getChildAt(item);
    }

    /** Live Volley network threads, four for each running request queue. */
    public static long volleyThreads() {
        // Counts NetworkDispatcher threads across the JVM. At four per queue, 8 threads mean two
        // running queues.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** The list view of the shown list page, or null. */
    public static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }
}
