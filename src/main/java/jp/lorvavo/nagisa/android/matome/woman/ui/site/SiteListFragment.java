/*
 * Shows the list of sites, each with a display switch, and treats the local database as the source
 * of the list. On creation it sets a custom action bar title, binds an adapter and shows rows from
 * the database. It then fetches the site list over the network with Volley; the response is
 * parsed, saved, and the list reloaded from the database. Switch toggles are written to the
 * database one site at a time. A menu item opens CategorySettingFragment, whose result turns
 * display on or off for whole categories or for every site before the list is reloaded. A one-time
 * tutorial is shown over the pager.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui.site;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Category;
import jp.lorvavo.nagisa.android.matome.woman.model.Site;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.util.Constants;
import jp.lorvavo.nagisa.android.matome.woman.util.api.ApiRequest;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;
import jp.lorvavo.nagisa.android.matome.woman.view.WindowPager;

import org.json.JSONArray;
import org.json.JSONException;

public class SiteListFragment extends ListFragment implements Response.Listener<List<JSONArray>>,
        SiteListAdapter.OnCheckedChangedListener{
    /**
     * The request code given to the category dialog and matched in onActivityResult.
     */
    private static final int REQUEST_CATEGORY_SETTING = 0x100;

    private SiteListAdapter adapter;
    private RequestQueue mQueue;
    /**
     * Set only when the fragment is attached to a MainActivity; otherwise it stays null, which the
     * title click checks.
     */
    private WindowPager mPager;
    /**
     * The same list the adapter wraps, so changes made through one show in the other.
     */
    private List<Site> sites;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mPager = ((MainActivity) activity).pager;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // get custom actionbar
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_title, null);
        // set title
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getActivity().getTitle());
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title returns the pager to its first page, with animation.
                if (mPager != null) {
                    mPager.setCurrentItem(0, true);
                }
            }
        });
        // hide search view
        ((SearchView) v.findViewById(R.id.search)).setVisibility(View.GONE);
        getActivity().getActionBar().setCustomView(v);

        // setting list adapter
        sites = new ArrayList<Site>();
        // Starts from an empty list; rows come from loadFromDatabase, which runs once the queue
        // exists.
        adapter = new SiteListAdapter(getActivity(), sites);
        setListAdapter(adapter);
        adapter.setOnCheckedChangedListener(this);

        // set queue
        mQueue = Volley.newRequestQueue(getActivity());

        // ListViewを再設定
        loadFromDatabase();
        // Load list from web
        requestVolley();
        // check tutorial
        SharedPreferences pref = getActivity().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The flag defaults to true, so the tutorial shows until the flag has been written false
        // once. If the activity is not a MainActivity, the cast fails, the exception is swallowed
        // and the flag stays true.
        if (pref.getBoolean(Constants.PREF_KEY_TUTORIAL_BLOG_LIST, true)) {
            try {
                MainActivity main = (MainActivity) getActivity();
                View tut = getLayoutInflater(getArguments()).inflate(R.layout.tutorial_blog_list, null);
                main.pager.showTutorial(tut);
                pref.edit().putBoolean(Constants.PREF_KEY_TUTORIAL_BLOG_LIST, false).commit();
            } catch (ClassCastException e) {

            }
        }
    }

    private void requestVolley() {
        ApiRequest request =
                new ApiRequest(Request.Method.GET, ApiRequest.getSiteListUri(getActivity()), this, null);
        mQueue.add(request);
        mQueue.start();
    }

    @Override
    public void onDestroyView() {
        // The queue made in onActivityCreated goes with the view, so its threads end.
        mQueue.stop();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sitelist_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Returns true for the save item after opening the dialog; other items fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_blog_list_save:
                openCategoryList();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * カテゴリの一覧
     */
    private void openCategoryList() {
        // Any earlier dialog with the same tag is removed in the same transaction, so only one is
        // shown. Adding the transaction to the back stack lets back undo it.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("category_setting");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        DialogFragment dialogFragment = new CategorySettingFragment();
        // Setting the target fragment lets the dialog call this fragment's onActivityResult
        // directly with this request code.
        dialogFragment.setTargetFragment(this, REQUEST_CATEGORY_SETTING);
        dialogFragment.show(transaction, "category_setting");
    }

    /**
     * Replaces the adapter's contents with the list findBlog returns. It is public, so it can also
     * be called from outside to refresh the list.
     */
    public void loadFromDatabase() {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        List<Site> siteList = manager.findBlog();
        adapter.clear();
        adapter.addAll(siteList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(List<JSONArray> response) {
        // sites is the adapter's own backing list, so clearing it empties the shown rows until
        // loadFromDatabase below refills them.
        if (sites == null) {
            sites = new ArrayList<Site>();
        } else {
            sites.clear();
        }
        for (JSONArray array : response) {
            for (int i = 0; i < array.length(); i++) {
                // A malformed entry is logged and skipped; the remaining entries and arrays are
                // still read.
                try {
                    sites.add(new Site(array.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        // The parsed sites are saved, then the list is read back from the database rather than
        // shown directly.
        manager.saveDataList(sites);
        loadFromDatabase();
    }

    private void applyCategorySetting(Category.Choice all, long[] checked, long[] unchecked) {
        System.out.println(all + " " + Arrays.toString(checked) + " " + Arrays.toString(unchecked));

        // Per-category choices take precedence over all. E.g. checked {2}, unchecked {} and all ON
        // updates only category 2; both lists empty with all OFF turns every site off; both empty
        // with all NONE does nothing.
        if (checked.length != 0 || unchecked.length != 0 || all != Category.Choice.NONE) {
            if (checked.length != 0 || unchecked.length != 0) {
                checkCategory(checked, unchecked);
            } else {
                checkAll(all == Category.Choice.ON);
            }
        }
    }

    private void checkAll(boolean all) {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        manager.updateAllSiteWithDisplay(all);
        loadFromDatabase();
    }

    /**
     * Checked ids are applied before unchecked ones, so the false update runs second. The list is
     * reloaded once, after both updates.
     */
    private void checkCategory(long[] checked, long[] unchecked) {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        if (checked != null && checked.length > 0) {
            manager.updateSitesFromCategoryWithDisplay(true, checked);
        }

        if (unchecked != null && unchecked.length > 0) {
            manager.updateSitesFromCategoryWithDisplay(false, unchecked);
        }
        loadFromDatabase();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the category dialog that carries extras is handled; other request
        // codes reach only the superclass.
        if (requestCode == REQUEST_CATEGORY_SETTING
                && resultCode == Activity.RESULT_OK
                && data.getExtras() != null) {
            final long[] unchecked = data.getLongArrayExtra(Constants.EXTRA_CATEGORIES_UNCHECKED);
            final long[] checked = data.getLongArrayExtra(Constants.EXTRA_CATEGORIES_CHECKED);
            final Category.Choice all = (Category.Choice) data.getSerializableExtra(Constants.EXTRA_ALL);
            applyCategorySetting(all, checked, unchecked);
        }
    }

    @Override
    public void onChanged(Site site) {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        manager.updateSiteWithDisplay(site.isDisplay(), site.getId());
    }
}
