/*
 * Lets the user choose which device calendars the app reads, grouped under their accounts.
 * onViewCreated loads every calendar into calendarLists. The inner CalendarAccountLayout then
 * builds one collapsible block per account name, with a switch row for each calendar that is
 * checked when the host's stored preference already holds that calendar's ID. Switch changes go
 * straight back to the host through updateCalendarAccountPreference. The OK button reads the same
 * preference list to decide whether to move on to the event picker or warn that nothing is chosen.
 * The host activity must implement FragmentInterface, and the layout builder reads mListener in
 * its constructor, so it can only be built while the fragment is attached.
 */
package com.selderen.emitandroid.CalendarMode;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.CalendarList;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CalendarAccounts#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CalendarAccounts extends Fragment {
    private FragmentInterface mListener;
    /**
     * Every calendar on the device, filled in onViewCreated before the account blocks are built;
     * getCalendarsUnderAccount filters it by account name.
     */
    private ArrayList<CalendarList> calendarLists;

    public CalendarAccounts() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static CalendarAccounts newInstance() {
        CalendarAccounts fragment = new CalendarAccounts();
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
        return inflater.inflate(R.layout.calendar_accounts_root, container, false);
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {
        // Must run before CalendarAccountLayout is built, because its run() filters this list.
        calendarLists = CalendarLibrary.getCalendarObjects(getContext());
        LinearLayout accountContainer = parentView.findViewById(R.id.account_container);
        // run() is called directly rather than start(), so the blocks are built synchronously on
        // the calling thread before the OK button is wired.
        new CalendarAccountLayout(accountContainer).run();
        Button btn_ok = parentView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is read again at click time, so it reflects any switches toggled
                // since the screen opened; an empty list shows the dialog instead of moving on.
                if (mListener.getCalendarAccountPreference().size()>0){
                    mListener.toEventPicker();
                } else {
                    android.support.v7.app.AlertDialog.Builder timeError = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    timeError.setCancelable(true);
                    timeError.setMessage(getString(R.string.calendar_account_error));
                    // The negative button leaves the flow entirely, dismissing the dialog and
                    // sending the host back to home; the positive button only dismisses it so the
                    // user can still pick a calendar.
                    timeError.setNegativeButton(R.string.calendar_account_return, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mListener.toHome();
                        }
                    });
                    timeError.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = timeError.create();
                    dialog.show();
                    // The width is set after show(): the dialog window's current attributes are
                    // copied, then widened to 95% of the display, e.g. a 1080 px wide screen gives
                    // (int)(0.95 * 1080) = 1026 px, with the height wrapping the content.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int width = displaymetrics.widthPixels;
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = (int)(0.95f * width);
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInterface; any other context fails fast with a
        // RuntimeException.
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        mListener = null;
    }

    /**
     * Builds the account blocks into parentContainer. Although it extends Thread, it is only used
     * through a direct run() call.
     */
    private class CalendarAccountLayout extends Thread {
        LinearLayout parentContainer;
        /**
         * Snapshot of the host's selected calendar IDs as strings, taken once at construction;
         * populateAccountDetails checks each calendar ID against it to set the initial switch
         * state.
         */
        ArrayList<String> storedEmailIDs;

        public CalendarAccountLayout(LinearLayout parentContainer){
            this.parentContainer = parentContainer;
            storedEmailIDs = mListener.getCalendarAccountPreference();

        }

        public void run(){
            // One block per account name; the calendars inside each block come from calendarLists,
            // not from this call.
            ArrayList<String> calendarAccountNames = CalendarLibrary.getCalendarAccountNames(getContext());
            for (String calendarName: calendarAccountNames){
                ArrayList<CalendarList> calendarObjects = getCalendarsUnderAccount(calendarName);
                View view = getLayoutInflater().inflate(R.layout.calendar_accounts_block, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout calendarContainer = view.findViewById(R.id.calendar_container);
                // Starts the calendar list expanded at WRAP_CONTENT, so the first tap on the
                // account button collapses it.
                calendarContainer.setLayoutParams(lp);
                for (int calendar=0; calendar<calendarObjects.size(); calendar++){
                    View calendarBlock = populateAccountDetails(calendarObjects.get(calendar).getID(), calendarObjects.get(calendar).getDisplayName(), calendarObjects.get(calendar).getColour());
                    calendarContainer.addView(calendarBlock);
                }
                // The account's type is taken from its first calendar and reduced to the text
                // after the last dot, e.g. "a.b.c" splits into [a, b, c] and yields "c".
                String[] accountSplit = calendarObjects.get(0).getAccountType().split("\\.");
                String accountType = accountSplit[accountSplit.length-1];
                String accountTypeFormatted = "";
                // Compared case-insensitively with the two known type names; a match appends that
                // name on a new line under the account name, and any other type leaves the label
                // as the bare account name.
                if (accountType.toUpperCase().equals(getString(R.string.package_google).toUpperCase())){
                    accountTypeFormatted = "\n" +getString(R.string.package_google);
                } else if (accountType.toUpperCase().equals(getString(R.string.package_exchange).toUpperCase())){
                    accountTypeFormatted = "\n" + getString(R.string.package_exchange);
                }

                Button btn_account = view.findViewById(R.id.btn_account);
                btn_account.setText(calendarName + accountTypeFormatted);
                btn_account.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The collapsed height is 50 dp converted to pixels with the host's
                        // density, e.g. a density of 2.0 gives 100 px. The container is looked up
                        // through the button's parent, so each button toggles only its own block.
                        int dp = Math.round(mListener.getPixelDensity()*50);
                        View parent = (View)view.getParent();
                        LinearLayout calendarContainer = parent.findViewById(R.id.calendar_container);
                        ViewGroup.LayoutParams lp = calendarContainer.getLayoutParams();
                        // WRAP_CONTENT means the block is expanded, so this branch collapses it to
                        // the fixed height and shows the down arrow; any fixed height is expanded
                        // back and shows the up arrow.
                        if (lp.height == LinearLayout.LayoutParams.WRAP_CONTENT){
                            //restrict
                            lp.height = dp;
                            ((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_circle_white, 0);
                        } else {
                            //unrestrict
                            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            ((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_circle_white, 0);
                        }
                        // Setting the params again makes the view lay out with the new height.
                        calendarContainer.setLayoutParams(lp);
                    }
                });

                parentContainer.addView(view);
            }
        }

        /**
         * Returns the calendars whose account name equals accountName, in calendarLists order, or
         * an empty list if none match.
         */
        private ArrayList<CalendarList> getCalendarsUnderAccount(String accountName){
            ArrayList<CalendarList> calendarObjects = new ArrayList<>();
            for (int i=0; i<calendarLists.size(); i++){
                if (calendarLists.get(i).getAccountName().equals(accountName)){
                    calendarObjects.add(calendarLists.get(i));
                }
            }
            return calendarObjects;
        }

        private View populateAccountDetails(long calendarId, String displayName, int colour){
            final View view = getLayoutInflater().inflate(R.layout.calendar_accounts_details, null);
            // Each calendar row is a fixed 60 dp tall, scaled to pixels by the host's density.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, Math.round(mListener.getPixelDensity()*60));
            ConstraintLayout detailContainer = view.findViewById(R.id.calendar_details);
            detailContainer.setLayoutParams(lp);

            ImageView calendarColour = view.findViewById(R.id.calendar_colour);
            calendarColour.setBackgroundColor(colour);
            TextView tv_displayName = view.findViewById(R.id.tv_display_name);
            tv_displayName.setText(displayName);

            Switch switch_state = view.findViewById(R.id.switch_calendar_state);
            // The stored IDs are strings, so the numeric ID is turned into its decimal text before
            // the lookup; any index of 0 or more turns the switch on.
            int calendarIndex = storedEmailIDs.indexOf(Long.toString(calendarId));
            if (calendarIndex>-1){
                switch_state.setChecked(true);
            } else {
                switch_state.setChecked(false);
            }
            // The listener is attached after the initial setChecked, so restoring the stored state
            // does not call back into the preference update; only the user's toggles do.
            switch_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    mListener.updateCalendarAccountPreference(calendarId, state);
                }
            });
            return view;
        }

    }
}
