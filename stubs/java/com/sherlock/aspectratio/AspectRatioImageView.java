/*
 * Stand-in for com.sherlock.aspectratio.AspectRatioImageView, a third-party view that no package
 * registry serves. It is written from its callers (EditScreenshotActivity and the layout
 * jalvibex_activity_edit_screenshot) and has only the members they use: the constructor layout
 * inflation calls and setWidthHeightRatio.
 */
package com.sherlock.aspectratio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps a width/height ratio: it takes the largest size with that ratio that
 * fits the bounds its parent gives. With no ratio set it measures as a plain ImageView.
 */
public class AspectRatioImageView extends ImageView {
    private float widthHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For example 1080x1920 is 0.5625.
     */
    public void setWidthHeightRatio(float ratio) {
        widthHeightRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (widthHeightRatio <= 0) {
            return;
        }

        // Without a bound from the parent, the size that ImageView measured is the bound.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getMeasuredHeight() : MeasureSpec.getSize(heightMeasureSpec);

        int width = maxWidth;
        int height = Math.round(width / widthHeightRatio);
        if (height > maxHeight) {
            height = maxHeight;
            width = Math.round(height * widthHeightRatio);
        }

        setMeasuredDimension(width, height);
    }
}
