/*
 * Shows the confirmed procedures loaded from the host as a sortable list of summary rows, with an
 * add button and an overlay for the empty case. onViewCreated filters the host's procedures into
 * the procedures field, wires the add and sort controls, then draws the list longest-first.
 * Picking an option in the sort dialog redraws it in the chosen order. repopulateProcedures sorts
 * that field in place and rebuilds every row, so the field keeps the last order applied. Row taps
 * and the add button hand control back to the host through FragmentInterface.
 */
package com.selderen.emitandroid.ActivityListMode.Procedure;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ProcedureList extends Fragment
{
	private FragmentInterface mListener;
	/**
	 * Holds confirmed procedures only. It is filled in onViewCreated, reordered in place by each
	 * sort, and every row is built from it.
	 */
	private ArrayList<Procedure> procedures;
	private int sortingMethod;
	/**
	 * These values match the positions of the sort dialog's options, because the chosen index is
	 * passed straight to repopulateProcedures as the sort mode.
	 */
	private final int SORT_LONGEST = 0;
	private final int SORT_SHORTEST = 1;
	private final int SORT_AZ = 2;
	private final int SORT_ZA = 3;
	private final int SORT_FEWEST = 4;
	private final int SORT_MOST = 5;

	public ProcedureList()
	{
	}

	public static ProcedureList newInstance()
	{
		ProcedureList fragment = new ProcedureList();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.procedure_list, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstance)
	{
		/*Collect the procedures with status 1, which are shown in the list*/
		ArrayList<Procedure> procedures = mListener.loadProcedures();
		// A new list is built on each view creation, so it is refilled from the host's current
		// procedures rather than added to old ones.
		this.procedures = new ArrayList<>();
		for (Procedure procedure : procedures)
		{
			if (procedure.getStatus() == Procedure.STATUS_CONFIRMED)
			{
				this.procedures.add(procedure);
			}
		}

		final Button btn_add = view.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mListener.toAddProcedure();
			}
		});

		// The whole add area forwards its clicks to btn_add, so both lead to the same host call.
		ConstraintLayout btn_add_container = view.findViewById(R.id.btn_add_container);
		btn_add_container.setOnClickListener(new ConstraintLayout.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				btn_add.performClick();
			}
		});

		// The first draw below uses longest-first. The sort button's text changes only after a
		// dialog choice.
		setupSortButton(view);

		/*Populate the procedure on the container*/
		repopulateProcedures(view, SORT_LONGEST);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof FragmentInterface)
		{
			mListener = (FragmentInterface) context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement FragmentInterface");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	/*Construct the choice dialog*/
	private void setupSortButton(final View parentView)
	{
		final Button btn_sort_order = parentView.findViewById(R.id.btn_sort_order);
		btn_sort_order.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// This order must follow SORT_LONGEST through SORT_MOST. For example, picking the
				// fourth option gives which = 3, which is SORT_ZA.
				final CharSequence[] options = {
						getString(R.string.procedure_duration_descending),
						getString(R.string.procedure_duration_ascending),
						getString(R.string.procedure_alphabetical_ascending),
						getString(R.string.procedure_alphabetical_descending),
						getString(R.string.procedure_item_ascending),
						getString(R.string.procedure_item_descending)
				};

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The chosen label is shown underlined on the sort button.
						SpannableString content = new SpannableString(options[which]);
						content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
						btn_sort_order.setText(content);

						repopulateProcedures(parentView, which);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				// Applied after show(): the dialog width becomes 95% of the screen width, so 1000
				// px gives 950, and the height wraps the items.
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;

				WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams();
				layoutParam.copyFrom(alert.getWindow().getAttributes());
				layoutParam.width = (int) ((float) width * .95f);
				layoutParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
				alert.getWindow().setAttributes(layoutParam);
			}
		});
	}

	/*Populate the procedures*/
	private void repopulateProcedures(View view, int sortMode)
	{
		// With no confirmed procedures, the overlay is shown and the container is neither cleared
		// nor filled.
		if (procedures.size() == 0)
		{
			ConstraintLayout overlay = view.findViewById(R.id.overlay);
			overlay.setVisibility(View.VISIBLE);
			return;
		}
		LinearLayout procedure_container = view.findViewById(R.id.procedure_container);
		// Old rows are removed first, so a re-sort replaces the list instead of appending a second
		// copy.
		procedure_container.removeAllViews();

		final ArrayList<Procedure> sortedProcedures = new ArrayList<>();
		// Descending orders sort ascending and then reverse the whole list, so items with equal
		// keys also end up in reversed relative order. For example, durations 5a, 9, 5b sort to
		// 5a, 5b, 9 and reverse to 9, 5b, 5a.
		if (sortMode == SORT_LONGEST)
		{
			Collections.sort(procedures, new Comparator<Procedure>() {
				@Override
				public int compare(Procedure o1, Procedure o2)
				{
					return o1.getTotalDuration().compareTo(o2.getTotalDuration());
				}
			});
			Collections.reverse(procedures);
		}
		else if (sortMode == SORT_SHORTEST)
		{
			Collections.sort(procedures, new Comparator<Procedure>() {
				@Override
				public int compare(Procedure o1, Procedure o2)
				{
					return o1.getTotalDuration().compareTo(o2.getTotalDuration());
				}
			});
		}
		else if (sortMode == SORT_AZ)
		{
			Collections.sort(procedures, new Comparator<Procedure>() {
				@Override
				public int compare(Procedure o1, Procedure o2)
				{
					// Titles compare while ignoring case, so "apple" sorts before "Banana".
					return o1.getProcedureTitle().compareToIgnoreCase(o2.getProcedureTitle());
				}
			});
		}
		else if (sortMode == SORT_ZA)
		{
			Collections.sort(procedures, new Comparator<Procedure>() {
				@Override
				public int compare(Procedure o1, Procedure o2)
				{
					return o1.getProcedureTitle().compareToIgnoreCase(o2.getProcedureTitle());
				}
			});
			Collections.reverse(procedures);
		}
		else if (sortMode == SORT_FEWEST)
		{
			Collections.sort(procedures, new Comparator<Procedure>() {
				@Override
				public int compare(Procedure o1, Procedure o2)
				{
					return o1.getTotalNumberOfProcess().compareTo(o2.getTotalNumberOfProcess());
				}
			});
		}
		else if (sortMode == SORT_MOST)
		{
			Collections.sort(procedures, new Comparator<Procedure>() {
				@Override
				public int compare(Procedure o1, Procedure o2)
				{
					return o1.getTotalNumberOfProcess().compareTo(o2.getTotalNumberOfProcess());
				}
			});
			Collections.reverse(procedures);
		}

		ConstraintLayout overlay = view.findViewById(R.id.overlay);
		if (procedures.size() > 0)
		{
			// Hides the overlay in case an earlier empty state showed it.
			overlay.setVisibility(View.GONE);

			for (int i = 0; i < procedures.size(); i++)
			{
				final Procedure procedure = procedures.get(i);
				// Each row is inflated without a parent and added to the container further down.
				View brief = getLayoutInflater().inflate(R.layout.procedure_brief, null);

				TextView tv_procedureTitle = brief.findViewById(R.id.tv_procedureTitle);
				tv_procedureTitle.setText(procedure.getProcedureTitle());

				TextView tv_totalProcess = brief.findViewById(R.id.tv_total_process);
				// Locale.UK fixes how the process count is formatted, whatever the device locale
				// is.
				tv_totalProcess.setText(String.format(Locale.UK,
						"%s %d",
						getString(R.string.process_total),
						procedure.getTotalNumberOfProcess()));

				TextView tv_totalDuration = brief.findViewById(R.id.tv_duration);
				tv_totalDuration.setText(getString(R.string.duration_total) + " " + procedure.getTotalDurationString());

				ImageView checkMarker = brief.findViewById(R.id.image_checkmark);
				// The check mark flags procedures added to the watch. INVISIBLE, unlike GONE,
				// keeps the mark's space in the row layout.
				if (procedure.isAddedToWatch())
				{
					checkMarker.setVisibility(View.VISIBLE);
				}
				else
				{
					checkMarker.setVisibility(View.INVISIBLE);
				}

				procedure_container.addView(brief);

				final ImageButton btn_go_to_details = brief.findViewById(R.id.btn_go_to_details);
				btn_go_to_details.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// procedure is a final local for this iteration, so each row opens the
						// summary of its own procedure.
						mListener.toProcedureSummary(procedure);
					}
				});

				ConstraintLayout layout_procedure_brief = brief.findViewById(R.id.layout_procedure_brief);
				layout_procedure_brief.setOnClickListener(new ConstraintLayout.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Tapping anywhere on the row does the same as the details button.
						btn_go_to_details.performClick();
					}
				});
			}
		}
		else
		{
			overlay.setVisibility(View.VISIBLE);
		}
	}
}
