package com.raldetec.jindaomr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    private int ratioHeight = 0;
    private int ratioWidth = 0;

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setAspectRatio(int i, int i2) {
        if (i < 0 || i2 < 0) {
            throw new IllegalArgumentException("width or height can not be negative.");
        }
        this.ratioWidth = i;
        this.ratioHeight = i2;
        requestLayout();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        int size = View.MeasureSpec.getSize(i);
        int size2 = View.MeasureSpec.getSize(i2);
        // Fit the view inside the measured bounds while keeping the aspect ratio
        if (this.ratioWidth != 0 && this.ratioHeight != 0) {
            // Width limited: e.g. 1080x1920 with ratio 4:3 wants 2560 wide, so it becomes 1080x810
            // instead.
            if (size < ((size2 * this.ratioWidth) / this.ratioHeight)) {
                setMeasuredDimension(size, (size * this.ratioHeight) / this.ratioWidth);
                return;
            }
            // Otherwise height limited; integer division drops any remainder.
            setMeasuredDimension((size2 * this.ratioWidth) / this.ratioHeight, size2);
            return;
        }
        setMeasuredDimension(size, size2);
    }
}
