/*
 * Shows one entry's web page inside a scroll view whose header bar and footer bar slide away as
 * the user scrolls down and slide back as they scroll up, then snap fully in or out once scrolling
 * settles. The constructor inflates the layout and loads the entry link in the web view. It wires
 * footer back/forward and header back/reload, and adds share items to an arc menu (Twitter, LINE,
 * Facebook, favorite, open in browser, copy link); each item sends an analytics event. Scroll
 * callbacks drive onScrollChanged, a three-state machine over mState and mMinRawY that sets both
 * bars' translations, and ScrollSettleHandler shares that state to animate the snap. Long-pressing
 * an image fetches it through a Volley queue and saves it under the public DCIM directory.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui.detail;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.capricorn.ArcMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileOutputStream;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.util.Constants;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareCallback;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareFacebook;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareTwitter;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareUtils;
import jp.lorvavo.nagisa.android.matome.woman.view.ObservableScrollView;
import jp.lorvavo.nagisa.android.matome.woman.view.RigidWebView;

import org.apache.commons.io.FilenameUtils;

/**
 * クイックリターンパターンを用いて作ったWebレイアウト
 */
public class DetailWebLayout extends FrameLayout implements ObservableScrollView.Callbacks, RigidWebView.OnImageLongClickListener {

    /**
     * Header states: OFFSCREEN means scrolled out with the content, RETURNING means partly or
     * fully pulled back over the content, ONSCREEN means sitting at its natural place near the top
     * of the content.
     */
    private static final int STATE_OFFSCREEN = 1;
    private static final int STATE_RETURNING = 2;
    private static final int STATE_ONSCREEN = 0;

    /**
     * Both bars are moved with translationY only; each placeholder view reserves the bar's slot in
     * the scrolled content, and its getTop() is that slot's content position.
     */
    private ObservableScrollView mObservableScrollView;
    private RelativeLayout mQuickReturnView;
    private View mPlaceholderView;
    private RelativeLayout mQuickReturnFooter;
    private View mPlaceholderFooter;
    /**
     * Bar heights and the scroll limit are refreshed on every global layout and read by
     * onScrollChanged and the settle handler.
     */
    private int mQuickReturnHeight;
    private int mQuickReturnFooterHeight;
    private int mMaxScrollY;
    private ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();

    /**
     * Lowest on-screen position of the header placeholder seen while OFFSCREEN; RETURNING measures
     * how far the header has been pulled back from this anchor.
     */
    private int mMinRawY = 0;
    private int mState = STATE_ONSCREEN;

    private RigidWebView webView;
    private Button previous;
    private Button forward;

    private RequestQueue mQueue;

    /**
     * Screen height in pixels read from preferences in the constructor, default 0; it places the
     * footer at the bottom of the visible area.
     */
    private int heightPixels;

    private Handler handler = new Handler();

