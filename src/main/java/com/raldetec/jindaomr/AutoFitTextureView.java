/*
 * A TextureView that, once it has a width:height ratio, shrinks its measured size to the largest
 * box of that ratio that fits in the offered space; without a ratio it takes the full offered
 * size.
 */
package com.raldetec.jindaomr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    /**
     * A value of 0 in either ratio field turns fitting off.
     */
    private int ratioHeight = 0;
    private int ratioWidth = 0;

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("width or height can not be negative.");
        }
        this.ratioWidth = width;
        this.ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Fit the view inside the measured bounds while keeping the aspect ratio
        if (this.ratioWidth != 0 && this.ratioHeight != 0) {
            // Example: offered 1080x1920 with ratio 3:4: 1920*3/4 = 1440 exceeds 1080, so the size
            // is 1080 x 1080*4/3 = 1440. Integer division rounds down.
            if (width < ((height * this.ratioWidth) / this.ratioHeight)) {
                setMeasuredDimension(width, (width * this.ratioHeight) / this.ratioWidth);
                return;
            }
            setMeasuredDimension((height * this.ratioWidth) / this.ratioHeight, height);
            return;
        }
        setMeasuredDimension(width, height);
    }
}
