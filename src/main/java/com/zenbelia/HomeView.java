/*
 * Everything the app shares is built in onCreate: one BluetoothChatService bound to this screen's
 * handler, stored in GlobalData with the default adapter and an empty StringBuffer. One tile opens
 * the device picker, and its answer reaches onActivityResult, which hands the address to
 * connectDevice. The connect thread reports back through mHandler, which updates the status line
 * and shows toasts. onStart asks for Bluetooth to be enabled; a refusal, or having no adapter,
 * finishes the screen. onDestroy stops the service, so the link lasts only as long as this screen.
 */
package com.zenbelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

// The launcher screen. It sets up the Bluetooth objects that every other screen takes from
// GlobalData, connects the robot and opens the other screens.
public class HomeView extends Activity {
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;
    private TextView mStatus;

    // Receives the chat service's state changes, the connected device's name and toasts
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            GlobalData gData = GlobalData.getInstance(HomeView.this);
            switch (msg.what) {
            case BluetoothChat.MESSAGE_STATE_CHANGE:
                if (msg.arg1 == BluetoothChatService.STATE_CONNECTED) {
                    // The name comes from GlobalData, which the MESSAGE_DEVICE_NAME case fills;
                    // ConnectThread sends that message before it sets STATE_CONNECTED.
                    mStatus.setText(getString(R.string.title_connected_to, gData.getConnectedDeviceName()));
                } else if (msg.arg1 == BluetoothChatService.STATE_CONNECTING) {
                    mStatus.setText(R.string.title_connecting);
                } else {
                    mStatus.setText(R.string.title_not_connected);
                }
                break;
            case BluetoothChat.MESSAGE_DEVICE_NAME:
                // The name is kept in GlobalData so the connected status line can read it when the
                // state change arrives.
                gData.setConnectedDeviceName(msg.getData().getString(BluetoothChat.DEVICE_NAME));
                Toast.makeText(HomeView.this, "Connected to " + gData.getConnectedDeviceName(), Toast.LENGTH_SHORT).show();
                break;
            case BluetoothChat.MESSAGE_TOAST:
                Toast.makeText(HomeView.this, msg.getData().getString(BluetoothChat.TOAST), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homeview);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Returning leaves mChatService null and skips all the tile wiring; onStart and
            // onDestroy both check for this case.
            finish();
            return;
        }
        // The service posts to this handler, so every connect result ends up on this screen
        // whichever screen started the connect.
        mChatService = new BluetoothChatService(mBluetoothAdapter, this, mHandler);
        GlobalData gData = GlobalData.getInstance(this);
        gData.setBluetoothAdapter(mBluetoothAdapter);
        gData.setOutStringBuffer(new StringBuffer(""));
        gData.setChatService(mChatService);

        mStatus = (TextView) findViewById(R.id.bluetoothConnect);
        findViewById(R.id.connectBluetoothImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(HomeView.this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
            }
        });
        openOnClick(R.id.startImage, SelectRoutines.class);
        openOnClick(R.id.danceImage, BeroDance.class);
        openOnClick(R.id.customizeImage, Customize.class);
        openOnClick(R.id.XmasIcon, XmasDance.class);
    }

    /**
     * screen is final because the anonymous listener captures it; each tap starts a new instance
     * of that activity.
     */
    private void openOnClick(int tileId, final Class<?> screen) {
        findViewById(tileId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HomeView.this, screen));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ask for Bluetooth to be turned on; the answer comes to onActivityResult
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ENABLE_BT is the only code given special handling; every other request code is
        // treated as the picker.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // A cancelled pick, such as backing out of the list, falls through and connects
            // nothing; this path always asks for a secure socket.
            connectDevice(data, true);
        }
    }

    // Connects the device that DeviceListActivity returned through the shared chat service
    static void connectDevice(Intent data, boolean secure) {
        // Being static and reading everything from GlobalData, it needs no HomeView instance, only
        // that onCreate has already stored the adapter and the service.
        GlobalData gData = GlobalData.getInstance(null);
        String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // The adapter turns the picked address back into a BluetoothDevice for the service to
        // connect.
        gData.getChatService().connect(gData.getBluetoothAdapter().getRemoteDevice(address), secure);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mChatService is null when onCreate finished early because there was no adapter.
        if (mChatService != null) mChatService.stop();
    }
}
