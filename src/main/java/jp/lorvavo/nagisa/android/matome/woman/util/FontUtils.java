/*
 * Loads typefaces from app assets and caches each one by its asset path, so later requests for the
 * same path reuse the first Typeface instead of reading the font file again.
 */
package jp.lorvavo.nagisa.android.matome.woman.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {
	public static final String M_PLUS_REGULAR = "fonts/mplus-1c-regular.ttf";
	public static final String M_PLUS_MEDIUM = "fonts/mplus-1c-medium.ttf";
	
	private static Map<String, Typeface> fontMap = new HashMap<String, Typeface>();

	public static Typeface loadFont(Context context, String path) {
		Typeface font = null;
		if(fontMap.containsKey(path)) {
			font = fontMap.get(path);
		} else {
			font = Typeface.createFromAsset(context.getAssets(), path);
			fontMap.put(path, font);
		}
		return font;
	}
}
