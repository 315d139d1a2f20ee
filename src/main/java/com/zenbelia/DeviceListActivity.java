/*
 * Two ListViews share one click listener and are filled from different places: the paired list
 * once in onCreate from the adapter's bonded devices, the new-devices list by a broadcast receiver
 * while a discovery runs. Every row is a "NAME\nADDRESS" string, so the click listener can cut the
 * address off the end, put it in a RESULT_OK intent and finish. Any other exit keeps the
 * RESULT_CANCELED set in onCreate. The receiver is registered in onCreate and unregistered in
 * onDestroy, which also stops any scan still running.
 */
package com.zenbelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

// Lists the paired devices and the ones a scan finds. A tapped device's address goes back to the
// caller as the result, under EXTRA_DEVICE_ADDRESS.
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    // A row reads "NAME\nADDRESS", and an address is 17 characters long
    private static final int ADDRESS_LENGTH = 17;

    /**
     * Taken from GlobalData, so HomeView.onCreate must already have stored the adapter there
     * before this screen is opened.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * A field, unlike the paired adapter, because the receiver adds rows to it long after onCreate
     * returns.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Backing out returns no device
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // The button hides itself after the first tap, so a second scan needs the screen
                // to be opened again.
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the scan button can be tapped, so no ACTION_FOUND from this screen's
        // discovery is missed.
        registerReceiver(mReceiver, filter);

        mBtAdapter = GlobalData.getInstance(this).getBluetoothAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // The paired title is shown only when at least one bonded device was added; otherwise the
        // placeholder row fills the list.
        if (pairedDevicesArrayAdapter.getCount() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
        } else {
            pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a scan from running after the screen is gone, and unregistering
        // stops callbacks into a destroyed activity.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A running discovery is cancelled first so that startDiscovery begins a fresh scan.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String info = ((TextView) v).getText().toString();
            // The "none" rows hold no address
            if (info.length() < ADDRESS_LENGTH) return;
            // The scan is stopped before the result goes back, because the caller connects to the
            // device next.
            mBtAdapter.cancelDiscovery();
            Intent intent = new Intent();
            // For the row "BERO\n00:11:22:33:44:55" (length 22) this is substring(5), which is
            // exactly the 17-character address.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - ADDRESS_LENGTH));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // Adds each device a scan finds and says when the scan found none
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because the paired list already shows them.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                setTitle(R.string.select_device);
                // The none_found row is added only when the scan produced no rows at all.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    mNewDevicesArrayAdapter.add(getString(R.string.none_found));
                }
            }
        }
    };
}