    /**
     * The page can only show after addView at the end of this constructor, so all listeners are
     * wired before the layout is attached.
     */
    public DetailWebLayout(final MainActivity activity, final Entry entry, OnClickListener backListener) {
        super(activity);
        mQueue = Volley.newRequestQueue(activity);

        View view = View.inflate(activity, R.layout.activity_detail, null);

        mObservableScrollView = (ObservableScrollView) view.findViewById(R.id.detail_scroll);
        mObservableScrollView.setCallbacks(this);

        mQuickReturnView = (RelativeLayout) view.findViewById(R.id.detail_header);
        mPlaceholderView = view.findViewById(R.id.detail_header_placeholder);
        mQuickReturnFooter = (RelativeLayout) view.findViewById(R.id.detail_footer);
        mPlaceholderFooter = view.findViewById(R.id.detail_footer_placeholder);

        // Runs after every layout pass, so the limit and heights follow page loads and size
        // changes.
        mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This call uses the mMaxScrollY and heights stored by the previous pass; the new
                // values are stored only after it returns.
                onScrollChanged(mObservableScrollView.getScrollY());
                // Largest reachable scrollY; onScrollChanged clamps to it, so scrolling past the
                // end does not move the bars.
                mMaxScrollY = mObservableScrollView.computeVerticalScrollRange()
                        - mObservableScrollView.getHeight();
                mQuickReturnHeight = mQuickReturnView.getHeight();
                mQuickReturnFooterHeight = mQuickReturnFooter.getHeight();
            }
        });

        webView = (RigidWebView) view.findViewById(R.id.detail_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // previous and forward are assigned further down; this callback only arrives after
                // loading finishes, by which time the constructor has set them.
                previous.setEnabled(webView.canGoBack());
                forward.setEnabled(webView.canGoForward());
            }
        });
        // The footer stays hidden until the header first enters RETURNING, where onScrollChanged
        // makes it visible.
        mQuickReturnFooter.setVisibility(View.INVISIBLE);
        webView.loadUrl(entry.getLink());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnImageLongClickListener(this);

        // Both buttons only navigate when history allows it, and onPageFinished keeps their
        // enabled state in step with that history.
        previous = (Button) view.findViewById(R.id.footer_previous);
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forward = (Button) view.findViewById(R.id.footer_forward);
        forward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        View barBack = view.findViewById(R.id.detail_header_back);
        barBack.setOnClickListener(backListener);

        View barReload = view.findViewById(R.id.detail_header_reload);
        barReload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        // Each createMenu call adds one icon to the same arc menu.
        ArcMenu shareMenu = (ArcMenu) view.findViewById(R.id.footer_share);
        createMenu(shareMenu, R.drawable.share_twitter, new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShareTwitter shareTwitter = activity.getShareTwitter();
                // Posting happens only after authorization succeeds and the user confirms the
                // dialog; a failed authorization only drops the callback.
                shareTwitter.authorizeIfNot(activity, new ShareCallback() {
                    @Override
                    public void succeed() {
                        // The authorize callback is removed once it has fired, in both outcomes.
                        shareTwitter.removeAuthorizeCallback();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.share_twitter_confirm);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The analytics event is sent only on a successful post; a failed
                                // post shows nothing.
                                shareTwitter.post(activity, entry.getTitle(), entry.getShareUrl(getContext()), new ShareCallback() {
                                    @Override
                                    public void succeed() {
                                        Toast.makeText(activity, R.string.share_twitter_success, Toast.LENGTH_SHORT).show();
                                        Tracker tracker = EasyTracker.getInstance(getContext());
                                        tracker.send(MapBuilder.createEvent(
                                                        "Default_Category",
                                                        "Share",
                                                        "Twitter",
                                                        0l
                                                ).build()
                                        );

                                    }

                                    @Override
                                    public void failed() {

                                    }
                                });
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }

                    @Override
                    public void failed() {
                        shareTwitter.removeAuthorizeCallback();
                    }
                });
            }
        });

        createMenu(shareMenu, R.drawable.share_line, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the entry's share strings to LINE and logs the event without waiting for
                // any result.
                ShareUtils.launchLineWithText(activity, 1, entry.getShareStrings());
                Tracker tracker = EasyTracker.getInstance(getContext());
                tracker.send(MapBuilder.createEvent(
                                "Default_Category",
                                "Share",
                                "Line",
                                0l
                        ).build()
                );
            }
        });

        createMenu(shareMenu, R.drawable.share_facebook, new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShareFacebook shareFacebook = activity.getShareFacebook();
                shareFacebook.authorizeIfNot(activity, new ShareCallback() {
                    @Override
                    public void succeed() {
                        // Facebook posting shows its own dialog after authorization; only its
                        // success path logs an event.
                        shareFacebook.postWithDialog(activity, entry.getShareUrl(getContext()), entry.getTitle(), null, null, null, new ShareCallback() {
                            @Override
                            public void succeed() {
                                Tracker tracker = EasyTracker.getInstance(getContext());
                                tracker.send(MapBuilder.createEvent(
                                                "Default_Category",
                                                "Share",
                                                "Facebook",
                                                0l
                                        ).build()
                                );
                            }

                            @Override
                            public void failed() {

                            }
                        });
                    }

                    @Override
                    public void failed() {

                    }
                });
            }
        });

        // getFavorited() holds the Unix time in seconds when the entry was favorited, or 0 when it
        // is not, so one item both adds and removes.
        createMenu(shareMenu, R.drawable.share_favorite, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (entry.getFavorited() == 0) {
                    builder.setMessage(R.string.favorite_add);
                } else {
                    builder.setMessage(R.string.favorite_remove);
                }
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int toast_str_id;
                        if (entry.getFavorited() == 0) {
                            // For example, a tap at 1,700,000,000,123 ms stores 1,700,000,000
                            // seconds; removing stores 0.
                            entry.setFavorited(System.currentTimeMillis() / 1000L);
                            toast_str_id = R.string.favorite_done;
                            Tracker tracker = EasyTracker.getInstance(getContext());
                            tracker.send(MapBuilder.createEvent(
                                            "Default_Category",
                                            "Share",
                                            "Favorite(add)",
                                            0l
                                    ).build()
                            );
                        } else {
                            entry.setFavorited(0L);
                            toast_str_id = R.string.favorite_remove_done;
                            Tracker tracker = EasyTracker.getInstance(getContext());
                            tracker.send(MapBuilder.createEvent(
                                            "Default_Category",
                                            "Share",
                                            "Favorite(remove)",
                                            0l
                                    ).build()
                            );
                        }

                        // The toggled value is written to the database before the toast, so the
                        // stored entry matches what the user is told.
                        DatabaseManager manager = DatabaseManager.getInstance(activity);
                        manager.updateEntryWithFavorited(entry);

                        Toast.makeText(activity, toast_str_id, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        createMenu(shareMenu, R.drawable.share_web, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(entry.getLink());
                // Opens the original link in whatever app handles ACTION_VIEW for the URI, such as
                // a browser.
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                Tracker tracker = EasyTracker.getInstance(getContext());
                tracker.send(MapBuilder.createEvent(
                                "Default_Category",
                                "Share",
                                "Web",
                                0l
                        ).build()
                );
                activity.startActivity(i);
            }
        });

        createMenu(shareMenu, R.drawable.share_copy, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ClipData clipboard API exists from API level 11; older devices fall back to
                // the text-only clipboard manager.
                if (Build.VERSION.SDK_INT< 11){
                    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(entry.getLink());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name), entry.getLink());
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(activity, R.string.webview_uri_copied, Toast.LENGTH_SHORT).show();
                Tracker tracker = EasyTracker.getInstance(getContext());
                tracker.send(MapBuilder.createEvent(
                                "Default_Category",
                                "Share",
                                "Copy",
                                0l
                        ).build()
                );
            }
        });

        addView(view);

        SharedPreferences preferences = activity.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Key and preference file come from Constants; when nothing is stored, 0 is used.
        heightPixels = preferences.getInt(Constants.PREF_KEY_HEIGHT, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The page's queue stops once it leaves the window; onImageLongClick starts it again.
        mQueue.stop();
        super.onDetachedFromWindow();
    }

    /**
     * Wraps a drawable in a new ImageView so the arc menu can show it as an item that triggers the
     * listener.
     */
    private void createMenu(final ArcMenu arcMenu, final int resId, final OnClickListener listener) {
        ImageView menu = new ImageView(getContext());
        menu.setImageResource(resId);
        arcMenu.addItem(menu, listener);
    }

    /**
     * Header translation is scrollY + translationY, where translationY is the header's on-screen
     * top; the footer gets rawY_footer directly as a content-space translation.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        // Before the first layout mMaxScrollY is 0, so every scroll is treated as 0 until it is
        // known.
        scrollY = Math.min(mMaxScrollY, scrollY);

        mScrollSettleHandler.onScroll(scrollY);

        // Where the header placeholder sits on screen: placeholder top 0 and scrollY 150 give
        // -150.
        int rawY = mPlaceholderView.getTop() - scrollY;
        int translationY = 0;

        // The footer mirrors the header: as the header hides upward by some amount, the footer
        // moves down by the same amount.
        int rawY_footer = 0;
        switch (mState) {
            // While OFFSCREEN the header scrolls with the content; any upward scroll that lifts
            // rawY above the recorded minimum starts RETURNING.
            case STATE_OFFSCREEN:
                // Scrolling further down keeps lowering the anchor, so a later return starts from
                // the deepest point reached.
                if (rawY <= mMinRawY) {
                    mMinRawY = rawY;
                } else {
                    mState = STATE_RETURNING;
                }
                translationY = rawY;
                rawY_footer = mPlaceholderFooter.getTop();
                break;

            // With header height 100 and placeholder top 0, scrolling to 150 gives rawY -150 <
            // -100, so the header is fully out and the anchor becomes -150.
            case STATE_ONSCREEN:
                if (rawY < -mQuickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }
                translationY = rawY;
                // Screen top of the footer is heightPixels - footerHeight - translationY, so with
                // translationY 0 it rests on the screen bottom.
                rawY_footer = scrollY - translationY + heightPixels - mQuickReturnFooterHeight;
                break;

            // Each pixel scrolled up since the anchor pulls the header down one pixel, starting
            // from fully hidden at -height.
            case STATE_RETURNING:
                // The first entry into RETURNING is where the initially hidden footer becomes
                // visible.
                if (mQuickReturnFooter.getVisibility() != View.VISIBLE) {
                    mQuickReturnFooter.setVisibility(View.VISIBLE);
                }
                // Anchor -500, height 100, rawY -460: translationY = 40 - 100 = -60, so the bottom
                // 40 pixels of the header show.
                translationY = (rawY - mMinRawY) - mQuickReturnHeight;
                // Once fully shown the header stops at 0, and the anchor moves so scrolling down
                // again starts hiding it at once.
                if (translationY > 0) {
                    translationY = 0;
                    mMinRawY = rawY - mQuickReturnHeight;
                }

                // A positive rawY means the placeholder itself is on screen, so the header returns
                // to its natural place.
                if (rawY > 0) {
                    mState = STATE_ONSCREEN;
                    translationY = rawY;
                }

                // Scrolling down far enough hides the header again and restarts tracking from the
                // current position.
                if (translationY < -mQuickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }

                rawY_footer = scrollY - translationY + heightPixels - mQuickReturnFooterHeight;

                break;
        }

        // Cancelling any snap animation first keeps it from overriding the translation set by the
        // finger's scroll.
        ViewPropertyAnimator.animate(mQuickReturnFooter).cancel();
        ViewHelper.setTranslationY(mQuickReturnFooter, rawY_footer);
        System.out.println("Footer: "+rawY_footer);

        ViewPropertyAnimator.animate(mQuickReturnView).cancel();
        ViewHelper.setTranslationY(mQuickReturnView, scrollY + translationY);
    }

    /**
     * While a finger is down no snap animation may run; the settle handler still records scroll
     * positions.
     */
    @Override
    public void onDownMotionEvent() {
        mScrollSettleHandler.setSettleEnabled(false);
    }

    /**
     * Calling onScroll here queues a settle check even if the position did not change since the
     * finger went down, because a check handled while disabled resets the stored position.
     */
    @Override
    public void onUpOrCancelMotionEvent() {
        mScrollSettleHandler.setSettleEnabled(true);
        mScrollSettleHandler.onScroll(mObservableScrollView.getScrollY());
    }

    /**
     * Called by the web view with the pressed image's URL; each press queues one download.
     */
    @Override
    public void onImageLongClick(final String imageUrl) {
        // Width and height limits of 0 request the image without scaling, decoded as ARGB_8888; no
        // error listener is given.
        mQueue.add(new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                if (bitmap != null) {
                    // The name is the current milliseconds followed by the last path segment of
                    // the URL, e.g. "<millis>photo.jpg". This keeps repeated saves of the same
                    // image apart. A URL with no last segment gives "<millis>.png".
                    String filename = new StringBuilder(String.valueOf(System.currentTimeMillis())).append(FilenameUtils.getName(imageUrl)).toString();
                    // An empty last segment, such as a URL ending in "/", replaces the name with
                    // the millisecond time plus ".png".
                    if (FilenameUtils.getName(imageUrl).length() == 0) {
                        filename = new StringBuilder(String.valueOf(System.currentTimeMillis())).append(".png").toString();
                    }

                    // Saved images go into the shared DCIM directory, where other gallery apps can
                    // see them.
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File destFile = new File(path, filename);

                    // Each retry prefixes another millisecond time to the name; after at most five
                    // retries the last candidate is written even if it exists.
                    for (int i = 0; i < 5 && destFile.exists(); i++) {
                        destFile = new File(path, new StringBuilder(String.valueOf(System.currentTimeMillis())).append(filename).toString());
                    }

                    try {
                        FileOutputStream fos = new FileOutputStream(destFile);
                        // The format follows the saved name's extension: jpg or jpeg in any case
                        // gives JPEG, every other extension, including none, gives PNG.
                        String extension = FilenameUtils.getExtension(filename);
                        Bitmap.CompressFormat format;

                        if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg")) {
                            format = Bitmap.CompressFormat.PNG;
                        } else {
                            format = Bitmap.CompressFormat.JPEG;
                        }

                        // Quality 100 is the maximum for JPEG; PNG compression is lossless and
                        // ignores this value.
                        bitmap.compress(format, 100, fos);
                        fos.close();

                        // Asks the media scanner to index the new file so it appears in gallery
                        // apps.
                        DetailWebLayout.this.getContext().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

                        Toast.makeText(DetailWebLayout.this.getContext(), DetailWebLayout.this.getContext().getString(R.string.save_success, destFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(DetailWebLayout.this.getContext(), R.string.save_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A null bitmap gives the same failure toast as a failed write.
                    Toast.makeText(DetailWebLayout.this.getContext(), R.string.save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, null));
        // Restarts the queue in case onDetachedFromWindow stopped it earlier.
        mQueue.start();
    }

    /**
     * Runs on the thread that created the layout and shares mState, mMinRawY and the bar views
     * with onScrollChanged.
     */
    private class ScrollSettleHandler extends Handler {
        private static final int SETTLE_DELAY_MILLIS = 100;

        /**
         * Last scroll position reported; Integer.MIN_VALUE means no settle check is pending, so
         * the next onScroll always schedules one.
         */
        private int mSettledScrollY = Integer.MIN_VALUE;
        /**
         * False while a finger is down; it starts false until the first up or cancel event.
         */
        private boolean mSettleEnabled;

        /**
         * Each changed position cancels the pending check and schedules a new one, so the check
         * runs only after 100 ms with no change.
         */
        public void onScroll(int scrollY) {
            if (mSettledScrollY != scrollY) {
                removeMessages(0);
                sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
                mSettledScrollY = scrollY;
            }
        }

        public void setSettleEnabled(boolean settleEnabled) {
            mSettleEnabled = settleEnabled;
        }

        @Override
        public void handleMessage(Message msg) {
            // Handle the scroll settling.
            if (STATE_RETURNING == mState && mSettleEnabled) {
                int destTranslationY;
                int destTranslationFooterY;
                // scrollY minus the header translation is how many pixels of the header are
                // hidden; with height 100, scroll 1000 and translation 940, 60 > 50 hides it.
                if (mSettledScrollY - ViewHelper.getTranslationY(mQuickReturnView) > mQuickReturnHeight / 2) {
                    mState = STATE_OFFSCREEN;
                    // Hidden means one header height above the screen top, but never above the
                    // placeholder's own place in the content.
                    destTranslationY = Math.max(
                            mSettledScrollY - mQuickReturnHeight,
                            mPlaceholderView.getTop());
                    // When the header hides, the footer goes back to its placeholder slot in the
                    // content.
                    destTranslationFooterY = mPlaceholderFooter.getTop();

                } else {
                    // Otherwise the header snaps fully onto the screen top and the footer onto the
                    // screen bottom; the state stays RETURNING.
                    destTranslationY = mSettledScrollY;
                    destTranslationFooterY = mSettledScrollY + heightPixels - mQuickReturnFooterHeight;
                }
                // Re-anchors so the RETURNING formula yields the snapped offset: (top - scroll) -
                // (top - height - dest) - height equals dest - scroll.
                mMinRawY = mPlaceholderView.getTop() - mQuickReturnHeight - destTranslationY;

                // These animations run until the next scroll callback cancels them.
                ViewPropertyAnimator.animate(mQuickReturnView).translationY(destTranslationY);
                ViewPropertyAnimator.animate(mQuickReturnFooter).translationY(destTranslationFooterY);
            }
            // Clearing the stored position means a later onScroll at the same position still
            // schedules a fresh check.
            mSettledScrollY = Integer.MIN_VALUE; // reset
        }
    }

}
