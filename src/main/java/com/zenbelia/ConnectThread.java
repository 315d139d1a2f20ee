package com.zenbelia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

// Connects to the robot over an RFCOMM serial-port socket and writes the frames to it. The robot's
// answers are not read anywhere in the app, so there is no read loop.
public class ConnectThread extends Thread {
    private static final String TAG = "ConnectThread";
    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final boolean mSecure;
    private final Handler mHandler;
    private volatile BluetoothSocket mSocket;

    public ConnectThread(BluetoothAdapter adapter, BluetoothDevice device, boolean secure, Handler handler) {
        mAdapter = adapter;
        mDevice = device;
        mSecure = secure;
        mHandler = handler;
    }

    public void run() {
        // Discovery slows the connection down
        mAdapter.cancelDiscovery();
        try {
            mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                    : mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
        } catch (IOException e) {
            Log.e(TAG, "connect failed", e);
            cancel();
            sendToast("Unable to connect device");
            return;
        }
        // Send the name of the connected device back to the UI Activity
        sendToHandler(BluetoothChat.MESSAGE_DEVICE_NAME, BluetoothChat.DEVICE_NAME, mDevice.getName());
        BluetoothChatService.setState(BluetoothChatService.STATE_CONNECTED);
    }

    public void write(byte[] buffer) {
        try {
            mSocket.getOutputStream().write(buffer);
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
            sendToast("Device connection was lost");
        }
    }

    public void cancel() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }

    // Shows the text as a toast in the UI Activity and drops the state back to none
    private void sendToast(String text) {
        sendToHandler(BluetoothChat.MESSAGE_TOAST, BluetoothChat.TOAST, text);
        BluetoothChatService.setState(BluetoothChatService.STATE_NONE);
    }

    private void sendToHandler(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
