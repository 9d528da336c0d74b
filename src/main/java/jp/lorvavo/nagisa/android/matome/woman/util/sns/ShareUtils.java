/*
 * Static helpers that build Android share intents and start them from the given Activity. They
 * cover LINE detection and launch, generic or Facebook-only video and text sharing, SMS, mail with
 * or without an attachment, and the Play Store review page. Some methods narrow an intent to one
 * app by scanning the activities PackageManager resolves for it, then set that activity as the
 * explicit component. No state is kept between calls. Only the LINE launchers use
 * startActivityForResult, so only their request codes reach the caller's onActivityResult.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.sns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.ShareCompat;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

public class ShareUtils {
	/**
	 * Returns true only if some activity that accepts a plain-text ACTION_SEND has a class name
	 * containing the LINE package string.
	 */
	public static boolean doesExistLINEApp(final Activity activity) {
		boolean result = false;

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "");

		final PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList) {
		    // This matches on activityInfo.name, which is the activity class name, not on the
		    // package name. The first match ends the scan.
		    if (app.activityInfo.name.contains("jp.naver.line.android")) {
		        result = true;
		        break;
		    }
		}

		return result;
	}

	/**
	 * SNSアプリを起動する
	 * @param activity Activity
	 */
	public static void launchVideoApp(final Activity activity, final int req, final String text, final File file) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		builder.setText(text);
		builder.setStream(Uri.fromFile(file));
		builder.setType("video/*");

		final Intent intent = builder.getIntent();
		activity.startActivity(intent);
	}

	/**
	 * SNSアプリを起動する
	 * @param activity Activity
	 */
	public static void launchFacebookWithVideo(final Activity activity, final int req, final String text, final File output) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		builder.setText(text);
		builder.setStream(Uri.fromFile(output));
		builder.setType("video/*");

		final Intent shareIntent = builder.getIntent();

		//ここでインストールしているアプリを取得して
		PackageManager manager = activity.getPackageManager();
		// Only an activity whose class name contains com.facebook is started. If none matches, the
		// loop ends without starting anything and without raising an error.
		List<ResolveInfo> list = manager.queryIntentActivities(shareIntent, 0);
		for (ResolveInfo app : list) {
		    if (app.activityInfo.name.contains("com.facebook")) {
		        final ActivityInfo ai = app.activityInfo;
		        final ComponentName name = new ComponentName(
		        		ai.applicationInfo.packageName,
		        		ai.name);
		        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        // Setting the resolved activity as the component sends the intent straight to it
		        // with no chooser, and NEW_TASK starts it in its own task.
		        shareIntent.setComponent(name);

		        activity.startActivity(shareIntent);
		        break;
		    }
		}
	}

	/**
	 * SNSアプリを起動する
	 * @param activity Activity
	 */
	public static void launchFacebookWithText(final Activity activity, final int req, final String text) {
		// The resolution and launch match launchFacebookWithVideo, but the intent carries plain
		// text and no stream.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		//ここでインストールしているアプリを取得して
		final PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(shareIntent, 0);


		for (final ResolveInfo app : list) {
		    if (app.activityInfo.name.contains("com.facebook")) {
		        final ActivityInfo ai = app.activityInfo;
		        final ComponentName name = new ComponentName(
		        		ai.applicationInfo.packageName,
		        		ai.name);
		        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        shareIntent.setComponent(name);

		        activity.startActivity(shareIntent);
		        return;
		    }
		}

		// This is reached only when no resolved activity matched, so callers must handle
		// ActivityNotFoundException.
		throw new ActivityNotFoundException();
	}

	/**
	 * SMSアプリを起動する
	 * @param activity Activity
	 */
	@SuppressLint("NewApi")
	public static void launchSMSApp(final Activity activity, final int requestCode, final String smsText) {
		// Smsの本体通知
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// kitkat以上
			final String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, smsText);
			// getDefaultSmsPackage returns null when no default SMS app is set. The intent then
			// stays unpinned, and any text/plain handler may receive it.
			if (defaultSmsPackageName != null) {
				sendIntent.setPackage(defaultSmsPackageName);
			}

			activity.startActivity(sendIntent);

		} else {
			// This branch runs only on releases below KitKat, where an sms: view intent carries
			// the text in the sms_body extra.
			final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:"));
			sendIntent.putExtra("sms_body", smsText);
			activity.startActivity(sendIntent);
		}
	}

	/**
	 * メールアプリを起動する
	 * @param to 宛先
	 * @param subject 件名
	 * @param message 本文
	 */
	public static void launchMailApp(Activity activity, String[] to, String subject, String message) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		builder.setSubject(subject);
		builder.setText(message);
		builder.setEmailTo(to);
		builder.setType("text/plain");

		final Intent intent = builder.getIntent();
		activity.startActivity(intent);
	}

	/**
	 * ファイルを添付してメールアプリを起動する
	 * @param to 宛先
	 * @param subject 件名
	 * @param message 本文
	 * @param file ファイル
	 */
	public static void launchMailAppWithFile(Activity activity, String[] to, String subject, String message, File file) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		builder.setSubject(subject);
		builder.setText(message);
		builder.setEmailTo(to);
		builder.setStream(Uri.fromFile(file));
		// The type stays text/plain even with an attachment, so only apps accepting text/plain are
		// offered.
		builder.setType("text/plain");

		final Intent intent = builder.getIntent();
		activity.startActivity(intent);
	}

	public static void launchLineWithText(final Activity activity, final int requestCode, final String message) {
		try {
			// A URISyntaxException is only logged. An ActivityNotFoundException, raised for
			// example when LINE is absent, is swallowed by the outer try, so the call can return
			// without any visible effect.
			try {
				final Intent intent = Intent.parseUri("line://msg/text/" + message, Intent.URI_INTENT_SCHEME);
				intent.setAction(Intent.ACTION_VIEW);
				activity.startActivityForResult(intent, requestCode);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} catch (ActivityNotFoundException e) {
			// do no thing.
		}
	}

	public static void launchLineWithImage(final Activity activity, final int requestCode, final File imagePath) {
		try {
			try {
				// The File is appended through its toString, which gives its path as it was
				// constructed.
				final Intent intent = Intent.parseUri("line://msg/image/" + imagePath, Intent.URI_INTENT_SCHEME);
				intent.setAction(Intent.ACTION_VIEW);
				activity.startActivityForResult(intent, requestCode);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} catch (ActivityNotFoundException e) {
			// do no thing.
		}
	}

	/**
	 * Play Storeでアプリの評価ページを開く
	 * @param activity Activity
	 */
	public static void launchReview(final Activity activity) {
		Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}
}
