/*
 * Reports whether an authorization, logout or post succeeded or failed.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.sns;

public interface ShareCallback {
	/** 成功 */
	public void succeed();

	/** 失敗 */
	public void failed();
}
