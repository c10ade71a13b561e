/*
 * Shows a live countdown to an event's start or end, chosen by its face type. calculateTimeLeft
 * splits the time left into the largest non-zero unit plus the next one and returns how long until
 * that coarse display next changes. updateObjectiveCountDown runs an ObjectiveCountDown for that
 * span, and each finish computes again. On the last day the timer ticks down as HH:mm:ss. Once the
 * target is reached, a 30-second TransitionCountDown counts down on screen and then sends the host
 * home. Every timer is registered with the host while it runs, and all timers are cancelled in
 * onPause and rebuilt in onResume.
 */
package com.selderen.emitandroid.PreviewMode;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;

public class Countdown extends Fragment {
    private FragmentInterface mListener;
    private TextView topTextView;
    private TextView middleTextView;
    private TextView bottomTextView;
    private ImageView countdownState;

    private CountDownTimer countDownTimer;
    /**
     * True only while less than a day is left. It switches ObjectiveCountDown between clock ticks
     * and recalculating when it finishes.
     */
    private boolean isFinalDay = false;
    /**
     * Non-null only while a transition timer is running or pending. Together with countDownTimer,
     * it tells onResume whether timers need rebuilding.
     */
    TransitionCountDown transitionCountDown;
    private EmitEvent event;

    public Countdown() {
    }

