/*
 * STAND-IN: the wearable support library's WearableRecyclerView, which no registry reached here
 * serves. The watch uses only what RecyclerView itself has (setLayoutManager, setAdapter,
 * scrollToPosition); the curve of its lists comes from CustomCurvedLayoutManager.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Lacks the library class's own methods.
 */
public class WearableRecyclerView extends RecyclerView {

    public WearableRecyclerView(Context context) {
        super(context);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
