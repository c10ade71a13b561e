/*
 * Shows one countdown timer as a page and lets the user start, pause and reset it. The timer
 * arrives as JSON in the fragment arguments, and onViewCreated rebuilds the layout from its stored
 * status: paused, running or ended. The run button then moves the timer through these states.
 * While the timer runs, the inner CountDownTimer redraws the countdown each second and stores the
 * remaining milliseconds in durationLeft, which pausing and onDestroyView read back. Changes reach
 * the host activity only through FragmentInterface, so onAttach must have run before any click,
 * tick or teardown that calls mListener.
 */
package com.selderen.emitwatch.MiddleRow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitlibrary.CustomObjects.TimerObject;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * One page per timer. timerStatus is the page's working copy of the status and is copied into
 * timerObject before each updateTimer call.
 */
public class TimerPage extends Fragment {
    private TimerObject timerObject;
    private FragmentInterface mListener;
    /**
     * timerStatus holds one of the MiddleContainer STATUS_ constants. changeUIElements and every
     * click branch choose their behaviour from it.
     */
    private int position, timerStatus;
    /**
     * toRemove is set once the user removes this timer, so onDestroyView does not save it back.
     */
    private boolean isLastPage, isMaxTimer, toRemove=false;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left as of the latest countdown tick, or as restored from a paused timerObject.
     * Zero means the timer has not run or has been reset.
     */
    private long durationLeft;

    public TimerPage() {
        // Required empty public constructor
    }

