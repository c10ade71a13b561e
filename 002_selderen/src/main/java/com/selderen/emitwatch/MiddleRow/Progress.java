/*
 * Shows one event's progress: the event arrives as JSON in the fragment arguments and is rebuilt
 * in onCreate. onViewCreated then fills in the start date, end date and title, and picks one of
 * two timer paths. If the event has not ended, a ProgressCountDown redraws the progress bar every
 * 500 ms until the end. It then hands over to a 30-second TransitionCountDown, which counts down
 * in lowestTextView and finally asks the host to change the second row's mode. Every timer is
 * registered with the host through FragmentInterface, and onPause cancels and unregisters any that
 * are still held.
 */
package com.selderen.emitwatch.MiddleRow;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomWidgets.CustomViewWatch;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Progress of an event
 */
public class Progress extends Fragment {

  /**
   * Rebuilt from the "event" argument in onCreate; onViewCreated reads its start, end and title.
   */
  EmitEvent event;

  private TextView topTextView;
  private TextView middleTextView;
  private TextView bottomTextView;
  private TextView lowestTextView;

  private CustomViewWatch customViewWatch;

  private FragmentInterface mListener;
  /**
   * Each timer field is set while that timer is registered with the host; onPause cancels it,
   * unregisters it and clears it to null.
   */
  private CountDownTimer countDownTimer;
  private TransitionCountDown transitionCountDown;

  public Progress() {
    // Required empty public constructor
  }

  /**
   * Stores the event as a JSON string under "event" so it survives in the arguments bundle;
   * onCreate parses it back with Gson.
   */
  public static Progress newInstance(EmitEvent emitEvent) {
    Progress fragment = new Progress();
    Bundle args = new Bundle();
    String JSONEmitEvent = new Gson().toJson(emitEvent);
    args.putString("event", JSONEmitEvent);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      String JSONEmitEvent = getArguments().getString("event");
      event = new Gson().fromJson(JSONEmitEvent, EmitEvent.class);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.middle_progress, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    customViewWatch = (CustomViewWatch) view.findViewById(R.id.customView);
    topTextView = (TextView) view.findViewById(R.id.topTextView);
    middleTextView = (TextView) view.findViewById(R.id.middleTextView);
    bottomTextView = (TextView) view.findViewById(R.id.bottomTextView);
    lowestTextView = (TextView) view.findViewById(R.id.lowestTextView);

    // Short --> Wed, 04 Apr, 18:20
    // Full --> 05 Apr 2017, 13:23
    DateTimeFormatter fullFormatter = DateTimeFormat.forPattern("dd MMM yyyy, HH:mm");
    DateTimeFormatter shortFormatter = DateTimeFormat.forPattern("EEE, dd MMM, HH:mm");

    // The start and end values are used as epoch milliseconds, both here and in the arithmetic
    // below.
    DateTime start = new DateTime(event.getDtStart());
    DateTime end = new DateTime(event.getDtEnd());

    String startDateString, endDateString;
    // The short format, without a year, is used only when start and end both fall in the current
    // year; an event that began in the previous year gets the full format on both lines.
    if(start.getYear() == end.getYear() && start.getYear() == new DateTime().getYear()){
      startDateString = start.toString(shortFormatter);
      endDateString = end.toString(shortFormatter);
    } else {
      startDateString = start.toString(fullFormatter);
      endDateString = end.toString(fullFormatter);
    }

    topTextView.setText(startDateString);
    middleTextView.setText(event.getTitle());
    bottomTextView.setText(endDateString);

    // The UTC zone does not change getMillis, which is epoch time, so the subtraction below
    // compares like with like.
    DateTime now = new DateTime(DateTimeZone.UTC);
    // For example, a one-hour event gives progressDuration 3,600,000; with 900,000 ms left,
    // nowUntilEndMillis is 900,000.
    long progressDuration = event.getDtEnd() - event.getDtStart();
    long nowUntilEndMillis = event.getDtEnd()-now.getMillis();

    if(nowUntilEndMillis>0){
      // The timer runs only for the time left, while progressDuration is passed on so that each
      // tick can work out the fraction done.
      countDownTimer = new ProgressCountDown(nowUntilEndMillis, 500, progressDuration);
      mListener.registerCountDownTimer(countDownTimer);
      countDownTimer.start();
    } else {

      // if already ended, progress bar would be 100% and lowestTextView would countdown
      customViewWatch.blinkRedraw(false, 100f);

      // The transition window is 30 s after the event's end, so an event that ended 10 s ago gives
      // 20,000 ms.
      long millisToTransit = nowUntilEndMillis+30000;
      // If the event ended more than 30 s ago, no timer starts and this fragment never asks for a
      // mode change.
      if(millisToTransit>0){
        transitionCountDown = new TransitionCountDown(millisToTransit);
        mListener.registerCountDownTimer(transitionCountDown);
        transitionCountDown.start();
      }
    }
  }

  @Override
  public void onPause() {
    // Stop and unregister any countdown, also one that has not ticked yet
    if(countDownTimer!=null){
      countDownTimer.cancel();
      mListener.unregisterCountDownTimer(countDownTimer);
      countDownTimer = null;
    }
    if(transitionCountDown!=null){
      transitionCountDown.cancel();
      mListener.unregisterCountDownTimer(transitionCountDown);
      transitionCountDown = null;
    }
    super.onPause();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement FragmentInterface, since the timers and the mode change go
    // through it.
    if (context instanceof FragmentInterface) {
      mListener = (FragmentInterface) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement FragmentInterface");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  /**
   * Counts down the 30 s before the host changes the second-row mode, showing the whole seconds
   * left each second.
   */
  private class TransitionCountDown extends CountDownTimer {

    private TransitionCountDown(long millisToTransit) {
      super(millisToTransit, 1000);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // The division truncates, so 29,500 ms left shows as 29.
      String text = String.format(Locale.UK,"%d",(int)millisUntilFinished/1000);
      lowestTextView.setText(text);
    }

    @Override
    public void onFinish() {
      // This unregisters itself before asking the host for mode 1.
      mListener.unregisterCountDownTimer(transitionCountDown);
      mListener.changeSecondRowMode(1);
    }
  }

  private class ProgressCountDown extends CountDownTimer {

    /**
     * This is the full event length, which is longer than millisInFuture whenever the timer starts
     * after the event has begun.
     */
    private long trueDuration;

    ProgressCountDown(long millisInFuture, long countDownInterval, long duration) {
      super(millisInFuture, countDownInterval);
      this.trueDuration = duration;
    }

    public void onTick(long millisUntilFinished) {
      // Ticks that come before the event starts leave more time than the event lasts; they are
      // skipped, since the fraction would be negative.
      if(millisUntilFinished<=trueDuration){
        // With trueDuration 3,600,000 and 900,000 ms left, this gives 2,700,000 / 3,600,000 =
        // 0.75.
        float completed = (float)(trueDuration-millisUntilFinished)/(float)trueDuration;
        customViewWatch.blinkRedraw(false, completed);
      }
    }

    public void onFinish() {
      // The progress timer is done here, so it is unregistered before the transition timer takes
      // over, just as in the already-ended branch of onViewCreated.
      mListener.unregisterCountDownTimer(countDownTimer);
      // when progress bar reaches 100%
      // give 30 seconds before transiting
      customViewWatch.blinkRedraw(false, 100f);
      // Count down the transition in lowestTextView
      transitionCountDown = new TransitionCountDown(30000);
      mListener.registerCountDownTimer(transitionCountDown);
      transitionCountDown.start();
    }
  }
}
