/*
 * Bottom-row fragment holding a single power button whose click asks the host activity to show its
 * power-off overlay. The host is taken as a FragmentInterface when the fragment is attached and
 * dropped on detach, and the click handler reads it at click time rather than capturing it.
 */
package com.selderen.emitwatch.BottomRow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PowerOff#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PowerOff extends Fragment {

    /**
     * Host activity cast in onAttach; null before attach and after onDetach.
     */
    private FragmentInterface mListener;

    public PowerOff() {
        // Required empty public constructor
    }


    public static PowerOff newInstance() {
        PowerOff fragment = new PowerOff();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_power_off, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {

        setupPowerOffButton(parentView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement FragmentInterface fails at once with a
        // RuntimeException, not at the first click.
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


    private void setupPowerOffButton(View parentView) {

        Button btn_power = (Button) parentView.findViewById(R.id.btn_power);
        // The handler does no work itself; it only forwards the click to the host's
        // showPowerOffOverlay.
        btn_power.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mListener.showPowerOffOverlay();
            }
        });
    }
}
