/*
 * A RecyclerView that gives up its adapter each time it is detached from the window; its three
 * constructors only pass their arguments to the matching RecyclerView constructors.
 */
package com.mivorio.dev335074.app379109;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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

    /**
     * Passing true to swapAdapter also removes and recycles the item views already laid out, so
     * none of the old adapter's views stay attached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaches the adapter when the view is removed from its window.
        swapAdapter(null, true);
    }

}
