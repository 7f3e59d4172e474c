/*
 * Stores a width/height ratio and, at measure time, turns the parent's offered size into the
 * largest exact size of that ratio that fits, before handing it on to FrameLayout.
 */
package com.altetia.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps the width/height ratio it is given, shrinking one side to fit.
 */
public class AdaptiveFrameLayout extends FrameLayout {
    /**
     * -1 means no ratio has been set yet, and onMeasure then passes the specs through untouched.
     */
    private double aspectRatio = -1.0;

    public AdaptiveFrameLayout(Context context) {
        super(context);
    }

    public AdaptiveFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        // Zero, negative, infinite and NaN ratios are ignored, so the previous ratio stays in
        // force.
        if (ratio <= 0 || Double.isInfinite(ratio) || Double.isNaN(ratio)) {
            return;
        }
        // Only a changed ratio triggers a new layout pass.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // A size of 0, as an unspecified spec gives, skips the fitting.
            if (width > 0 && height > 0) {
                // Example with ratio 16/9 in 1080x1920: 1080 is not above 1920*1.78, so height
                // becomes (int)(1080/1.78+0.5) = 608. With 4/3 in 1920x1080: 1920 > 1440, so width
                // becomes 1440. Adding 0.5 rounds to the nearest pixel.
                if (width > height * aspectRatio) {
                    width = (int) (height * aspectRatio + 0.5);
                } else {
                    height = (int) (width / aspectRatio + 0.5);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
