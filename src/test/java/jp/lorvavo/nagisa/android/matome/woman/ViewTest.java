/*
 * Checks two custom views created on the Robolectric application. RomlyTextView inserts break
 * points between characters in wrap mode. RigidWebView passes an image URL to its listener only
 * when the long-pressed hit is an image.
 */
package jp.lorvavo.nagisa.android.matome.woman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView.HitTestResult;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.matome.woman.view.RigidWebView;
import jp.lorvavo.nagisa.android.matome.woman.view.RomlyTextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class ViewTest extends AppTestCase {

    @Test
    public void romlyTextViewWrapModeBreaksBetweenCharacters() {
        RomlyTextView title = new RomlyTextView(RuntimeEnvironment.getApplication());
        title.setText("abc");
        assertEquals("abc", title.getText().toString());
        title.enableWrapTextMode();
        // Wrap mode puts U+200B zero-width spaces between the characters, so a line may break
        // anywhere. "abc" becomes a, ZWSP, b, ZWSP, c.
        assertEquals("a\u200Bb\u200Bc", title.getText().toString());
        // Text set after enableWrapTextMode is still split, so the mode stays on.
        title.setText("a\uD83D\uDE00");
        // The emoji's two surrogate chars stay together, with no space placed inside the pair.
        assertEquals("a\u200B\uD83D\uDE00", title.getText().toString());
    }

    @Test
    public void rigidWebViewReportsLongPressedImagesOnly() {
        RigidWebView web = new RigidWebView(RuntimeEnvironment.getApplication());
        List<String> images = new ArrayList<>();
        web.setOnImageLongClickListener(images::add);
        String image = "http://a/b.png";
        // called by WebView's (Chromium) provider on a long press
        View.OnLongClickListener longPress = shadowOf(web).getOnLongClickListener();
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, image));
        // A link hit returns false and reaches no listener, so images stays empty here.
        assertFalse(longPress.onLongClick(web));
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, image));
        assertTrue(longPress.onLongClick(web));
        // Only the IMAGE_TYPE press delivered its URL, exactly once.
        assertEquals(List.of(image), images);
    }
}
