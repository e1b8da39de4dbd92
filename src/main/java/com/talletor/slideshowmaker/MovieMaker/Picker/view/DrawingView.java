/*
 * Draws an outlined rectangle over the view when highlighting is on, in the theme's primary color
 * with a 2 dp stroke. setHighlight stores the flag and the rectangle, and onDraw reads them on the
 * next draw.
 */
package com.talletor.slideshowmaker.MovieMaker.Picker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talletor.slideshowmaker.MovieMaker.Picker.util.DimensionUtils;

import me.zhanghai.android.materialprogressbar.R;

public class DrawingView extends View {
    private Rect highlightRect;
    private boolean highlighted = false;
    private Paint paint;

    public DrawingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorPrimary attribute; with resolveRefs true, typedValue.data
        // holds the final color value used for the paint.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        this.paint = new Paint();
        this.paint.setColor(typedValue.data);
        this.paint.setStyle(Paint.Style.STROKE);
        // The 2 dp stroke width is converted to pixels for the current screen density.
        this.paint.setStrokeWidth(DimensionUtils.dpToPx(context, 2));
    }

    /**
     * Does not call invalidate, so the new highlight appears only when the caller or the system
     * next redraws the view.
     */
    public final void setHighlight(boolean highlighted, Rect rect) {
        this.highlighted = highlighted;
        this.highlightRect = rect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // highlightRect must be non-null whenever highlighted is true, or drawing throws.
        if (this.highlighted) {
            canvas.drawRect(this.highlightRect.left, this.highlightRect.top, this.highlightRect.right, this.highlightRect.bottom, this.paint);
        }
    }
}
