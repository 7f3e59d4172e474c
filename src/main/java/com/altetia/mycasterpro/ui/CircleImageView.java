/*
 * Turns each bitmap given to setImageBitmap into a circular RoundedBitmapDrawable; images set by
 * drawable or by resource go through unchanged and are shown unrounded.
 */
package com.altetia.mycasterpro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows its bitmap cropped to a circle (account photos).
 */
public class CircleImageView extends AppCompatImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap clears the view instead of building a drawable.
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // Circular mode rounds to half the shorter side, so a non-square bitmap is shown as a
        // circle whose diameter is that side.
        drawable.setCircular(true);
        setImageDrawable(drawable);
    }
}
