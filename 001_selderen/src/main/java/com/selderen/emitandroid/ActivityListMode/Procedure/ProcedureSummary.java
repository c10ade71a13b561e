/*
 * Shows one procedure's title, total duration and numbered processes, and offers edit, delete and
 * watch-toggle actions. newInstance turns the procedure into JSON in the arguments, and onCreate
 * rebuilds it, so the fragment works on its own copy. Delete and watch changes leave that copy as
 * it is. Each builds a new Procedure from its fields, passes the old and new procedures to the
 * host's editProcedure, and then returns to the activity list in procedure mode. Each action has a
 * button plus a surrounding layout whose click forwards to the button.
 */
package com.selderen.emitandroid.ActivityListMode.Procedure;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selderen.emitandroid.ActivityListMode.ActivityListRoot;
import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.Procedure.Process;

import java.util.Locale;

public class ProcedureSummary extends Fragment
{
	private FragmentInterface mListener;
	/**
	 * Rebuilt from the "procedure" argument in onCreate; onViewCreated and every listener read it.
	 */
	private Procedure procedure;

	public ProcedureSummary()
	{
	}

	public static ProcedureSummary newInstance(Procedure procedure)
	{
		ProcedureSummary fragment = new ProcedureSummary();
		Bundle args = new Bundle();
		Gson gson = new Gson();
		// Gson stores the whole procedure as a JSON string, so after onCreate the fragment holds a
		// separately built object, not the caller's instance.
		String fromProcedure = gson.toJson(procedure);
		args.putString("procedure", fromProcedure);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			Gson gson = new Gson();
			String fromProcedure = getArguments().getString("procedure");
			// Arguments are required: without them procedure stays null, and onViewCreated
			// dereferences it.
			procedure = gson.fromJson(fromProcedure, Procedure.class);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.procedure_summay, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance)
	{
		setupEditButton(view);
		setupDeleteButton(view);
		setupAddToWatchButton(view);

		TextView procedureTitle = view.findViewById(R.id.tv_procedureTitle);
		TextView procedureDuration = view.findViewById(R.id.tv_procedureDuration);

		procedureTitle.setText(procedure.getProcedureTitle());
		procedureDuration.setText(getString(R.string.duration_total) + " " + procedure.getTotalDurationString());

		CheckBox cb_autoStart = view.findViewById(R.id.cb_auto_start);
		CheckBox cb_noPause = view.findViewById(R.id.cb_no_pause);
		CheckBox cb_noReset = view.findViewById(R.id.cb_no_reset);

		// The option flags are loaded into the checkboxes, which are then hidden, so they show
		// nothing and cannot be changed here.
		cb_autoStart.setChecked(procedure.isAutoStart());
		cb_noPause.setChecked(procedure.isNoPause());
		cb_noReset.setChecked(procedure.isNoReset());

		cb_autoStart.setVisibility(View.GONE);
		cb_noPause.setVisibility(View.GONE);
		cb_noReset.setVisibility(View.GONE);

		LinearLayout process_container = view.findViewById(R.id.process_container);
		// Adds one row per process in list order. The number is the position indexOf reports plus
		// one, so the third process shows "3.".
		for (Process process : procedure.getProcesses())
		{
			View procedureSummaryProcess = getLayoutInflater().inflate(R.layout.procedure_summary_process, null);
			TextView tv_order = procedureSummaryProcess.findViewById(R.id.tv_order);
			TextView tv_processTitle = procedureSummaryProcess.findViewById(R.id.tv_processTitle);
			TextView tv_duration = procedureSummaryProcess.findViewById(R.id.tv_duration);

			String order = String.format(Locale.UK,
					"%d.",
					procedure.getProcesses().indexOf(process) + 1);
			String duration = getString(R.string.duration) + " " + process.getDurationString();

			tv_order.setText(order);
			tv_processTitle.setText(process.getProcessTitle());
			tv_duration.setText(duration);

			process_container.addView(procedureSummaryProcess);
		}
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

	private void setupEditButton(View view)
	{
		final Button btn_edit = view.findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mListener.toEditProcedure(procedure);
			}
		});

		ConstraintLayout layout_edit = view.findViewById(R.id.layout_edit);
		// The whole edit area forwards its clicks to btn_edit.
		layout_edit.setOnClickListener(new ConstraintLayout.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				btn_edit.performClick();
			}
		});
	}

	private void setupDeleteButton(View view)
	{
		final Button btn_delete = view.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),
						R.style.DialogTheme);
				// Not cancelable, so the dialog closes only through Cancel or Delete.
				alert.setCancelable(false);
				alert.setMessage(getString(R.string.dialog_remove_procedure));
				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
				alert.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Deleting is a status change: a copy of the procedure with
								// STATUS_REMOVED goes to the host as the replacement for the
								// original.
								Procedure newProcedure = new Procedure();
								newProcedure.setProcedureID(procedure.getProcedureID());
								newProcedure.setProcedureTitle(procedure.getProcedureTitle());
								newProcedure.setProcesses(procedure.getProcesses());
								newProcedure.setAutoStart(procedure.isAutoStart());
								newProcedure.setNoReset(procedure.isNoReset());
								newProcedure.setNoPause(procedure.isNoPause());
								newProcedure.setStatus(Procedure.STATUS_REMOVED);
								mListener.editProcedure(procedure, newProcedure);
								// Returning in procedure mode makes ActivityListRoot click its
								// procedure button when its view is created.
								mListener.toActivityList(ActivityListRoot.MODE_PROCEDURE);
							}
						});
				AlertDialog dialog = alert.create();
				dialog.show();

				// The dialog is resized after show() the same way as the sort dialog: 95% of the
				// screen width, with the height wrapping the content.
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;

				WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams();
				layoutParam.copyFrom(dialog.getWindow().getAttributes());
				layoutParam.width = (int) ((float) width * .95f);
				layoutParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().setAttributes(layoutParam);
			}
		});

		ConstraintLayout layout_delete = view.findViewById(R.id.layout_delete);
		layout_delete.setOnClickListener(new ConstraintLayout.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				btn_delete.performClick();
			}
		});
	}

	private void setupAddToWatchButton(View view)
	{
		final ImageView image_checkmark = view.findViewById(R.id.image_checkmark);
		final TextView tv_add_remove_from_watch = view.findViewById(R.id.tv_add_remove_from_watch);

		// Sets the starting state: a check mark and the "remove" text when the procedure is on the
		// watch, otherwise no mark and the "add" text.
		if (procedure.isAddedToWatch())
		{
			image_checkmark.setVisibility(View.VISIBLE);
			tv_add_remove_from_watch.setText(getString(R.string.remove_from_watch));
		}
		else
		{
			image_checkmark.setVisibility(View.INVISIBLE);
			tv_add_remove_from_watch.setText(getString(R.string.add_to_watch));
		}

		final Button btn_add_to_watch = view.findViewById(R.id.btn_add_to_watch);
		btn_add_to_watch.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The copy keeps the current status and flips only the watch flag. The views are
				// updated to match before the host receives the procedures.
				Procedure newProcedure = new Procedure();
				newProcedure.setProcedureID(procedure.getProcedureID());
				newProcedure.setProcedureTitle(procedure.getProcedureTitle());
				newProcedure.setProcesses(procedure.getProcesses());
				newProcedure.setAutoStart(procedure.isAutoStart());
				newProcedure.setNoReset(procedure.isNoReset());
				newProcedure.setNoPause(procedure.isNoPause());
				newProcedure.setStatus(procedure.getStatus());

				if (!procedure.isAddedToWatch())
				{
					newProcedure.setAddedToWatch(true);
					image_checkmark.setVisibility(View.VISIBLE);
					tv_add_remove_from_watch.setText(getString(R.string.remove_from_watch));
				}
				else
				{
					newProcedure.setAddedToWatch(false);
					image_checkmark.setVisibility(View.INVISIBLE);
					tv_add_remove_from_watch.setText(getString(R.string.add_to_watch));
				}

				// Both the original and the changed copy go to the host's editProcedure, and then
				// the procedure list is shown again.
				mListener.editProcedure(procedure, newProcedure);
				mListener.toActivityList(ActivityListRoot.MODE_PROCEDURE);
			}
		});

		ConstraintLayout layout_add_to_watch = view.findViewById(R.id.layout_add_to_watch);
		// The whole watch area forwards its clicks to btn_add_to_watch.
		layout_add_to_watch.setOnClickListener(new ConstraintLayout.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				btn_add_to_watch.performClick();
			}
		});
	}
}
