/*
 * Text view that loads its typeface from the asset file font.ttf each time it is built in code.
 */
package jp.lorvavo.nagisa.android.matome.woman.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class CustomFontTextView extends TextView {
	public CustomFontTextView(Context context) {
		super(context);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "font.ttf"));
	}
}
