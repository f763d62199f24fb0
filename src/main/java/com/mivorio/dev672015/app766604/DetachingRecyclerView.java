package com.mivorio.dev672015.app766604;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This is a RecyclerView that will unset its adapter when the view is detached from its window.
 */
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
        // Passing null with removeAndRecycleExistingViews set drops the adapter and recycles the
        // existing views, so the adapter stops referencing this view after detach.
        swapAdapter(null, true);
    }
}
