/*
 * A screen that only offers a way into adding a face. Tapping its add-face button asks the hosting
 * activity, reached through FragmentInterface, to switch to that screen. The host is bound in
 * onAttach and released in onDetach, so the click handler works only while the fragment is
 * attached.
 */
package com.selderen.emitandroid.PreviewMode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;

public class AddPage extends Fragment {
    private FragmentInterface mListener;

    public AddPage() {
    }

    /**
     * The argument bundle is empty because the page needs no input. It is attached anyway so
     * getArguments() is non-null, as in the sibling pages.
     */
    public static AddPage newInstance() {
        AddPage fragment = new AddPage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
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
        View view = inflater.inflate(R.layout.preview_add_page, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        Button btn_add_face = (Button) view.findViewById(R.id.btn_add_face);

        //button listeners
        btn_add_face.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mListener is set in onAttach, which runs before the view exists, so it is
                // non-null whenever this button can be tapped.
                mListener.toAddFace();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentInterface fails fast here instead of failing
        // later on the first click.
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
