/*
 * Tests for the site list screen. openSites switches MainActivity to list 7 and waits until the
 * site rows are laid out. The tests then check three things. Turning a row's display switch off is
 * written to DatabaseManager and drops that site's entries from list 0. The category dialog,
 * opened from a menu item, sets which sites are shown, with one "all" row and four per-category
 * rows. The imageButton1 overlay appears only on the first visit.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.lorvavo.nagisa.android.matome.woman.model.Entry;
import jp.lorvavo.nagisa.android.matome.woman.model.Site;
import jp.lorvavo.nagisa.android.matome.woman.ui.MainActivity;
import jp.lorvavo.nagisa.android.matome.woman.ui.site.SiteListAdapter;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;

import org.junit.Test;

public class SiteListTest extends AppTestCase {

    /**
     * The wait needs the adapter to be a SiteListAdapter, so it cannot pass on the list that was
     * shown before. It also needs exactly four laid-out children, so getChildAt(row) finds real
     * row views.
     */
    private static ListView openSites(MainActivity activity) throws Exception {
        activity.showList(7);
        waitFor(() -> list(activity) != null && list(activity).getAdapter() instanceof SiteListAdapter
                && list(activity).getChildCount() == 4);
        return list(activity);
    }

    private static CompoundButton displaySwitch(ListView sites, int row) {
        // getChildAt counts laid-out child views, not adapter positions, so row only works while
        // the rows are on screen.
        return (CompoundButton) sites.getChildAt(row).findViewById(R.id.item_blog_check);
    }

    @Test
    public void switchingSiteOffHidesItsEntries() throws Exception {
        MainActivity activity = startMain();
        View row = openSites(activity).getChildAt(0);
        // The title and category of row 0 are joined with one space, so a single assert checks
        // both.
        assertEquals("ごはん日和 グルメ / 美容", ((TextView) row.findViewById(R.id.item_blog_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.item_blog_category)).getText());
        assertTrue(displaySwitch(list(activity), 0).isChecked());
        // The click must reach the database at once: the next line reads the first findBlog()
        // record without reopening anything. The entry check below expects that record to be site
        // 4.
        displaySwitch(list(activity), 0).performClick();
        assertFalse(DatabaseManager.getInstance(activity).findBlog().get(0).isDisplay());
        activity.showList(0);
        // Waiting for entry id 11 at position 1 makes sure the entry list has been rebuilt after
        // the switch change before it is scanned.
        waitFor(() -> list(activity).getItemAtPosition(1) instanceof Entry
                && ((Entry) list(activity).getItemAtPosition(1)).getId() == 11);
        ListView entries = list(activity);
        // The loop starts at position 1, like the wait above, and stops before the footer views,
        // so every item it casts is an Entry.
        for (int i = 1; i < entries.getCount() - entries.getFooterViewsCount(); i++) {
            assertNotEquals(4, ((Entry) entries.getItemAtPosition(i)).getSite().getId());
        }
    }

    /** Clicks the radios of dialog rows (0 = all), then done; returns the shown site ids. */
    private static String applyCategories(MainActivity activity, int[] rows, int[] radios) throws Exception {
        // shown concatenates the ids of the displayed sites in findBlog() order with no separator.
        // For example "431" means sites 4, 3 and 1 are shown. This reading only works while site
        // ids are single digits.
        FragmentManager fragments = activity.getSupportFragmentManager();
        shadowOf(activity).clickMenuItem(R.id.menu_blog_list_save);
        waitFor(() -> fragments.findFragmentByTag("category_setting") != null);
        Dialog dialog = ((DialogFragment) fragments.findFragmentByTag("category_setting")).getDialog();
        ListView categories = (ListView) dialog.findViewById(R.id.sitelist_category_list);
        // Five rows are expected: row 0 for all sites and rows 1 to 4 for the categories.
        waitFor(() -> categories.getChildCount() == 5);
        // rows[i] and radios[i] are clicked as pairs, in array order. The order changes the
        // result, because a later click can override an earlier one.
        for (int i = 0; i < rows.length; i++) {
            categories.getChildAt(rows[i]).findViewById(radios[i]).performClick();
        }
        dialog.findViewById(R.id.sitelist_category_done).performClick();
        // The database is read only after the dialog fragment is gone, so the choices have been
        // applied.
        waitFor(() -> fragments.findFragmentByTag("category_setting") == null);
        String shown = "";
        for (Site site : DatabaseManager.getInstance(activity).findBlog()) {
            // The ternary yields either the int id or "", and += turns the id into text.
            shown += site.isDisplay() ? site.getId() : "";
        }
        return shown;
    }

    @Test
    public void categorySettingAppliesAllOrPerCategory() throws Exception {
        MainActivity activity = startMain();
        ListView sites = openSites(activity);
        int on = R.id.item_sitelist_category_on;
        int off = R.id.item_sitelist_category_off;
        // Turning "all" off leaves no site shown, so the result is the empty string.
        assertEquals("", applyCategories(activity, new int[] {0}, new int[] {off}));
        // rows 1..4: categories 4..1
        assertEquals("4", applyCategories(activity, new int[] {1}, new int[] {on}));
        // rows win over all; choosing all clears the rows
        assertEquals("431", applyCategories(activity, new int[] {0, 4}, new int[] {on, on}));
        // Row 4 (category 1) is turned off first, then "all" is turned on. "All" clears the row
        // choice, so all four sites end up shown.
        assertEquals("4321", applyCategories(activity, new int[] {4, 0}, new int[] {off, on}));
        // The open site list's switches follow the dialog result without reopening the screen.
        assertTrue(displaySwitch(sites, 2).isChecked());
    }

    @Test
    public void tutorialShownOnFirstVisitOnly() throws Exception {
        MainActivity activity = startMain();
        openSites(activity);
        View decor = activity.getWindow().getDecorView();
        // Clicking the button removes it from the window's view tree.
        decor.findViewById(R.id.imageButton1).performClick();
        assertNull(decor.findViewById(R.id.imageButton1));
        // The screen switches to list 0 and back, so the site list is opened a second time. The
        // button must still be absent then.
        activity.showList(0);
        openSites(activity);
        assertNull(decor.findViewById(R.id.imageButton1));
    }
}
