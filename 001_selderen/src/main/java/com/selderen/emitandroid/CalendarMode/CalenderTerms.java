/*
 * Shows the calendar terms and, when the user agrees, obtains calendar read and write permission
 * before handing over to the event picker. Links in the text are made tappable, and each term
 * button asks the host to expand or collapse its term. The agree button either requests the
 * runtime permissions or, on older platforms, goes straight on. The permission result comes back
 * to onRequestPermissionsResult, which moves on only when reading is granted.
 */
package com.selderen.emitandroid.CalendarMode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CalenderTerms#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CalenderTerms extends Fragment {
    /**
     * Request code sent with the permission request and checked when the result arrives, so
     * results carrying any other code are ignored here.
     */
    private final int REQUEST_CALENDAR_PERMISSION = 0;

    private FragmentInterface mListener;

    public CalenderTerms() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static CalenderTerms newInstance() {
        CalenderTerms fragment = new CalenderTerms();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_terms, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {
        TextView introduction = parentView.findViewById(R.id.tv_CalendarTermsIntroduction);
        // LinkMovementMethod makes links embedded in the text respond to taps; without it they
        // would show but do nothing. The same link colour is applied to both text views.
        introduction.setMovementMethod(LinkMovementMethod.getInstance());
        int linkColour = getResources().getColor(R.color.colourBrightBlue);
        introduction.setLinkTextColor(linkColour);

        TextView fullTerms = parentView.findViewById(R.id.full_terms);
        fullTerms.setMovementMethod(LinkMovementMethod.getInstance());
        fullTerms.setLinkTextColor(linkColour);

        // The term buttons wired below; another term needs its button ID added to this array.
        int[] termsButtonIDs = {
                R.id.btn_term1_content,
                R.id.btn_term2_content,
        };
        for (int btn: termsButtonIDs){
            Button button = parentView.findViewById(btn);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host expands or collapses the clicked button's term; the fixed 80 is
                    // passed through unchanged.
                    mListener.toggleTerm((Button)view, 80);
                }
            });
        }

        Button btn_agree = parentView.findViewById(R.id.btn_agree);
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                grantCalendarPermission();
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

    public void grantCalendarPermission(){
        // From API 23 calendar access is a runtime permission, so it is requested here and the
        // answer is handled in onRequestPermissionsResult. Below that level, permissions are
        // granted at install and the picker opens at once.
        if(Build.VERSION.SDK_INT >= 23){
            String[] PERMISSIONS = {
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR,
            };
            // The fragment's own requestPermissions is used, so the result is delivered to this
            // fragment's onRequestPermissionsResult.
            requestPermissions( PERMISSIONS,
                    REQUEST_CALENDAR_PERMISSION);
        } else {
            mListener.toEventPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == REQUEST_CALENDAR_PERMISSION){
            // grantResults follow the PERMISSIONS order, so index 0 is READ_CALENDAR. If it is
            // denied, or the request is cancelled and the array is empty, nothing happens and the
            // terms screen stays.
            if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                mListener.toEventPicker();
            }
        }
    }
}
