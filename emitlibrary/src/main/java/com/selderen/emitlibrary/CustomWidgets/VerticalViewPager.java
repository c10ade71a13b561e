package com.selderen.emitlibrary.CustomWidgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose pages lie one below the other and are swiped up and down. The pager still
 * scrolls sideways inside: each page is moved from its place to the right into its place below,
 * and a touch's x and y are swapped before the pager reads it.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The children get the touch as it was.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }

    /**
     * Scrolls smoothly to the page that starts y pixels from the top, once the pager has a size;
     * x and the velocity are those of a sideways pager and are not needed.
     */
    public void smoothScrollTo(int x, int y, int velocity) {
        if (getHeight() > 0) {
            setCurrentItem(Math.round((float) y / getHeight()), true);
        }
    }
}
