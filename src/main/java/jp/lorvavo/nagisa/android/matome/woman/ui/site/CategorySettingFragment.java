/*
 * Shows a full-screen, untitled dialog in which the user sets each category, and an "all" header
 * row, to on or off or leaves it unset, then sends the result to the fragment that opened it.
 * Categories come from the database and are shown through CategorySettingAdapter under a header
 * row built from the same row layout. The header's radio group and the rows clear each other
 * through their listeners. The done button dismisses the dialog and calls deliverChoiceData, which
 * packs the checked and unchecked category ids and the all choice into an Intent. It then hands
 * that Intent to the target fragment's onActivityResult.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui.site;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Category;
import jp.lorvavo.nagisa.android.matome.woman.util.Constants;
import jp.lorvavo.nagisa.android.matome.woman.util.FontUtils;
import jp.lorvavo.nagisa.android.matome.woman.util.database.DatabaseManager;

public class CategorySettingFragment extends DialogFragment {

    /**
     * Created in onCreateDialog; deliverChoiceData reads from it, so it must run after the dialog
     * has been created.
     */
    private CategorySettingAdapter adapter;
    /**
     * Holds only the header row's choice; it is never added to the category list the adapter
     * shows.
     */
    private Category all;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.sitelist_category);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView description = (TextView) dialog.findViewById(R.id.sitelist_category_description);
        description.setText(R.string.sitelist_setting_description);

        Button done = (Button) dialog.findViewById(R.id.sitelist_category_done);
        Typeface typeface = FontUtils.loadFont(getActivity(), FontUtils.M_PLUS_MEDIUM);
        done.setTypeface(typeface);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing only closes the dialog; the choices are read from the adapter and the
                // all field, not from the views.
                dismiss();
                deliverChoiceData();
            }
        });

        ListView categoryList = (ListView) dialog.findViewById(R.id.sitelist_category_list);
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        List<Category> categories = manager.findCategories();

        // The header reuses the category row layout so the all row looks like the others. It is
        // added before setAdapter, which older platform versions require.
        View header = View.inflate(getActivity(), R.layout.item_sitelist_category, null);
        all = new Category();
        ((TextView)header.findViewById(R.id.item_sitelist_category_title)).setText(R.string.all);
        RadioGroup allGroup = (RadioGroup) header.findViewById(R.id.item_sitelist_category_radio);
        categoryList.addHeaderView(header);
        // allGroup is handed to the adapter so that a pick in any row can clear it.
        adapter = new CategorySettingAdapter(getActivity(), categories, allGroup, header);
        categoryList.setAdapter(adapter);
        allGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton on = (RadioButton) radioGroup.findViewById(R.id.item_sitelist_category_on);
                RadioButton off = (RadioButton) radioGroup.findViewById(R.id.item_sitelist_category_off);
                // Choosing on or off for all resets every category row to NONE. Clearing the
                // group, as a row pick does, leaves the rows alone.
                if (on.isChecked() || off.isChecked()) {
                    adapter.clearChoice();
                }

                // Maps the header's radio state onto all: on gives ON, off gives OFF, and nothing
                // checked gives NONE.
                if (on.isChecked()) {
                    all.setChoice(Category.Choice.ON);
                } else if (off.isChecked()) {
                    all.setChoice(Category.Choice.OFF);
                } else {
                    all.setChoice(Category.Choice.NONE);
                }
            }
        });

        return dialog;
    }

    /**
     * Must run after onCreateDialog, since it uses adapter and all, and needs a target fragment
     * set by the caller.
     */
    public void deliverChoiceData() {
        List<Category> checkedItems = adapter.getChoicedItems(true);
        List<Category> uncheckedItems = adapter.getChoicedItems(false);
        long[] checked = convertIdsFromList(checkedItems);
        long[] unchecked = convertIdsFromList(uncheckedItems);
        // The extras are put on the activity's own Intent object rather than a new one, so they
        // remain on it after this call.
        Intent intent = getActivity().getIntent();
        Category.Choice allChoice = all.getChoice();
        intent.putExtra(Constants.EXTRA_ALL, allChoice);
        if (checked != null) {
            intent.putExtra(Constants.EXTRA_CATEGORIES_CHECKED, checked);
        }

        if (unchecked != null) {
            intent.putExtra(Constants.EXTRA_CATEGORIES_UNCHECKED, unchecked);
        }
        // The result goes straight to the target fragment's onActivityResult with the request code
        // that fragment registered.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    /**
     * Copies ids in list order; e.g. categories with ids 4 and 9 give {4, 9}. An empty list gives
     * a zero-length array, so the result is never null.
     */
    private long[] convertIdsFromList(List<Category> categories) {
        long[] ids;
        if (categories.size() > 0) {
            ids = new long[categories.size()];
            int i = 0;
            for (Category category : categories) {
                ids[i] = category.getId();
                i++;
            }
        } else {
            ids = new long[0];
        }
        return ids;
    }
}
