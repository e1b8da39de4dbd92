package com.talletor.slideshowmaker.MovieMaker.Picker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout as tall as it is wide, for the picker's thumbnail grid. */
public class CustomSquareFrameLayout extends FrameLayout {

    public CustomSquareFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height too, so the height always matches the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
