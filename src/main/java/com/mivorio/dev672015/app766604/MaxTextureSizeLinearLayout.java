package com.mivorio.dev672015.app766604;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout container from which the maximum bitmap dimensions of a hardware-accelerated canvas are recorded.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout with no background skips onDraw, so drawing is enabled here to reach it.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When drawn for the first time, determine the maximum bitmap size of the display canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            //  Save the maximum texture dimensions globally
            TextureLimits.maximumWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maximumHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is turned off after the first pass, so the limits are recorded at most once.
        setWillNotDraw(true);
    }
}
