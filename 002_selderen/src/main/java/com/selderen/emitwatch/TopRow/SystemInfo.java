/*
 * Top-row fragment that shows a clock in the device's default time zone, a battery icon, a short
 * date and two mode buttons. The host activity must implement FragmentInterface: onAttach checks
 * this, and the buttons report the chosen second-row mode through it. onViewCreated looks up the
 * battery and date views and then registers two dynamic receivers whose callbacks write into those
 * views, so each view field is set before its receiver. onDetach unregisters both receivers and
 * drops the host reference.
 */
package com.selderen.emitwatch.TopRow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.selderen.emitwatch.R;
import com.selderen.emitwatch.Utility.Interfaces.FragmentInterface;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SystemInfo extends Fragment{

    private ImageView iv_battery; //battery level
    private TextView tv_date; //date

    /**
     * Joda pattern giving the short month text and a zero-padded day, e.g. "Mar 05" in an English
     * locale; the initial date and every tick refresh use it.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM dd");

    /**
     * Both receivers are kept so onDetach can unregister them; they stay null until onViewCreated
     * runs.
     */
    private PowerConnectionReceiver powerConnectionReceiver;
    private DateTimeChangeReceiver datetimeChangeReceiver;
    /**
     * The host activity, set in onAttach and cleared in onDetach; the button click handlers call
     * through it.
     */
    private FragmentInterface mListener;

    /**
     * Factory that attaches an empty argument Bundle; no arguments are read back.
     */
    public static SystemInfo newInstance() {
        SystemInfo fragment = new SystemInfo();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SystemInfo() {}

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View fragmentView = inflater.inflate(R.layout.top_system_info, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState){
        // Pointing the TextClock at the default zone ID makes it show device-local time.
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        TextClock time = (TextClock) parentView.findViewById(R.id.textClock);
        time.setTimeZone(dateTimeZone.getID());

        //set up battery level indicator
        iv_battery = (ImageView) parentView.findViewById(R.id.iv_battery);
        // ACTION_BATTERY_CHANGED is sticky and can only be received by a receiver registered in
        // code, so registering here delivers the current battery state straight away and sets the
        // icon without waiting for the next change.
        IntentFilter batteryFilters = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        powerConnectionReceiver = new PowerConnectionReceiver();
        getContext().registerReceiver(powerConnectionReceiver, batteryFilters);

        //set up date and register clock change to update date when time passes 00:00:00
        setupDateText(parentView);

        //set up hourglass and countdown buttons
        setupButtons(parentView);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // Fails fast at attach time, so the button handlers can assume mListener is non-null while
        // attached.
        if(context instanceof FragmentInterface)
            mListener = (FragmentInterface) context;
        else
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
    }

    @Override
    public void onDetach(){
        super.onDetach();

        //make sure receivers are unregistered when fragment is discarded
        if(null != powerConnectionReceiver)
            getContext().unregisterReceiver(powerConnectionReceiver);

        if(null != datetimeChangeReceiver)
            getContext().unregisterReceiver(datetimeChangeReceiver);

        mListener = null;
    }

    /**
     * Sets the date once and then rewrites it on every minute tick, so the new date shows within
     * about a minute of midnight.
     */
    private void setupDateText(View parentView){
        tv_date = (TextView) parentView.findViewById(R.id.tv_date);
        DateTime currentTime = new DateTime();
        tv_date.setText(currentTime.toString(formatter));

        // ACTION_TIME_TICK is sent once a minute and is only delivered to receivers registered in
        // code.
        IntentFilter dateTimeChangeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        datetimeChangeReceiver = new DateTimeChangeReceiver();
        getContext().registerReceiver(datetimeChangeReceiver, dateTimeChangeFilter);

    }

    /**
     * The buttons are final because the anonymous listeners capture them; each click greys out the
     * other button and sends its mode to the host.
     */
    private void setupButtons(View parentView){
        final Button btn_hourglass = (Button) parentView.findViewById(R.id.btn_hourglass);
        final Button btn_timer = (Button) parentView.findViewById(R.id.btn_timer);

        btn_hourglass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for style
                btn_timer.setBackgroundResource(R.drawable.state_unfocused_timer_with_circle);

                //activate hourglass
                mListener.changeSecondRowMode(0);
            }
        });

        btn_timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for style
                btn_hourglass.setBackgroundResource(R.drawable.state_unfocused_hourglass_with_circle);

                //activate timer
                mListener.changeSecondRowMode(2);
            }
        });
    }

    /*=================================================================================================================
                INNER CLASSES - for the two receivers to monitor and update UI for battery level and date change
    =================================================================================================================*/
    private class PowerConnectionReceiver extends BroadcastReceiver {
        /**
         * Picks an icon from the charge fraction level/scale, using a charging set when the status
         * is CHARGING or FULL. Each threshold is an inclusive upper bound checked in rising order.
         * For example, level 45 of scale 100 gives 0.45, which passes "<= 0.5" and selects the 50
         * icon; 65 gives 0.65, which skips past 0.6 and lands on 80.
         */
        @Override
        public void onReceive(Context context, Intent intent){
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float batteryLevelPercentage = batteryLevel / (float)scale;
            if (isCharging){
                if(batteryLevelPercentage <= 0.2)
                    iv_battery.setBackgroundResource(R.drawable.battery_charging_20);
                else if(batteryLevelPercentage <= 0.3)
                    iv_battery.setBackgroundResource(R.drawable.battery_charging_30);
                else if(batteryLevelPercentage <= 0.5)
                    iv_battery.setBackgroundResource(R.drawable.battery_charging_50);
                else if(batteryLevelPercentage <= 0.6)
                    iv_battery.setBackgroundResource(R.drawable.battery_charging_60);
                else if(batteryLevelPercentage <= 0.8)
                    iv_battery.setBackgroundResource(R.drawable.battery_charging_80);
                else if(batteryLevelPercentage <= 0.9)
                    iv_battery.setBackgroundResource(R.drawable.battery_charging_90);
                else
                    iv_battery.setBackgroundResource(R.drawable.battery_charging_100);
            }else{
                // Only the discharging set has the extra alert icon for fractions at or below 0.1.
                if(batteryLevelPercentage <= 0.1)
                    iv_battery.setBackgroundResource(R.drawable.battery_alert);
                else if(batteryLevelPercentage <= 0.2)
                    iv_battery.setBackgroundResource(R.drawable.battery_20);
                else if(batteryLevelPercentage <= 0.3)
                    iv_battery.setBackgroundResource(R.drawable.battery_30);
                else if(batteryLevelPercentage <= 0.5)
                    iv_battery.setBackgroundResource(R.drawable.battery_50);
                else if(batteryLevelPercentage <= 0.6)
                    iv_battery.setBackgroundResource(R.drawable.battery_60);
                else if(batteryLevelPercentage <= 0.8)
                    iv_battery.setBackgroundResource(R.drawable.battery_80);
                else if(batteryLevelPercentage <= 0.9)
                    iv_battery.setBackgroundResource(R.drawable.battery_90);
                else
                    iv_battery.setBackgroundResource(R.drawable.battery_100);
            }
        }
    }

    private class DateTimeChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            // Reformats the current time on each tick; the text only changes when the day rolls
            // over.
            DateTime currentTime = new DateTime();
            tv_date.setText(currentTime.toString(formatter));
        }
    }

}
