/*
 * Switches the screen between a to-do list and a procedure list by asking the host, with two
 * buttons acting as a toggle. The starting side comes from the "mode" argument that newInstance
 * stores. onViewCreated applies it by clicking the matching button.
 */
package com.selderen.emitandroid.ActivityListMode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;

public class ActivityListRoot extends Fragment
{
	/**
	 * Set in onAttach and cleared in onDetach; the click listeners call it without a null check.
	 */
	private FragmentInterface mListener;

	public static final int MODE_TODO = 0;
	public static final int MODE_PROCEDURE = 1;

	/**
	 * Stays 0, which equals MODE_TODO, when no arguments are set, because int fields default to
	 * zero.
	 */
	private int mode;

	public ActivityListRoot() {	}

	public static ActivityListRoot newInstance(int mode)
	{
		ActivityListRoot fragment = new ActivityListRoot();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mode = getArguments().getInt("mode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_list_root, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance)
	{
		final Button btn_show_to_do = view.findViewById(R.id.btn_show_to_do);
		final Button btn_show_procedure = view.findViewById(R.id.btn_show_procedure);

		// The two listeners keep opposite states: the button for the list just requested is
		// disabled and the other one is enabled.
		btn_show_to_do.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mListener.showToDoList();
				btn_show_to_do.setEnabled(false);
				btn_show_procedure.setEnabled(true);
			}
		});

		btn_show_procedure.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mListener.showProcedure();
				btn_show_to_do.setEnabled(true);
				btn_show_procedure.setEnabled(false);
			}
		});

		// performClick runs the listener above, so the host shows the starting list and both
		// buttons get their states. A mode other than 0 or 1 requests no list and leaves the
		// buttons as the layout sets them.
		if (mode == MODE_TODO)
		{
			btn_show_to_do.performClick();
		}
		else if (mode == MODE_PROCEDURE)
		{
			btn_show_procedure.performClick();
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
}
