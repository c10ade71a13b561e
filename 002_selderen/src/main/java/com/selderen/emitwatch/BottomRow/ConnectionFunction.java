package com.selderen.emitwatch.BottomRow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selderen.emitlibrary.ConnectionConstant;
import com.selderen.emitwatch.BaseActivity;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ConnectionFunction#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConnectionFunction extends Fragment implements BaseActivity.ConnectionStateInterface {

    /**
     * Set in onViewCreated and read by later setState calls; null until the view exists, which the
     * try block in changeConnectionButtonBackground absorbs.
     */
    private View parentView;
    private FragmentInterface mListener;

    /**
     * Raw state code as passed to setState; only 0, 1, 10 and 20 change the icon, any other value
     * leaves it as it was.
     */
    private int connectionState = 0;

    public ConnectionFunction() {
        // Required empty public constructor
    }


    public static ConnectionFunction newInstance() {
        ConnectionFunction fragment = new ConnectionFunction();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_connection_function, container, false);
    }

    /**
     * Registers with the activity before asking for a state update, so the update can come
     * straight back through setState while the view is present.
     */
    @Override public void onViewCreated(final View parentView, Bundle savedInstanceState) {
        this.parentView = parentView;

        // The cast throws if the hosting activity is not a BaseActivity, even though onAttach only
        // checks for FragmentInterface.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.setConnectionStateListener(this);
        // Relies on onAttach having run first; mListener is null after onDetach.
        mListener.updateConnectionState();

        Button btn_connection = (Button) parentView.findViewById(R.id.btn_connection);
        btn_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle asks the listener for the current state rather than reading
                // connectionState, so the button follows the listener's view even if a setState
                // was missed.
                if (mListener.isConnectionEnabled()) {
                    mListener.turnOffConnection();
                } else {
                    mListener.turnOnConnection();
                }
            }
        });
    }


    /**
     * This function has to be called after the state has been updated and the image state is set.
     * This changes state and updated the current background image of the connection button based
     * on the platform (Bluetooth if it is android, Wi-Fi if it is IOS)
     */
    private void changeConnectionButtonBackground() {


        // Zero means no matching state, and the background is then left unchanged.
        int drawableID = 0;
        boolean isPlatformAndroid = mListener.isPlatformAndroid();

        // States: 0 is off, 10 is connected, 1 and 20 show the enabled icon
        if (connectionState == ConnectionConstant.STATE_ON ||
                connectionState == ConnectionConstant.STATE_DISCONNECTED) {

            if (isPlatformAndroid) {
                drawableID = R.drawable.btn_bluetooth_normal;
            } else {
                drawableID = R.drawable.btn_wifi_on;
            }

        } else if (connectionState == ConnectionConstant.STATE_OFF) {

            if (isPlatformAndroid) {
                drawableID = R.drawable.btn_bluetooth_disabled;
            } else {
                drawableID = R.drawable.btn_wifi_off;
            }

        } else if (connectionState == ConnectionConstant.STATE_CONNECTED) {

            if (isPlatformAndroid) {
                drawableID = R.drawable.btn_bluetooth_connected;
            } else {
                drawableID = R.drawable.btn_wifi_connected;
            }
        }


        // Actually setting the image!
        try {
            // Throws if parentView is null or the view is gone; the exception is only logged so a
            // late state change does not crash.
            Button btn_connection = (Button) parentView.findViewById(R.id.btn_connection);
            if (drawableID != 0) {
                btn_connection.setBackgroundResource(drawableID);
            }
        } catch (Exception e) {
            Log.i("Image", "Cannot change image, screen is properly off.");
        }
    }



    @Override
    public void setState(int state) {
        // Stored before redrawing because changeConnectionButtonBackground reads the field rather
        // than taking a parameter.
        this.connectionState = state;
        // A detached fragment has no listener and nothing to redraw; the state is shown when its
        // view is created again.
        if (mListener == null) return;
        changeConnectionButtonBackground();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast at attach time so every later mListener call can assume the host implements
        // the interface.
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
        // Cleared so the fragment holds no reference to the activity; any click or callback after
        // this point would hit null.
        mListener = null;
    }
}
