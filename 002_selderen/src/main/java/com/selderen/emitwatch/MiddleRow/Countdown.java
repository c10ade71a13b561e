/*
 * Shows a live countdown to the start or the end of one event, picked by the event's face type;
 * the event arrives as JSON in the fragment's arguments. calculateTimeLeft writes the largest
 * nonzero unit of time left, and the unit below it, to the middle and bottom lines, and returns
 * how long those figures hold. updateObjectiveCountDown runs an ObjectiveCountDown for that span
 * and starts over when it ends. On the final day the timer ticks hh:mm:ss each second. Once the
 * time is up, a 30-second TransitionCountDown shows the started or ended text and then asks the
 * host to change the second-row mode. Each timer is registered with the host while it runs and is
 * unregistered when it finishes or the fragment pauses.
 */
package com.selderen.emitwatch.MiddleRow;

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
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Countdown#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Countdown extends Fragment {

    private FragmentInterface mListener;

    /**
     * Event deserialised in onCreate; its title, its face type and its start and end times in
     * milliseconds drive every display.
     */
    private EmitEvent event;

    private TextView topTextView, middleTextView, bottomTextView;
    private ImageView countdownState;
    private CountDownTimer countDownTimer;

    /**
     * Set by each calculateTimeLeft call and read by the running ObjectiveCountDown to decide
     * whether to tick hh:mm:ss and what to do when it finishes.
     */
    private boolean isFinalDay = false;

    public Countdown() {
        // Required empty public constructor
    }


    public static Countdown newInstance(EmitEvent specifiedEvent) {
        Countdown fragment = new Countdown();

        // Passing the event as JSON in the fragment's arguments
        Bundle args = new Bundle();
        // The event travels in the Bundle as a JSON string; onCreate reads the same "event" key
        // back with Gson.
        Gson gson = new Gson();
        String json = gson.toJson(specifiedEvent);
        args.putString("event", json);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String json = getArguments().getString("event");
            Gson gson = new Gson();
            event = gson.fromJson(json, EmitEvent.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.middle_countdown, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {

        topTextView = (TextView) parentView.findViewById(R.id.topTextView);
        middleTextView = (TextView) parentView.findViewById(R.id.middleTextView);
        bottomTextView = (TextView) parentView.findViewById(R.id.bottomTextView);
        countdownState = (ImageView) parentView.findViewById(R.id.image_countdown_state);

        // The top line holds the title; calculateTimeLeft fills only the middle and bottom lines.
        topTextView.setText(event.getTitle());

        updateObjectiveCountDown();
    }


    @Override
    public void onPause() {
        // Timers are cancelled, also before their first tick, and unregistered on pause, and
        // onViewCreated starts new ones, so no tick touches a view that is gone.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            mListener.unregisterCountDownTimer(countDownTimer);
            countDownTimer = null;
        }

        if(transitionCountDown != null) {
            transitionCountDown.cancel();
            mListener.unregisterCountDownTimer(transitionCountDown);
            transitionCountDown = null;
        }

        super.onPause();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FragmentInterface){
            mListener = (FragmentInterface) context;
        }
        else{
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInterface");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    private long[] calculateTimeLeft() {

        DateTime currentDateTime = new DateTime(DateTimeZone.UTC);
        DateTime countdownEnd = new DateTime();

        // Switches between countdown to the start and countdown to end dates
        // based on the event face type
        if(event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_END) {
            // dtEnd or dtStart becomes the target depending on the face type, and the matching
            // state icon is set. With any other face type the target stays at the moment of
            // construction, so the period is about zero.
            countdownEnd = countdownEnd.withMillis(event.getDtEnd());
            countdownState.setBackgroundResource(R.drawable.ic_countdown_to_end);

        } else if(event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_START) {
            countdownEnd = countdownEnd.withMillis(event.getDtStart());
            countdownState.setBackgroundResource(R.drawable.ic_countdown_to_start);

        }

        // Determines the period between the current time and the end of the event
        Period period = new Period(currentDateTime, countdownEnd);


        // Calculate the components with the period and assign the values to the textviews if
        // number is greater than 0. The string prepared should have the format "X years Y months"
        // e.g. "4 years 8 months"
        String topString, bottomString;
        int years = period.getYears(), months = period.getMonths();
        // Period's default type has a weeks field, so weeks are folded into days; for example, 1
        // week 2 days gives days = 9.
        int days = period.getWeeks() * 7 + period.getDays(),
                hours = period.getHours(), minutes = period.getMinutes(), seconds = period.getSeconds();

        long durationTime, tickTime = 1000;

        topString = "";
        bottomString = "";

        // The state icon is only shown on the final day
        countdownState.setVisibility(View.GONE);


        if(years > 0) {
            topString = getResources().getQuantityString(R.plurals.years, years, years);
            bottomString = getResources().getQuantityString(R.plurals.months, months, months);

            // Removing the shown units leaves the remainder, and its length from now becomes the
            // timer's span, so the figures are recomputed when it runs out. For example, 1 year 2
            // months 10 days 3 hours gives a span of 10 days 3 hours.
            period = period.minusYears(years).minusMonths(months);
            durationTime = period.toDurationFrom(currentDateTime.toInstant()).getMillis();
            isFinalDay = false;

        } else if(months > 0) {
            topString = getResources().getQuantityString(R.plurals.months, months, months);
            bottomString = getResources().getQuantityString(R.plurals.days, days, days);

            // minusDays(days) subtracts weeks*7 from the days field while the weeks field stays,
            // and the two cancel. For example, 1 week 2 days leaves weeks 1 and days -7, which is
            // zero days net.
            period = period.minusMonths(months).minusDays(days);
            durationTime = period.toDurationFrom(currentDateTime.toInstant()).getMillis();
            isFinalDay = false;


        } else if(days > 0) {
            topString = getResources().getQuantityString(R.plurals.days, days, days);
            bottomString = getResources().getQuantityString(R.plurals.hours, hours, hours);

            period = period.minusDays(days).minusHours(hours);
            durationTime = period.toDurationFrom(currentDateTime.toInstant()).getMillis();
            isFinalDay = false;

        } else {
            // The case in which we are updating the screen every second
            isFinalDay = true;

            // Under a day the span is the whole time left, and each tick redraws hh:mm:ss.
            durationTime = period.toDurationFrom(currentDateTime.toInstant()).getMillis();

            // Milliseconds are not counted, and a past target gives zero or negative fields. So
            // the else branch covers a target under a second away or already passed: the middle
            // line reads 00:00:00 and the state icon stays hidden.
            if(hours + minutes + seconds > 0) {
                Log.i("time", "normal");
                countdownState.setVisibility(View.VISIBLE);

            } else {
                topString = "00:00:00";
                Log.i("time", "transiting");
            }
        }

        middleTextView.setText(topString);
        bottomTextView.setText(bottomString);


        // tickTime is always 1000 ms; only the final-day ticks use it to redraw.
        return new long[]{durationTime, tickTime};
    }


    private void updateObjectiveCountDown() {

        long[] countdownAttr = calculateTimeLeft();
        // A span of zero or less means the target is reached or passed, so the 30-second
        // transition is shortened by how far past it is; for example, 10 s past gives a 20000 ms
        // transition.
        if(countdownAttr[0] > 0 ) {
            countDownTimer = new ObjectiveCountDown(countdownAttr[0], countdownAttr[1]);
            mListener.registerCountDownTimer(countDownTimer);
            countDownTimer.start();
        } else {
            transitionCountDown = new TransitionCountDown(countdownAttr[0] + 30000);
            mListener.registerCountDownTimer(transitionCountDown);
            transitionCountDown.start();

        }
    }


    /**
     * Package-private handle on the running transition timer; it is null when none runs, which
     * onPause checks.
     */
    TransitionCountDown transitionCountDown;
    private class TransitionCountDown extends CountDownTimer {

        /**
         * Sets the middle line to the started or ended text from the face type, or to empty for
         * any other type, before the first tick.
         */
        private TransitionCountDown(long millisToTransit) {
            super(millisToTransit, 1000);

            String startedEndedText = "";

            if (event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_START) {
                startedEndedText = getString(R.string.started);
            } else if (event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_END) {
                startedEndedText = getString(R.string.ended);
            }

            Countdown.this.middleTextView.setText(startedEndedText);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies before the division, giving whole seconds left; for example, 29400
            // ms shows 29.
            String secondsElapsed = String.format(Locale.UK, "%d", (int) millisUntilFinished / 1000);

            bottomTextView.setText(secondsElapsed);
        }

        @Override
        public void onFinish() {
            // Unregisters itself, then hands control to the host by changing the second-row mode.
            mListener.unregisterCountDownTimer(transitionCountDown);
            // Update the second row mode
            mListener.changeSecondRowMode(1);
        }
    }


    private class ObjectiveCountDown extends CountDownTimer {

        private ObjectiveCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Before the final day, ticks change nothing; the shown units stay until onFinish
            // recomputes them.
            if(isFinalDay) {
                // Hours, then minutes and seconds with the larger units removed; for example,
                // 3725000 ms gives 01:02:05.
                String hms = String.format(Locale.UK,"%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                middleTextView.setText(hms);
            }

        }

        @Override
        public void onFinish() {
            mListener.unregisterCountDownTimer(countDownTimer);

            // On the final day the target has now been reached, so the icon is hidden and the
            // 30-second transition starts. Otherwise the next pair of units is computed and a new
            // timer started.
            if(isFinalDay) {
                countdownState.setVisibility(View.GONE);

                // Wait another 30 seconds before updating the second row
                transitionCountDown = new TransitionCountDown(30000);
                mListener.registerCountDownTimer(transitionCountDown);
                transitionCountDown.start();
            } else {
                updateObjectiveCountDown();
            }
        }
    }

}
