/*
 * Shows a pull-to-refresh list of entries for one Kind taken from the fragment arguments, with the
 * local database as the source of what is displayed. On resume the list is reloaded from the
 * database through an AsyncTask, and for NEW, DAY, WEEK and MONTH requests for entries, sites and
 * ads are also queued on a shared Volley queue. Entry and site responses are saved to the database
 * before loadFromDatabase runs again and merges any cached ad entries into the adapter. SEARCH
 * filters stored titles as the user types instead, HISTORY and FAVORITE offer deletion, and a tap
 * records the access, sends an analytics GET and hands the entry to the host.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.listfragment.PullToRefreshListFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Kind;
import jp.lorvavo.nagisa.android.matome.woman.model.Site;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.util.Constants;
import jp.lorvavo.nagisa.android.matome.woman.util.api.AdRequest;
import jp.lorvavo.nagisa.android.matome.woman.util.api.ApiRequest;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;
import jp.lorvavo.nagisa.android.matome.woman.view.WindowPager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 一覧のフラグメントです。
 *
 */
public class EntryFragment extends PullToRefreshListFragment implements PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Argument key for the Serializable Kind that picks what the list shows; when it is absent
     * onActivityCreated falls back to NEW, and the kind then decides which requests, menu items
     * and empty view apply.
     */
    public static final String KEY_KIND = "kind";

    /**
     * Optional argument key for the entry list URL used by requestVolley; without it the NEW
     * category list URI is requested, whatever the kind.
     */
    public static final String KEY_URL = "url";

    /** コールバック
     */
    private OnItemClickedListener listener;

    /**
     * Implemented by the host activity to open a tapped entry; onListItemClick calls it only
     * outside delete mode and only when onAttach found a MainActivity.
     */
    public interface OnItemClickedListener {
        public void onItemClick(Entry entry);
    }

    /** リクエストキュー */
    private RequestQueue mQueue;

    /** 表示データ */
    private List<Entry> entries = new ArrayList<Entry>();

    /** 広告データ */
    private List<Entry> adEntries = null;

    /** アダプタ */
    private EntryAdapter adapter;

    /** 新着・月間など */
    private Kind mKind;

    /** 削除モード */
    private boolean isDeleteMode = false;

    /** ViewPager */
    private WindowPager mPager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host supplies the callback and the pager, and that activity must
        // implement OnItemClickedListener or the cast throws. Any other host leaves both null, so
        // taps on entries and on the title then do nothing beyond the database and analytics work.
        if (activity instanceof MainActivity) {
            listener = (OnItemClickedListener) activity;
            mPager = ((MainActivity)activity).pager;
        }
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // 表示種類が指定されていないときは新着にする
        this.mKind = (Kind) getArguments().getSerializable(KEY_KIND);
        if (mKind == null) {
            mKind = Kind.NEW;
        }

        mQueue = Volley.newRequestQueue(getActivity());

        // The adapter receives the entries field, the queue and the kind; all later list changes
        // in this class go through its clear, addAll, remove and mergeAds calls.
        adapter = new EntryAdapter(getActivity(), entries, mQueue, mKind);
        setListAdapter(adapter);

        // ActionBarのカスタマイズ
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_title, null);
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(getActivity().getTitle());
        // The custom action bar view shows either the title or the search field: SEARCH hides the
        // title, and the search view set up below is visible only for SEARCH.
        title.setVisibility(mKind == Kind.SEARCH ? View.GONE : View.VISIBLE);
        title.setOnClickListener(new View.OnClickListener() {
        	
        	/** タイトルがタップされたとき */
			@Override
			public void onClick(View v) {
				if (mPager != null) {
					// 左側を表示する
					mPager.setCurrentItem(0, true);
				}
			}
		});
        
        SearchView searchView = (SearchView) v.findViewById(R.id.search);
        setupSearchView(searchView);
        searchView.setVisibility(mKind == Kind.SEARCH ? View.VISIBLE : View.GONE);
        
        getActivity().getActionBar().setCustomView(v);
    }

    @Override
    public void onStart() {
        super.onStart();

        View emptyView = null;
        // Only FAVORITE and SEARCH get an empty view. It is added to the list's parent so that
        // setEmptyView can swap it in whenever the adapter has no rows.
        if (mKind == Kind.FAVORITE) {
            emptyView = View.inflate(getActivity(), R.layout.empty_favorite, null);
        } else if (mKind == Kind.SEARCH) {
        	// 何も結果がなかったとき
        	emptyView = View.inflate(getActivity(), R.layout.empty_text, null);
        	
        	((TextView)emptyView.findViewById(R.id.empty_text)).setText(R.string.search_result_not_found);
        }
        
        if (emptyView != null) {
            ((ViewGroup) getListView().getParent()).addView(emptyView);
            getListView().setEmptyView(emptyView);
        }

        // プルトゥリフレッシュの設定
        if ((mKind==Kind.FAVORITE) 
        	|| (mKind == Kind.SEARCH)
        	|| (mKind == Kind.HISTORY)) {
            // お気に入りなどではプルトゥリフレッシュは無効
            getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After onDestroyView the queue is stopped but the field stays non-null, so it is reused
        // here; every later add is followed by start so it dispatches again.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        
        // 表示を初期化＆データベースから読み直し
        // Search results are not loaded from the database, so they are kept.
        if (mKind != Kind.SEARCH) {
            adapter.clear();
        }
        // The reload runs on an AsyncTask, so the cleared list stays empty until onPostExecute
        // fills it; the requests sent next trigger another reload when their responses arrive.
        loadFromDatabase();

        // APIにリクエスト
        requestIfNeed();
    }
    
    /**
     * 検索用のSearchViewをセットアップします。
     * @param searchView SearchView
     */
    private void setupSearchView(final SearchView searchView) {
    	
    	// ICON差し替え
    	ImageView imgIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
    	imgIcon.setImageResource(R.drawable.ic_action_search);
    	
    	// Edittextのフォントカラー
    	AutoCompleteTextView searchEdit =
    	(AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
    	searchEdit.setHintTextColor(Color.WHITE);
    	searchEdit.setTextColor(Color.WHITE);

    	// xボタンの差し替え
    	ImageView imgQuit = (ImageView) searchView.findViewById(R.id.search_close_btn);
    	imgQuit.setImageResource(R.drawable.ic_action_remove);

    	// SearchViewの設定
    	searchView.setIconifiedByDefault(false); // 最初から入力欄を展開しておく
    	searchView.setSubmitButtonEnabled(false);// 検索ボタンは表示しない
    	searchView.setIconified(false);

        // 入力ヒントの表示
    	searchView.setQueryHint(getString(R.string.title_search));
    	
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String s) {
		        // Submitting only hides the keyboard, because results are already updated on every
		        // text change; returning false keeps the SearchView's default submit handling.
		        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(searchView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		        return false;
			}
			
			@Override
			public boolean onQueryTextChange(String s) {
				// Each keystroke runs a fresh title search, so the list always matches the current
				// text.
				searchByText(s);
				return false;
			}
		});
    }
    
    /**
     * 検索クエリで検索します。
     * @param query クエリ
     */
    private void searchByText(String query) {
    	DatabaseManager manager = DatabaseManager.getInstance(getActivity());

    	adapter.clear();
    	
    	// An empty query leaves the list cleared, so the not-found empty view shows instead of
    	// every entry. The database query runs synchronously on the UI thread that delivers the
    	// text change.
    	if (query.length() > 0) {
    		List<Entry> entryList = manager.findEntriesWithTitleQuery(query);
    		
    		// データを追加する
    		adapter.addAll(entryList);
    	}

        // UIを更新
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_menu, menu);
        
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // Refresh is shown only for kinds other than SEARCH, HISTORY and FAVORITE, and delete only
        // for HISTORY and FAVORITE, so onDeleteMenuClicked only ever runs for those two kinds.
        refreshItem.setVisible((mKind != Kind.SEARCH)
        		&& (mKind!=Kind.HISTORY)
        		&& (mKind!=Kind.FAVORITE));
        
        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        deleteItem.setVisible(mKind==Kind.HISTORY || mKind==Kind.FAVORITE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
        case R.id.menu_refresh:
            requestIfNeed();
            break;
        case R.id.menu_delete:
            onDeleteMenuClicked();
            break;
        default:
            // Other items go to the superclass, whose result decides whether the selection counts
            // as handled.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * 削除メニューがタップされたときの処理です。
     */
    private void onDeleteMenuClicked() {
        // HISTORY asks once and clears all history, while FAVORITE, the only other kind with this
        // menu, toggles a mode in which each tap asks to remove that one entry.
        if (mKind == Kind.HISTORY) {
            // 履歴を消去する
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.alert_delete_all_history);
            builder.setPositiveButton(R.string.alert_delete_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 履歴を消去
                    deleteHistories();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            // 削除ボタンが押されたらモードを変更
            if (!isDeleteMode) {
                isDeleteMode = true;
            } else {
                isDeleteMode = false;
            }
            // The adapter is told the new mode and redrawn; onListItemClick reads the same flag to
            // choose between removing and opening.
            adapter.setDeleteMode(isDeleteMode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 履歴を消去する。
     */
    private void deleteHistories() {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());

        // 一括更新
        manager.updateEntriesWithLastAccess();

        // 表示をクリア
        adapter.clear();
        // The list is only cleared here, not reloaded; the next onResume reload shows whatever the
        // bulk update left in the database.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // The queue made in onActivityCreated goes with the view, so its threads end.
        mQueue.stop();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PullToRefreshListView listView = getPullToRefreshListView();
        // Pull gestures call onRefresh on this fragment, which goes through requestIfNeed just
        // like the refresh menu item.
        listView.setOnRefreshListener(this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        final DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        final Entry entry = (Entry)listView.getItemAtPosition(position);

        // Ad rows are entries too, told apart by isAd, so they pass through the same delete or
        // open handling below.
        if (entry.isAd()) {

        	// Google Analyticsにイベント情報を送信。
        	Tracker easyTracker = EasyTracker.getInstance(getActivity());
        	// The ad click event carries the kind as its label and 0 as its value, and it is sent
        	// before the delete mode check, so it is recorded even when the tap ends in the remove
        	// dialog.
        	easyTracker.send(MapBuilder.createEvent("Default_Category",
        			"ClickAd",
        			mKind.toString(),
        			0L).build());
        }

        // In delete mode a tap asks to remove the entry from favorites instead of opening it; on
        // yes it leaves the adapter at once, its favorited value is set to 0, and that value is
        // written to the database.
        if (isDeleteMode) {
            // 削除モード時の処理
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.favorite_remove);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // アダプタから削除してデータベースを更新
                    adapter.remove(entry);
                    entry.setFavorited(0L);
                    manager.updateEntryWithFavorited(entry);
                    adapter.notifyDataSetChanged();

                    Toast.makeText(getActivity(), R.string.favorite_remove_done,
                            Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {

            // データを更新
            entry.setLastAccessed(System.currentTimeMillis() / 1000L);
            // lastAccessed is kept in whole seconds: a clock of 12345 ms would store 12.
            manager.updateEntryWithLastAccess(entry);

            // 解析オブジェクトに参照されたことを伝える。
            ApiRequest request = new ApiRequest(
            		Method.GET,
            		ApiRequest.getAnalyticsUri(
            				getActivity(),
            				String.valueOf(
            						entry.getId())),
            		null,
            		null);

            // The analytics GET has null listeners, so its response and any failure are ignored,
            // and the tap is forwarded to the host without waiting for it.
            mQueue.add(request);
            mQueue.start();
            
           
            // タップ
            if (listener != null) {
                listener.onItemClick(entry);
            }
        }
    }

    /**
     * 必要があればAPIから取得する
     */
    private void requestIfNeed() {
        // Only NEW, DAY, WEEK and MONTH talk to the API; the three requests share one queue and
        // may finish in any order.
        if ((mKind == Kind.NEW)
        		|| (mKind == Kind.DAY)
        		|| (mKind == Kind.WEEK)
        		|| (mKind == Kind.MONTH)) {

            // ブログ一覧の更新
            requestBlogList();

            // Volleyリクエストを送信
            requestVolley();

            // 広告取得
            requestAd();
        } else {
            // Other kinds have nothing to fetch, so a pull is closed at once instead of leaving
            // the indicator spinning.
            getPullToRefreshListView().onRefreshComplete();
        }
    }

    /**
     * API側に更新をリクエストする。
     */
    @SuppressLint("NewApi")
	private void requestVolley() {
    	// プログレスを表示
    	View progress = View.inflate(getActivity(), R.layout.crouton_progress, null);
    	((TextView)progress.findViewById(R.id.crouton_progress_text)).setText(R.string.loading_entry);
    	// This progress view is dismissed by cancelAllCroutons in onEntryListReceived or
    	// entryListErrorListener.
    	Crouton.make(getActivity(), progress).show();
    	
        // The two-argument Bundle.getString needs API level 12, which the NewApi suppression on
        // this method covers.
        String url = getArguments().getString(KEY_URL,
                ApiRequest.getEntryListUri(getActivity(), ApiRequest.Category.NEW));

        // Volleyリクエストの送信
        ApiRequest request = new ApiRequest(Method.GET, url, entryListListener, entryListErrorListener);

        mQueue.add(request);
        mQueue.start();
    }

    /** リクエストの返り値を処理 */
    private Response.Listener<List<JSONArray>> entryListListener = new Response.Listener<List<JSONArray>>() {
        @Override
        public void onResponse(List<JSONArray> response) {
            onEntryListReceived(response);
        }
    };

    /** A failed request closes the refresh indicator and the progress view. */
    private Response.ErrorListener entryListErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors do not reload the list, so whatever the database already showed stays on
            // screen.
            getPullToRefreshListView().onRefreshComplete();
            Crouton.cancelAllCroutons();
        }
    };

    /**
     * 配信先リストをリクエストする。
     * （初回だけ呼ばれる）
     */
    private void requestBlogList() {
        // プリファレンス
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The flag defaults to true and is cleared only in onSiteListReceived, so the site list is
        // requested on every API refresh until one response arrives; the request has no error
        // listener, so a failure simply leaves the flag set.
        boolean isFirstLoad = sharedPreferences.getBoolean(Constants.PREF_KEY_IS_FIRST_LOAD, true);

        if (isFirstLoad) {
            String url = ApiRequest.getSiteListUri(getActivity());

            // Volleyリクエストの送信
            ApiRequest request = new ApiRequest(Method.GET, url, siteListListener, null);

            mQueue.add(request);
            mQueue.start();
        }
    }

    /** リクエストの返り値を処理 */
    private Response.Listener<List<JSONArray>> siteListListener = new Response.Listener<List<JSONArray>>() {
        @Override
        public void onResponse(List<JSONArray> response) {

            onSiteListReceived(response);
        }
    };

    /**
     * 広告エントリーをリクエストします。
     */
    private void requestAd() {
        // Ads are fetched once per fragment instance, and later refreshes reuse adEntries. The
        // response only sets the field, so ads appear in the list only from the next
        // loadFromDatabase run after it arrives.
        if (adEntries == null) {
            AdRequest request = new AdRequest(getActivity(), new AdRequest.AdListener() {
                @Override
                public void onResponseEntry(List<Entry> entries) {
                    adEntries = entries;
                }
            }, null);
            mQueue.add(request);
            mQueue.start();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        requestIfNeed();
    }

    /**
     * Each array in the response is flattened into entries. An object that fails to parse is
     * logged and skipped, so one bad item does not drop the rest. Entries are saved first and then
     * read back, so the list shows the database's selection and state, not the raw response.
     */
    public void onEntryListReceived(List<JSONArray> response) {
    	// JSONデータ取得
        List<Entry> entryList = new ArrayList<Entry>();
        for (JSONArray array : response) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Entry entry = new Entry(array.getJSONObject(i));
                    entryList.add(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // データベースへ反映
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        manager.saveDataList(entryList);

        // 更新
        loadFromDatabase();

        // プルトゥリフレッシュクローズ
        getPullToRefreshListView().onRefreshComplete();
        
        // プログレスを消す
        Crouton.cancelAllCroutons();
    }

    /**
     * Parsed the same way as entries, with bad objects skipped. The first-load flag is cleared
     * after saving, so requestBlogList stops asking from then on, even if some objects were
     * dropped.
     */
    public void onSiteListReceived(List<JSONArray> response) {
        List<Site> siteList = new ArrayList<Site>();
        for (JSONArray array : response) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Site site = new Site(array.getJSONObject(i));
                    siteList.add(site);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // データベースへ反映
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        manager.saveDataList(siteList);


        // プリファレンス
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(Constants.PREF_KEY_IS_FIRST_LOAD, false).commit();

        // Entries saved before their sites arrived are only listed once the sites are stored.
        loadFromDatabase();
    }

    /**
     * データベースから読み直し、リストの表示を更新する。
     */
    private void loadFromDatabase() {

        // The database query runs in doInBackground, away from the UI thread, while the adapter is
        // changed only in onPostExecute, on the UI thread.
        AsyncTask<Void, Void, List<Entry>> task = new AsyncTask<Void, Void, List<Entry>>() {

            @Override
            protected List<Entry> doInBackground(Void... params) {
                final DatabaseManager manager = DatabaseManager.getInstance(getActivity());
                List<Entry> items = null;

                // 各アイテムを取得
                switch (mKind) {
                    case NEW:
                    case DAY:
                    case WEEK:
                    case MONTH:
                        items = manager.findDisplayedEntries(mKind, 0L);
                        break;
                    case HISTORY:
                        items = manager.findAccessedEntries();
                        break;
                    case FAVORITE:
                        items = manager.findFavoriteEntries();
                        break;
                    // SEARCH lands here with null, and onPostExecute then leaves the adapter and
                    // its search results untouched.
                    default:
                        break;
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<Entry> entries) {
                super.onPostExecute(entries);

                if (entries != null) {
                    adapter.clear();
                    adapter.addAll(entries);

                    // 広告の追加
                    List<Entry> list = null;
                    // mergeAds gets a new list copied from adEntries, or null when no ads have
                    // arrived, so the adapter is never handed the field's own list.
                    if (adEntries != null) {
                         list = new ArrayList<Entry>(adEntries);
                    }
                    adapter.mergeAds(list);

                    // UIに反映
                    adapter.notifyDataSetChanged();
                }
            }
        };
        task.execute();
    }
}
