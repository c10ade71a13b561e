/*
 * Lets the user build a new procedure or edit an existing one as a list of up to ten rows, each
 * with a title and a duration. editProcedure passes the procedure as JSON in the fragment
 * arguments; onCreate reads it back, and onViewCreated wires the buttons and builds one row per
 * existing process, or one empty row. The processViews list always holds the row views in the same
 * order as the children of the process container, and every add, remove or reorder ends with
 * modifyProcessLabels, which renumbers the rows and resets their add/remove buttons. A reorder
 * dialog records the user's chosen order in an int array and then rebuilds the rows. Save turns
 * the valid rows into a Procedure and hands it to the host activity, which must implement
 * FragmentInterface.
 */
package com.selderen.emitandroid.ActivityListMode.Procedure;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.Procedure.Process;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Two modes share this fragment: procedureToEdit is null when creating and non-null when editing,
 * and the save and setup code branch on that.
 */
public class ProcedureEntry extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; it supplies pixel density and new
     * procedure IDs, receives created or edited procedures, and handles navigation.
     */
    private FragmentInterface mListener;
    /**
     * Upper limit on rows: when the list reaches this size, every row shows a remove button and no
     * add button. It also bounds the search in getNextAvailableOrderIndex and matches the ten
     * bubble drawables per colour below.
     */
    private final int TOTAL_PROCESS = 10;
    /**
     * Row views in display order; the row at index i is labelled "i+1.". Created fresh in
     * onViewCreated, so it must exist before addProcess runs.
     */
    private ArrayList<View> processViews;
    /**
     * Procedure rebuilt from the arguments bundle; its ID and creation time are carried over into
     * the saved copy.
     */
    private Procedure procedureToEdit;

    // Factory methods

    public static ProcedureEntry createProcedure() {
        //Create a new procedure
        return new ProcedureEntry();
    }

    /**
     * Serialises the procedure to JSON under the "procedure" key, so the fragment receives it
     * through its arguments bundle. Because onCreate parses that JSON into a new object, the
     * fragment edits a copy of proc, not the caller's instance.
     */
    public static ProcedureEntry editProcedure(Procedure proc) {
        //Edit an existing procedure
        ProcedureEntry fragment = new ProcedureEntry();

        Bundle args = new Bundle();

        Gson gson = new Gson();
        String procedureJSON = gson.toJson(proc);

        args.putString("procedure", procedureJSON);

        fragment.setArguments(args);

        return fragment;
    }

    // Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are present only when the fragment came from editProcedure; createProcedure
        // leaves them null, which keeps procedureToEdit null and selects create mode.
        if (getArguments() != null) {
            String procedureJson = getArguments().getString("procedure");
            Gson gson = new Gson();
            procedureToEdit = gson.fromJson(procedureJson, Procedure.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.procedure_entry, container, false);
    }

    /**
     * Runs the setup methods before any rows are loaded. setupOptionsButton must come first
     * because the edit branch below clicks the options button and depends on its listener being
     * registered.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        //Initialise
        processViews = new ArrayList<>();

        //Setup the buttons in the fragment
        setupOptionsButton(view);
        setupChangeOrderButton(view);
        setupCancelButton(view);
        setupSaveButton(view);

        //Check if there is a procedure to be edited
        if (procedureToEdit != null) {
            //Edit an existing procedure

            //Set procedure title and procedure option state
            ((EditText)view.findViewById(R.id.et_procedureTitle)).setText(procedureToEdit.getProcedureTitle());
            // The checkbox states are restored before the options panel is expanded, so the panel
            // opens with the saved values already shown.
            CheckBox cb_auto_start = view.findViewById(R.id.cb_auto_start);
            CheckBox cb_no_pause = view.findViewById(R.id.cb_no_pause);
            CheckBox cb_no_reset = view.findViewById(R.id.cb_no_reset);
            cb_auto_start.setChecked(procedureToEdit.isAutoStart());
            cb_no_pause.setChecked(procedureToEdit.isNoPause());
            cb_no_reset.setChecked(procedureToEdit.isNoReset());
            //If any of these options is enabled, expand them for display
            if (procedureToEdit.isAutoStart() || procedureToEdit.isNoPause() || procedureToEdit.isNoReset()) {
                // The options button was hidden in setupOptionsButton, but performClick still runs
                // its listener, so this toggles the collapsed options panel open.
                view.findViewById(R.id.btn_options).performClick();
            }

            //Load the existing processes
            for (Process p : procedureToEdit.getProcesses()) {
                // Each call appends a row, renumbers all rows and fills in the saved title and
                // duration. An edited procedure with no processes therefore ends with no rows.
                addProcess(view, p);
            }
        }
        else {
            //Create a new procedure

            //Add one process
            addProcess(view, null);
        }

    }

    /**
     * Fails fast with a RuntimeException if the host does not implement FragmentInterface, since
     * many handlers later call mListener without checking it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the activity after it leaves.
        mListener = null;
    }

    // Methods

    private void populateProcess(final View view, int[] order) {

        //Clear the view of all processes
        final LinearLayout llProcess = view.findViewById(R.id.process_container);
        // Every row is detached before any is re-added, because a view that still has a parent
        // cannot be added to a layout again.
        llProcess.removeAllViews();

        //Re-populate processes with the new order
        final ArrayList<View> tmpArray = new ArrayList<>();
        // order[i] is the old index of the row to show at position i. For example, order [2,0,1]
        // puts the old third row first, then the old first, then the old second.
        for (int idx : order) {
            tmpArray.add(processViews.get(idx));
            llProcess.addView(processViews.get(idx));
        }
        // The new list is built separately because the lookups above read processViews by old
        // indices; reordering it in place would corrupt those lookups.
        processViews = tmpArray;

        //Re-label processes
        modifyProcessLabels();
    }

    /**
     * Appends one row to the container and to processViews and renumbers all rows. It scrolls to
     * the new row, wires its duration and add/remove buttons, and optionally fills it from
     * process. A null process leaves the row with its layout defaults.
     */
    private void addProcess(final View view, Process process) {

        //Get the ViewGroup process container to add to
        final LinearLayout llProcess = view.findViewById(R.id.process_container);

        //Create view entry
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent so the row can be added to the container below and, during
        // reordering, moved between positions.
        final View processView = inflater.inflate(R.layout.procedure_entry_process, null);

        //Add to procedure entry layout and process cache
        llProcess.addView(processView);
        // Keeps the cache in the same order as the container's children; modifyProcessLabels and
        // the reorder logic rely on the two matching.
        processViews.add(processView);

        //Re-label all order labels
        modifyProcessLabels();

        //Scroll to the bottom of the scroll view
        final ScrollView scrollView = view.findViewById(R.id.scrollview);
        // Posted to the view's queue so the scroll runs after the new row has been laid out;
        // scrolling at once would stop short of the new bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        //Setup duration button behaviour
        setupDurationButton(processView);

        //Expose the change order button if more than one process
        Button btnChangeOrder = view.findViewById(R.id.btn_change_order);
        // Reordering needs at least two rows, so the button is shown only from the second row on.
        if (processViews.size() < 2) {
            btnChangeOrder.setVisibility(View.GONE);
        }
        else {
            btnChangeOrder.setVisibility(View.VISIBLE);
        }

        //Setup add/remove button
        Button btn_add_remove = processView.findViewById(R.id.btn_add_remove);
        // The button's role is read from its content description, which modifyProcessLabels sets.
        // Only the last row carries the add role, unless all TOTAL_PROCESS rows exist, in which
        // case every row carries remove.
        btn_add_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String btn_add = getString(R.string.process_add);
                final String btn_remove = getString(R.string.process_remove);
                // Pressing add on the last row appends a new row; the renumbering inside
                // addProcess then also turns this button into a remove button.
                if (v.getContentDescription().toString().matches(btn_add)) {
                    //Add a new process and turn this button into a remove button
                    addProcess(view, null);
                    v.setBackgroundResource(R.drawable.btn_remove);
                    v.setContentDescription(btn_remove);
                }
                else if (v.getContentDescription().toString().matches(btn_remove)){
                    // processView is captured from the enclosing call, so each remove button
                    // deletes its own row, wherever that row now sits in the list.
                    removeProcess(view, processView);
                }
            }
        });

        //Load existing process values if present
        if (process != null) {
            // The duration is shown as button text; setupSaveButton reads it back from there.
            EditText et_processTitle = processView.findViewById(R.id.et_processTitle);
            Button btn_duration = processView.findViewById(R.id.btn_duration);

            et_processTitle.setText(process.getProcessTitle());
            btn_duration.setText(process.getDurationString());
        }
    }

    /**
     * Detaches the row and drops it from the cache. When a single row remains, the change-order
     * button is hidden, and the last row's button becomes add again through the renumbering.
     * Because a lone row always shows add, this method is reached only while two or more rows
     * exist.
     */
    private void removeProcess(View view, View processView) {

        //Remove the view from the layout
        LinearLayout llProcess = view.findViewById(R.id.process_container);
        llProcess.removeView(processView);

        //Remove the view from the cache
        processViews.remove(processView);

        //Hide the change order button if there is only one process
        if (processViews.size() < 2) {
            // The button is only hidden here, because after a removal the row count can only fall
            // below two, never rise to it.
            final Button btnChangeOrder = view.findViewById(R.id.btn_change_order);
            btnChangeOrder.setVisibility(View.GONE);
        }

        //Modify process labels
        modifyProcessLabels();
    }

    /**
     * Walks the rows in list order, writing each label and setting each add/remove button's
     * drawable and content description, which the click handler later reads.
     */
    private void modifyProcessLabels() {

        //Loop through the views and re-label
        for (int i = 0; i < processViews.size(); i++) {
            final View v = processViews.get(i);

            //Re-label processes
            TextView tv_order = v.findViewById(R.id.tv_order);
            // A fixed locale keeps the digits Western; with three rows the labels read "1.", "2."
            // and "3.".
            tv_order.setText(String.format(Locale.UK,"%d.", i + 1));

            //Change add/remove button state
            Button btn_add_remove = v.findViewById(R.id.btn_add_remove);
            // With ten rows, every button becomes remove so no eleventh can be added. Below ten,
            // only the last row offers add, so three rows give remove, remove, add.
            if (processViews.size() == TOTAL_PROCESS) {
                //Switch all buttons to remove
                btn_add_remove.setBackgroundResource(R.drawable.btn_remove);
                btn_add_remove.setContentDescription(getString(R.string.process_remove));
            }
            else {
                //Switch the last process to add, others remove
                if (i == processViews.size() - 1){
                    btn_add_remove.setBackgroundResource(R.drawable.btn_add);
                    btn_add_remove.setContentDescription(getString(R.string.process_add));
                }
                else {
                    btn_add_remove.setBackgroundResource(R.drawable.btn_remove);
                    btn_add_remove.setContentDescription(getString(R.string.process_remove));
                }
            }
        }
    }

    //Setup methods

    private void setupOptionsButton(final View view) {
        // The button and the options panel both start hidden, and the listener toggles the panel.
        // In edit mode, onViewCreated triggers that listener by code.
        Button optionsButton = view.findViewById(R.id.btn_options);
        // Hidden in both modes, so the options panel can be opened only by the performClick in
        // onViewCreated when a saved option is on.
        optionsButton.setVisibility(View.GONE); //Hide button
        final ConstraintLayout procedureOptions = view.findViewById(R.id.procedure_options);
        procedureOptions.setVisibility(View.GONE); //Collapse options layout

        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (procedureOptions.getVisibility() == View.GONE) {
                    procedureOptions.setVisibility(View.VISIBLE);
                }
                else {
                    procedureOptions.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The duration button opens a dialog with hour, minute and second fields; OK writes "hh:mm:ss"
     * into the button text. Each field keeps two digits by padding and clamping as the user types.
     */
    private void setupDurationButton(final View view) {
        Button btn_duration = view.findViewById(R.id.btn_duration);
        btn_duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Button btn_duration = (Button) v;

                //Create a new view for holding the entry
                LayoutInflater inflater = ProcedureEntry.this.getLayoutInflater();
                // A new dialog body is inflated on each click, so the fields always open in their
                // layout's default state, not with the row's current duration.
                final View dialogBody = inflater.inflate(R.layout.dialog_body_duration, null);

                //Setup auto-format for hour
                final EditText et_hour = dialogBody.findViewById(R.id.et_hour);
                // Hours are kept to two digits and clamped at 10. Calling setText inside
                // afterTextChanged runs this watcher again, but the new text is two characters
                // long, so neither branch fires and the recursion stops.
                et_hour.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A single digit is left-padded, so typing "7" into an empty field gives
                        // "07", and the cursor moves to the end.
                        if (s.length() == 1) {
                            String padded = "0" + s.toString();
                            et_hour.setText(padded);
                            et_hour.setSelection(et_hour.getText().length());
                        }
                        else if (s.length() > 2) {
                            // A third digit arrives after two are present. For example, "01" plus
                            // "2" gives "012", which parses to 12 and is clamped to "10". "00"
                            // plus "7" gives "007", which is 7 with a leading zero, so it becomes
                            // "07".
                            String value = s.toString();

                            //Check if valid
                            if (Integer.parseInt(value) > 10) {
                                //Limit to 10
                                value = "10";
                            }
                            else {
                                // When the leading character is "0", dropping it shifts the last
                                // two digits left, giving a rolling two-digit entry.
                                if (value.substring(0, 1).matches("0")) {
                                    //Get only the second digit
                                    value = value.substring(1);
                                }
                                else {
                                    //Limit to 2 digits
                                    value = value.substring(0, 2);
                                }
                            }
                            et_hour.setText(value);
                            et_hour.setSelection(et_hour.getText().length());
                        }
                    }
                });

                //Setup auto-format for minute
                final EditText et_minute = dialogBody.findViewById(R.id.et_minute);
                // The same two-digit scheme as the hour field, but clamped at 59. For example,
                // "05" plus "7" gives "057", which is 57, so it becomes "57"; "12" plus "3" gives
                // "123", which is over 59, so it becomes "59".
                et_minute.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() == 1) {
                            String padded = "0" + s.toString();
                            et_minute.setText(padded);
                            et_minute.setSelection(et_minute.getText().length());
                        }
                        else if (s.length() > 2) {
                            String value = s.toString();

                            //Check if valid (up front checks)
                            if (Integer.parseInt(value) > 59) {
                                // Any three-digit value above 59 collapses to the maximum rather
                                // than being rejected.
                                value = "59"; //Max at 59
                            }
                            else {
                                if (value.substring(0, 1).matches("0")) {
                                    //Get only the second digit
                                    value = value.substring(1);
                                }
                                else {
                                    //Limit to 2 digits
                                    value = value.substring(0, 2);
                                }
                            }
                            et_minute.setText(value);
                            et_minute.setSelection(et_minute.getText().length());
                        }
                    }
                });

                //Setup auto-format for second
                final EditText et_second = dialogBody.findViewById(R.id.et_second);
                // The same two-digit scheme as the minute field, clamped at 59.
                et_second.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() == 1) {
                            String padded = "0" + s.toString();
                            et_second.setText(padded);
                            et_second.setSelection(et_second.getText().length());
                        }
                        else if (s.length() > 2) {
                            String value = s.toString();

                            //Check if valid
                            if (Integer.parseInt(value) > 59) {
                                //Limit to 59
                                value = "59";
                            }
                            else {
                                if (value.substring(0, 1).matches("0")) {
                                    //Get only the second digit
                                    value = value.substring(1);
                                }
                                else {
                                    //Limit to 2 digits
                                    value = value.substring(0, 2);
                                }
                            }
                            et_second.setText(value);
                            et_second.setSelection(et_second.getText().length());
                        }
                    }
                });

                //Create a new view for custom title
                final View title = getLayoutInflater().inflate(R.layout.dialog_title_general, null);
                TextView tv_title = title.findViewById(R.id.title);
                tv_title.setText(R.string.dialog_duration_title);

                // The dialog is cancelable, and Cancel only dismisses it, so the row keeps its
                // previous duration.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setCustomTitle(title);
                builder.setView(dialogBody);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The three fields are joined as they are. For example, "01", "30" and "05" give
                // "01:30:05", which becomes both the row's displayed duration and the string saved
                // with the process.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Set time information for the process
                        String timeText = String.format(Locale.UK, "%s:%s:%s",
                                et_hour.getText().toString(),
                                et_minute.getText().toString(),
                                et_second.getText().toString());

                        // btn_duration is the clicked view captured above, so only the row whose
                        // button opened the dialog changes.
                        btn_duration.setText(timeText);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                //Auto resize the dialog
                WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
                // Width is set after show(), when the dialog's window is in use, starting from its
                // current attributes so other settings are kept.
                wm.copyFrom(dialog.getWindow().getAttributes());
                // Width is 300 times the density the host reports; at a density of 2.0 that is 600
                // pixels.
                wm.width = Math.round(mListener.getPixelDensity() * 300);
                wm.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(wm);
            }
        });
    }

    /**
     * Opens a dialog listing every row. Tapping a row gives it the next free position, shown as a
     * blue numbered bubble; tapping it again frees that position. Sort fills the free positions
     * with the remaining rows in list order, shown as green bubbles. OK rebuilds the rows only
     * once every position is filled.
     */
    private void setupChangeOrderButton(final View view) {
        Button btnChangeOrder = view.findViewById(R.id.btn_change_order);
        btnChangeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Setup title view
                View title = getLayoutInflater().inflate(R.layout.dialog_title_process_order, null);
                TextView title_text = title.findViewById(R.id.title);
                TextView title_instruction = title.findViewById(R.id.instruction);
                title_text.setText(R.string.dialog_process_title);
                title_instruction.setText(getString(R.string.dialog_process_instruction));

                //Build dialog body
                ScrollView scrollView = new ScrollView(getContext());
                // The list sits in a ScrollView so up to ten entries still fit in the dialog.
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                final LinearLayout body = new LinearLayout(getContext());
                body.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                body.setOrientation(LinearLayout.VERTICAL);
                body.setVerticalScrollBarEnabled(true);

                //Initialise an array to store the order of processes [index][value]
                final int[] processOrder = new int[processViews.size()];
                // processOrder maps a position to a row index, with -1 meaning unset. It has
                // exactly one slot per row, so a row that has no slot always finds a free one.
                for (int i = 0; i < processOrder.length; i++) {
                    processOrder[i] = -1; //-1 indicates not set
                }

                //Populate dialog with processes
                for (final View process : processViews) {

                    //Inflate views
                    final View dialogContent = getLayoutInflater().inflate(R.layout.dialog_body_process_order, null);
                    // Each entry is tagged with its row index as a string, so the Sort handler can
                    // find it with findViewWithTag.
                    dialogContent.setTag(Integer.toString(processViews.indexOf(process)));

                    TextView tv_order = dialogContent.findViewById(R.id.tv_order);
                    TextView tv_processTitle = dialogContent.findViewById(R.id.tv_processTitle);
                    TextView tv_duration = dialogContent.findViewById(R.id.tv_duration);
                    //Obtain data from the original process
                    String dialog_order = ((TextView) process.findViewById(R.id.tv_order)).getText().toString();
                    String dialog_processTitle = ((EditText) process.findViewById(R.id.et_processTitle)).getText().toString();
                    String dialog_duration = ((Button) process.findViewById(R.id.btn_duration)).getText().toString();
                    // The duration text is copied as shown on the row, prefixed with the localised
                    // "duration" word.
                    dialog_duration = getString(R.string.duration) + " " + dialog_duration;

                    //Apply default process title if title is blank
                    if (dialog_processTitle.isEmpty()) {
                        // A row without a title is shown with the default title plus its number
                        // without the dot; the row labelled "3." becomes the default title
                        // followed by " 3".
                        dialog_processTitle = getString(R.string.process_default_title) + " ";
                        dialog_processTitle += dialog_order.replace(".", "");
                    }

                    tv_order.setText(dialog_order);
                    tv_processTitle.setText(dialog_processTitle);
                    tv_duration.setText(dialog_duration);

                    //Setup the processOrder array behaviour
                    ConstraintLayout clOrder = dialogContent.findViewById(R.id.layout_order);
                    // Toggles this row's membership in processOrder. For example, with three rows,
                    // tapping row 2 and then row 0 gives [2,0,-1]; tapping row 2 again frees slot
                    // 0, giving [-1,0,-1].
                    clOrder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ImageView imageView = dialogContent.findViewById(R.id.image_order);
                            int p = processViews.indexOf(process); //Process index

                            // A result below zero means the row holds no position yet, so it
                            // claims the lowest free slot; because a free slot always exists here,
                            // orderIndex is never -1.
                            if (getOrderIndex(processOrder, p) < 0) {

                                //Find an available index in processOrder
                                int orderIndex = getNextAvailableOrderIndex(processOrder);

                                //Switch icon image
                                int drawableID = getOrderDrawableID(orderIndex);
                                // The guard skips the image change for an index with no bubble
                                // drawable.
                                if (drawableID > -1) {
                                    imageView.setImageResource(drawableID);
                                }

                                //Update the processOrder array
                                processOrder[orderIndex] = p;
                            }
                            else {
                                //Reset icon image
                                imageView.setImageResource(0);

                                //Remove from processOrder
                                int orderIndex = getOrderIndex(processOrder, p);
                                // Clearing the slot leaves a gap that the next tapped row fills,
                                // since getNextAvailableOrderIndex returns the lowest free slot.
                                processOrder[orderIndex] = -1;
                            }
                        }
                    });

                    body.addView(dialogContent);
                }

                scrollView.addView(body);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                builder.setCustomTitle(title);
                builder.setView(scrollView);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Null listeners here followed by setOnClickListener after show() keep the dialog
                // open on Sort and OK; listeners passed to the builder dismiss the dialog on every
                // click.
                builder.setNeutralButton(R.string.dialog_process_sort,null); //Need to override
                builder.setPositiveButton(R.string.ok,null); //Need to override

                final AlertDialog dialog = builder.create();
                // The buttons exist only after show(), so the getButton calls below must follow
                // it.
                dialog.show();

                //Override neutral button click behaviour
                final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // Sort writes the remaining rows into processOrder itself, since
                // allocateRemainingOrderIndex fills and returns the same array. Pressing it a
                // second time finds no free slot and changes nothing.
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Auto order the processes if apply-able

                        //Find all the unallocated processes
                        int[] allocatedProcesses = allocateRemainingOrderIndex(processOrder);

                        //Assign order
                        for (int i = 0; i < processViews.size(); i++) {
                            // Walks the filled order by position. For [2,0,-1] with row 1
                            // unassigned, the array becomes [2,0,1], and only row 1, whose entry
                            // has no image, gets green bubble number 3.
                            String indexTag = Integer.toString(allocatedProcesses[i]);
                            View view = body.findViewWithTag(indexTag);
                            ImageView imageView = view.findViewById(R.id.image_order);
                            // Rows the user already picked keep their blue bubble; only entries
                            // still without an image get a green one.
                            if (imageView.getDrawable() == null) {
                                //Set the image behind the processes that has not been set
                                int drawableID = getAutoOrderDrawableID(i);
                                if (drawableID > -1) {
                                    imageView.setImageResource(drawableID);
                                }
                            }
                        }
                    }
                });

                //Change OK button on click behaviour
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Check if there are any processes without a initial order
                        int nextAvailableOrderIndex = getNextAvailableOrderIndex(processOrder);
                        // With every slot filled, the rows are rebuilt and the dialog closes. With
                        // nothing picked, it closes without changes. With only some picked, Sort
                        // fills the rest and a toast explains that, leaving the dialog open so a
                        // second OK applies the order.
                        if (nextAvailableOrderIndex < 0) {
                            //All are allocated
                            populateProcess(view, processOrder);
                            dialog.dismiss();
                        }
                        else if (getUnallocatedProcesses(processOrder).size() == processViews.size()) {
                            //There are none that are allocated, dismiss window
                            dialog.dismiss();
                        }
                        else {
                            //Auto-order all the process
                            neutralButton.performClick();
                            Toast.makeText(getContext(),
                                    getString(R.string.process_auto_order),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                //Auto resize the dialog
                DisplayMetrics metrics = new DisplayMetrics();
                // Reads the current display width so the dialog can take a fixed share of it.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;

                WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
                wm.copyFrom(dialog.getWindow().getAttributes());
                // 95% of the screen width; on a display 1080 pixels wide that gives 1026.
                wm.width = (int)(width * 0.95f);
                wm.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(wm);
            }
        });
    }

    /**
     * Asks for confirmation before leaving. Discard returns to the activity list without saving,
     * while Cancel keeps the user on this screen.
     */
    private void setupCancelButton(View view) {
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                // Not cancelable, so only the two buttons can close this dialog.
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.dialog_discard_changes));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is written back, so an edited procedure stays as it was before
                        // this screen opened.
                        dialog.dismiss();
                        //Return to procedure list
                        mListener.toActivityList(1);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                //Get the screen width
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;

                //Auto resize the dialog
                WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
                wm.copyFrom(dialog.getWindow().getAttributes());
                // Same 95%-of-width sizing as the reorder dialog, applied after show().
                wm.width = (int)(width * 0.95f);
                wm.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(wm);
            }
        });
    }

    /**
     * Builds a new Procedure from the screen and hands it to the host, then returns to the
     * activity list. Rows without a title or without a chosen duration are left out without a
     * message. Saving stops with a toast if no row is valid or the procedure has no title.
     */
    private void setupSaveButton(final View view) {
        Button saveButton = view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Processes are collected in display order, so a reorder done in the dialog is
                // kept in the saved procedure.
                ArrayList<Process> processes = new ArrayList<>();

                //Retrieve processes from UI
                for (final View process : processViews) {
                    EditText et_processTitle = process.findViewById(R.id.et_processTitle);
                    Button btn_duration = process.findViewById(R.id.btn_duration);
                    String processTitle = et_processTitle.getText().toString();
                    // A row counts only when its title is non-empty and its duration text differs
                    // from the placeholder the layout shows before a duration is chosen.
                    String duration = btn_duration.getText().toString();

                    //Add the process if valid
                    if (!processTitle.isEmpty() &&
                            !duration.matches(getString(R.string.placeholder_time_long))) {
                        Process p = new Process(processTitle, duration);
                        processes.add(p);
                    }
                }

                // The process check runs before the title check, so when both fail only the
                // no-process toast appears.
                if (processes.size() == 0) {
                    //Procedure has no processes
                    Toast.makeText(getContext(),
                            getString(R.string.procedure_error_no_process),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                String procedureTitle = ((EditText)view.findViewById(R.id.et_procedureTitle)).getText().toString();
                // An empty title stops the save; whitespace alone is still accepted, since only
                // isEmpty is tested.
                if (procedureTitle.isEmpty()) {
                    Toast.makeText(getContext(),
                            getString(R.string.procedure_error_no_title),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                //Read procedure options states
                CheckBox cb_auto_start = view.findViewById(R.id.cb_auto_start);
                CheckBox cb_no_pause = view.findViewById(R.id.cb_no_pause);
                CheckBox cb_no_reset = view.findViewById(R.id.cb_no_reset);

                boolean autoStart = cb_auto_start.isChecked();
                boolean noPause = cb_no_pause.isChecked();
                boolean noReset = cb_no_reset.isChecked();

                //Create procedure object and pass it to the listener
                Procedure procedure = new Procedure();
                procedure.setProcedureTitle(procedureTitle);
                procedure.setProcesses(processes);
                procedure.setAutoStart(autoStart);
                procedure.setNoPause(noPause);
                procedure.setNoReset(noReset);

                // A new procedure gets its ID from the host; an edited one keeps the old ID and
                // creation time, and the host receives both the old and the new object.
                if (procedureToEdit == null) {
                    //Create a new procedure
                    int newProcedureID = mListener.getLocalProcedureID();
                    procedure.setProcedureID(newProcedureID);
                    mListener.createProcedure(procedure);
                }
                else {
                    //Replace the edited procedure, keeping its ID and creation time
                    procedure.setProcedureID(procedureToEdit.getProcedureID());
                    procedure.setCreatedAt(procedureToEdit.getCreatedAt());

                    mListener.editProcedure(procedureToEdit, procedure);
                }


                //Return to procedure list
                mListener.toActivityList(1);

            }
        });
    }

    // Utility Methods for re-ordering

    private int getOrderIndex(int[] processOrder, int value) {
        // Linear search for the position that holds row index value; returns -1 when the row has
        // no position yet.
        for (int i = 0; i < processOrder.length; i++) {
            if (processOrder[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest slot still -1, or -1 when all are filled. The loop runs up to
     * TOTAL_PROCESS, but the length check keeps it inside the array, which has one slot per row.
     */
    private int getNextAvailableOrderIndex(int[] processOrder) {
        for (int i = 0; i < TOTAL_PROCESS; i++) {
            if (i < processOrder.length && processOrder[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills each -1 slot, from left to right, with the unassigned row indices in ascending order.
     * It changes processOrder in place and returns that same array. For [-1,2,-1] with rows 0 and
     * 1 free, the result is [0,2,1].
     */
    private int[] allocateRemainingOrderIndex(int[] processOrder) {
        //Allocate the remaining in the order of the list

        //Get unallocated processes
        ArrayList<Integer> unallocated = getUnallocatedProcesses(processOrder);

        //Assign order
        int nextUnallocated = 0;
        for (int i = 0; i < processOrder.length; i++) {
            if (processOrder[i] < 0) {
                // The number of -1 slots always equals the number of unassigned rows, because each
                // slot holds a distinct row, so the get never runs past the list.
                processOrder[i] = unallocated.get(nextUnallocated);
                nextUnallocated += 1;
            }
        }

        return processOrder;
    }

    /**
     * Starts from every row index 0..n-1 and removes each one that holds a position. What remains,
     * in ascending order, are the rows the user has not placed.
     */
    private ArrayList<Integer> getUnallocatedProcesses(int[] processOrder) {
        //Returns a list of process index that has not been allocated

        //Setup a new list that contains all the process index
        ArrayList<Integer> allProcesses = new ArrayList<>();
        for (int i = 0; i < processOrder.length; i++) {
            allProcesses.add(i);
        }

        //Remove the allocated processes
        for (int value : processOrder) {
            if (value != (-1)) {
                // The position is looked up first so that remove(int) deletes by position; passing
                // value itself would also call remove(int), but with value treated as a position,
                // removing the wrong entry.
                allProcesses.remove(allProcesses.indexOf(value));
            }
        }

        return allProcesses;
    }

    // Utility methods for image resource

    private int getAutoOrderDrawableID(int index) {
        // Maps a position from 0 to 9 to the green bubble numbered one higher; any other index
        // returns -1, which the caller treats as no image.
        switch (index) {
            case 0: return R.drawable.ic_bubble_green_01;
            case 1: return R.drawable.ic_bubble_green_02;
            case 2: return R.drawable.ic_bubble_green_03;
            case 3: return R.drawable.ic_bubble_green_04;
            case 4: return R.drawable.ic_bubble_green_05;
            case 5: return R.drawable.ic_bubble_green_06;
            case 6: return R.drawable.ic_bubble_green_07;
            case 7: return R.drawable.ic_bubble_green_08;
            case 8: return R.drawable.ic_bubble_green_09;
            case 9: return R.drawable.ic_bubble_green_10;
            default: return -1; //No drawable for this index
        }
    }

    /**
     * Maps a position from 0 to 9 to the blue bubble numbered one higher for positions the user
     * picks by hand; -1 means no drawable, as above.
     */
    private int getOrderDrawableID(int index) {
        switch (index) {
            case 0: return R.drawable.ic_bubble_blue_01;
            case 1: return R.drawable.ic_bubble_blue_02;
            case 2: return R.drawable.ic_bubble_blue_03;
            case 3: return R.drawable.ic_bubble_blue_04;
            case 4: return R.drawable.ic_bubble_blue_05;
            case 5: return R.drawable.ic_bubble_blue_06;
            case 6: return R.drawable.ic_bubble_blue_07;
            case 7: return R.drawable.ic_bubble_blue_08;
            case 8: return R.drawable.ic_bubble_blue_09;
            case 9: return R.drawable.ic_bubble_blue_10;
            default: return -1; //No drawable for this index
        }
    }
}
