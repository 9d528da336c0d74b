package jp.lorvavo.nagisa.android.matome.woman.util.sns;

import android.app.Activity;

/**
 * Holds post content and callbacks for one SNS. Subclasses implement authorize and post.
 */
public abstract class ShareSnsBase {
	private int mServiceType;
	protected String mPostTitle;
	protected String mPostMessage;
	protected String mPostLink;
	protected String mPostImage;

	protected Activity mActivity;

	/** 認証完了時コールバック */
	protected ShareCallback mAuthorizeCallback;

	/** 投稿完了時コールバック */
	protected ShareCallback mPostCallback;

	public ShareSnsBase(final Activity activity) {
		mActivity = activity;
		// Runs from the constructor, so a subclass override runs before the subclass's own field
		// initializers.
		clearPostInfo();
	}

	/**
	 * SNSのサービスタイプを取得する
	 * @return SNSのサービスタイプ
	 */
	public int getServiceType() {
		return mServiceType;
	}

	/**
	 * タイトルを取得する
	 * @return タイトル
	 */
	public String getPostTitle() {
		return mPostTitle;
	}

	/**
	 * タイトルを設定する
	 * @param postTitle タイトル
	 */
	public void setPostTitle(final String postTitle) {
		mPostTitle = postTitle;
	}

	/**
	 * メッセージを取得する
	 * @return メッセージ
	 */
	public String getPostMessage() {
		return mPostMessage;
	}

	/**
	 * メッセージを設定する
	 * @param postMessage メッセージ
	 */
	public void setPostMessage(final String postMessage) {
		mPostMessage = postMessage;
	}

	/**
	 * リンクを取得する
	 * @return リンク
	 */
	public String getPostLink() {
		return mPostLink;
	}

	/**
	 * リンクを設定する
	 * @param postLink リンク
	 */
	public void setPostLink(final String postLink) {
		mPostLink = postLink;
	}

	/**
	 * 画像を取得する
	 * @return 画像
	 */
	public String getPostImage() {
		return mPostImage;
	}

	/**
	 * 画像を設定する
	 * @param postImage 画像
	 */
	public void setPostImage(final String postImage) {
		mPostImage = postImage;
	}

	/**
	 * 認証成功時コールバックを設定する
	 * @param callback 認証成功時コールバック
	 */
	public void setAuthorizeCallback(final ShareCallback callback) {
		mAuthorizeCallback = callback;
	}

	/**
	 * 投稿成功時コールバックを設定する
	 * @param callback 投稿完了時コールバック
	 */
	public void setPostCallback(final ShareCallback callback) {
		mPostCallback = callback;
	}

	/**
	 * 投稿情報をクリアする
	 */
	protected void clearPostInfo() {
		// Callbacks are cleared along with the content. mPostImage is not reset here.
		mPostTitle = null;
		mPostMessage = null;
		mPostLink = null;
		mAuthorizeCallback = null;
		mPostCallback = null;
	}

	/**
	 * A null callback is ignored.
	 */
	protected void handleCallback(final ShareCallback callback, final boolean isSuccess) {
		if (callback != null) {
			if (isSuccess) {
				callback.succeed();
			} else {
				callback.failed();
			}
		}
	}

	/**
	 * 認証状態かどうかを取得する
	 * @return true：認証状態 / false：認証されていない
	 */
	public abstract boolean isAuthorize();

	/**
	 * 認証を行う
	 */
	public abstract void authorize();

	/**
	 * 投稿を行う
	 */
	public abstract void post();
}
