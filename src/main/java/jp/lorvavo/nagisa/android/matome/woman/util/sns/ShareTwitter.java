package jp.lorvavo.nagisa.android.matome.woman.util.sns;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Logs in to Twitter through TwitterOAuthActivity and posts via twitter4j. The login result is
 * read back from the "preference_key_oauth" preference in onResume, so the host Activity must call
 * onResume.
 */
public class ShareTwitter {
	public static String TAG = "ShareTwitter";

	/** 認証完了時コールバック */
	private ShareCallback mAuthorizeCallback;

	/** Twitter用プリファレンス */
	private SharedPreferences mPreference;

	/** コールバックURL */
	private String mCallbackUrl;

	/**
	 * コンストラクタ
	 * @param preference Twitter用プリファレンス
	 */
	public ShareTwitter(final SharedPreferences preference) {
		mPreference = preference;
	}

	/**
	 * 認証状態かどうかを取得する
	 * @param activity コールバックを受け取るActivity
	 * @return true：認証状態 / false：認証されていない
	 */
	public boolean isAuthorize(final Activity activity) {
		// Authorized only with a stored access token and an OAuth state of 3 or 5. The state is 0
		// when the key is absent.
		int state = mPreference.getInt(TwitterOAuthActivity.PREFERENCE_KEY, TwitterOAuthActivity.STATE_OAUTH_NONE);
		return TwitterUtils.hasAccessToken(activity)
				&& (state == TwitterOAuthActivity.STATE_OAUTH_SUCCESS
						|| state == TwitterOAuthActivity.STATE_OAUTH_END);
	}

	/**
	 * 認証されていなければ認証を行う
	 * @param activity コールバックを受け取るActivity
	 * @param callback 認証完了時のコールバック
	 */
	public void authorizeIfNot(final Activity activity, final ShareCallback callback) {
		mAuthorizeCallback = callback;
		// When already authorized, callback is called directly, so it must be non-null, and is not
		// kept for onResume. Otherwise it waits for onResume to see state 3, 4 or 5.
		if (isAuthorize(activity)) {
			// すでに認証済みの場合はそのままコールバック
			mAuthorizeCallback = null;
			callback.succeed();
		} else {
			// Twitterの認証先へ飛ぶ
			final Intent intent = new Intent(activity, TwitterOAuthActivity.class);
			// This extra is null unless setCallbackUrl was called first.
			intent.putExtra(TwitterOAuthActivity.CALLBACK_URL_INTENT_KEY, mCallbackUrl);
			activity.startActivity(intent);
		}
	}

	/**
	 * メッセージを投稿する
	 * @param activity Activity
	 * @param tweetMessage メッセージ
	 * @param link リンク
	 * @param postCallback コールバック
	 */
	public void post(final Activity activity, final String tweetMessage, final String link, final ShareCallback postCallback) {
		// The network call runs off the UI thread; the callback runs in onPostExecute.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(final Void... params) {
				boolean res;
				try  {
					String message = tweetMessage;
					if (link != null) {
						message += " ";
						message += link;
					}

					final StatusUpdate status = new StatusUpdate(message);

					final Twitter twitter = TwitterUtils.getTwitterInstance(activity);
					twitter.updateStatus(status);

					res = true;
				} catch (final TwitterException e) {
					// ここにはエラー時に来る
					e.printStackTrace();
					res = false;
				}

				return res;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (postCallback != null) {
					if (result) {
						postCallback.succeed();
					} else {
						postCallback.failed();
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * コールバックURLを設定する
	 * @param callbackUrl コールバックURL
	 */
	public void setCallbackUrl(final String callbackUrl) {
		mCallbackUrl = callbackUrl;
	}

	/**
	 * コールバックURLを取得する
	 * @return コールバックURL
	 */
	public String getCallbackUrl() {
		return mCallbackUrl;
	}

	/**
	 * Activityのライフサイクル：onResume<br>
	 * 状態を更新し、認証状態が変更されていた場合は必要な処理を行う
	 */
	public void onResume() {
		// Uses the same state values as isAuthorize. The callback is cleared after firing so it
		// runs once. Other states, including 0, leave it pending.
		int state = mPreference.getInt(TwitterOAuthActivity.PREFERENCE_KEY, TwitterOAuthActivity.STATE_OAUTH_NONE);
		switch (state) {
		case TwitterOAuthActivity.STATE_OAUTH_SUCCESS:
		case TwitterOAuthActivity.STATE_OAUTH_END:
			// 認証成功時
			if (mAuthorizeCallback != null) {
				mAuthorizeCallback.succeed();
				mAuthorizeCallback = null;
			}
			break;
		case TwitterOAuthActivity.STATE_OAUTH_FAIL:
			// 認証失敗時
			if (mAuthorizeCallback != null) {
				mAuthorizeCallback.failed();
				mAuthorizeCallback = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 認証完了時のコールバックをクリアする
	 */
	public void removeAuthorizeCallback() {
		mAuthorizeCallback = null;
	}
}
