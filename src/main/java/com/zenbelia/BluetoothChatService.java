package com.zenbelia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

// This is the Bluetooth Chat Service.  It offers defined states and constants.  There is no code because the Bluetooth
// connection is done in the ConnectThread class defined in this package.  The only reason for having this class is to 
// consolidate the states and constants definations and provide a convenient handler and write method.

public class BluetoothChatService {
    // Debugging
    private static final String TAG = "BluetoothChatService";
    /**
     * D is not read anywhere in this class.
     */
    private static final boolean D = true;
    
    // Member fields
    private BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread;
    /**
     * Static so the static setState can post through it; each new instance replaces the handler
     * for every caller.
     */
    private static Handler mHandler;
    
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    
    /**
     * Static, so all instances share one state; getState returns whatever any instance set last.
     */
    public static int mState; 
    
    // Constructor
    public BluetoothChatService(BluetoothAdapter adapter, Context context, Handler handler) {
    	mAdapter = adapter;
    	mState = STATE_NONE;
    	mHandler = handler;
    } 
    
    // Set the current state of the chat connection
    public static void setState(int state) {
        // Requires an instance to have been constructed first, because mHandler is only assigned
        // in the constructor.
        mState = state;
        
        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(BluetoothChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }
    
    // Return the current state of the chat connection
    public int getState() {
        return mState;
    }
    
    // Start the chat service. Nothing to do here, the connection is made by connect()
    public void start() {
    }
    
    // Start the ConnectThread to initiate a connection to a remote device.
    public void connect(BluetoothDevice device, boolean secure) {
        // Close the socket of an earlier connect before its thread is replaced
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(mAdapter, device, secure, mHandler);
        // Set before the thread starts, so a quick connect is not overwritten with CONNECTING
       	setState(STATE_CONNECTING);
        mConnectThread.start();
    }
    
    
    // Stop all threads
    public void stop() {
    	// A second stop() skips the cancel and only reports STATE_NONE again.
    	if (mConnectThread != null) {
    		mConnectThread.cancel(); 
    		mConnectThread = null;
    	}

    	setState(STATE_NONE);
    }
    
    
    // Write to the ConnectThread
    public void write(byte[] out) {
        // Only valid after connect(); before that, and after stop(), mConnectThread is null.
        mConnectThread.write(out);
    }
}
