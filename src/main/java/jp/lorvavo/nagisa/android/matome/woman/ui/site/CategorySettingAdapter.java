/*
 * Binds one list row per Category, each with a title and an on/off radio pair, and keeps each
 * Category's Choice in step with its row. It also keeps the rows exclusive with a separate "all"
 * radio group. getView writes the stored Choice into a reused row and installs a listener that
 * writes the user's picks back into the Category. Picking on or off in any row clears the all
 * group. clearChoice resets every category to NONE for the caller's all handler, and
 * getChoicedItems reads the result out when the dialog closes.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui.site;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Category;

public class CategorySettingAdapter extends ArrayAdapter<Category> {
    /**
     * This is the same list passed to the superclass, so iterating it here walks the same items
     * that getItem returns.
     */
    private List<Category> categories;
    private LayoutInflater inflater;
    private RadioGroup allGroup;
    private View header;

    public CategorySettingAdapter(Context context, List<Category> objects, RadioGroup allGroup, View header) {
        super(context, 0, objects);
        this.categories = objects;
        this.allGroup = allGroup;
        this.header = header;
        inflater = LayoutInflater.from(context);
    }

    public void clearChoice() {
        for (Category category : categories) {
            category.setChoice(Category.Choice.NONE);
        }
        // Redraws the rows. getView then calls clearCheck on each visible row, whose listener sees
        // nothing checked and so leaves the all group untouched.
        this.notifyDataSetChanged();
    }

    /**
     * Returns the categories whose Choice is ON when given true, or OFF when given false, in list
     * order. Categories left at NONE are in neither result; e.g. choices [ON, NONE, OFF] give one
     * item for true and one for false.
     */
    public List<Category> getChoicedItems(boolean isChecked) {
        Category.Choice target;
        if (isChecked) {
            target = Category.Choice.ON;
        } else {
            target = Category.Choice.OFF;
        }
        List<Category> items = new ArrayList<Category>();
        for (Category category : categories) {
            if (category.getChoice() == target) {
                items.add(category);
            }
        }
        return items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled: a row is inflated only when none is handed in, and its views are then
        // looked up once into a ViewHolder stored as the row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sitelist_category, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_sitelist_category_title);
            holder.radioGroup = (RadioGroup) convertView.findViewById(R.id.item_sitelist_category_radio);
            holder.radioOn = (RadioButton) convertView.findViewById(R.id.item_sitelist_category_on);
            holder.radioOff = (RadioButton) convertView.findViewById(R.id.item_sitelist_category_off);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Category category = getItem(position);
        holder.title.setText(category.getName());
        // A new listener replaces the previous one on every bind, capturing this position and
        // holder.
        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton on = (RadioButton) radioGroup.findViewById(R.id.item_sitelist_category_on);
                RadioButton off = (RadioButton) radioGroup.findViewById(R.id.item_sitelist_category_off);
                // Any on or off pick in a row clears the all group, so a per-category choice and
                // the all choice never stay set together.
                if (on.isChecked() || off.isChecked()) {
                    allGroup.clearCheck();
                }
                // 現在設定中の項目なら実行
                String tag = (String) holder.radioGroup.getTag();
                // The group's tag holds the position the row is bound to now. A mismatch means the
                // row was recycled and the captured position is stale, so nothing is written.
                if (tag.equals(String.valueOf(position))) {
                    if (on.isChecked()) {
                        getItem(position).setChoice(Category.Choice.ON);
                    } else if (off.isChecked()) {
                        getItem(position).setChoice(Category.Choice.OFF);
                    } else {
                        getItem(position).setChoice(Category.Choice.NONE);
                    }
                }
            }
        });
        // The tag is set after the listener, so the check and clearCheck calls below already see
        // the new position and write the same Choice back.
        holder.radioGroup.setTag(String.valueOf(position));
        Category.Choice choice = category.getChoice();
        // Restores the stored Choice in a recycled row; without this, a row would show the radio
        // state of whichever category used it before.
        switch (choice) {
            case NONE:
                holder.radioGroup.clearCheck();
                break;
            case ON:
                holder.radioGroup.check(R.id.item_sitelist_category_on);
                break;
            case OFF:
                holder.radioGroup.check(R.id.item_sitelist_category_off);
                break;
        }

        return convertView;
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView title;
        RadioGroup radioGroup;
        RadioButton radioOn;
        RadioButton radioOff;
    }
}
