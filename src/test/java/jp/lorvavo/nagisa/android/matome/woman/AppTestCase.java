package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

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
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Tracker.HITS.clear();
    }

    @After
    public void stopServers() {
        api.stop();
        twitter.stop();
    }

    /** Runs the main looper, with short sleeps for network and background work, until done. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** MainActivity started, with its first list (New) loaded from the API stand-in. */
    public static MainActivity startMain() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list(activity) != null && list(activity).getCount() > 12);
        return activity;
    }

    /** The list view of the shown list page, or null. */
    public static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }
}
