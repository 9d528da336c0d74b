/*
 * Forwards a ScrollView's events to one Callbacks object: the new vertical position on every
 * scroll change, and the start and end of each touch gesture. With no callbacks set, it behaves as
 * a plain ScrollView. computeVerticalScrollRange is made public so that other code can compare the
 * scroll position against the content height.
 */
package jp.lorvavo.nagisa.android.matome.woman.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position and touch down/up to Callbacks.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Receives scroll and touch events.
     */
    public interface Callbacks {
        void onScrollChanged(int scrollY);

        void onDownMotionEvent();

        void onUpOrCancelMotionEvent();
    }

    private Callbacks callbacks;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            // Only the new top offset t is passed on; horizontal scrolling is ignored.
            callbacks.onScrollChanged(t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is reported like Up, so a gesture taken over by a parent still ends for the
            // listener.
            case MotionEvent.ACTION_CANCEL:
                callbacks.onUpOrCancelMotionEvent();
                break;
            default:
                break;
            }
        }
        // The callbacks run before ScrollView handles the event, and the event is always passed
        // on. The listener only observes and never changes scrolling.
        return super.onTouchEvent(ev);
    }

    /**
     * Made public so the layout can compute the maximum scroll.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}
