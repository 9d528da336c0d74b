package jp.lorvavo.nagisa.android.matome.woman.util.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.net.URISyntaxException;

public class ShareLine extends ShareSnsBase {
	private static final int REQUEST_CODE = 59356;

	public ShareLine(final Activity activity) {
		super(activity);
	}

	@Override
	public boolean isAuthorize() {
		// 未対応
		return true;
	}

	@Override
	public void authorize() {
		// 未対応
		if (mAuthorizeCallback != null) {
			mAuthorizeCallback.succeed();
		}
	}

	@Override
	public void post() {
		// If LINE is not installed, nothing is started and no callback fires.
		if (checkApplicationInstalled(mActivity, "jp.naver.line.android")) {
			try {
				// The message is appended to the URI as given.
				final Intent intent = Intent.parseUri("line://msg/text/" + mPostMessage, Intent.URI_INTENT_SCHEME);
				intent.setAction(Intent.ACTION_VIEW);
				mActivity.startActivityForResult(intent, REQUEST_CODE);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 指定したアプリの有無を判断する
	 * @param context Context
	 * @param packageName パッケージネーム
	 * @return true：アプリが存在する / false：存在しない
	 */
	public static boolean checkApplicationInstalled(final Context context, final String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		boolean isInstalled = false;
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, and that is the
			// only path to false.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e){
			isInstalled = false;
		}
		return isInstalled;
	}

	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				if (mPostCallback != null) {
					mPostCallback.succeed();
				}
			}
		}
	}
}
