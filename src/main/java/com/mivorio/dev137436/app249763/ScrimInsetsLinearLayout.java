/*
 * A LinearLayout that paints a scrim drawable over its window-inset areas after drawing its
 * children. fitSystemWindows keeps a copy of the insets and enables drawing when a scrim is set;
 * draw fills the top, bottom, left and right strips with that one drawable. The scrim is tied to
 * this view as its callback only while the view is attached.
 */
package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect scratchBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback callback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, with index 0 read as the scrim; a null
        // TypedArray leaves scrim null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(a == null) {
            return;
        }

        this.scrim = a.getDrawable(0);
        a.recycle();
        // Drawing is off until fitSystemWindows runs and finds a scrim.
        this.setWillNotDraw(true);
    }

    public void draw(Canvas canvas) {
        // Super draws the children first, so the strips land on top of them.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if(this.insets != null && this.scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges while content
            // scrolls; restoreToCount reverts it.
            canvas.translate((float)this.getScrollX(), (float)this.getScrollY());
            this.scratchBounds.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.scratchBounds);
            this.scrim.draw(canvas);
            // Example: height 1920 and insets.bottom 126 give a bottom strip from y 1794 to 1920,
            // full width.
            this.scratchBounds.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.scratchBounds);
            this.scrim.draw(canvas);
            // Left and right strips span only between the top and bottom strips, so no corner is
            // drawn twice.
            this.scratchBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrim.setBounds(this.scratchBounds);
            this.scrim.draw(canvas);
            this.scratchBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrim.setBounds(this.scratchBounds);
            this.scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied rather than kept by reference; returning true reports them
        // consumed.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrim == null);
        // Schedules a redraw for the next animation frame so the scrim follows the new insets.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrim != null) {
            // Registers this view as the drawable's callback while attached and clears it on
            // detach.
            this.scrim.setCallback(this);
        }

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrim != null) {
            this.scrim.setCallback((Drawable.Callback)null);
        }

    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.callback = callback;
    }

    public interface OnInsetsCallback {
    }
}
