/*
 * Checks MainActivity's start state and list switching from the left menu. At start the pager has
 * two windows, the menu at 0 and the list at 1, with the New list shown. Choosing the Daily item
 * replaces the list fragment, its arguments and the action bar title. Volley thread counts confirm
 * that the replaced list has stopped its request queue.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Kind;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.ui.article.EntryFragment;
import jp.lorvavo.nagisa.android.matome.woman.util.api.ApiRequest;
import jp.lorvavo.nagisa.android.matome.woman.view.WindowPager;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsMenuAndNewList() throws Exception {
        MainActivity activity = startMain();
        // At start only the menu and list windows exist, and the list is current.
        assertEquals(2, activity.pager.getAdapter().getCount());
        assertEquals(1, activity.pager.getCurrentItem());
        // Either of the first two children may be the ListView, so both are checked.
        assertTrue(activity.pager.getChildAt(0) instanceof ListView || activity.pager.getChildAt(1) instanceof ListView);
        ListView list = list(activity);
        // Position 1 holds the first entry, 12.
        Entry first = (Entry) list.getItemAtPosition(1);
        assertEquals(12, first.getId());
        TextView title = activity.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.title_new), title.getText().toString());
    }

    @Test
    public void leftMenuSwitchesListAndTitleOpensMenu() throws Exception {
        MainActivity activity = startMain();
        // Counted before the switch, so the final wait can see that the old list's threads are
        // gone.
        long threads = volleyThreads();
        TextView title = activity.getActionBar().getCustomView().findViewById(R.id.title);
        // Tapping the action bar title moves the pager to the menu window.
        title.performClick();
        assertEquals(0, activity.pager.getCurrentItem());
        ListView menu = (ListView) ((WindowPager.WindowPagerAdapter) activity.pager.getAdapter()).getItems().get(0);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // Waits for more than six rows with entry 7 first, the Daily order.
        waitFor(() -> list(activity).getCount() > 6 && ((Entry) list(activity).getItemAtPosition(1)).getId() == 7);
        assertEquals(1, activity.pager.getCurrentItem());
        Bundle args = activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getArguments();
        assertEquals(Kind.DAY, args.getSerializable(EntryFragment.KEY_KIND));
        assertEquals(ApiRequest.getEntryListUri(activity, ApiRequest.Category.DAILY), args.getString(EntryFragment.KEY_URL));
        assertEquals(9, ((Entry) list(activity).getItemAtPosition(2)).getId());
        title = activity.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.title_daily), title.getText().toString());
        // the replaced list's request queue has stopped
        waitFor(() -> volleyThreads() <= threads);
    }
}
