/*
 * Hosts a one-page pager showing system information above a step-count line, and registers itself
 * with the host activity so system changes rebuild the page and pedometer updates reach the step
 * text. The host is taken as the listener in onAttach and asked in onViewCreated whether the
 * pedometer runs, so the step line starts as either the current count or a disabled message.
 */
package com.selderen.emitwatch.TopRow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selderen.emitwatch.BaseActivity;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

/**
 * Row 0: the system information page, with the pedometer's step count below it.
 */
public class TopContainer extends Fragment
        implements BaseActivity.FirstRowInterface, BaseActivity.PedometerInterface {
    /**
     * Set in onAttach and cleared in onDetach; onViewCreated reads it, and the fragment lifecycle
     * runs that call between those two.
     */
    private FragmentInterface mListener;

    private TopFragmentPagerAdapter topFragmentPagerAdapter;
    private TextView tv_steps;

    public TopContainer() {
        // Required public no-argument constructor
    }

    public static TopContainer newInstance() {
        return new TopContainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.top_container, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {
        // Uses the child fragment manager, so the page fragments belong to this fragment rather
        // than to the activity.
        topFragmentPagerAdapter = new TopFragmentPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = (ViewPager) parentView.findViewById(R.id.viewPager);
        viewPager.setAdapter(topFragmentPagerAdapter);

        tv_steps = (TextView) parentView.findViewById(R.id.tv_steps);
        // Fills the step line from the host when the view is made, before the activity starts
        // pushing updates to the listeners registered below.
        if (mListener.isPedometerActive()) {
            updateStepCounter(mListener.getPedometerSteps());
        } else {
            updateStepCounter(getString(R.string.pedometer_disabled));
        }

        ((BaseActivity) getActivity()).setOnFirstRowUpdateListener(this);
        ((BaseActivity) getActivity()).setOnPedometerUpdateListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement FragmentInterface makes attaching fail at once rather
        // than later in onViewCreated.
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

    /**
     * SystemInfo takes the time zone only when its view is made, so after a sync it is made anew.
     */
    @Override
    public void notifySystemChange() {
        topFragmentPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateStepCounter(String stepCounter) {
        tv_steps.setText(stepCounter);
    }

    private class TopFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private TopFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Only one page exists, so getItem ignores the position.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new page, which is how a reset through POSITION_NONE brings back a
            // fresh SystemInfo.
            return SystemInfo.newInstance();
        }

        @Override
        public int getItemPosition(Object object) {
            //Default is POSITION_UNCHANGED, return POSITION_NONE to reset viewpager
            return POSITION_NONE;
        }
    }
}
