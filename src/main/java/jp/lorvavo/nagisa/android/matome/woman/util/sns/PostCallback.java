/*
 * Receives a URL through post, or a call to cancel instead.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.sns;

public interface PostCallback {
	public void post(String url);

	public void cancel();
}
