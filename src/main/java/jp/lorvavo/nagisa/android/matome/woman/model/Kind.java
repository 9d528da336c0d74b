/*
 * Which list an entry screen shows; MainActivity maps left-menu positions onto these values by
 * ordinal.
 */
package jp.lorvavo.nagisa.android.matome.woman.model;

/**
 * Kind of entry list: new, daily, weekly and monthly rankings, history, favorites and search.
 */
public enum Kind {
    NEW,
    DAY,
    WEEK,
    MONTH,
    HISTORY,
    FAVORITE,
    SEARCH
}
