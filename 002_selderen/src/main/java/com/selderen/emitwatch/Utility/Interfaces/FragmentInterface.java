/*
 * Callback contract that the host activity implements so its fragments can reach shared state:
 * second-row mode switching, pedometer and countdown timers, alarms and the power-off overlay, the
 * Bluetooth connection and platform flag, and timer add, update and remove. Fragments cast their
 * context to this type; SystemInfo does so in onAttach and calls changeSecondRowMode with 0 or 2.
 * Implementations own the data, and fragments only call through this interface.
 */
package com.selderen.emitwatch.Utility.Interfaces;

import android.os.CountDownTimer;

import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.TimerObject;

import java.util.ArrayList;

public interface FragmentInterface {
    /*======================================================
        TOP ROW
    ======================================================*/
    void changeSecondRowMode(int newMode);

    /*pedometer*/
    String  getPedometerSteps();
    void changePedometerState(boolean onOrOff);
    boolean isPedometerActive();
    void    registerCountDownTimer(CountDownTimer timer);
    void    unregisterCountDownTimer(CountDownTimer timer);

    /*======================================================
        BOTTOM ROW
    ======================================================*/
    void showPowerOffOverlay();
    void setAlarms(ArrayList list);
    void setAlarm(Object object);

    /*======================================================
        BLUETOOTH
    ======================================================*/
    BTDataPacket getDataPacket();
    boolean isConnectionEnabled(); //getter for if SPP is on

    void updateConnectionState();
    void turnOnConnection();
    void turnOffConnection();
    String getEmitName();
    void updateCurrentPlatform(boolean platformIsAndroid);
    boolean isPlatformAndroid();

    /*TimerFragment*/
    void addTimer();
    void updateTimer(int timerID, TimerObject timerObject);
    void removeTimer(int timerID, int position);

    /*TimerActivity*/
    void addProcedureAsTimers( Procedure procedure );
    void removeAllTimers();

    void stopAlarm_Timer(int faceType);


    EmitEvent getDefaultDailyCycle();

}
