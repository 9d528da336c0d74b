package jp.lorvavo.nagisa.android.matome.woman.util.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Wraps a Facebook session for login, logout and posting. The host Activity must forward its
 * lifecycle calls and onActivityResult here. mAction records which request is pending so that the
 * next session state change reaches the matching callback.
 */
public class ShareFacebook {
	private enum Action {
		None, Logout, Login, RequestPermission, Post
	}

	private static final String KEY_MESSAGE = "message";
	private static final String KEY_NAME = "name";
	private static final String KEY_LINK = "link";

	private UiLifecycleHelper mUiHelper;
	private ShareCallback mLogoutCallback;
	private ShareCallback mAuthorizeCallback;
	private ShareCallback mRequestPermissionCallback;
	private ShareCallback mPostCallback;
	private Action mAction;

	/**
	 * コンストラクタ
	 * @param activity Activity
	 * @param savedInstanceState savedInstanceState
	 */
	public ShareFacebook(final Activity activity, final Bundle savedInstanceState) {
		// mStatusCallback is a field initializer, so it is already set when the helper is built
		// here. Session changes then reach onSessionStateChange.
		mUiHelper = new UiLifecycleHelper(activity, mStatusCallback);
		mUiHelper.onCreate(savedInstanceState);

		mAction = Action.None;
	}

	/**
	 * 認証チェックを行う
	 * @param activity Activity
	 */
	public void authorizeIfNot(final Activity activity) {
		authorizeIfNot(activity, null);
	}

	/**
	 * 認証チェックを行う
	 * @param activity 呼び出し元のActivity
	 * @param callback 認証完了時のコールバック
	 */
	public void authorizeIfNot(final Activity activity, final ShareCallback callback) {
		// The callback is stored even when nothing else happens below.
		mAuthorizeCallback = callback;

		Session session = Session.getActiveSession();
		// With no active session this does nothing, and mAction stays unchanged.
		if (session != null) {
			if (!session.isOpened()) {
				// A closed session is not reopened; a new one is built and made the active
				// session.
				if (session.isClosed()) {
					session = new Session.Builder(activity).build();
					Session.setActiveSession(session);
				}

				Session.OpenRequest openRequest = new Session.OpenRequest(activity);
				openRequest = openRequest.setCallback(mStatusCallback);
				session.openForRead(openRequest);
			} else {
				// An already open session still goes through openActiveSession with the status
				// callback, rather than reporting success directly.
				Session.openActiveSession(activity, true, mStatusCallback);
			}

			// Marks login as pending. handleAction passes the next OPENED or OPENED_TOKEN_UPDATED
			// state, or a failed login, to mAuthorizeCallback.
			mAction = Action.Login;
		}
	}

