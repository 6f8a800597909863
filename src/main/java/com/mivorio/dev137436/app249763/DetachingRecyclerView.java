/*
 * Extends RecyclerView so that leaving the window also drops its adapter. The three constructors
 * only pass their arguments to the matching RecyclerView constructors.
 */
package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that releases its adapter when detached from the window
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing a null adapter with true removes the current adapter and recycles the views it
        // had shown, so an adapter must be set again if the view is reattached.
        swapAdapter(null, true);
    }

}