    /**
     * Gson serialises the event to JSON and stores it in the arguments. The arguments survive
     * fragment re-creation, and onCreate parses them back into a fresh EmitEvent.
     */
    public static Countdown newInstance(EmitEvent event) {
        Countdown fragment = new Countdown();
        Bundle args = new Bundle();

        String eventJson = new Gson().toJson(event);
        args.putString("event", eventJson);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String eventJSON = getArguments().getString("event");
            event = new Gson().fromJson(eventJSON, EmitEvent.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.preview_countdown, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        topTextView = (TextView) view.findViewById(R.id.topTextView);
        middleTextView = (TextView) view.findViewById(R.id.middleTextView);
        bottomTextView = (TextView) view.findViewById(R.id.bottomTextView);
        countdownState = (ImageView) view.findViewById(R.id.image_countdown_state);

        topTextView.setText(event.getTitle());
        // This needs the text views bound just above, because calculateTimeLeft writes into them.
        updateObjectiveCountDown();
    }

    @Override
    public void onPause(){
        //cancel the timers onPause, also one that has not ticked yet
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Each timer is cancelled and also removed from the host's registry, so the host never
            // holds a timer this fragment has stopped.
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
     * The first onResume follows onViewCreated, which has already started a timer, so the null
     * check stops a second timer being started. After a pause, both fields are null and the
     * countdown is rebuilt from the current time.
     */
    @Override
    public void onResume(){
        super.onResume();
        //a view kept across a pause starts its timers again from the time left now
        if (countDownTimer == null && transitionCountDown == null) {
            updateObjectiveCountDown();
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

    //countdownTimer
    private long[] calculateTimeLeft() {
        //determine timer current/ongoing timer
        //startTime is the current DateTime
        DateTime startTime = new DateTime(DateTimeZone.UTC);
        // endTime starts as now and is replaced by the event's start or end. For any other face
        // type it stays now, so the period is zero and the final-day transition path is taken.
        DateTime endTime = new DateTime();
        //check transition face: 2 counts to the end, 1 counts to the start
        if (event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_END) {
            endTime = endTime.withMillis(event.getDtEnd());
            countdownState.setImageResource(R.drawable.ic_countdown_to_end);
        } else if (event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_START) {
            endTime = endTime.withMillis(event.getDtStart());
            countdownState.setImageResource(R.drawable.ic_countdown_to_start);
        }

        // The period runs from now to the target. A target already in the past gives negative
        // fields, which fall through to the final-day branch.
        Period p = new Period(startTime, endTime);

        int years = p.getYears();
        int months = p.getMonths();
        //joda time does not return total number of days, should be weeks*7 + days remaining
        int days = p.getWeeks()*7 + p.getDays();
        int hours = p.getHours();
        int minutes = p.getMinutes();
        int seconds = p.getSeconds();

        // The state icon is hidden by default and made visible again only in the final-day branch
        // while time remains.
        countdownState.setVisibility(View.GONE);

        //initialize variables for text string and duration millis
        String topTextQuantity = "";
        String bottomTextQuantity = "";
        long millis = 0;
        //split into sections: years, months, days, final day
        if (years > 0) {
            // The timer span is what remains after the displayed units are subtracted. For 1 year
            // 2 months 3 weeks 4 days, the timer runs for the 25 days and any hours left, and then
            // the display is recalculated.
            topTextQuantity = getResources().getQuantityString(R.plurals.years, years, years);
            bottomTextQuantity = getResources().getQuantityString(R.plurals.months, months, months);
            //calculate time left for timer
            Period minusYearsMonths = p.minusYears(years).minusMonths(months);
            Duration d = minusYearsMonths.toDurationFrom(startTime.toInstant());
            millis = d.getMillis();
            //set finalDay check
            isFinalDay = false;
        } else if (months > 0) {
            topTextQuantity = getResources().getQuantityString(R.plurals.months, months, months);
            bottomTextQuantity = getResources().getQuantityString(R.plurals.days, days, days);
            //calculate time left for timer
            Period minusMonthsDays = p.minusMonths(months).minusDays(days);
            Duration d = minusMonthsDays.toDurationFrom(startTime.toInstant());
            millis = d.getMillis();
            //set finalDay check
            isFinalDay = false;
        } else if (days > 0) {
            topTextQuantity = getResources().getQuantityString(R.plurals.days, days, days);
            bottomTextQuantity = getResources().getQuantityString(R.plurals.hours, hours, hours);
            //calculate time left for timer
            Period minusDaysHours = p.minusDays(days).minusHours(hours);
            // Example: 2 days 3 h 10 min 5 s left shows 2 days over 3 hours. The timer gets 10 min
            // 5 s, which is 605000 ms, and when that expires the hours figure is recomputed.
            Duration d = minusDaysHours.toDurationFrom(startTime.toInstant());
            millis = d.getMillis();
            //set finalDay check
            isFinalDay = false;
        } else {
            //final day, show countdown timer or transition
            isFinalDay = true;
            // A positive total of hours, minutes and seconds means the target is still ahead
            // today. Zero or negative means it is reached or passed.
            if ((hours + minutes + seconds) > 0) {
                Log.i("time", "normal");
                countdownState.setVisibility(View.VISIBLE);
                topTextQuantity = "";
            } else {
                //show transition countdown if no hours, minutes or seconds remain
                Log.i("time", "transiting");
                topTextQuantity = "00:00:00";
            }

            // On the final day the timer covers the full remaining period. This value is zero or
            // negative once the target has passed, which makes updateObjectiveCountDown choose the
            // transition.
            Duration d = p.toDurationFrom(startTime.toInstant());
            millis = d.getMillis();
        }

        middleTextView.setText(topTextQuantity);
        bottomTextView.setText(bottomTextQuantity);

        //set 1 second intervals
        long tickInterval = 1000;

        // The array holds millis at index 0 and the tick interval at index 1.
        return new long[]{millis,tickInterval};
    }

    /**
     * A positive span starts the objective timer. Otherwise the 30-second transition is shortened
     * by how far the target has passed, so 10 s late gives a 20 s transition.
     */
    private void updateObjectiveCountDown(){
        //calculate time left
        long[] milliTimes = calculateTimeLeft();
        //if time left > 0, start countdown timer
        if(milliTimes[0] > 0){
            //start countdown timer of calculation value
            countDownTimer = new ObjectiveCountDown(milliTimes[0], milliTimes[1]);

            // The timer is registered before it starts, so the host knows about it from its first
            // tick.
            mListener.registerCountDownTimer(countDownTimer);
            countDownTimer.start();
        }else{
            //start transition countdown with 30 seconds timer
            transitionCountDown = new TransitionCountDown(milliTimes[0] + 30000);

            mListener.registerCountDownTimer(transitionCountDown);
            transitionCountDown.start();
        }
    }

    /**
     * Shows the whole seconds left, dropping the fraction, in the bottom view. When it finishes,
     * it leaves the countdown for the host's home screen.
     */
    private class TransitionCountDown extends CountDownTimer {
        private TransitionCountDown(long startTime) {
            super(startTime, 1000);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies before the division, giving whole seconds, so 29500 ms shows 29.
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
    private class ObjectiveCountDown extends CountDownTimer {
        /**
         * Away from the final day, ticks leave the coarse text from calculateTimeLeft untouched.
         * Only onFinish matters then, because it triggers the next recalculation.
         */
        private ObjectiveCountDown(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isFinalDay) {
                // Hours are not capped at 24, and minutes and seconds are the remainders. For
                // example, 3725000 ms becomes 01:02:05.
                String hms = String.format(Locale.UK,"%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                middleTextView.setText(hms);
            }
        }

        @Override
        public void onFinish() {
            //cancel countDownTimer
            mListener.unregisterCountDownTimer(countDownTimer);

            // On the final day, reaching zero means the target itself has arrived, so the
            // placeholder time is shown and the transition begins instead of another
            // recalculation.
            if(isFinalDay) {
                middleTextView.setText(getString(R.string.placeholder_time_long));
                countdownState.setVisibility(View.GONE);
                //final day timer: start a 30 seconds countdown to display other countdown type
                transitionCountDown = new TransitionCountDown(30000);

                mListener.registerCountDownTimer(transitionCountDown);
                transitionCountDown.start();
            } else {
                //update UI with object timer
                updateObjectiveCountDown();
            }

        }
    }
}
