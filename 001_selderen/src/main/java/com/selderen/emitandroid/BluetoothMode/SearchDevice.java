/*
 * Lets the user pick a nearby Bluetooth device and saves its MAC through the host. It first checks
 * Bluetooth support and returns home if there is none. It then shows either a location-permission
 * panel or the discovery list, depending on whether permission is granted. A registered receiver
 * handles adapter state changes, which re-run loadComponents, and found devices, which are
 * appended to the shared devices list behind the list adapter. Tapping a listed device saves its
 * MAC and navigates home. onDetach stops discovery and unregisters the receiver.
 */
package com.selderen.emitandroid.BluetoothMode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selderen.emitandroid.FragmentInterface;
import com.selderen.emitandroid.R;
import com.selderen.emitlibrary.BluetoothController;

import java.util.ArrayList;

public class SearchDevice extends Fragment {
    private FragmentInterface mListener;
    /**
     * Created in onViewCreated and set to null in onDetach.
     */
    private BluetoothController bluetoothController;
    /**
     * Shared by the receiver (which appends), the adapter (which displays) and the item click
     * (which reads by position). It is replaced only together with a new adapter wrapping it, so
     * positions always match the visible rows.
     */
    private ArrayList<AvailableDevice> devices;
    private DeviceListArrayAdapter deviceListArrayAdapter;
    /**
     * Stays null when onViewCreated returns early on unsupported hardware, which is why onDetach
     * checks it.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;

    public static SearchDevice newInstance(){
        SearchDevice fragment = new SearchDevice();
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
        View fragmentLayout = inflater.inflate(R.layout.bluetooth_search_device, container, false);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The controller is created before the support check, so it is non-null in onDetach even
        // on the early-return path.
        bluetoothController = new BluetoothController(getContext());

        // Without Bluetooth support, the fragment navigates home and returns before devices or the
        // receiver are created.
        if (!bluetoothController.isBluetoothSupported()) {
            Toast.makeText(getContext(), getString(R.string.bluetooth_no_support), Toast.LENGTH_SHORT).show();
            mListener.toHome();
            return;
        }

        devices = new ArrayList<>();

        boolean isBluetoothEnabled = bluetoothController.isBluetoothEnabled();
        boolean isLocationPermissionGranted = bluetoothController.isLocationPermissionGranted();

        // devices must be assigned before this call because loadComponents builds the adapter
        // around it.
        loadComponents(view, isLocationPermissionGranted);

        bluetoothStateReceiver = new BluetoothStateReceiver(view);
        registerBluetoothStateReceiver();

        // With permission and Bluetooth on, discovery starts now. With permission and Bluetooth
        // off, enabling is requested, and the STATE_ON broadcast then starts discovery through the
        // receiver. Without permission nothing starts until the user uses the permission button.
        if (isBluetoothEnabled && isLocationPermissionGranted) bluetoothController.restartDiscovery();
        if (!isBluetoothEnabled && isLocationPermissionGranted) bluetoothController.enableBluetooth();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInterface) {
            mListener = (FragmentInterface) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Discovery is stopped before the controller reference is dropped.
        bluetoothController.stopDiscovery();
        bluetoothController = null;
        // Unregistered only if a receiver was created; it is null after the unsupported-hardware
        // return.
        if (bluetoothStateReceiver != null) getContext().unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Shows exactly one of the two layouts. With permission granted, it fills the device panel and
     * wires its listeners; otherwise it wires the permission request. The receiver and permission
     * callbacks call it again with the same view, which rebuilds the adapter around the current
     * devices list.
     */
    private void loadComponents(View view, boolean isLocPermGranted) {
        ConstraintLayout btOffLayout = view.findViewById(R.id.layout_bluetooth_off);
        final ConstraintLayout btOnLayout = view.findViewById(R.id.layout_bluetooth_on);

        if (isLocPermGranted) {
            btOffLayout.setVisibility(View.GONE);
            btOnLayout.setVisibility(View.VISIBLE);
            TextView tv_current_emit_mac = view.findViewById(R.id.tv_current_emit_mac);
            String currentMac = mListener.getEmitMAC();
            // An empty saved MAC is shown as a placeholder string, appended after the MAC label.
            if (currentMac.isEmpty()) currentMac = getString(R.string.bluetooth_mac_no_record);
            tv_current_emit_mac.setText(getString(R.string.bluetooth_mac) + currentMac);

            final ListView deviceList = view.findViewById(R.id.availableDeviceList);
            deviceListArrayAdapter = new DeviceListArrayAdapter(getContext(), devices);
            deviceList.setAdapter(deviceListArrayAdapter);
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes devices, the same list the current adapter wraps.
                    AvailableDevice device = devices.get(position);
                    mListener.saveEmitMAC(device.getMAC());
                    Toast.makeText(getContext(), getString(R.string.bluetooth_mac_saved), Toast.LENGTH_SHORT).show();
                    mListener.toHome();
                }
            });

            final Button btn_start_discovery = view.findViewById(R.id.btn_start_discovery);
            btn_start_discovery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarting clears earlier results by replacing both the list and its
                    // adapter, then requests Bluetooth on and restarts discovery.
                    btn_start_discovery.setText(getString(R.string.bluetooth_restart_discovery));
                    deviceList.setAdapter(null);
                    devices = new ArrayList<>();
                    deviceListArrayAdapter = new DeviceListArrayAdapter(getContext(), devices);
                    deviceList.setAdapter(deviceListArrayAdapter);
                    bluetoothController.enableBluetooth();
                    bluetoothController.restartDiscovery();
                }
            });
        }

        else {
            btOffLayout.setVisibility(View.VISIBLE);
            btOnLayout.setVisibility(View.GONE);

            TextView tv_location_warning = view.findViewById(R.id.tv_location_warning);
            // LinkMovementMethod makes links in the warning text respond to taps; the link colour
            // is set from resources.
            tv_location_warning.setMovementMethod(LinkMovementMethod.getInstance());
            tv_location_warning.setLinkTextColor(getResources().getColor(R.color.colourBrightBlue));

            Button btnRequestPermission = view.findViewById(R.id.btn_request_permission);
            btnRequestPermission.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If permission is already granted, only Bluetooth is turned on, and the
                    // resulting STATE_ON broadcast reloads the components. If it is granted and
                    // Bluetooth is already on, this tap does nothing.
                    if (bluetoothController.isLocationPermissionGranted()) {
                        if (!bluetoothController.isBluetoothEnabled()) bluetoothController.enableBluetooth();
                    } else {
                        grantLocationPermission();
                    }
                }

            });
        }
    }

    /**
     * On API 23 and above, it asks for coarse location at runtime and handles the answer in
     * onRequestPermissionsResult. Below that, it goes straight on: it shows the device panel if
     * Bluetooth is on, or requests enabling otherwise.
     */
    public void grantLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {android.Manifest.permission.ACCESS_COARSE_LOCATION};
            // The request code must match the case handled in onRequestPermissionsResult.
            requestPermissions(permissions, BluetoothController.REQUEST_LOCATION_PERMISSION);
        }
        else {
            if (bluetoothController.isBluetoothEnabled()) {
                View parentView = bluetoothStateReceiver.getParentView();
                loadComponents(parentView, true);
            }
            else bluetoothController.enableBluetooth();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case BluetoothController.REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) return;

                // Only one permission was requested, so only the first result is checked. A grant
                // follows the same path as the pre-API-23 branch of grantLocationPermission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (bluetoothController.isBluetoothEnabled()) {
                        View parentView = bluetoothStateReceiver.getParentView();
                        loadComponents(parentView, true);
                    }
                    else bluetoothController.enableBluetooth();
                }

                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getContext(), getString(R.string.bluetooth_location_denied), Toast.LENGTH_SHORT).show();
                }

                return;
            }
        }
    }

    /**
     * Both actions go to the one receiver, registered on the context, and must be unregistered in
     * onDetach.
     */
    private void registerBluetoothStateReceiver() {
        IntentFilter btStateFilter = new IntentFilter();
        btStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        btStateFilter.addAction(BluetoothDevice.ACTION_FOUND);
        getContext().registerReceiver(bluetoothStateReceiver, btStateFilter);
    }

    /**
     * Passes -1 as the layout resource because getView inflates bluetooth_device_brief itself.
     * convertView is not reused, so every row is freshly inflated.
     */
    private class DeviceListArrayAdapter extends ArrayAdapter<AvailableDevice> {
        private Context context;
        private ArrayList<AvailableDevice> devices;

        public DeviceListArrayAdapter(Context context, ArrayList<AvailableDevice> devices) {
            super(context, -1, devices);
            this.context = context;
            this.devices = devices;
        }

        @NonNull
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedView = inflater.inflate(R.layout.bluetooth_device_brief, parent, false);

            TextView tv_device_name = inflatedView.findViewById(R.id.tv_device_name);
            TextView tv_mac = inflatedView.findViewById(R.id.tv_device_mac);

            String deviceName = devices.get(pos).getDeviceName();
            // A device reported without a name is shown with a placeholder string.
            if (deviceName == null) deviceName = getString(R.string.bluetooth_no_device_name);
            String macText = getString(R.string.bluetooth_mac) + devices.get(pos).getMAC();

            tv_device_name.setText(deviceName);
            tv_mac.setText(macText);

            return inflatedView;
        }
    }

    /**
     * A discovered device's name and MAC as reported by the system; the name may be null.
     */
    private class AvailableDevice {
        private String deviceName;
        private String mac;

        public AvailableDevice(String deviceName, String mac) {
            this.deviceName = deviceName;
            this.mac = mac;
        }

        public String getDeviceName() {
            return this.deviceName;
        }

        public String getMAC() {
            return this.mac;
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        private View parentView;
        /**
         * STATE_ON restarts discovery only while this is true; it starts as true.
         */
        private boolean isFirstDiscovery = true;

        public BluetoothStateReceiver(View parentView) {
            this.parentView = parentView;
        }

        public View getParentView() {
            return parentView;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra gives ERROR, which matches no case, so msg stays empty.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                String msg = "";
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        msg = "Bluetooth disabled.";
                        break;

                    case BluetoothAdapter.STATE_ON:
                        msg = "Bluetooth ready to be connected.";
                        if (isFirstDiscovery) bluetoothController.restartDiscovery();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        msg = "Turning off Bluetooth (State OFF will not be shown in logcat if exiting the app)";
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        msg = "Turning on Bluetooth";
                        break;
                }

                // Runs on every state change, including turning off; the permission prompt stays
                // until location permission is granted.
                loadComponents(parentView, bluetoothController.isLocationPermissionGranted());

                // Every state change is logged under the "Bluetooth" tag, with an empty message
                // for unmatched states.
                Log.i("Bluetooth", msg);
            }

            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getName can return null; the adapter substitutes a placeholder.
                String deviceName = device.getName();
                String macAddress = device.getAddress(); // MAC address

                AvailableDevice newDevice = new AvailableDevice(deviceName, macAddress);
                // There is no check against MACs already listed, so a repeated report of the same
                // device adds another row. notifyDataSetChanged redraws the list.
                devices.add(newDevice);
                deviceListArrayAdapter.notifyDataSetChanged();
                // The discovery button switches to the restart label once any device is found.
                Button btn_start_discovery = parentView.findViewById(R.id.btn_start_discovery);
                btn_start_discovery.setText(getString(R.string.bluetooth_restart_discovery));
            }
        }
    }

}
