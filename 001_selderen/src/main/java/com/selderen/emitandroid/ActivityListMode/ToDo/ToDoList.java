/*
 * Lists the user's confirmed deadlines and lets them choose whether to see only deadlines that
 * have not ended yet or all of them, sorted by end time either ascending or descending. The host
 * activity must implement FragmentInterface. It supplies the deadlines and handles navigation to
 * the add screen and to a deadline's summary. The confirmed deadlines are copied once in
 * onViewCreated. Each dialog choice then only updates isShowAll or isAscending and calls
 * repopulateDeadlines, which rebuilds the rows from that copy.
 */
package com.selderen.emitandroid.ActivityListMode.ToDo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CustomObjects.Deadline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ToDoList extends Fragment {
    private FragmentInterface mListener;
    /**
     * Holds only the STATUS_CONFIRMED deadlines from the list loaded in onViewCreated.
     * repopulateDeadlines reads it without a null check, so it must not run before onViewCreated.
     */
    ArrayList<Deadline> deadlines;
    /**
     * False means a deadline is listed only if its end time is now or later; true lists every
     * confirmed deadline.
     */
    private boolean isShowAll = false;
    /**
     * True lists the earliest end time first; false reverses that order.
     */
    private boolean isAscending = true;

    /**
     * The Bundle is empty, so getArguments() is non-null, but onCreate reads nothing from it.
     */
    public static ToDoList newInstance(){
        ToDoList fragment = new ToDoList();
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
        View fragmentLayout = inflater.inflate(R.layout.todo_list, container, false);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // mListener is set in onAttach, which runs before the view exists. The loaded list is
        // filtered by exact status equality, so any other status is dropped here for the life of
        // this view.
        ArrayList<Deadline> allDeadlines = mListener.loadDeadlines();
        deadlines = new ArrayList<>();
        for (Deadline d : allDeadlines) {
            if (d.getStatus() == Deadline.STATUS_CONFIRMED) deadlines.add(d);
        }
        final Button btn_add = view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.toAddDeadline();
            }
        });

        // A tap anywhere on the container is forwarded to btn_add, so both lead to the same
        // toAddDeadline call.
        ConstraintLayout btn_add_container = view.findViewById(R.id.btn_add_container);
        btn_add_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_add.performClick();
            }
        });

        setupSortButton(view);

        setupShowButton(view);

        // The first fill uses the defaults: active deadlines only, ascending.
        repopulateDeadlines(view);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        }
        else {
            // Attaching to a host that does not implement the interface fails immediately rather
            // than at the first callback.
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referencing the host once detached.
        mListener = null;
    }

    private void setupSortButton(final View parentView) {
        final Button btn_sort_order = parentView.findViewById(R.id.btn_sort_order);

        btn_sort_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option order is the contract with the handler below: index 0 is ascending,
                // index 1 is descending.
                final CharSequence[] sortOptions = {getString(R.string.todo_ascending), getString(R.string.todo_descending)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label, underlined over its full length, becomes the button
                        // text so the button shows the current sort.
                        SpannableString spannableString = new SpannableString(sortOptions[which]);
                        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                        btn_sort_order.setText(spannableString);

                        // Reset to ascending first, so any index other than 1 means ascending.
                        isAscending = true;
                        if (which == 1) isAscending = false;

                        repopulateDeadlines(parentView);
                    }
                });

                AlertDialog sortDialog = builder.create();
                sortDialog.show();
                // After show(), the dialog window is resized to 95% of the display width,
                // truncated by the int cast. For example, 1080 px gives 1026 px. Height wraps
                // content, and copyFrom keeps the window's other attributes.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int displayWidth = displayMetrics.widthPixels;
                WindowManager.LayoutParams layoutParameters = new WindowManager.LayoutParams();
                layoutParameters.copyFrom(sortDialog.getWindow().getAttributes());
                int dialogWindowWidth = (int) (displayWidth * 0.95f);
                layoutParameters.width = dialogWindowWidth;
                layoutParameters.height = WindowManager.LayoutParams.WRAP_CONTENT;
                sortDialog.getWindow().setAttributes(layoutParameters);
            }
        });
    }

    private void setupShowButton(final View parentView) {
        final Button btn_show_results = parentView.findViewById(R.id.btn_show_results);

        btn_show_results.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 shows active deadlines only and index 1 shows all, matching the which
                // check below.
                final CharSequence[] showOptions = {getString(R.string.todo_active), getString(R.string.todo_all)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setItems(showOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SpannableString spannableString = new SpannableString(showOptions[which]);
                        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                        btn_show_results.setText(spannableString);

                        // Reset to false first, so only index 1 shows all deadlines.
                        isShowAll = false;
                        if (which == 1) isShowAll = true;

                        repopulateDeadlines(parentView);
                    }
                });
                AlertDialog showDialog = builder.create();
                showDialog.show();
                // Same 95%-width sizing as the sort dialog.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int displayWidth = displayMetrics.widthPixels;
                WindowManager.LayoutParams layoutParameters = new WindowManager.LayoutParams();
                layoutParameters.copyFrom(showDialog.getWindow().getAttributes());
                int dialogWindowWidth = (int) (displayWidth * 0.95f);
                layoutParameters.width = dialogWindowWidth;
                layoutParameters.height = WindowManager.LayoutParams.WRAP_CONTENT;
                showDialog.getWindow().setAttributes(layoutParameters);
            }
        });
    }

    /**
     * Rebuilds the visible rows from deadlines using the current isShowAll and isAscending. With
     * no confirmed deadlines at all, it only shows the empty overlay and leaves the container as
     * it is.
     */
    private void repopulateDeadlines(View view) {
        if (deadlines.size() == 0){
            ConstraintLayout emptyPrompt = view.findViewById(R.id.overlay);
            emptyPrompt.setVisibility(View.VISIBLE);
        }

        else {
            LinearLayout deadline_container = view.findViewById(R.id.deadline_container);
            // Clearing first makes each call a full rebuild, so repeated dialog choices do not
            // append duplicate rows.
            deadline_container.removeAllViews();

            ArrayList<Deadline> results = new ArrayList<>();

            if (!isShowAll) {
                for (Deadline d : deadlines) {
                    // A new DateTime is created each iteration, so "now" is read per deadline. An
                    // end exactly equal to the current millisecond still counts as active.
                    if (d.getDtEnd() >= new DateTime().getMillis()) results.add(d);
                }
            }
            else {
                results.addAll(deadlines);
            }

            // Ascending by end time through getDtEnd's compareTo. Collections.sort is stable, so
            // deadlines with equal end times keep their loaded order.
            Collections.sort(results, new Comparator<Deadline>() {
                @Override
                public int compare(Deadline d1, Deadline d2) {
                    return d1.getDtEnd().compareTo(d2.getDtEnd());
                }
            });

            // Descending is produced by reversing the ascending result. For example, ends 5, 1, 3
            // sort to 1, 3, 5 and reverse to 5, 3, 1.
            if (!isAscending) {
                Collections.reverse(results);
            }

            ConstraintLayout emptyPrompt = view.findViewById(R.id.overlay);
            // The overlay is hidden only if at least one row will be shown. When every confirmed
            // deadline has already ended and only active ones are wanted, the overlay appears
            // instead.
            if (results.size() > 0) {
                emptyPrompt.setVisibility(View.GONE);

                for (int i = 0; i < results.size(); i++) {
                    final Deadline deadline = results.get(i);
                    // Each row is inflated without a parent and then added to deadline_container
                    // below.
                    final View todo_brief = getLayoutInflater().inflate(R.layout.todo_brief, null);
                    TextView tv_title = todo_brief.findViewById(R.id.tv_deadlineTitle);
                    TextView tv_deadline = todo_brief.findViewById(R.id.tv_deadlineEnd);

                    // Shows the abbreviated weekday, two-digit day, abbreviated month, four-digit
                    // year and 24-hour time. print on millis uses the default time zone.
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("EEE, dd MMM yyyy, HH:mm");
                    tv_title.setText(deadline.getTitle());
                    tv_deadline.setText(fmt.print(deadline.getDtEnd()));

                    deadline_container.addView(todo_brief);

                    final ImageButton btn_go_to_details = todo_brief.findViewById(R.id.btn_go_to_details);
                    btn_go_to_details.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // deadline is a final per-iteration local, so each row opens its own
                            // deadline's summary.
                            mListener.toDeadlineSummary(deadline);
                        }
                    });
                    // A tap on the whole row is forwarded to its details button, giving one
                    // navigation path.
                    ConstraintLayout todo_brief_container = todo_brief.findViewById(R.id.layout_deadline_brief);
                    todo_brief_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn_go_to_details.performClick();
                        }
                    });
                }
            }

            else {
                emptyPrompt.setVisibility(View.VISIBLE);
            }

        }
    }

}
