/*
 * Draws text in the app's M+ font and, once wrap text mode is on, inserts a zero-width space
 * between characters so a line can break anywhere. The font is applied in every constructor except
 * in the layout editor. setText does the insertion on every later set, so text set after
 * enableWrapTextMode is processed too.
 */
package jp.lorvavo.nagisa.android.matome.woman.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.lorvavo.nagisa.android.matome.woman.util.FontUtils;

/**
 * TextView in the app's font. In wrap text mode a long text may break between any two characters,
 * as Japanese text needs, instead of only at spaces.
 */
public class RomlyTextView extends TextView {

    /** Zero-width space, a break opportunity that is not drawn */
    private static final char ZERO_WIDTH_SPACE = '\u200B';

    /** 折り返しモードかどうか */
    private boolean wrapTextMode;

    public RomlyTextView(Context context) {
        super(context);
        init(context);
    }

    public RomlyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RomlyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // isInEditMode is true in the layout editor, where the font file is not loaded.
        if (!isInEditMode()) {
            setTypeface(FontUtils.loadFont(context, FontUtils.M_PLUS_REGULAR));
        }
    }

    /**
     * Turns on wrap text mode, for the current text and any text set later.
     */
    public void enableWrapTextMode() {
        if (!wrapTextMode) {
            wrapTextMode = true;
            // Setting the current text again sends it through setText below, so text already shown
            // gets its break points.
            setText(getText());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor calls this before wrapTextMode is set, while it is still false.
        if (wrapTextMode && text != null && text.length() > 1) {
            // At most one space is added per character, so twice the length always fits without
            // growing.
            StringBuilder builder = new StringBuilder(text.length() * 2);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Never split a surrogate pair (e.g. an emoji).
                if (i > 0 && !Character.isLowSurrogate(c)) {
                    builder.append(ZERO_WIDTH_SPACE);
                }
                builder.append(c);
            }
            text = builder;
        }
        super.setText(text, type);
    }
}
