/*
 * Turns a WebView long press on an image into a callback with that image's URL. The check runs in
 * a long-click listener set by both constructors, using WebView's hit test result for the pressed
 * point. Long presses elsewhere, or when no listener is set, are left to the WebView's normal
 * handling.
 */
package jp.lorvavo.nagisa.android.matome.woman.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView that reports a long click on an image with the image's URL.
 */
public class RigidWebView extends WebView {

    /**
     * Receives the URL of a long-clicked image.
     */
    public interface OnImageLongClickListener {
        void onImageLongClick(String imageUrl);
    }

    private OnImageLongClickListener onImageLongClickListener;

    public RigidWebView(Context context) {
        super(context);
        init();
    }

    public RigidWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                HitTestResult result = getHitTestResult();
                // Returning false leaves the long click unhandled, so the WebView's own behavior,
                // such as text selection, still runs.
                if (result == null || onImageLongClickListener == null) {
                    return false;
                }
                int type = result.getType();
                // For the two image types checked below, the hit test's extra holds the image's
                // URL; a null URL is treated as no image.
                String extra = result.getExtra();
                // Returning true consumes the long click, so no other long-click action follows.
                if ((type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                        && extra != null) {
                    onImageLongClickListener.onImageLongClick(extra);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnImageLongClickListener(OnImageLongClickListener listener) {
        this.onImageLongClickListener = listener;
    }
}
