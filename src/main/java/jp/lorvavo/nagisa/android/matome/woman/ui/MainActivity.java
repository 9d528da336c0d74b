/*
 * Builds its screen in code. A FrameLayout container holds the current list fragment, and a
 * ListView left menu goes to a WindowPager whose page 0 is the menu, page 1 the list and page 2 an
 * opened entry. A menu click goes through showList, which replaces the fragment in the container
 * and turns to page 1. An entry click from EntryFragment adds a DetailWebLayout as page 2, and
 * Back first closes that page before the default Back behavior. The Twitter and Facebook share
 * helpers are created here, exposed through getters, and the Facebook one receives the activity's
 * lifecycle calls.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Kind;
import jp.lorvavo.nagisa.android.matome.woman.ui.article.EntryFragment;
import jp.lorvavo.nagisa.android.matome.woman.ui.detail.DetailWebLayout;
import jp.lorvavo.nagisa.android.matome.woman.ui.site.SiteListFragment;
import jp.lorvavo.nagisa.android.matome.woman.util.Constants;
import jp.lorvavo.nagisa.android.matome.woman.util.api.ApiRequest;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareFacebook;
import jp.lorvavo.nagisa.android.matome.woman.util.sns.ShareTwitter;
import jp.lorvavo.nagisa.android.matome.woman.view.WindowPager;

/**
 * The start: the left menu (pager page 0), the chosen list (page 1) and an opened entry (page 2).
 */
public class MainActivity extends ActionBarActivity implements EntryFragment.OnItemClickedListener {

    /** Left menu titles, in the order of Kind's values; the last one is the site list. */
    private static final int[] MENU_TITLES = {
            R.string.title_new, R.string.title_daily, R.string.title_weekly, R.string.title_monthly,
            R.string.title_history, R.string.title_favorite, R.string.title_search, R.string.title_sites
    };

    /**
     * Public so that code holding this activity can reach the pager. Its page count is 3 only
     * while a detail page is open.
     */
    public WindowPager pager;

    private ShareTwitter shareTwitter;
    private ShareFacebook shareFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // showList's fragment transactions look up this id, so it must be set before the first
        // replace.
        container.setId(R.id.main_container);
        setContentView(container);

        String[] titles = new String[MENU_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(MENU_TITLES[i]);
        }
        ListView leftMenu = new ListView(this);
        leftMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        leftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showList(position);
            }
        });
        // The pager receives the menu view, which becomes page 0.
        pager = new WindowPager(this, leftMenu);

        // The Twitter helper reads and writes the app's shared preferences file, the same one
        // onItemClick writes the page height to.
        shareTwitter = new ShareTwitter(getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE));
        shareTwitter.setCallbackUrl(getString(R.string.twitter_callback_url));
        // savedInstanceState is passed along so the Facebook helper can restore its state after
        // the activity is recreated. It is null on a first start.
        shareFacebook = new ShareFacebook(this, savedInstanceState);

        // The pages join the window only once the pager is attached, so the first list waits for it.
        pager.post(new Runnable() {
            @Override
            public void run() {
                showList(0);
            }
        });
    }

    /**
     * Shows the list of the left menu's position and turns to it.
     */
    public void showList(int position) {
        Fragment fragment;
        // Positions below the number of Kind values open an EntryFragment for the Kind with that
        // ordinal, so position 4 opens HISTORY. The one position after them, 7, opens the site
        // list.
        if (position < Kind.values().length) {
            Bundle args = new Bundle();
            args.putSerializable(EntryFragment.KEY_KIND, Kind.values()[position]);
            // Only positions within ApiRequest.Category's count get a URL. For higher positions
            // the fragment receives a kind but no KEY_URL.
            if (position < ApiRequest.Category.values().length) {
                args.putString(EntryFragment.KEY_URL,
                        ApiRequest.getEntryListUri(this, ApiRequest.Category.values()[position]));
            }
            fragment = new EntryFragment();
            fragment.setArguments(args);
        } else {
            fragment = new SiteListFragment();
        }
        // MENU_TITLES is indexed by the same position, so a position outside 0 to 7 fails here
        // after the fragment is built.
        setTitle(MENU_TITLES[position]);
        // replace removes whichever list fragment was shown, so only one list lives in the
        // container at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        // The pager turns to the list even when it is already there. From the menu page this
        // slides the new list into view.
        pager.setCurrentItem(1, true);
    }

    @Override
    public void onItemClick(Entry entry) {
        // The detail page fills the pager, less the top padding it keeps for the status bar.
        getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putInt(Constants.PREF_KEY_HEIGHT, pager.getHeight() - pager.getPaddingTop()).commit();
        // Closing from inside the detail page goes through closeDetail, the same path as Back.
        DetailWebLayout detail = new DetailWebLayout(this, entry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDetail();
            }
        });
        // Any detail page already open is removed first, so the pager never holds more than one.
        pager.removeWebView();
        pager.addWebView(detail);
        pager.setCurrentItem(2, true);
    }

    private boolean closeDetail() {
        // A count of 2 or less means only the menu and the list exist, so there is nothing to
        // close. The false result lets onBackPressed fall through to the default.
        if (pager.getAdapter().getCount() <= 2) {
            return false;
        }
        // The pager turns back to the list first and drops the detail page only afterwards.
        pager.setCurrentItem(1, true);
        pager.removeWebView();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!closeDetail()) {
            super.onBackPressed();
        }
    }

    public ShareTwitter getShareTwitter() {
        return shareTwitter;
    }

    public ShareFacebook getShareFacebook() {
        return shareFacebook;
    }

    @Override
    protected void onResume() {
        super.onResume();
        shareTwitter.onResume();
        shareFacebook.onResume();
    }

    @Override
    protected void onPause() {
        // Only the Facebook helper has a pause hook; the Twitter one is only told about resume.
        super.onPause();
        shareFacebook.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        shareFacebook.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shareFacebook.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the Facebook login or share screens reach the helper only through this
        // forwarding.
        shareFacebook.onActivityResult(requestCode, resultCode, data);
    }
}
