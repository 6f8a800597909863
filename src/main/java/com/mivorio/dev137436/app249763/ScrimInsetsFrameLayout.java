/*
 * Draws a scrim drawable over the window-inset strips of a FrameLayout, above its children.
 * fitSystemWindows stores the insets and turns drawing on when a scrim exists; draw then paints
 * four strips, top, bottom, left and right, with the one drawable. The drawable's callback is tied
 * to window attachment.
 */
package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect scratchBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback callback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, taking index 0 as the scrim; a null
        // TypedArray leaves scrim null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(a == null) {
            return;
        }

        this.scrim = a.getDrawable(0);
        a.recycle();
        // Drawing starts off; fitSystemWindows turns it back on once insets arrive and a scrim is
        // set.
        this.setWillNotDraw(true);
    }

    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim covers them.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if(this.insets != null && this.scrim != null) {
            int sc = canvas.save();
            // Moving by the scroll offset keeps the strips at the view's visible edges;
            // restoreToCount undoes the move.
            canvas.translate((float)this.getScrollX(), (float)this.getScrollY());
            this.scratchBounds.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.scratchBounds);
            this.scrim.draw(canvas);
            // With a 1920 px height and insets.bottom of 126, this strip covers y 1794 to 1920
            // across the full width.
            this.scratchBounds.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.scratchBounds);
            this.scrim.draw(canvas);
            // The side strips run only between the top and bottom strips, so the corners are
            // painted once.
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
        // Copied so later changes to the passed Rect do not alter the stored insets; returning
        // true marks the insets as consumed.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrim != null) {
            // The callback lets the drawable's own invalidations redraw this view; it is cleared
            // on detach so the drawable stops calling back into the view.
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
