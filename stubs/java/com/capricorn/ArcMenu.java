// Replacement for ArcMenu (com.capricorn, a share menu widget not served by any registry): a toggle button ("共有") that shows or hides a row of items.
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ArcMenu extends FrameLayout {
    private final LinearLayout items;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.HORIZONTAL);
        items.setGravity(Gravity.CENTER_VERTICAL);
        items.setVisibility(View.GONE);
        row.addView(items);

        Button toggle = new Button(context);
        toggle.setText("共有");
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!isExpanded());
            }
        });
        row.addView(toggle);

        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
    }

    /** Adds an item; clicking it runs the listener, then closes the menu. */
    public void addItem(View item, final OnClickListener listener) {
        item.setClickable(true);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                setExpanded(false);
            }
        });
        items.addView(item);
    }

    public boolean isExpanded() {
        return items.getVisibility() == View.VISIBLE;
    }

    private void setExpanded(boolean expanded) {
        items.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
