package com.selderen.emitlibrary.CustomWidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells its listener when its drop-down opens and when it closes, so callers can
 * change its look with the state.
 */
public class CustomSpinner extends Spinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();
        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener listener;
    /**
     * This makes sure a close is reported only after an open, not on every focus gain.
     */
    private boolean isOpen = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        listener = onSpinnerEventsListener;
    }

    /**
     * A click opens the drop-down.
     */
    @Override
    public boolean performClick() {
        // The flag is set and the listener told before the base class shows the drop-down.
        isOpen = true;
        if (listener != null) {
            listener.onSpinnerOpened();
        }
        return super.performClick();
    }

    /**
     * The window gets its focus back once the drop-down has closed, whether an item was picked or
     * not.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The base class handles the focus change first.
        super.onWindowFocusChanged(hasWindowFocus);
        if (isOpen && hasWindowFocus) {
            // The flag is cleared before the callback, so a later focus gain reports no second
            // close.
            isOpen = false;
            if (listener != null) {
                listener.onSpinnerClosed();
            }
        }
    }
}
