/*
 * Tests the sharing helpers on a bare Robolectric Activity: ShareUtils' intent builders and app
 * lookups, ShareLine posting through LINE and handling its result, and ShareFacebook sign-in and
 * logout. Each ShareCallback outcome is appended to calls, true for succeed and false for failed,
 * so a test can assert the whole ordered sequence. Started activities are taken from the shadow
 * one at a time, so each getNext call consumes the intent from the launch before it.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareCallback;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareFacebook;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareLine;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

public class ShareTest extends AppTestCase {
    /**
     * Callback outcomes in order; empty means no callback fired.
     */
    private final List<Boolean> calls = new ArrayList<>();
    private final ShareCallback callback = new ShareCallback() {
        public void succeed() {
            calls.add(true);
        }

        public void failed() {
            calls.add(false);
        }
    };
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    /**
     * Runs after every test so that a session opened by one test does not carry over into the
     * next.
     */
    @After
    public void clearFacebookSession() {
        // the SDK keeps them in statics
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    @Test
    public void shareUtilsBuildIntents() {
        ShareUtils.launchLineWithText(activity, 1, "title link");
        IntentForResult line = shadow.getNextStartedActivityForResult();
        assertEquals(ACTION_VIEW + " line://msg/text/title link 1", line.intent.getAction() + " " + line.intent.getData() + " " + line.requestCode);
        ShareUtils.launchLineWithImage(activity, 2, new File("/dcim/a.png"));
        line = shadow.getNextStartedActivityForResult();
        assertEquals("line://msg/image//dcim/a.png 2", line.intent.getData() + " " + line.requestCode);

        File file = new File("/dcim/v.mp4");
        String[] to = {"a@example.com"};
        ShareUtils.launchMailApp(activity, to, "subject", "text");
        Intent mail = shadow.getNextStartedActivity();
        // Without a file no EXTRA_STREAM is set, hence null.
        assertEquals(ACTION_SEND + " text/plain subject text null", mail.getAction() + " " + mail.getType() + " "
                + mail.getStringExtra(EXTRA_SUBJECT) + " " + mail.getStringExtra(EXTRA_TEXT) + " " + mail.getParcelableExtra(EXTRA_STREAM));
        assertArrayEquals(to, mail.getStringArrayExtra(EXTRA_EMAIL));
        ShareUtils.launchMailAppWithFile(activity, to, "subject", "text", file);
        // With a file the stream extra is its file: URI.
        assertEquals(Uri.fromFile(file), shadow.getNextStartedActivity().getParcelableExtra(EXTRA_STREAM));
        ShareUtils.launchVideoApp(activity, 3, "text", file);
        Intent video = shadow.getNextStartedActivity();
        assertEquals("video/* " + Uri.fromFile(file), video.getType() + " " + video.getParcelableExtra(EXTRA_STREAM));

        ShareUtils.launchReview(activity);
        // Review opens the store page for this app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadow.getNextStartedActivity().getDataString());
        ShareUtils.launchSMSApp(activity, 4, "sms");
        Intent sms = shadow.getNextStartedActivity();
        // With no default SMS app set, the intent is bound to no package; once one is set, the
        // intent targets it.
        assertEquals(ACTION_SEND + " sms null", sms.getAction() + " " + sms.getStringExtra(EXTRA_TEXT) + " " + sms.getPackage());
        ShadowSms.setDefaultSmsPackage("sms.app");
        ShareUtils.launchSMSApp(activity, 4, "sms");
        assertEquals("sms.app", shadow.getNextStartedActivity().getPackage());
    }

    @Test
    public void shareUtilsFindLineAndFacebookApps() {
        // With nothing registered, LINE is not found and Facebook's text share throws
        // ActivityNotFoundException.
        assertFalse(ShareUtils.doesExistLINEApp(activity));
        assertThrows(ActivityNotFoundException.class, () -> ShareUtils.launchFacebookWithText(activity, 0, "text"));
        // Registers both apps as handlers of a text/plain ACTION_SEND intent. After this LINE is
        // found, and Facebook's share targets its activity directly with the text as EXTRA_TEXT.
        for (String app : new String[] {"jp.naver.line.android", "com.facebook.katana"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.applicationInfo = activity.getApplicationInfo();
            info.activityInfo.name = app + ".ShareActivity";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_SEND).setType("text/plain"), info);
        }
        assertTrue(ShareUtils.doesExistLINEApp(activity));
        ShareUtils.launchFacebookWithText(activity, 0, "text");
        Intent facebook = shadow.getNextStartedActivity();
        assertEquals("com.facebook.katana.ShareActivity text", facebook.getComponent().getClassName() + " " + facebook.getStringExtra(EXTRA_TEXT));
    }

    @Test
    public void shareLinePostsOnlyWhenLineIsInstalled() {
        ShareLine line = new ShareLine(activity);
        line.setPostMessage("title link");
        line.setPostCallback(callback);
        // Without the LINE package installed, post starts nothing and fires no callback.
        line.post();
        assertNull(shadow.getNextStartedActivityForResult());
        PackageInfo info = new PackageInfo();
        info.packageName = "jp.naver.line.android";
        // Installing the package is enough for post to launch LINE.
        shadowOf(activity.getPackageManager()).installPackage(info);
        line.post();
        IntentForResult post = shadow.getNextStartedActivityForResult();
        assertEquals("line://msg/text/title link", post.intent.getDataString());
        // A cancelled result, or one with another request code, fires no callback. Only RESULT_OK
        // with the post's own code calls succeed.
        line.onActivityResult(post.requestCode, Activity.RESULT_CANCELED, null);
        line.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(calls.isEmpty());
        line.onActivityResult(post.requestCode, Activity.RESULT_OK, null);
        assertEquals(List.of(true), calls);
    }

    @Test
    public void facebookSignInGoesToLoginActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShareFacebook facebook = main.getShareFacebook();
        // Publishing without an open session throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> facebook.publishTextMessage(main, "t", "l", "m", callback));
        // With no session, authorizeIfNot starts the SDK's LoginActivity, and the callback waits
        // for that screen's result.
        facebook.authorizeIfNot(main, callback);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        // the user backs out of the login screen
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled login is reported as a failure.
        assertEquals(List.of(false), calls);

        // Opens a session from a token so that logout has one to close.
        Session.openActiveSessionWithAccessToken(main, AccessToken.createFromExistingAccessToken("token", null, null, null, null), null);
        shadowOf(Looper.getMainLooper()).idle();
        facebook.logout(callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Logout closes the active session and calls succeed, which is appended after the earlier
        // failure.
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(List.of(false, true), calls);
    }
}
