/*
 * Shared string keys: intent extra names for category selections and an "all" flag, plus the
 * shared-preferences file name and the keys stored in it for first load, four tutorial flags and a
 * height value.
 */
package jp.lorvavo.nagisa.android.matome.woman.util;

public interface Constants {

	public static final String EXTRA_CATEGORIES_CHECKED = "categories_true";
	public static final String EXTRA_CATEGORIES_UNCHECKED = "categories_false";
	public static final String EXTRA_ALL = "all";
	public static final String PREFERENCE_NAME = "preference";
	public static final String PREF_KEY_IS_FIRST_LOAD = "is_first_load";
	public static final String PREF_KEY_TUTORIAL_ENTRY_TO_LIST = "tutorial_entry_to_list";
	public static final String PREF_KEY_TUTORIAL_LIST_TO_ENTRY = "tutorial_list_to_entry";
	public static final String PREF_KEY_TUTORIAL_LIST_TO_MENU = "tutorial_list_to_menu";
	public static final String PREF_KEY_TUTORIAL_BLOG_LIST = "tutorial_blog_list";
	public static final String PREF_KEY_HEIGHT = "height";
}