	/**
	 * ログアウトする
	 * @param callback callback
	 */
	public void logout(final ShareCallback callback) {
		mLogoutCallback = callback;
		final Session session = Session.getActiveSession();
		// Logout is marked pending only for a session that is not already closed; the CLOSED state
		// then calls the callback. Otherwise the callback is stored but not invoked here.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			mAction = Action.Logout;
		}
	}

	/**
	 * ログアウト要求のコールバックを設定する
	 * @param callback ログアウト処理完了時のコールバック
	 */
	public void setLogoutCallback(final ShareCallback callback) {
		mLogoutCallback = callback;
	}

	/**
	 * 権限要求のコールバックを設定する
	 * @param callback 権限要求時のコールバック
	 */
	public void setRequestPermissionCallback(final ShareCallback callback) {
		mRequestPermissionCallback = callback;
	}

	/**
	 * Activityのライフサイクル：onResume<br>
	 * Facebookの状態を更新する
	 */
	public void onResume() {
		mUiHelper.onResume();
	}

	/**
	 * Activityのライフサイクル：onSaveInstanceState
	 * @param outState Bundle
	 */
	public void onSaveInstanceState(final Bundle outState) {
		mUiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Activityのライフサイクル：onPause
	 */
	public void onPause() {
		mUiHelper.onPause();
	}

	/**
	 * Activityのライフサイクル：onDestroy
	 */
	public void onDestroy() {
		mUiHelper.onDestroy();
	}

	/**
	 * Activityのライフサイクル：onActivityResult
	 * @param requestCode requestCode
	 * @param resultCode resultCode
	 * @param data data
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		mUiHelper.onActivityResult(requestCode, resultCode, data);
		// Every activity result, whatever its request code, goes to mRequestPermissionCallback,
		// and RESULT_OK counts as success. It fires once and is then cleared, so a later result
		// does not run a deferred request again.
		handleCallback(mRequestPermissionCallback, (resultCode == Activity.RESULT_OK));
		mRequestPermissionCallback = null;
		// 273 must match setRequestCode in postWithDialog. The post callback fires once and is
		// then cleared.
		if (requestCode == 273) {
			handleCallback(mPostCallback, (resultCode == Activity.RESULT_OK));
			mPostCallback = null;
		}
	}

	/**
	 * ダイアログを使用して投稿する
	 * @param activity Activity
	 * @param link Link
	 * @param name Name
	 * @param caption Caption
	 * @param description Description
	 * @param pictureLink Picture
	 * @param callback Callback
	 */
	public void postWithDialog(final Activity activity, final String link,
			final String name, final String caption,
			final String description, final String pictureLink,
			final ShareCallback callback) {
		// Uses the native share dialog when it can be presented; otherwise falls back to a web
		// feed dialog on the active session.
		if (FacebookDialog.canPresentShareDialog(activity.getApplicationContext(),
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
					.setLink(link)
					.setCaption(caption)
					.setDescription(description)
					.setName(name)
					.setPicture(pictureLink)
					.setRequestCode(273)
					.build();

			// The outcome arrives later through onActivityResult with request code 273.
			mUiHelper.trackPendingDialogCall(shareDialog.present());
			mPostCallback = callback;
		} else {
			Bundle params = new Bundle();
			params.putString(KEY_NAME, name);
			params.putString("caption", caption);
			params.putString("description", description);
			params.putString(KEY_LINK, link);
			params.putString("picture", pictureLink);

			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity,
					Session.getActiveSession(),
					params))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				// Success only when the result carries a post_id. A missing id, a cancel and any
				// other error all report failure. callback must be non-null on this path.
				public void onComplete(final Bundle values,
						final FacebookException error) {
					if (error == null) {
						final String postId = values.getString("post_id");
						if (postId != null) {
							callback.succeed();
						} else {
							callback.failed();
						}
					} else if (error instanceof FacebookOperationCanceledException) {
						callback.failed();
					} else {
						callback.failed();
					}
				}

			})
			.build();
			feedDialog.show();
		}
	}

	/**
	 * Puts only non-null values, so absent fields are left out and existing keys are not
	 * overwritten with null.
	 */
	private void setParameters(final Bundle postParameter, final String title, final String link, final String message) {
		if (title != null) {
			postParameter.putString(KEY_NAME, title);
		}

		if (link != null) {
			postParameter.putString(KEY_LINK, link);
		}

		if (message != null) {
			postParameter.putString(KEY_MESSAGE, message);
		}
	}

	/**
	 * Throws IllegalStateException when there is no session or it is not open. This makes the
	 * publish methods fail before any request is built.
	 */
	private Session getActiveSession() {
		final Session session = Session.getActiveSession();
		if (session == null) {
			throw new IllegalStateException();
		}

		if (!session.isOpened()) {
			throw new IllegalStateException();
		}

		return session;
	}

	/**
	 * Any response without an error counts as success; callback must be non-null.
	 */
	private Request.Callback transCallback(final ShareCallback callback) {
		return new Request.Callback() {
			@Override
			public void onCompleted(final Response response) {
	           if (response.getError() == null) {
	        	   callback.succeed();
	           } else {
	        	   callback.failed();
	           }
			}
		};
	}

	/**
	 * メッセージを投稿する
	 * @param activity Activity
	 * @param title タイトル
	 * @param link リンク
	 * @param message メッセージ
	 * @param callback コールバック
	 */
	public void publishTextMessage(final Activity activity,
			final String title, final String link, final String message,
			final ShareCallback callback) {
		final Bundle postParameters = new Bundle();
		setParameters(postParameters, title, link, message);

		final Request request = new Request(getActiveSession(),
				"me/feed",
				postParameters,
				HttpMethod.POST,
				transCallback(callback));

		doPublish(activity, request);
	}

	/**
	 * 動画を投稿する
	 * @param activity Activity
	 * @param title タイトル
	 * @param link リンク
	 * @param message メッセージ
	 * @param videoFile 動画ファイル
	 * @param callback コールバック
	 * @throws FileNotFoundException FileNotFoundException
	 */
	public void publishVideoMessage(final Activity activity,
			final String title, final String link, final String message,
			final File videoFile, final ShareCallback callback)
					throws FileNotFoundException {
		final Request request = Request.newUploadVideoRequest(getActiveSession(),
				videoFile,
				transCallback(callback)
				);

		// Title, link and message go into the bundle returned by getParameters after the upload
		// request is built.
		final Bundle postParameters = request.getParameters();
		setParameters(postParameters, title, link, message);

		doPublish(activity, request);
	}

	private void doPublish(final Activity activity, final Request request) {
		// Without publish_actions the request is deferred. It runs only when the permission
		// callback reports success, and is dropped on failure. This replaces any permission
		// callback set earlier.
		if (!hasPublishPermission()) {
			// 投稿権限がないので、権限要求を行う
			setRequestPermissionCallback(new ShareCallback() {
				@Override
				public void succeed() {
		        	final RequestAsyncTask task = new RequestAsyncTask(request);
		        	task.execute();
				}

				@Override
				public void failed() {
					// 権限要求失敗時
				}
			});
			requestPublishPermission(activity);
        } else {
        	// 投稿権限がある
        	final RequestAsyncTask task = new RequestAsyncTask(request);
        	task.execute();
        }
	}


	/**
	 * mAction is reset before dispatch, so one state change completes at most one pending action.
	 * RequestPermission and Post fall to the default; their outcomes come through
	 * onActivityResult.
	 */
	private void handleAction(final boolean isSuccess) {
		final Action prevAction = mAction;
		mAction = Action.None;
		switch (prevAction) {
		case Logout:
			handleCallback(mLogoutCallback, isSuccess);
			break;
		case Login:
			handleCallback(mAuthorizeCallback, isSuccess);
			break;
		default:
			// do nothing.
			break;
		}
	}

	private void handleCallback(final ShareCallback callback, final boolean isSuccess) {
		if (callback != null) {
			if (isSuccess) {
				callback.succeed();
			} else {
				callback.failed();
			}
		}
	}

	private boolean hasPublishPermission() {
		final Session session = Session.getActiveSession();
		// A null session counts as lacking the permission.
		return session != null && session.getPermissions().contains("publish_actions");
	}

	private void requestPublishPermission(final Activity activity) {
		final Session session = Session.getActiveSession();

		Session.NewPermissionsRequest permissionRequest = new Session.NewPermissionsRequest(activity,
				Arrays.asList("publish_actions"));
		session.requestNewPublishPermissions(permissionRequest);
		// handleAction ignores this value. The permission outcome reaches
		// mRequestPermissionCallback through onActivityResult.
		mAction = Action.RequestPermission;
	}

	private void onSessionStateChange(final Session session,
			final SessionState state,
			final Exception exception) {
		// An OPENED or OPENED_TOKEN_UPDATED state completes the pending action, and a closed state
		// a pending logout. A failed login, a cancel and an authorization error fail it.
		if (!(exception instanceof FacebookOperationCanceledException
				|| exception instanceof FacebookAuthorizationException)) {
			if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
				handleAction(true);
			} else if (state == SessionState.CLOSED_LOGIN_FAILED
					|| (mAction == Action.Logout && state.isClosed())) {
				handleAction(mAction == Action.Logout);
			}
		} else {
			exception.printStackTrace();
			handleAction(false);
		}
    }

	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

}
