/*
 * Shows a preview of one event: its start and end times and title in three text views, plus a
 * phone-shaped custom view that is redrawn with how much of the event has passed. While the event
 * runs, a half-second countdown feeds the progress fraction to the view. When the event ends, or
 * if it ended within the last 30 seconds, a second countdown shows the seconds left and then asks
 * the host to go home. Both timers are registered with the host through FragmentInterface,
 * cancelled in onPause and rebuilt in onResume by rerunning the view setup against the current
 * time.
 */
package com.selderen.emitandroid.PreviewMode;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomWidgets.CustomViewPhone;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Progress extends Fragment {

    EmitEvent event;
    TransitionCountDown transitionCountDown;

    private TextView topTextView, middleTextView, bottomTextView;

    private CustomViewPhone customViewPhone;
    private CountDownTimer countDownTimer;
    private FragmentInterface mListener;

    /**
     * The event travels as JSON in the arguments bundle so the fragment can be rebuilt from it;
     * onCreate parses it back, and onViewCreated relies on that because it reads event without a
     * null check.
     */
    public static Progress newInstance(EmitEvent event) {
        Progress fragment = new Progress();
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(event));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String jsonEvent = getArguments().getString("event");
            event = new Gson().fromJson(jsonEvent, EmitEvent.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preview_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        customViewPhone = view.findViewById(R.id.customView);
        topTextView = view.findViewById(R.id.topTextView);
        bottomTextView = view.findViewById(R.id.bottomTextView);
        middleTextView = view.findViewById(R.id.middleTextView);

        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd MMM yyyy, HH:mm");
        DateTimeFormatter today = DateTimeFormat.forPattern("EEE, dd MMM, HH:mm");
        DateTime date_start = new DateTime(event.getDtStart());
        DateTime date_end = new DateTime(event.getDtEnd());
        String date_start_string = "";
        String date_end_string = "";

        // The shorter pattern, with weekday and no year, is used only when start and end both fall
        // in the current year; otherwise both times get the full date with year.
        if (date_start.getYear() == date_end.getYear() && date_start.getYear() == new DateTime().getYear()) {
            date_start_string = date_start.toString(today);
            date_end_string = date_end.toString(today);
        } else {
            date_start_string = date_start.toString(dateTimeFormatter);
            date_end_string = date_end.toString(dateTimeFormatter);
        }
        topTextView.setText(date_start_string);
        middleTextView.setText(event.getTitle());
        bottomTextView.setText(date_end_string);

        DateTime currentTime = new DateTime(DateTimeZone.UTC);
        // Both values are epoch milliseconds, so delta is the time left until the end; for a
        // 60-minute event with 15 minutes left, duration is 3,600,000 and delta is 900,000.
        long duration = event.getDtEnd() - event.getDtStart();
        long delta = event.getDtEnd() - currentTime.getMillis();

        if (delta > 0) {
            countDownTimer = new ProgressCountDown(delta, 500, duration);
            mListener.registerCountDownTimer(countDownTimer);
            countDownTimer.start();
        } else {
            // The event is over, so the view is drawn in its end state and a transition runs only
            // for what remains of the 30 seconds after the end: ending 10 s ago (delta -10,000)
            // gives a 20,000 ms countdown, and ending more than 30 s ago gives none.
            customViewPhone.blinkRedraw(false, 100);
            long after30seconds = delta + 30000;
            if (after30seconds > 0) {
                transitionCountDown = new TransitionCountDown(after30seconds);
                mListener.registerCountDownTimer(transitionCountDown);
                transitionCountDown.start();
            }
        }
    }

    @Override
    public void onPause() {
        if (countDownTimer != null) {
            // Cancelled and unregistered whether or not it ever ticked.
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
    public void onResume() {
        super.onResume();
        // A view kept across a pause sets up its timers again from the time left now.
        if (countDownTimer == null && transitionCountDown == null) {
            onViewCreated(getView(), null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The timers are registered and the screen change is requested through this listener, so a
        // host that lacks the interface is rejected at once.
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

    private class ProgressCountDown extends CountDownTimer {
        /**
         * Full length of the event, while the timer's own length is only the time left until the
         * end.
         */
        private long trueDuration;

        ProgressCountDown(long duration, long future, long trueDuration) {
            super(duration, future);
            this.trueDuration = trueDuration;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Before the event starts, the time left exceeds the full length and the view is left
            // alone; otherwise the fraction passed is drawn, e.g. (3,600,000 − 900,000) /
            // 3,600,000 = 0.75.
            if (millisUntilFinished <= trueDuration)
                customViewPhone.blinkRedraw(false, (float) (trueDuration - millisUntilFinished) / trueDuration);

        }

        @Override
        public void onFinish() {
            // At the end the view is set to its end state and the same 30-second transition used
            // for an already ended event begins.
            mListener.unregisterCountDownTimer(countDownTimer);
            customViewPhone.blinkRedraw(false, 100);
            transitionCountDown = new TransitionCountDown(30000);
            mListener.registerCountDownTimer(transitionCountDown);
            transitionCountDown.start();
        }
    }


    private class TransitionCountDown extends CountDownTimer {

        private TransitionCountDown(long after30seconds) {
            super(after30seconds, 1000);
            // Clearing the top line leaves the bottom line, rewritten every second, as the visible
            // countdown.
            topTextView.setText("");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies before the division, so 19,500 ms shows as 19 and the final second
            // shows 0.
            String text = String.format(Locale.UK, "%d", (int)millisUntilFinished/1000);
            bottomTextView.setText(text);
        }

        @Override
        public void onFinish() {
            mListener.unregisterCountDownTimer(transitionCountDown);
            mListener.toHomeNoBluetooth();
        }
    }
}
