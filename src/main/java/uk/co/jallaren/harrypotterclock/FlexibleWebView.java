/*
 * A WebView that can draw its content turned a quarter turn. setOrientation picks the mode:
 * landscape (the default) rotates, and any other value draws normally.
 */
package uk.co.jallaren.harrypotterclock;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FlexibleWebView extends WebView {


    private boolean topDown = true;

    public FlexibleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void draw(Canvas canvas) {
        if (topDown) {
            canvas.save();
            // Shifting right by the height before turning 90 degrees keeps the content on screen.
            // Point (x, y) lands at (height − y, x), so the origin ends up at (height, 0).
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
            canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        }
        super.draw(canvas);
        if (topDown) {
            canvas.restore();
        }
    }

    public void setOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topDown = true;
        } else {
            topDown = false;
        }
    }
}
