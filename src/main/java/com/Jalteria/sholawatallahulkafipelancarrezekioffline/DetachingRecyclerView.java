/*
 * Extends RecyclerView so that, once the view leaves its window, it drops its adapter, letting the
 * adapter and its item views go. The constructors only pass their arguments on to RecyclerView.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView subclass that will detach its adapter on detaching from window.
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super so the base teardown finishes first; true removes and recycles the
        // current item views rather than keeping them.
        swapAdapter(null, true);
    }
}
