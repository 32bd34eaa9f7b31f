/*
 * A LinearLayout that stores the canvas's maximum bitmap width and height in TextureLimits during
 * a draw, then turns drawing off again.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
                                      int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Needed so that onDraw runs and can read the max texture size properties
        setWillNotDraw(false);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The limits are read only on API 14 or later and only on a hardware canvas; otherwise
        // TextureLimits is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Turning drawing off again lets later frames skip this onDraw once the limits are
        // recorded.
        setWillNotDraw(true);
    }

}
