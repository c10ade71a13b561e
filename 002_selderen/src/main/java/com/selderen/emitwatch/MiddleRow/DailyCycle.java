/*
 * Shows a window that repeats daily, taken from an event. The event's time of day is moved onto
 * today, and the fragment counts down either to the window's end (sun drawable, "ends in") or to
 * its next start (moon drawable, "starts in"). The event arrives as Gson JSON in the fragment
 * arguments and is read back in onCreate. Each time the view is created, cycleTimer picks the
 * state, sets an alarm through the host and starts a one-second CycleCountDown registered with the
 * host. When that finishes, a 30-second TransitionCountDown runs and then asks the host to change
 * the second row's mode.
 */
package com.selderen.emitwatch.MiddleRow;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DailyCycle extends Fragment {
    private TextView topTextView, middleTextView, bottomTextView;
    EmitEvent event;

    private FragmentInterface mListener;
    private ImageView countdownState;

    private CountDownTimer countDownTimer;
    TransitionCountDown transitionCountDown;

    /**
     * Set by cycleTimer and read again by CycleCountDown.onFinish to choose the ended or started
     * text, so both see the same state.
     */
    private boolean hasDayStarted = false;

    public DailyCycle() {
    }

    /**
     * Stores the event as JSON under the "event" key so onCreate can rebuild it. cycleTimer needs
     * that event, so the fragment has to be created here rather than through the bare constructor.
     */
    public static DailyCycle newInstance(EmitEvent event) {
        DailyCycle fragment = new DailyCycle();
        Bundle args = new Bundle();
        String targetEvent = new Gson().toJson(event);
        args.putString("event", targetEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String json = getArguments().getString("event");
            event = new Gson().fromJson(json, EmitEvent.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.middle_countdown, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {
        // The views are looked up before cycleTimer runs, because it writes to topTextView and
        // countdownState at once and its timer writes to the other two.
        topTextView = (TextView) parentView.findViewById(R.id.topTextView);
        middleTextView = (TextView) parentView.findViewById(R.id.middleTextView);
        bottomTextView = (TextView) parentView.findViewById(R.id.bottomTextView);
        countdownState = (ImageView) parentView.findViewById(R.id.image_countdown_state);

        cycleTimer();
    }

    @Override
    public void onPause() {
        // Timers are cancelled, also before their first tick, and unregistered on pause, and
        // rebuilt by cycleTimer when the view is created again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            mListener.unregisterCountDownTimer(countDownTimer);
            countDownTimer = null;
        }

        if (transitionCountDown != null) {
            transitionCountDown.cancel();
            mListener.unregisterCountDownTimer(transitionCountDown);
            transitionCountDown = null;
        }

        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Alarms and timer registration all go through the host, so attaching to a context that is
        // not a FragmentInterface throws.
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void cycleTimer() {
        // The P and S are removed and the rest is parsed as whole seconds: "P3600S" becomes 3600,
        // or 3,600,000 ms. Any other character left in the string makes parseLong throw.
        String targetTime = event.getDuration()
                .replace("P", "")
                .replace("S", "");
        long duration = Long.parseLong(targetTime) * 1000;

        long dtStart = event.getDtStart();
        DateTime now = new DateTime();
        DateTime eventStart = new DateTime(dtStart, DateTimeZone.getDefault());

        // Keeps the event's time of day but puts it on today's date, so the window is treated as
        // repeating every day.
        DateTime targetStart = eventStart.withDate(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth());
        DateTime targetEnd = targetStart.plus(duration);
        boolean isEndNextDay = false;

        // Only the day of month is compared: a window that starts at 22:00 and lasts 8 hours ends
        // at 06:00 on the next day, so it counts as ending next day.
        if (targetStart.getDayOfMonth() != targetEnd.getDayOfMonth())
            isEndNextDay = true;

        long nowMillis = now.getMillis();
        long startMillis = targetStart.getMillis();
        long endMillis = targetEnd.getMillis();
        // Stays 0, and hasDayStarted keeps its last value, if no branch below matches.
        long countdownMillis = 0;

        if (isEndNextDay) {
            // Today's end time for a window that began yesterday; for 22:00 plus 8 hours this is
            // 06:00 today.
            long forwardStartMillis = targetEnd.minusDays(1).getMillis();
            // For the 22:00 to 06:00 window: at 23:00 it is running with 7 hours left; at 03:00
            // yesterday's window is still running, with 3 hours to 06:00; at 12:00 it is waiting,
            // with 10 hours to 22:00.
            if (nowMillis >= startMillis && nowMillis <= endMillis) {
                hasDayStarted = true;
                countdownMillis = endMillis - nowMillis;
            }
            else if (nowMillis <= startMillis && nowMillis <= forwardStartMillis) {
                hasDayStarted = true;
                countdownMillis = forwardStartMillis - nowMillis;
            }
            else if(nowMillis >= forwardStartMillis && nowMillis <= startMillis) {
                hasDayStarted = false;
                countdownMillis = startMillis - nowMillis;
            }
        }
        else {
            // For an 08:00 to 18:00 window: at 12:00 it ends in 6 hours, at 20:00 it starts in 12
            // hours at tomorrow's 08:00, and at 06:00 it starts in 2 hours.
            long nextStartMillis = targetStart.plusDays(1).getMillis();
            if (nowMillis >= startMillis && nowMillis <= endMillis) {
                hasDayStarted = true;
                countdownMillis = endMillis - nowMillis;
            }
            else if(nowMillis >= endMillis && nowMillis <= nextStartMillis) {
                hasDayStarted = false;
                countdownMillis = nextStartMillis - nowMillis;
            }
            else if(nowMillis <= startMillis && nowMillis <= endMillis) {
                hasDayStarted = false;
                countdownMillis = startMillis - nowMillis;
            }
        }

        String topText;
        if (hasDayStarted) {
            event.setFaceType(10); // Ends in
            topText = event.getTitle() + getString(R.string.ends_in);
            countdownState.setBackgroundResource(R.drawable.ic_sun);
        } else {
            event.setFaceType(11); // Starts in
            topText = event.getTitle() + getString(R.string.starts_in);
            countdownState.setBackgroundResource(R.drawable.ic_moon);
        }

        topTextView.setText(topText);
        // The end becomes the absolute moment the countdown reaches zero, so the alarm set through
        // the host matches the next change of state.
        event.setDtEnd(nowMillis + countdownMillis);
        mListener.setAlarm(event);
        // Registered with the host before it starts; onPause and onFinish unregister it.
        countDownTimer = new CycleCountDown(countdownMillis, 1000);
        mListener.registerCountDownTimer(countDownTimer);
        countDownTimer.start();
    }

    private class CycleCountDown extends CountDownTimer {
        private CycleCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Clears the transition seconds left over from an earlier cycle.
            bottomTextView.setText("");
        }

        @Override
        public void onTick(long millis) {
            // Hours are not wrapped at 24. For 3,723,000 ms: 1 hour, 62 minus 60 = 2 minutes and
            // 3,723 minus 3,720 = 3 seconds give "01:02:03". The fixed locale keeps the format
            // apart from the device setting.
            String time = String.format(Locale.UK, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

            middleTextView.setText(time);
        }

        @Override
        public void onFinish() {
            topTextView.setText("");

            mListener.unregisterCountDownTimer(countDownTimer);
            String finishText;

            // hasDayStarted still holds the state cycleTimer chose, so a running window reports
            // ended and a waiting one reports started.
            if (hasDayStarted)
                finishText = event.getTitle() + getString(R.string.ended);
            else
                finishText = event.getTitle() + getString(R.string.started);

            middleTextView.setText(finishText);
            countdownState.setVisibility(View.GONE);

            // Start a transition count down
            transitionCountDown = new TransitionCountDown();
            transitionCountDown.start();
        }
    }

    /**
     * Runs for 30 seconds after a cycle ends and shows the seconds left in bottomTextView.
     */
    private class TransitionCountDown extends CountDownTimer {
        private TransitionCountDown() {
            super(30000, 1000);
        }

        @Override
        public void onTick(long millis) {
            // With 29,000 ms left this shows "29".
            String text = String.format(Locale.UK, "%d", (int) millis / 1000);
            bottomTextView.setText(text);
        }

        @Override
        public void onFinish() {
            mListener.unregisterCountDownTimer(transitionCountDown);
            // Hands the second row over to mode 1 once the transition period is over.
            mListener.changeSecondRowMode(1);
        }
    }
}
