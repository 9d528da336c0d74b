// Stand-in for PopAd (the app maker's own ad library, not to be had here): shows no ad, only logs.
package jp.lorvavo.nagisa.popad;

import android.app.Activity;
import android.util.Log;

public final class PopAd {
    private PopAd() {
    }

    public static void show(Activity activity, String spot) {
        Log.i("PopAd", "ad spot \"" + spot + "\" requested; no ad shown (stand-in)");
    }
}
