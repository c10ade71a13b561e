/*
 * Runs one ViewPager that switches between two page sets. The face pages show the daily cycle
 * first and the sorted calendar events after it. The timer pages show a list page at index 0
 * followed by the timers. BaseActivity drives the pager through the two listeners registered in
 * onViewCreated: it adds, removes and updates timers and switches modes. The lists live in the
 * adapters, and getModeContent hands them out directly. The host must be attached first, because
 * building the face adapter reads the data packet through mListener.
 */
package com.selderen.emitwatch.MiddleRow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.Procedure.Process;
import com.selderen.emitlibrary.CustomObjects.TimerObject;
import com.selderen.emitwatch.BaseActivity;
import com.selderen.emitwatch.BlankFragment;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MiddleContainer#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MiddleContainer extends Fragment
        implements BaseActivity.SecondRowInterface, BaseActivity.SecondRowTimerInterface {
    /**
     * Set in onAttach and used by the face adapter to fetch the data packet and to set alarms.
     */
    private FragmentInterface mListener;

    private ViewPager viewPager;
    private FaceFragmentPagerAdapter faceFragmentPagerAdapter;
    private TimerFragmentPagerAdapter timerFragmentPagerAdapter;

    /**
     * ID for the next new timer. resetAdapter sets it back to 1, so numbering restarts whenever
     * the timer list is rebuilt.
     */
    private int timerID;
    /**
     * Which page set the pager shows now; moveToPage reads it to find the last valid index.
     */
    private int viewpagerMode;
    /**
     * Timer page that was showing when the pager last left timer mode, used to return there.
     */
    private int timerPos;
    public static final int STATUS_PAUSED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ENDED = 2;
    /**
     * Passed to CalendarLibrary.sortEvents when the face list is built.
     */
    public static final int FACE_STAY_AFTER_END = 30;

    public MiddleContainer() {
        // Required public no-argument constructor
        timerID = 1;
        viewpagerMode = 0;
        timerPos = 0;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment MiddleContainer.
     */
    public static MiddleContainer newInstance() {
        return new MiddleContainer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.middle_container, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {
        // The face adapter's constructor reads data through mListener, so this depends on onAttach
        // having run.
        faceFragmentPagerAdapter = new FaceFragmentPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) parentView.findViewById(R.id.viewPager);
        viewPager.setAdapter(faceFragmentPagerAdapter);

        timerID = 1;
        // Its constructor resets the list to only the list page and sets timerID to 1 again.
        timerFragmentPagerAdapter = new TimerFragmentPagerAdapter(getChildFragmentManager());

        ((BaseActivity) getActivity()).setOnSecondRowUpdateListener(this);
        ((BaseActivity) getActivity()).setOnTimerUpdateListener(this);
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

    @Override
    public void addTimer() {
        // MAX_ITEM counts the list page, so this adds at most ten timers; once the list is full
        // the call does nothing.
        if (timerFragmentPagerAdapter.timers.size() < timerFragmentPagerAdapter.MAX_ITEM) {
            TimerObject timerObject = new TimerObject();
            timerObject.setTimerID(timerID);
            // The title is the timer string followed by the ID, e.g. the string plus "3" for ID 3.
            timerObject.setTitle(getString(R.string.timer) + Integer.toString(timerID));
            timerObject.setTimerType(1);
            timerObject.setStatus(STATUS_PAUSED);
            timerFragmentPagerAdapter.timers.add(timerObject);
            // Because getItemPosition returns POSITION_NONE, every page is rebuilt, so the
            // last-page and at-max flags are worked out again for the new size.
            timerFragmentPagerAdapter.notifyDataSetChanged();

            timerID++;
            // The new timer is the last item, so the pager scrolls to it.
            viewPager.setCurrentItem(timerFragmentPagerAdapter.timers.size() - 1, true);
        }
    }

    @Override
    public void addProcedureAsTimers(Procedure procedure) {
        // Replaces all existing timers. The list page stays at index 0 and IDs restart from 1.
        // The old pages go first, while each can still save its state into its own timer.
        viewPager.setAdapter(null);
        timerFragmentPagerAdapter.resetAdapter();
        // Each process becomes a paused timer with the process title and duration, in order: three
        // processes give IDs 1 to 3 on pages 1 to 3.
        ArrayList<Process> processArrayList = procedure.getProcesses();
        for (Process process : processArrayList) {
            TimerObject timerObject = new TimerObject();
            timerObject.setTimerID(timerID);
            timerObject.setTitle(process.getProcessTitle());
            timerObject.setTimerType(1);
            timerObject.setOriginalDuration(process.getDurationMillis());
            timerObject.setStatus(STATUS_PAUSED);
            timerFragmentPagerAdapter.timers.add(timerObject);
            timerID++;
        }

        viewPager.setAdapter(timerFragmentPagerAdapter);
        // Page 1 is the first timer, right after the list page.
        viewPager.setCurrentItem(1, true);
    }

    @Override
    public void removeTimer(int position) {
        // Position 0 is the list page, so callers pass 1 or more. The pager then moves to the
        // previous page. The pages go before the list changes, so each saves its state into its own
        // timer rather than into the one that moves up to its position.
        viewPager.setAdapter(null);
        timerFragmentPagerAdapter.timers.remove(position);
        viewPager.setAdapter(timerFragmentPagerAdapter);

        // Move to previous page
        viewPager.setCurrentItem(position - 1, true);
    }

    @Override
    public void updateTimer(int position, TimerObject timer) {
        // Copies duration, time left, end and status into the stored timer and keeps its ID, title
        // and type. A bad position is caught and printed, and the list is left as it was.
        try {
            timerFragmentPagerAdapter.timers.get(position).setOriginalDuration(timer.getOriginalDuration());
            timerFragmentPagerAdapter.timers.get(position).setDurationLeft(timer.getDurationLeft());
            timerFragmentPagerAdapter.timers.get(position).setDtEnd(timer.getDtEnd());
            timerFragmentPagerAdapter.timers.get(position).setStatus(timer.getStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasRunningTimer() {
        // Returns true at the first timer whose status is STATUS_RUNNING.
        for (TimerObject timer : timerFragmentPagerAdapter.timers) {
            if (timer.getStatus() == STATUS_RUNNING)
                return true;
        }
        return false;
    }

    @Override
    public ArrayList getModeContent(int mode) {
        // Returns the adapter's own list, so a caller that changes it changes the pages' data. Any
        // other mode gets a new empty list.
        if (mode == BaseActivity.MODE_FACE) {
            return faceFragmentPagerAdapter.events;
        } else if (mode == BaseActivity.MODE_TIMER) {
            return timerFragmentPagerAdapter.timers;
        }

        return new ArrayList();
    }

    @Override
    public void resetFaceFragments() {
        faceFragmentPagerAdapter.resetAdapter();
    }

    @Override
    public void changeViewPagerMode(int mode) {
        // The timer position is saved before any adapter swap, so a later MODE_TIMER can go back
        // to it.
        if (viewpagerMode == BaseActivity.MODE_TIMER) {
            timerPos = viewPager.getCurrentItem();
        }

        if (mode == BaseActivity.MODE_FACE) {
            viewpagerMode = BaseActivity.MODE_FACE;
            viewPager.setAdapter(faceFragmentPagerAdapter);
        } else if (mode == BaseActivity.MODE_FACE_RESET) {
            viewpagerMode = BaseActivity.MODE_FACE;
            faceFragmentPagerAdapter.resetAdapter();
            // Setting null first drops the old pages so the rebuilt list gets new fragments.
            // resetAdapter also sets the alarms again through the host.
            viewPager.setAdapter(null);
            viewPager.setAdapter(faceFragmentPagerAdapter);
        } else if (mode == BaseActivity.MODE_TIMER) {
            viewpagerMode = BaseActivity.MODE_TIMER;
            viewPager.setAdapter(timerFragmentPagerAdapter);
            // viewpagerMode is set first because moveToPage reads it. moveToPage then clamps
            // timerPos in case timers were removed since it was saved.
            moveToPage(timerPos);
        } else if (mode == BaseActivity.MODE_TIMER_RESET) {
            viewpagerMode = BaseActivity.MODE_TIMER;
            timerFragmentPagerAdapter.resetAdapter();
            // Starts over with only the list page and timerID at 1; the saved timerPos is not used
            // here.
            viewPager.setAdapter(null);
            viewPager.setAdapter(timerFragmentPagerAdapter);
        }
    }

    @Override
    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void moveToPage(int pos) {
        moveToPage(pos, false);
    }

    @Override
    public void moveToPage(int pos, boolean smoothPage) {
        try {
            int adapterMaxPos;
            if (viewpagerMode == BaseActivity.MODE_FACE)
                adapterMaxPos = faceFragmentPagerAdapter.events.size() - 1;
            else
                adapterMaxPos = timerFragmentPagerAdapter.timers.size() - 1;

            // Only the upper end is clamped: asking for page 5 when there are three items moves to
            // page 2. Any exception is printed and the current page stays.
            int movePos = pos > adapterMaxPos ? adapterMaxPos : pos;
            viewPager.setCurrentItem(movePos, smoothPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ViewPager Adapter
    private class TimerFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Index 0 always holds the list entry (type 0), and the single timers (type 1) follow it.
         */
        private ArrayList<TimerObject> timers;
        /**
         * Counts the list entry, so the list is full with ten timers.
         */
        private int MAX_ITEM = 11;

        private TimerFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            resetAdapter();
        }

        private void resetAdapter() {
            timers = new ArrayList<>();
            TimerObject timerObject = new TimerObject();
            // Type 0 marks the list page, which gets no ID or title.
            timerObject.setTimerType(0);

            // Writes the outer field, so each rebuild restarts numbering at 1.
            timerID = 1;
            timers.add(timerObject);
        }

        @Override
        public int getCount() {
            return timers.size();
        }

        @Override
        public Fragment getItem(int position) {
            int timerType = timers.get(position).getTimerType();
            boolean isLastPage = false;
            boolean isAtMax = false;

            // Type 0 is the timer list page, type 1 a single timer
            if (timerType == 0) {
                // The list page is the last page only when there are no timers, i.e. the list has
                // size 1.
                if (timers.size() == position + 1)
                    isLastPage = true;

                return TimerList.newInstance(isLastPage);
            } else if (timerType == 1) {
                TimerObject timerObject = timers.get(position);

                if (timers.size() == position + 1)
                    isLastPage = true;

                // True when the list holds the list page plus ten timers.
                if (timers.size() == MAX_ITEM)
                    isAtMax = true;

                return TimerPage.newInstance(timerObject, position, isLastPage, isAtMax);
            }
            // Any type other than 0 or 1 shows a blank page.
            return BlankFragment.newInstance();
        }

        @Override
        public int getItemPosition(Object object) {
            //Default is POSITION_UNCHANGED, return POSITION_NONE to reset viewpager
            return POSITION_NONE;
        }
    }

    private class FaceFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Index 0 is always the daily cycle, and the sorted events follow it.
         */
        private ArrayList<EmitEvent> events;

        private FaceFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            resetAdapter();
        }

        private void resetAdapter() {
            events = new ArrayList<>();
            // Needs mListener, so the adapter can only be built or reset while the fragment is
            // attached.
            BTDataPacket btDataPacket = mListener.getDataPacket();
            EmitEvent dailyCycle = btDataPacket.getDailyCycle();

            // Add daily cycle first
            events.add(dailyCycle);

            // Add the rest
            ArrayList<EmitEvent> sortedEvents = CalendarLibrary.
                    sortEvents(btDataPacket.getEvents(), FACE_STAY_AFTER_END);
            events.addAll(sortedEvents);

            // Alarms are set here only for the sorted events; the daily cycle's page sets its own
            // alarm in DailyCycle.cycleTimer.
            mListener.setAlarms(sortedEvents);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 always gets the daily cycle page, whatever the event's face type.
            if (position == 0) {
                return DailyCycle.newInstance(events.get(position));
            } else {
                EmitEvent event = events.get(position);

                // Every other event gets a progress page when its face type is FACETYPE_PROGRESS
                // and a countdown page otherwise.
                if (event.getFaceType() == EmitEvent.FACETYPE_PROGRESS) {
                    return Progress.newInstance(event);
                } else {
                    return Countdown.newInstance(event);
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            //Default is POSITION_UNCHANGED, return POSITION_NONE to reset viewpager
            return POSITION_NONE;
        }
    }
}
