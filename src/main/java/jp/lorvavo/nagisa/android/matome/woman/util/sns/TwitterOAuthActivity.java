/*
 * Drives the browser-based Twitter OAuth login, saving its progress as one of the STATE_OAUTH_
 * values in shared preferences. onCreate either finishes or starts authorization. startAuthorize
 * fetches a request token in the background and opens its authorization URL. The browser's
 * redirect to the callback URL arrives in onNewIntent, which exchanges the oauth_verifier for an
 * access token and ends in successOAuth or failOAuth.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import jp.lorvavo.nagisa.android.matome.woman.util.Constants;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuth 画面
 * 
 */
public class TwitterOAuthActivity extends Activity {
	public static final String TAG = "TwitterOAuthActivity";
	public static final String CALLBACK_URL_INTENT_KEY = "callback_url_intent_key";

	public static final String PREFERENCE_KEY = "preference_key_oauth";
	public static final int STATE_OAUTH_NONE = 0;
	public static final int STATE_OAUTH_START = 1;
	public static final int STATE_OAUTH_PROCESS = 2;
	public static final int STATE_OAUTH_SUCCESS = 3;
	public static final int STATE_OAUTH_FAIL = 4;
	public static final int STATE_OAUTH_END = 5;

	/** コールバックURL */
	private String mCallbackURL;

	private Twitter mTwitter;
	/**
	 * Set by the background task in startAuthorize and read later in onNewIntent to exchange the
	 * verifier, so the token request must finish before the callback arrives.
	 */
	private RequestToken mRequestToken;
	private SharedPreferences mPreference;

	/**
	 * True from startAuthorize or onNewIntent until the next onResume clears it; onResume finishes
	 * the activity whenever it finds the flag false.
	 */
	private boolean isNewIntent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallbackURL = getIntent().getStringExtra(CALLBACK_URL_INTENT_KEY);

		mPreference = getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);

		int state = mPreference.getInt(PREFERENCE_KEY, STATE_OAUTH_NONE);
		System.out.println(state);

		/* 既にAccessTokenを保持していればここで終わり */
		if (TwitterUtils.hasAccessToken(this)) {
			state = STATE_OAUTH_END;
		}

		// The cases rely on fall-through. NONE, START, PROCESS and FAIL write START and then run
		// the default branch, which also catches any unknown value, so all of them restart
		// authorization. SUCCESS writes END and falls into END, which only finishes. For example,
		// a stored 4 (FAIL) becomes 1 and a new request token is fetched.
		switch (state) {
		case STATE_OAUTH_NONE:
		case STATE_OAUTH_START:
		case STATE_OAUTH_PROCESS:
		case STATE_OAUTH_FAIL:
			mPreference.edit().putInt(PREFERENCE_KEY, STATE_OAUTH_START).commit();

		default:
			mTwitter = TwitterUtils.getTwitterInstance(this);
			startAuthorize();
			break;
		case STATE_OAUTH_SUCCESS:
			mPreference.edit().putInt(PREFERENCE_KEY, STATE_OAUTH_END).commit();
		case STATE_OAUTH_END:
			finish();
			break;
		}
	}

	/**
	 * Twitter OAuth 画面起動
	 */
	private void startAuthorize() {
		System.out.println(mCallbackURL);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String url = null;
				try {
					/* トークンの取得 */
					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
					/* OAuth 認証画面のURLを取得 */
					url = mRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				// Stays null when the token request throws; then no browser opens and the login fails.
				return url;
			}

			/* ブラウザの起動 */
			@Override
			protected void onPostExecute(String url) {
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					failOAuth();
				}
			}
		};
		task.execute();

		// Written right after execute, before the token request ends; if that request fails,
		// failOAuth later overwrites this with FAIL.
		mPreference.edit().putInt(PREFERENCE_KEY, STATE_OAUTH_PROCESS).commit();

		isNewIntent = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// OAuth終えてonResumeなら、認証に失敗しているのでactivityを閉じる
		if (!isNewIntent) {
			finish();
		}

		isNewIntent = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Set before any check so the onResume that follows this intent does not finish the
		// activity, even when the data is not the callback URL.
		isNewIntent = true;

		if (intent == null || intent.getData() == null) {
			return;
		}
		/* コールバックURLだった場合のみ処理開始 */
		else if (intent.getData().toString().startsWith(mCallbackURL)) {
			final String verifier = intent.getData().getQueryParameter("oauth_verifier");

			/* AccessTokenの取得 */
			AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(String... params) {
					AccessToken accessToken = null;
					try {
						accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
					} catch (TwitterException e) {
						e.printStackTrace();
					}
					return accessToken;
				}

				@Override
				protected void onPostExecute(AccessToken accessToken) {
					if (accessToken != null) {

						successOAuth(accessToken);
					} else {
						failOAuth();
					}
				}
			};
			task.execute(verifier);
		}
	}

	/**
	 * AccessToken取得成功
	 * 
	 * @param accessToken
	 */
	private void successOAuth(AccessToken accessToken) {
		TwitterUtils.storeAccessToken(TwitterOAuthActivity.this, accessToken);
		// Recording SUCCESS makes the next onCreate rewrite it to END and finish at once.
		mPreference.edit().putInt(PREFERENCE_KEY, STATE_OAUTH_SUCCESS).commit();
		finish();
	}

	/**
	 * AccessToken取得失敗
	 */
	private void failOAuth() {
		// FAIL makes the next onCreate start a fresh authorization.
		mPreference.edit().putInt(PREFERENCE_KEY, STATE_OAUTH_FAIL).commit();
		finish();
	}
}
