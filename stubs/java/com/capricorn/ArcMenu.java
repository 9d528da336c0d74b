// Replacement for ArcMenu (com.capricorn, a share menu widget not served by any registry): a toggle button ("共有")
// that opens its items one under another in a popup above it, over the content, and closes them again.
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class ArcMenu extends FrameLayout {
    private final LinearLayout items;
    private final PopupWindow popup;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        // Items are stacked in a vertical list in a popup here, unlike the library's ArcMenu,
        // which spreads them along an arc around its control.
        popup = new PopupWindow(items, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        final Button toggle = new Button(context);
        toggle.setText("共有");
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    // Right-aligned with the toggle, its bottom on the toggle's top.
                    items.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    popup.showAsDropDown(toggle, toggle.getWidth() - items.getMeasuredWidth(),
                            -(toggle.getHeight() + items.getMeasuredHeight()));
                }
            }
        });
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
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
                popup.dismiss();
            }
        });
        items.addView(item);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is a window of its own: it leaves with the page that holds the menu.
        popup.dismiss();
        super.onDetachedFromWindow();
    }
}