    /**
     * The timer travels as a Gson JSON string, so onCreate rebuilds a separate TimerObject for
     * this page, and its edits reach the host only through updateTimer.
     */
    public static TimerPage newInstance(TimerObject timerObject, int position, boolean isLastPage, boolean isMaxTimer) {
        TimerPage fragment = new TimerPage();
        Bundle args = new Bundle();
        args.putString("timerObject", new Gson().toJson(timerObject));
        args.putInt("position",position);
        args.putBoolean("isLastPage", isLastPage);
        args.putBoolean("isMaxTimer", isMaxTimer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String timerObjectJSON = getArguments().getString("timerObject");
            timerObject = new Gson().fromJson(timerObjectJSON,TimerObject.class);
            position = getArguments().getInt("position");
            // Both flags default to true when the key is absent, which hides the add button and
            // the arrow in onViewCreated.
            isLastPage = getArguments().getBoolean("isLastPage",true);
            isMaxTimer = getArguments().getBoolean("isMaxTimer",true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.middle_timer, container, false);
    }

    @Override
    public void onViewCreated(final View parentView, Bundle savedInstanceState) {
        Button btn_addTimer = (Button) parentView.findViewById(R.id.btn_addTimer);
        ImageView arrow_right = (ImageView) parentView.findViewById(R.id.arrow_right);
        // There are three layouts: the last page at the timer limit shows neither control, a page
        // that is not last shows the right arrow, and the last page below the limit shows the add
        // button.
        if (isMaxTimer && isLastPage) {
            btn_addTimer.setVisibility(View.GONE);
            arrow_right.setVisibility(View.GONE);
        } else if(!isLastPage) {
            btn_addTimer.setVisibility(View.GONE);
            arrow_right.setVisibility(View.VISIBLE);
        } else {
            btn_addTimer.setVisibility(View.VISIBLE);
            arrow_right.setVisibility(View.GONE);
        }
        btn_addTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.addTimer();
            }
        });
        TextView tv_title = (TextView) parentView.findViewById(R.id.tv_title);
        tv_title.setText(timerObject.getTitle());

        NumberPicker npHours = (NumberPicker) parentView.findViewById(R.id.npHours);
        NumberPicker npMinutes = (NumberPicker) parentView.findViewById(R.id.npMinutes);
        NumberPicker npSeconds = (NumberPicker) parentView.findViewById(R.id.npSeconds);
        // The hours picker runs from 0 to 10, and minutes and seconds from 0 to 59.
        setupNumberPicker(npHours,10);
        setupNumberPicker(npMinutes,59);
        setupNumberPicker(npSeconds,59);

        //Check the status of the timer
        timerStatus = timerObject.getStatus();
        // This must come after setupNumberPicker, because that method resets each picker to 0 and
        // would overwrite the values restored here.
        setupOnAttachLayout(parentView);
        setupRunButton(parentView);
        setupRemoveButton(parentView);
    }

    private void setupOnAttachLayout(View parentView) {
        NumberPicker npHours = (NumberPicker) parentView.findViewById(R.id.npHours);
        NumberPicker npMinutes = (NumberPicker) parentView.findViewById(R.id.npMinutes);
        NumberPicker npSeconds = (NumberPicker) parentView.findViewById(R.id.npSeconds);
        TextView tv_active_countdown = (TextView) parentView.findViewById(R.id.tv_active_countdown);

        // A paused timer shows the pickers preset to its remaining time.
        if(timerStatus == MiddleContainer.STATUS_PAUSED) {
            changeUIElements(parentView,true);
            // A paused timer keeps its remaining duration until it runs again.
            durationLeft = timerObject.getDurationLeft();

            long difference;
            // A durationLeft of zero means the timer has not run since it was created or reset, so
            // the pickers fall back to the original duration. For example, 3,723,000 ms becomes
            // 3723 s, which is 1 h, 2 min and 3 s.
            if(timerObject.getDurationLeft() > 0)
                difference = timerObject.getDurationLeft()/1000;
            else
                difference = timerObject.getOriginalDuration()/1000;

            int hours = ((int)difference / 3600);
            int minutes = ((int)difference - 3600 * hours) / 60;
            int seconds = (int)difference - 3600 * hours - 60 * minutes;

            npHours.setValue(hours);
            npMinutes.setValue(minutes);
            npSeconds.setValue(seconds);
        } else if(timerStatus == MiddleContainer.STATUS_RUNNING) {
            // The remaining time is recomputed from the stored absolute end time, so time that
            // passed while no view existed is counted. For example, a difference of 5,400,000 ms
            // shows as 01:30:00.
            long dtEndMillis = timerObject.getDtEnd();
            DateTime nowDT = new DateTime();
            long nowMillis = nowDT.getMillis();
            long difference = dtEndMillis - nowMillis;
            if(difference > 0) {
                //Get HMS from difference time
                int hours = ((int)difference / 3600000);
                int minutes = ((int)difference - 3600000 * hours) / 60000;
                int seconds = ((int)difference - 3600000 * hours - 60000 * minutes) / 1000;
                String elementsTimes = String.format(Locale.UK,"%02d:%02d:%02d", hours, minutes, seconds);
                tv_active_countdown.setText(elementsTimes);

                //Change UI elements
                changeUIElements(parentView,false);

                //Setup countdownTimer
                countDownTimer = new CounterClass(difference,1000,parentView);
                countDownTimer.start();
            } else { //timer is done
                // The status changes only on this page. timerObject receives it in onDestroyView.
                timerStatus = MiddleContainer.STATUS_ENDED;
                tv_active_countdown.setText(getString(R.string.timer_end));
                changeUIElements(parentView,false);
            }
        } else if (timerStatus == MiddleContainer.STATUS_ENDED) {
            /* Timer is done */
            tv_active_countdown.setText(getString(R.string.timer_end));
            changeUIElements(parentView,false);
        }
    }

    private void setupNumberPicker(NumberPicker numberPicker, int maxValue) {
        // Sets the picker's selection divider to opaque white.
        changeDividerColor(numberPicker,Color.parseColor("#FFFFFFFF"));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(0);
        // The formatter pads values to two digits, so 5 shows as 05.
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.UK,"%02d", i);
            }
        });
    }

    private void setupRunButton(final View parentView) {
        final NumberPicker npHours = (NumberPicker) parentView.findViewById(R.id.npHours);
        final NumberPicker npMinutes = (NumberPicker) parentView.findViewById(R.id.npMinutes);
        final NumberPicker npSeconds = (NumberPicker) parentView.findViewById(R.id.npSeconds);
        final TextView tv_active_countdown = (TextView) parentView.findViewById(R.id.tv_active_countdown);
        final Button btn_run = (Button) parentView.findViewById(R.id.btn_run);

        btn_run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting takes the duration from the pickers. For example, 0 h, 1 min and 30 s
                // gives 1000 × 90 = 90,000 ms.
                if(timerStatus == MiddleContainer.STATUS_PAUSED) { //Timer wasnt started before, show countdown
                    timerStatus = MiddleContainer.STATUS_RUNNING;
                    changeUIElements(parentView,false);

                    int hours = npHours.getValue();
                    int minutes = npMinutes.getValue();
                    int seconds = npSeconds.getValue();
                    String elementsTimes = String.format(Locale.UK,"%02d:%02d:%02d", hours, minutes, seconds);
                    tv_active_countdown.setText(elementsTimes);

                    //Setup timerObject & save it
                    long originalDurationMillis = 1000 * ((60 * 60 * hours) + (60 * minutes) + seconds); //Duration in Millis
                    // The original duration is recorded only the first time the timer starts, so a
                    // later reset restores the duration chosen then.
                    if(timerObject.getOriginalDuration() == 0) { // Timer was just made
                        timerObject.setOriginalDuration(originalDurationMillis);
                    }
                    // The end is stored as an absolute time so that setupOnAttachLayout can
                    // recompute the remaining time when the page is rebuilt.
                    timerObject.setDtEnd(new DateTime().getMillis() + originalDurationMillis);
                    timerObject.setStatus(timerStatus);
                    mListener.updateTimer(position, timerObject);
                    // The host saves the timer first and then schedules its alarm from the same
                    // dtEnd.
                    mListener.setAlarm(timerObject);

                    countDownTimer = new CounterClass(originalDurationMillis,1000,parentView);
                    countDownTimer.start();
                } else if (timerStatus == MiddleContainer.STATUS_RUNNING) { //Timer is running &  runbutton was pressed (==pause)
                    // The countdown is cancelled before anything else, so no further tick changes
                    // durationLeft or the text.
                    countDownTimer.cancel();
                    timerStatus = MiddleContainer.STATUS_PAUSED;
                    changeUIElements(parentView,true);
                    long difference = durationLeft/1000;
                    int hours = ((int)difference / 3600);
                    int minutes = ((int)difference - 3600 * hours) / 60;
                    int seconds = (int)difference - 3600 * hours - 60 * minutes;

                    npHours.setValue(hours);
                    npMinutes.setValue(minutes);
                    npSeconds.setValue(seconds);

                    //Update timerObject
                    timerObject.setDurationLeft(durationLeft);
                    timerObject.setStatus(timerStatus);
                    mListener.updateTimer(position, timerObject);
                    mListener.stopAlarm_Timer(timerObject.getTimerID());
                } else if (timerStatus == MiddleContainer.STATUS_ENDED) { //Timer is finished and run button is now reset
                    timerStatus = MiddleContainer.STATUS_PAUSED;
                    changeUIElements(parentView,true);
                    long difference = timerObject.getOriginalDuration()/1000;
                    int hours = ((int)difference / 3600);
                    int minutes = ((int)difference - 3600 * hours) / 60;
                    int seconds = (int)difference - 3600 * hours - 60 * minutes;

                    npHours.setValue(hours);
                    npMinutes.setValue(minutes);
                    npSeconds.setValue(seconds);

                    //Update timerObject: it starts again from its duration
                    durationLeft = 0;
                    timerObject.setDurationLeft(0);
                    timerObject.setStatus(MiddleContainer.STATUS_ENDED);
                }
            }
        });
    }

    /**
     * When timerIsReset is true, the pickers and the Start label appear. When it is false, the
     * countdown text appears and the button label depends on timerStatus, so callers set
     * timerStatus before calling this.
     */
    private void changeUIElements(View parentView, boolean timerIsReset) {
        View np_container = parentView.findViewById(R.id.np_container);
        TextView tv_active_countdown = (TextView) parentView.findViewById(R.id.tv_active_countdown);
        Button btn_run = (Button) parentView.findViewById(R.id.btn_run);
        btn_run.setVisibility(View.VISIBLE); //Default
        if(timerIsReset){
            np_container.setVisibility(View.VISIBLE);
            tv_active_countdown.setVisibility(View.GONE);
            btn_run.setText(getString(R.string.start));
        } else {
            np_container.setVisibility(View.GONE);
            tv_active_countdown.setVisibility(View.VISIBLE);
            if(timerStatus == MiddleContainer.STATUS_RUNNING)
                btn_run.setText(getString(R.string.pause));
            else if(timerStatus == MiddleContainer.STATUS_ENDED)
                btn_run.setText(getString(R.string.reset));
        }
    }

    /**
     * toRemove is set before the host removes the timer, so when this view is destroyed,
     * onDestroyView skips updateTimer.
     */
    private void setupRemoveButton(View parentView) {
        Button btn_removeTimer = (Button) parentView.findViewById(R.id.btn_removeTimer);
        btn_removeTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRemove = true;
                mListener.removeTimer(position,timerObject.getTimerID());
            }
        });
    }

    @Override
    public void onDestroyView() {
        // When the view is torn down, the current state is written into timerObject.
        timerObject.setStatus(timerStatus);
        // A running timer gets a new end time of now plus durationLeft. For example, 42,000 ms
        // left sets dtEnd to 42 seconds from now. Other states keep durationLeft for the next
        // restore.
        if(timerStatus == MiddleContainer.STATUS_RUNNING) {
            if(durationLeft > 0) {
                DateTime dtNow = new DateTime();
                DateTime dtEnd = dtNow.plus(durationLeft);
                timerObject.setDtEnd(dtEnd.getMillis());
            }
        } else {
            timerObject.setDurationLeft(durationLeft);
        }

        if(countDownTimer != null) {
            // Cancelling stops ticks and onFinish from touching views that are being destroyed.
            countDownTimer.cancel();// MUST CANCEL
            countDownTimer = null;
        }
        if(!toRemove)
            mListener.updateTimer(position,timerObject);

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInterface. Any other context fails at once.
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // In the fragment lifecycle, onDestroyView runs before this and has already cancelled the
        // countdown.
        mListener = null;
    }

    /**
     * The method searches NumberPicker's declared fields for one named mSelectionDivider and
     * replaces it with a plain colour drawable. If no such field exists, the picker is left
     * unchanged, and a failed assignment is only printed.
     */
    private void changeDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * The countdown for this page. It is bound to the views of one parentView and writes back into
     * the enclosing fragment's fields.
     */
    public class CounterClass extends CountDownTimer {
        private TextView tv_active_countdown;
        private Button btn_run;
        private CounterClass(long millisInFuture, long countDownInterval, View parentView) {
            super(millisInFuture, countDownInterval);
            tv_active_countdown = (TextView) parentView.findViewById(R.id.tv_active_countdown);
            btn_run = (Button) parentView.findViewById(R.id.btn_run);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick stores the remaining time, which pausing and onDestroyView read.
            durationLeft = millisUntilFinished;
            // Minutes and seconds are taken as remainders after the larger units. For example,
            // 3,723,000 ms shows as 01:02:03.
            String elementsTimes = String.format(Locale.UK,"%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
            );
            tv_active_countdown.setText(elementsTimes);
        }

        @Override
        public void onFinish() {
            // When the countdown finishes, the timer is marked ended, its remaining time is
            // cleared, it is saved, and the button changes to Reset.
            timerStatus = MiddleContainer.STATUS_ENDED;
            timerObject.setDurationLeft(0);
            timerObject.setStatus(timerStatus);
            mListener.updateTimer(position, timerObject);
            tv_active_countdown.setText(getString(R.string.timer_end));
            btn_run.setText(R.string.reset);
        }
    }
}
