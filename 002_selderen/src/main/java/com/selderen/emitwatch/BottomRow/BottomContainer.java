package com.selderen.emitwatch.BottomRow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selderen.emitwatch.BaseActivity;
import com.selderen.emitwatch.R;

/**
 * Row 2: the connection, platform, pedometer and power pages, swiped sideways.
 */
public class BottomContainer extends Fragment implements BaseActivity.ThirdRowInterface {
    /**
     * Null until onViewCreated, so notifySystemChange before the view exists throws.
     */
    private BottomFragmentPagerAdapter bottomFragmentPagerAdapter;

    public BottomContainer() {
        // Required public no-argument constructor
    }

    public static BottomContainer newInstance() {
        return new BottomContainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_container, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {
        // The pages are nested inside this fragment, so they belong to its child manager.
        bottomFragmentPagerAdapter = new BottomFragmentPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = (ViewPager) parentView.findViewById(R.id.viewPager);
        // All pages stay alive: the activity reports connection states to ConnectionFunction from
        // the start.
        viewPager.setOffscreenPageLimit(bottomFragmentPagerAdapter.getCount() - 1);
        // The offscreen limit is set before the adapter, so the first population already builds
        // all four pages.
        viewPager.setAdapter(bottomFragmentPagerAdapter);

        ((BaseActivity) getActivity()).setOnThirdRowUpdateListener(this);
    }

    /**
     * The pages draw the platform and connection state when they are made, so they are made anew.
     */
    @Override
    public void notifySystemChange() {
        // Because getItemPosition returns POSITION_NONE, this replaces every page with a new
        // instance from getItem.
        bottomFragmentPagerAdapter.notifyDataSetChanged();
    }

    private class BottomFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private BottomFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem. Every position from 3 up gives PowerOff.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return ConnectionFunction.newInstance();
                case 1:
                    return PlatformChoice.newInstance();
                case 2:
                    return SensorSwitch.newInstance();
                default:
                    return PowerOff.newInstance();
            }
        }

        /**
         * POSITION_NONE for every page makes any notifyDataSetChanged rebuild all of them.
         */
        @Override
        public int getItemPosition(Object object) {
            //Default is POSITION_UNCHANGED, return POSITION_NONE to reset viewpager
            return POSITION_NONE;
        }
    }
}
