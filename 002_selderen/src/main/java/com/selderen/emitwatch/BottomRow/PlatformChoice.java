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
 * Use the {@link PlatformChoice#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlatformChoice extends Fragment {

    private FragmentInterface mListener;
    private Button btn_platform;
    /**
     * Local copy of the platform flag, flipped on each click and reported to the listener.
     */
    private boolean isPlatformAndroid;

    public PlatformChoice() {
        // Required empty public constructor
    }


    public static PlatformChoice newInstance() {
        PlatformChoice fragment = new PlatformChoice();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_platform_choice, container, false);
    }


    @Override public void onViewCreated(View parentView, Bundle savedInstanceState) {

        // Reads the platform once per view creation; a click flips and redraws it.
        isPlatformAndroid = mListener.isPlatformAndroid();

        // Button that changes the platform when clicked between Android and IOS
        btn_platform = (Button) parentView.findViewById(R.id.btn_platform);
        // Must follow the findViewById above, since changePlatformIcon uses btn_platform.
        changePlatformIcon(isPlatformAndroid);
        btn_platform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the local copy, reports it and redraws the icon.
                isPlatformAndroid = !isPlatformAndroid;
                mListener.updateCurrentPlatform(isPlatformAndroid);
                changePlatformIcon(isPlatformAndroid);
            }
        });
    }



    private void changePlatformIcon(boolean isPlatformAndroid) {
        if (isPlatformAndroid) {
            btn_platform.setBackgroundResource(R.drawable.btn_android);
        } else {
            btn_platform.setBackgroundResource(R.drawable.btn_ios);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host does not implement FragmentInterface, so later calls need no
        // null check.
        if(context instanceof FragmentInterface){
            mListener = (FragmentInterface) context;
        }
        else{
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared to drop the activity reference; clicks after detach would hit null.
        mListener = null;
    }
}
