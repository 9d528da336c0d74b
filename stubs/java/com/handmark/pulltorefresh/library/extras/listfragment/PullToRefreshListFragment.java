// Replacement for pulltorefresh 2.1.1's extras PullToRefreshListFragment (missing from the served apklib): a support ListFragment whose list is the library's PullToRefreshListView.
package com.handmark.pulltorefresh.library.extras.listfragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Extends the support ListFragment, where the library's version builds on the platform
 * android.app.ListFragment.
 */
public class PullToRefreshListFragment extends ListFragment {
    private PullToRefreshListView mPullToRefreshListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // ListFragment's plain ListView (android.R.id.list) sits in its list container;
        // put the pull-to-refresh view in its place. The library gives its inner ListView
        // the id android.R.id.list, so ListFragment still finds the list by that id.
        ListView plainList = (ListView) layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) plainList.getParent();
        int index = parent.indexOfChild(plainList);
        ViewGroup.LayoutParams params = plainList.getLayoutParams();
        parent.removeViewAt(index);

        mPullToRefreshListView = new PullToRefreshListView(getActivity());
        parent.addView(mPullToRefreshListView, index, params);
        return layout;
    }

    public final PullToRefreshListView getPullToRefreshListView() {
        return mPullToRefreshListView;
    }
}
