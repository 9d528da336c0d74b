package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsMenuAndNewList() throws Exception {
        MainActivity activity = startMain();
        assertEquals(2, activity.pager.getAdapter().getCount());
        assertEquals(1, activity.pager.getCurrentItem());
        assertTrue(activity.pager.getChildAt(0) instanceof ListView || activity.pager.getChildAt(1) instanceof ListView);
        ListView list = list(activity);
        Entry first = (Entry) list.getItemAtPosition(1);
        assertEquals(12, first.getId());
        TextView title = activity.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.title_new), title.getText().toString());
    }
}
