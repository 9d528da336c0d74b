/*
 * Subclass of the platform Switch with the two constructors needed to build it in code or from a
 * layout.
 */
package jp.lorvavo.nagisa.android.matome.woman.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * On/off switch of a site row.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
