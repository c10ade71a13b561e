/*
 * Edits the watch's display name. The field is prefilled from the host's getEmitName, and every
 * edit is saved immediately through setEmitName, with no confirm step. The host must implement
 * FragmentInterface.
 */
package com.selderen.emitandroid.BluetoothMode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;

public class WatchSettings extends Fragment {
    private FragmentInterface mListener;

    public static WatchSettings newInstance(){
        WatchSettings fragment = new WatchSettings();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.bluetooth_watch_settings, container, false);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText et_name = view.findViewById(R.id.et_name);
        et_name.setText(mListener.getEmitName());
        // The listener is added after setText, so prefilling the field does not trigger a save.
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                // A cleared field saves "my emit", but the field itself stays empty.
                if (name.isEmpty()) name = "my emit";
                mListener.setEmitName(name);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        }
        else {
            // Fails at attach when the host lacks the interface, since both reading and saving the
            // name go through it.
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment holds no host reference.
        mListener = null;
    }
}
