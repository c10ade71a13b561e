package com.selderen.emitwatch.Utility.Broadcasts;

import android.app.admin.DeviceAdminReceiver;

/**
 * Makes the launcher a device administrator (res/xml/device_admin: force-lock), so that a short
 * press of the side key can lock the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
