/*
 * Tests Twitter sharing from an entry page against the test's local OAuth server (the inherited
 * twitter field). share() opens the first entry, taps share item 0 and keeps the intent that
 * starts TwitterOAuthActivity. signIn() runs that activity through the request token, the
 * authorize page and the callback. state() reads the stored OAuth status code. The fields main and
 * start are set by share() and read by signIn() and state(), so share() must run first.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.TwitterOAuthActivity;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.TwitterUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TwitterTest extends AppTestCase {
    private ActivityController<MainActivity> main;
    private Intent start;

    private View share() throws Exception {
        main = startMainController();
        MainActivity activity = main.get();
        // Position 1 of the current list is taken as the first entry.
        activity.onItemClick((Entry) list(activity).getItemAtPosition(1));
        View item = shareItem(activity.pager, 0);
        item.performClick();
        // getNextStartedActivity consumes the intent. A later null from it therefore means the
        // second tap started nothing new.
        start = shadowOf(activity).getNextStartedActivity();
        return item;
    }

    /** Signs in; refuse makes the access token request fail. */
    private void signIn(boolean refuse) throws Exception {
        ActivityController<TwitterOAuthActivity> oauth = Robolectric.buildActivity(TwitterOAuthActivity.class, start).setup();
        // The wait ends once the OAuth activity has obtained a request token and started the
        // browser on the authorize page.
        waitFor(() -> shadowOf(oauth.get()).peekNextStartedActivity() != null);
        Uri page = shadowOf(oauth.get()).getNextStartedActivity().getData();
        assertTrue(page.toString().startsWith("http://localhost:18742/oauth/authorize?oauth_token="));
        // Refusal is set only after the authorize page opened, so with refuse true only the access
        // token step fails.
        twitter.setRefusing(refuse);
        // The callback is built from the app's own callback extra plus the request token and
        // verifier "v", as the browser redirect would send it.
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(start.getStringExtra("callback_url_intent_key")
                + "?oauth_token=" + page.getQueryParameter("oauth_token") + "&oauth_verifier=v")));
        waitFor(() -> oauth.get().isFinishing());
        // Pausing and resuming main runs its callbacks as on returning from the sign-in screen.
        // The confirm dialog checked afterwards is looked for after this.
        main.pause().resume();
    }

    private int state() {
        // Reads the int "preference_key_oauth" from the "preference" file, or 0 if it is absent.
        // The tests expect 3 after a successful sign-in and 4 after a refused access token.
        return main.get().getSharedPreferences("preference", 0).getInt("preference_key_oauth", 0);
    }

    @Test
    public void signInThenPostTitleAndLink() throws Exception {
        View item = share();
        assertEquals(TwitterOAuthActivity.class.getName() + " matomewoman://twitter-callback",
                start.getComponent().getClassName() + " " + start.getStringExtra("callback_url_intent_key"));
        signIn(false);
        assertTrue(TwitterUtils.hasAccessToken(main.get()));
        assertEquals(3, state());
        // The dialog is kept so the second tap can be shown to open a new one.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm(main.get(), R.string.share_twitter_confirm);
        waitFor(() -> main.get().getString(R.string.share_twitter_success).equals(ShadowToast.getTextOfLatestToast()));
        Entry entry = (Entry) list(main.get()).getItemAtPosition(1);
        // Exactly one status is posted, made of the entry title, a space and the link.
        assertEquals(List.of(entry.getTitle() + " " + entry.getLink()), twitter.statuses());
        // signed in: a tap asks at once; a new sign-in screen closes
        item.performClick();
        assertNotSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // A new sign-in screen started while a token is stored finishes at once.
        assertTrue(Robolectric.buildActivity(TwitterOAuthActivity.class, start).setup().get().isFinishing());
    }

    @Test
    public void refusedTokensOpenNoBrowserAndReportFailure() throws Exception {
        share();
        twitter.setRefusing(true);
        // Refusal is on from the start, so the request token step fails.
        TwitterOAuthActivity refused = Robolectric.buildActivity(TwitterOAuthActivity.class, start).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        // runs once the request token task is done
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // Idling the main looper runs the work the finished task posted back before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(refused).getNextStartedActivity());
        twitter.setRefusing(false);
        // This time only the access token request is refused.
        signIn(true);
        assertFalse(TwitterUtils.hasAccessToken(main.get()));
        assertEquals(4, state());
        // A failed sign-in shows no confirm dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
