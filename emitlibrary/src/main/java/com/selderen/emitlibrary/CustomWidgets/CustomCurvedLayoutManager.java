package com.selderen.emitlibrary.CustomWidgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical list layout for a round screen: each row is moved right by as much as the circle's
 * edge is in from the side at that height, so the rows follow the curve of the screen.
 */
public class CustomCurvedLayoutManager extends LinearLayoutManager {

    public CustomCurvedLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Children added by this layout pass get their shift only here, after the base class has
        // placed them.
        super.onLayoutChildren(recycler, state);
        curveChildren();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every child still on screen moves with the scroll, so all of them are shifted again
        // after each one.
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        curveChildren();
        return scrolled;
    }

    private void curveChildren() {
        float radius = getHeight() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float centre = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
            // The clamp keeps the square root's argument at zero or above for rows whose centre is
            // off screen. With height 400 and centre 100, fromMiddle is 100 and the shift is 200 -
            // 173.2 = 26.8.
            float fromMiddle = Math.min(radius, Math.abs(centre - radius));
            child.setTranslationX(radius - (float) Math.sqrt(radius * radius - fromMiddle * fromMiddle));
        }
    }
}
