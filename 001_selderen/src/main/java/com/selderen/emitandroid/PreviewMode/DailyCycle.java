/*
 * Counts down to the next edge of a daily time window: the start if the window is not open, or the
 * end if it is. cycleTimer places the stored start time of day on today's date and adds the
 * event's duration to find the end. It then picks the relevant edge, including windows that cross
 * midnight. CycleCountDown shows the remaining HH:mm:ss with a starts-in or ends-in label. When it
 * finishes, it announces started or ended and runs a 30-second TransitionCountDown, after which
 * the host goes home. Timers are registered with the host and are torn down on pause and rebuilt
 * on resume.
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

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DailyCycle extends Fragment {
    private FragmentInterface mListener;
    private TextView topTextView;
    private TextView middleTextView;
    private TextView bottomTextView;

    EmitEvent event;
    private CountDownTimer countDownTimer;
    /**
     * True when the current countdown targets the window's end, false when it targets the start.
     * It is set by cycleTimer and read by the labels in CycleCountDown.
     */
    private boolean hasDayStarted = false;

    TransitionCountDown transitionCountDown;

    public DailyCycle(){

    }

    /**
     * The event travels as JSON in the arguments and is parsed back in onCreate.
     */
    public static DailyCycle newInstance(EmitEvent event){
        DailyCycle fragment = new DailyCycle();

        Bundle bundle = new Bundle();
        String eventJSON = new Gson().toJson(event);
        bundle.putString("event", eventJSON);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            String eventJSON = getArguments().getString("event");
            event = new Gson().fromJson(eventJSON, EmitEvent.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.preview_countdown, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        topTextView = (TextView) view.findViewById(R.id.topTextView);
        middleTextView = (TextView) view.findViewById(R.id.middleTextView);
        bottomTextView = (TextView) view.findViewById(R.id.bottomTextView);

        // Starts the first timer. onResume skips its own call while this timer exists.
        cycleTimer();
    }

    @Override
    public void onPause(){
        //cancel the timers onPause, also one that has not ticked yet
        if (countDownTimer != null) {
            countDownTimer.cancel();
            mListener.unregisterCountDownTimer(countDownTimer);
            countDownTimer = null;
        }
        if (transitionCountDown != null){
            transitionCountDown.cancel();
            mListener.unregisterCountDownTimer(transitionCountDown);
            transitionCountDown = null;
        }


        super.onPause();
    }

    /**
     * After a pause, both timer fields are null, so the edge is recomputed from the current time
     * rather than resumed.
     */
    @Override
    public void onResume(){
        super.onResume();
        //a view kept across a pause starts its timers again from the time left now
        if (countDownTimer == null && transitionCountDown == null) {
            cycleTimer();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    //functions
    private void cycleTimer() {

        // The duration is stored as P followed by seconds and S, so stripping both letters leaves
        // the seconds. For example, "P28800S" gives 28800000 ms, which is 8 hours.
        long durationMillis = Long.parseLong(event.getDuration().replace("P", "").replace("S", "")) * 1000;
        long startEndDtStart = event.getDtStart();
        //get current DateTime
        DateTime now = new DateTime();
        //start time of day moved to the current date
        DateTime start = new DateTime(startEndDtStart, DateTimeZone.getDefault());
        // Only the time of day of dtStart is used. Its date is replaced by today's in the default
        // zone.
        start = start.withDate(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth());
        //end is start plus duration
        DateTime end = start.plus(durationMillis);

        //end falls on the next day
        boolean isEndBeforeStart = start.getDayOfMonth() != end.getDayOfMonth();

        //set timers
        long timeLeft = 0;
        //get different DateTime millis
        long currentMillis = now.getMillis();
        long startMillis = start.getMillis();
        long endMillis = end.getMillis();

        // A crossing window, such as 22:00 plus 8 h, ends at 06:00 the next day. Yesterday's
        // instance therefore ends at 06:00 today, which beforeDayMillis holds.
        if (isEndBeforeStart) {
            //end of the cycle that started the day before
            DateTime endBeforeDay = end.minusDays(1);
            long beforeDayMillis = endBeforeDay.getMillis();

            //event started today and has not ended
            if(currentMillis >= startMillis && currentMillis <= endMillis){
                // For example, at 23:00 the window has been open since 22:00, so the countdown
                // runs 7 h to tomorrow's 06:00.
                timeLeft = endMillis - currentMillis;
                hasDayStarted = true;
            }
            //event from the day before has not ended
            else if(currentMillis <= startMillis && currentMillis <= beforeDayMillis){
                // For example, at 03:00 yesterday's window is still open, so the countdown runs 3
                // h to 06:00 today.
                timeLeft = beforeDayMillis - currentMillis;
                hasDayStarted = true;
            }
            //event has not started today
            else if(currentMillis >= beforeDayMillis && currentMillis <= startMillis){
                // For example, at 10:00 the window is closed until 22:00, so the countdown runs 12
                // h to the start.
                timeLeft = startMillis - currentMillis;
                hasDayStarted = false;
            }
        }
        else{
            //start of the next day's cycle
            DateTime startBeginDay = start.plusDays(1);
            // For a same-day window such as 08:00 to 16:00, the next opening after today's end is
            // 08:00 tomorrow.
            long beginDayMillis = startBeginDay.getMillis();

            //event started and has not ended yet
            if(currentMillis >= startMillis && currentMillis <= endMillis){
                hasDayStarted = true;
                timeLeft = endMillis - currentMillis;
            }
            //event has ended today, count to the next day's start
            else if(currentMillis >= endMillis && currentMillis <= beginDayMillis){
                hasDayStarted = false;
                // For example, at 18:00 the countdown runs 14 h to tomorrow's 08:00.
                timeLeft = beginDayMillis - currentMillis;
            }
            //event is after now in the day
            else if(currentMillis <= startMillis && currentMillis <= endMillis){
                hasDayStarted = false;
                // For example, at 06:00 the countdown runs 2 h to today's 08:00. When none of the
                // ranges holds, timeLeft keeps 0 and the timer finishes as soon as it starts.
                timeLeft = startMillis - currentMillis;
            }
        }

        //start timer
        countDownTimer = new DailyCycle.CycleCountDown(timeLeft, 1000);

        // The timer is registered before start so the host tracks it from the first tick.
        mListener.registerCountDownTimer(countDownTimer);
        countDownTimer.start();

    }

    /**
     * Counts whole seconds down in the bottom view. When it finishes, it sends the host to its
     * home screen.
     */
    private class TransitionCountDown extends CountDownTimer {
        private TransitionCountDown(long startTime) {
            super(startTime, 1000);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            String text = String.format(Locale.UK,"%d", (int) millisUntilFinished/1000);
            bottomTextView.setText(text);
        }

        @Override
        public void onFinish() {
            //cancel countDownTimer
            mListener.unregisterCountDownTimer(transitionCountDown);
            //display home when finish
            mListener.toHomeNoBluetooth();
        }

    }

    //class handling countdown timer when page is valid
    private class CycleCountDown extends CountDownTimer {
        private CycleCountDown(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining millis are split into hours, minute remainder and second remainder.
            // For example, 7384000 ms shows 02:03:04.
            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

            // The label is rebuilt on each tick from the title plus an ends-in or starts-in
            // string, depending on which edge is being counted.
            if (hasDayStarted) {
                topTextView.setText(event.getTitle() + getString(R.string.ends_in));
            }
            else {
                topTextView.setText(event.getTitle() + getString(R.string.starts_in));
            }
            middleTextView.setText(hms);
            bottomTextView.setText("");
        }

        @Override
        public void onFinish() {
            // The finished timer is removed from the host's registry before the transition timer
            // is registered.
            mListener.unregisterCountDownTimer(countDownTimer);

            topTextView.setText("");
            StringBuilder countDownLabel = new StringBuilder();
            countDownLabel.append(event.getTitle());
            // hasDayStarted still describes the edge just reached. True means the window has now
            // ended, and false means it has started.
            if (hasDayStarted) {
                countDownLabel.append(getString(R.string.ended));
            }
            else {
                countDownLabel.append(getString(R.string.started));
            }
            middleTextView.setText(countDownLabel.toString());

            //start transition countdown with 30 seconds timer
            transitionCountDown = new TransitionCountDown(30000);

            mListener.registerCountDownTimer(transitionCountDown);
            transitionCountDown.start();
        }
    }


}
