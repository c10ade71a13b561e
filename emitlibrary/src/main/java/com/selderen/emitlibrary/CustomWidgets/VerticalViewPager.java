package com.selderen.emitlibrary.CustomWidgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
        // The pager still scrolls sideways inside, so edge glows would be drawn at the sides.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // For the page at position 1, the shifts are -width and +height: it leaves its
                // place to the right and lands one page below.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // The values are scaled, not only swapped, so each range fits the other axis. On a 400x800
        // view, the touch (100, 400) becomes (200, 200). The event is changed in place and
        // returned.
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
        // Unlike onInterceptTouchEvent, this does not swap the event back afterwards.
        return super.onTouchEvent(swapXY(event));
    }

    /**
     * Whether a child under the finger scrolls up or down by itself, so that the pager leaves it the
     * drag. The pager asks about itself with x and y swapped and dy as its dx; the children are asked
     * as they lie.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        // The pager's swapped x and y are turned back into real ones with the same scaling as
        // swapXY.
        return childCanScroll(v, checkV, dy, Math.round((float) y / getHeight() * getWidth()),
                Math.round((float) x / getWidth() * getHeight()));
    }

    private boolean childCanScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrolledX = x + v.getScrollX();
            int scrolledY = y + v.getScrollY();
            // Children are tried from last to first, so the topmost one under the finger is asked
            // first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (scrolledX >= child.getLeft() && scrolledX < child.getRight()
                        && scrolledY >= child.getTop() && scrolledY < child.getBottom()
                        && childCanScroll(child, true, dy, scrolledX - child.getLeft(), scrolledY - child.getTop())) {
                    return true;
                }
            }
        }
        // A positive dy, a finger moving down, asks whether v can still scroll up.
        return checkV && v.canScrollVertically(-dy);
    }

    /**
     * Scrolls smoothly to the page that starts y pixels from the top, once the pager has a size;
     * x and the velocity are those of a sideways pager and are not needed.
     */
    public void smoothScrollTo(int x, int y, int velocity) {
        if (getHeight() > 0) {
            // Rounding gives the nearest page: y 1300 on a pager 800 high gives 1.625, so page 2.
            // The height check avoids dividing by zero.
            setCurrentItem(Math.round((float) y / getHeight()), true);
        }
    }
}
