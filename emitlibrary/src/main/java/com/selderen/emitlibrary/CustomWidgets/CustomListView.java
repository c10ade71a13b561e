package com.selderen.emitlibrary.CustomWidgets;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that claims a gesture from its children once the finger has moved more than the
 * threshold mainly vertically.
 */
public class CustomListView extends ListView {

    boolean firstTime = true;

    Point initialTouchPoint = new Point(0,0);

    /**
     * Distance in pixels the finger must travel from the down point before the direction is
     * judged.
     */
    int FINGER_MOVE_THRESHOLD = 20;

// declare directions

    int MOVE_DIRECTION_NONE = -1;

    int MOVE_DIRECTION_UP = 0;

    int MOVE_DIRECTION_DOWN = 1;

    int MOVE_DIRECTION_LEFT = 2;

    int MOVE_DIRECTION_RIGHT = 3;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        Point currentTouchPoint = new Point((int)ev.getX(), (int)ev.getY());

        // Returning true here, on a mostly vertical move past the threshold, makes the list take
        // the gesture and its children get a cancel.
        if (action == MotionEvent.ACTION_DOWN) {
            // first finger down here
            initialTouchPoint = currentTouchPoint;
        }
        else if (action == MotionEvent.ACTION_UP) {
            // Finger up here
            initialTouchPoint = new Point(0,0);
        }
        else {
            // first finger still down/moving here
            if (getDistance(initialTouchPoint, currentTouchPoint) > FINGER_MOVE_THRESHOLD) {
                int touchMoveDirection = getDirection(initialTouchPoint, currentTouchPoint);
                if (touchMoveDirection == MOVE_DIRECTION_UP || touchMoveDirection == MOVE_DIRECTION_DOWN) {
                    //gesture is vertical enough
                    return true;
                }
            }
        }
        return false;
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // first move of a gesture
        if (firstTime && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            firstTime = false;
        }

        // reset
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            firstTime = true;
        }

        // The result of super is ignored and true is always returned, so this view keeps every
        // event of the gesture.
        super.onTouchEvent(event);

        // handle the event
        return true;
    }

    /**
     * Calculates the Euclidean distance between two points (in pixels)
     */
    private double getDistance(Point p1, Point p2) {
        double x1 = p1.x;

        double y1 = p1.y;

        double x2 = p2.x;

        double y2 = p2.y;

        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Determines if the start and end points were generally up, down, left, or right
     * of each other in the touchmove
     *
     * @return one of the 4 directions
     */
    private int getDirection(Point start, Point end) {
        int direction = MOVE_DIRECTION_NONE;

        double x1 = start.x;
        double y1 = start.y;

        double x2 = end.x;
        double y2 = end.y;

        // Ties, where the horizontal and vertical offsets are equal, count as vertical, so a 45
        // degree move is intercepted.
        if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
            if (x2 > x1) {
                direction = MOVE_DIRECTION_RIGHT;
            } else {
                direction = MOVE_DIRECTION_LEFT;
            }
        } else {
            // Screen y grows downward, so a larger end y means the finger moved down.
            if (y2 > y1) {
                direction = MOVE_DIRECTION_DOWN;
            } else {
                direction = MOVE_DIRECTION_UP;
            }
        }

        return direction;
    }

}
