/*
 * Lists the procedures from the host's data packet, and tapping one asks the host to add that
 * procedure as timers. onCreateView copies the procedures and picks the list layout or the empty
 * layout based on their count. onViewCreated binds the list and sets up two buttons, "add timer"
 * and "remove all timers", only one of which is visible at a time. isOnlyPage picks which one
 * shows first, and each click swaps them and calls the host.
 */
package com.selderen.emitwatch.MiddleRow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomWidgets.CustomListView;
import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

import java.util.ArrayList;

/**
 * A list of procedures for users to add as timers.
 */
public class TimerList extends Fragment {

  private FragmentInterface mListener;
  /**
   * The "isOnlyPage" argument defaults to true when the key is missing. With no arguments bundle
   * at all, the field keeps its default of false.
   */
  private boolean isOnlyPage;
  private ArrayList<Procedure> procedures;

  public TimerList() {
    // Required empty public constructor
  }

  public static TimerList newInstance(boolean isOnlyPage) {
    TimerList fragment = new TimerList();
    Bundle args = new Bundle();
    args.putBoolean("isOnlyPage", isOnlyPage);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      isOnlyPage = getArguments().getBoolean("isOnlyPage", true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // This runs after onAttach, so mListener is set. The copy is what both the adapter and the
    // click handler index into.
    procedures = new ArrayList<>(mListener.getDataPacket().getProcedures());

    // The layout depends on whether the list has entries. onViewCreated repeats the same size
    // check before touching the list view.
    if(procedures.size()>0){
      return inflater.inflate(R.layout.middle_procedure_list, container, false);
    } else {
      return inflater.inflate(R.layout.middle_procedure_none, container, false);
    }
  }

  @Override
  public void onViewCreated(View parentView, Bundle savedInstanceState) {

    // Check if there are procedures to initialize ListView
    if(procedures.size()>0){
      CustomListView procedureList = (CustomListView) parentView.findViewById(R.id.procedureList);
      // The adapter shares this same list, so a click position maps directly to
      // procedures.get(position).
      ProcedureListArrayAdapter procedureListArrayAdapter = new ProcedureListArrayAdapter(getContext(), procedures);
      procedureList.setAdapter(procedureListArrayAdapter);
      procedureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          mListener.addProcedureAsTimers(procedures.get(position));
        }
      });
    }

    // Both buttons are looked up in whichever layout was inflated, so each layout has to contain
    // them for the visibility calls below.
    final Button btn_addTimer = (Button) parentView.findViewById(R.id.btn_addTimer);
    final Button btn_removeAllTimer = (Button) parentView.findViewById(R.id.btn_removeAllTimer);

    // A lone page starts with "add timer" showing; otherwise timers already exist and "remove all
    // timers" shows.
    if(isOnlyPage){
      btn_removeAllTimer.setVisibility(View.GONE);
      btn_addTimer.setVisibility(View.VISIBLE);
    } else {
      btn_removeAllTimer.setVisibility(View.VISIBLE);
      btn_addTimer.setVisibility(View.GONE);
    }

    btn_addTimer.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
        // Each handler hides its own button and shows the other, so the two actions alternate and
        // exactly one button stays visible.
        btn_addTimer.setVisibility(View.GONE);
        btn_removeAllTimer.setVisibility(View.VISIBLE);
        mListener.addTimer();
      }
    });
    btn_removeAllTimer.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
        btn_addTimer.setVisibility(View.VISIBLE);
        btn_removeAllTimer.setVisibility(View.GONE);
        mListener.removeAllTimers();
      }
    });
  }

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
    mListener = null;
  }

  private class ProcedureListArrayAdapter extends ArrayAdapter<Procedure> {
    private Context context;
    private ArrayList<Procedure> procedures;

    public ProcedureListArrayAdapter(Context context, ArrayList<Procedure> procedures) {
      // The -1 resource is never inflated, because getView supplies its own row layout.
      super(context, -1, procedures);
      this.context = context;
      this.procedures = procedures;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call, and convertView is not reused.
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      View rowView = inflater.inflate(R.layout.middle_procedure_brief, parent, false);
      TextView procedureTitle = (TextView) rowView.findViewById(R.id.procedureTitle);
      String title = procedures.get(position).getProcedureTitle();
      // A procedure with a null title falls back to the empty-title string resource rather than
      // showing blank.
      if(title==null){ title = getString(R.string.empty_procedure_title);}
      procedureTitle.setText(title);

      return rowView;
    }
  }
}
