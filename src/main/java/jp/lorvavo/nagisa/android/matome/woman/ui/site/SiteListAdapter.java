/*
 * Binds each Site to a row showing its title, formatted categories and a switch for whether it is
 * displayed, with alternating background colors. Toggling a switch updates the Site's display flag
 * in memory and reports the Site to a single registered listener, which the caller uses to persist
 * the change. Rows are recycled through a ViewHolder, and the switch's tag marks which position
 * the row currently shows so that stale callbacks are ignored.
 */
package jp.lorvavo.nagisa.android.matome.woman.ui.site;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.R;
import jp.lorvavo.nagisa.android.matome.woman.model.Site;
import jp.lorvavo.nagisa.android.matome.woman.view.Switch;

public class SiteListAdapter extends ArrayAdapter<Site> {
    private LayoutInflater inflater;
    private OnCheckedChangedListener listener;
    /**
     * This is the same list handed to the superclass, so getItems reflects clear and add calls
     * made on the adapter.
     */
    private List<Site> items;

    public SiteListAdapter(Context context,
                           List<Site> objects) {
        super(context, 0, objects);
        this.items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<Site> getItems() {
        return items;
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_blogs, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_blog_title);
            holder.category = (TextView) convertView.findViewById(R.id.item_blog_category);
            holder.aSwitch = (Switch) convertView.findViewById(R.id.item_blog_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // リストの奇数を見分けやすく
        if (position % 2 == 0) {
            convertView.setBackgroundColor(getContext().getResources().getColor
                                                   (R.color.list_first_background));
        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor
                                                   (R.color.list_second_background));
        }

        final Site item = getItem(position);
        holder.title.setText(item.getTitle());
        holder.category.setText(item.getFormattedCategories());
        // 表示管理
        holder.aSwitch.setOnCheckedChangeListener(null);
        holder.aSwitch.setChecked(item.isDisplay());
        holder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // 現在設定中の項目なら実行
                if (String.valueOf(position).equals(holder.aSwitch.getTag())) {
                    // Only the Site object changes here; storing it is left to the listener, and
                    // nothing further happens when no listener is set.
                    item.setDisplay(isChecked);
                    if (listener != null) {
                        listener.onChanged(item);
                    }
                }
            }
        });
        // The tag is set after the listener; a later user toggle compares it with the captured
        // position.
        holder.aSwitch.setTag(String.valueOf(position));

        return convertView;
    }

    static class ViewHolder {
        TextView title;
        TextView category;
        Switch aSwitch;
    }

    /**
     * Called once per user toggle, after the Site's display flag has been updated.
     */
    public interface OnCheckedChangedListener {
        void onChanged(Site site);
    }
}
