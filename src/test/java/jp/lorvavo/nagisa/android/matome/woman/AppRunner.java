/*
 * Starts MainActivity against the local test servers and prints the shown list: first the activity
 * title, then one line per entry giving its date, its page views and its title with the site
 * title.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import android.widget.ListView;

import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;

import org.junit.Test;

/**
 * The start command (README): launches MainActivity in Robolectric against the stand-ins and prints
 * what the list page shows. Surefire leaves it out unless it is named with -Dtest=AppRunner.
 */
public class AppRunner extends AppTestCase {

    @Test
    public void run() throws Exception {
        MainActivity activity = startMain();
        ListView list = list(activity);
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows that are not entries are skipped, so only entry rows are printed.
            if (item instanceof Entry) {
                Entry entry = (Entry) item;
                System.out.println(entry.getSubDate() + "  "
                        + (entry.getBookmarks() == -1 ? "- PV" : entry.getPv() + " PV") + "  "
                        + entry.getTitle() + "  [" + entry.getSite().getTitle() + "]");
            }
        }
    }
}
