/*
 * Bottom-row fragment with a pedometer toggle button. The host activity, taken as a
 * FragmentInterface on attach, owns the pedometer state. The button's icon is drawn from that
 * state when the view is created. Each click reads the state again, asks the host to set the
 * opposite value and redraws the icon to match the value it asked for.
 */
package com.selderen.emitwatch.BottomRow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SensorSwitch#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SensorSwitch extends Fragment {

    /**
     * Host activity set in onAttach and cleared in onDetach; every pedometer read and write goes
     * through it.
     */
    private FragmentInterface mListener;

    public SensorSwitch() {
        // Required empty public constructor
    }

    public static SensorSwitch newInstance() {
        SensorSwitch fragment = new SensorSwitch();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_sensor_switch, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {

        setupPedometerButton(parentView);
    }


    private void setupPedometerButton(View parentView) {

        final Button btn_pedometer = (Button) parentView.findViewById(R.id.btn_pedometer);

            // The first icon comes from the host's current state, so a recreated view shows the
            // state as it stands rather than a default.
            if (mListener.isPedometerActive()) {
                btn_pedometer.setBackgroundResource(R.drawable.btn_footsteps);
                Log.i("Pedometer", "True");
            } else {
                btn_pedometer.setBackgroundResource(R.drawable.btn_footsteps_disabled);
                Log.i("Pedometer", "False");
            }

        btn_pedometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read from the host on each click instead of being cached here, so a
                // change made elsewhere is honoured by the next toggle.
                boolean currentState = mListener.isPedometerActive();
                Log.i("Pedometer-to-state", (currentState) ? "to false" : "to true");
                mListener.changePedometerState(!currentState);

                // The icon follows the requested value, not one read back from the host. For
                // example, if the pedometer was active, changePedometerState(false) is called and
                // the disabled icon is set.
                if (!currentState)
                    btn_pedometer.setBackgroundResource(R.drawable.btn_footsteps);
                else
                    btn_pedometer.setBackgroundResource(R.drawable.btn_footsteps_disabled);
            }
        });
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
}
