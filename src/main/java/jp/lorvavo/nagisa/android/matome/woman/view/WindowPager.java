/*
 * Turns the activity's whole window into a horizontal pager. The constructor lifts the decor
 * view's first child out of the decor and puts itself there in its place. The adapter holds the
 * left menu at position 0, that lifted content at 1, and any pages added by addWebView from 2 on.
 * Changing page hides the soft keyboard and calls PopAd.show. showTutorial lays a touch-blocking
 * overlay over the decor, and onMeasure pads the pager by the visible display frame.
 */
package jp.lorvavo.nagisa.android.matome.woman.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.popad.PopAd;

public class WindowPager extends ViewPager {
	private Window mWindow;
	private boolean isMeasured = false;
	private WindowPagerAdapter adapter;
	private ViewGroup decor;

	public WindowPager(ActionBarActivity activity, View leftMenu) {
		super(activity.getApplicationContext());
		this.mWindow = activity.getWindow();

		decor = (ViewGroup) mWindow.getDecorView();
		// The decor's first child becomes page 1 of the adapter, and this pager takes its place as
		// a direct child of the decor.
		ViewGroup root = (ViewGroup) decor.getChildAt(0);
		decor.removeView(root);
		decor.addView(this);
		setPadding(0, 0, 0, 0);

		adapter = new WindowPagerAdapter(leftMenu, root);
		this.setAdapter(adapter);
		// Opens on the content page, leaving the menu at position 0 to be swiped in.
		this.setCurrentItem(1);
		this.setId(R.id.main_view_pager);
		
		this.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(leftMenu.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				PopAd.show(activity, "webBack");
			}
		});
	}

	/**
	 * ViewPagerのAdapter
	 */
	public class WindowPagerAdapter extends PagerAdapter {
		List<View> viewList;

		WindowPagerAdapter(View... vl) {
			viewList = new ArrayList<View>();
			Collections.addAll(viewList, vl);			
		}

		public void addView(View v) {
			viewList.add(v);
			notifyDataSetChanged();
		}
		
		public List<View> getItems() {
			return viewList;
		}
		
		public void removeViewAtPosition(int pos) {
			if (pos >= 0 && pos < viewList.size()){
				viewList.remove(pos);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj || view.equals(obj);
		}

		@Override
		public void destroyItem(ViewGroup v, int position, Object obj) {
			v.removeView((View) obj);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged drop and re-instantiate every page, so
			// adding or removing a view reshapes the pager at once.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup v, int position) {
			v.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public float getPageWidth(int position) {
			// The menu page is 0.67 of the pager width, so on a 1080 px wide pager it takes about
			// 724 px and the edge of page 1 stays visible beside it.
			return (position == 0)? 0.67f : 1.0f;
		}
	}
	
	public void addWebView(View v) {   
	    adapter.addView(v);
	}
	
	public void removeWebView() {   
	    // Removes only index 2, the first page after the menu and content; when no such page
	    // exists, nothing happens.
	    adapter.removeViewAtPosition(2);
	}
	
	public void showTutorial(final View tut) {
		tut.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps input from reaching the pager beneath until the
				// button removes the overlay.
				return true;
			}
		});
		
		View button = tut.findViewById(R.id.imageButton1);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tut.setVisibility(View.GONE);
				decor.removeView(tut);				
			}
		});
		
		decor.addView(tut);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!isMeasured) {
			// 最初のみ以下のコードを実行
			Rect viewRect = new Rect();
			decor.getWindowVisibleDisplayFrame(viewRect);
			setPadding(viewRect.left, viewRect.top, 0, 0);
			
			// 2度いかなくなるように
			isMeasured = (this.getPaddingTop() > 0)? true : false;
		}
	}
}
