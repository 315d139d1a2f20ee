package com.zenbelia;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Holds the Bluetooth objects shared between activities. Every accessor locks this instance.
 */
public class GlobalData extends Application {
	private static GlobalData singleton;

	// Name of the connected device
    public String mConnectedDeviceName = null;
    // Array adapter for the conversation thread
    public ArrayAdapter<String> mConversationArrayAdapter;
    // String buffer for outgoing messages
    public StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    public BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    public BluetoothChatService mChatService = null;
    
    /**
     * The context argument is not used. The instance is built with new on the first call and
     * returned unchanged on later calls.
     */
    public static synchronized GlobalData getInstance(Context context) {
        // The static lock ensures concurrent first callers still get a single instance.
        if (singleton == null) {
            singleton = new GlobalData();
        }
        return singleton;
    }

    // Set the name of the connected device
    public synchronized void setConnectedDeviceName(String connectedDeviceName) {
        // Each getter returns null until its setter runs, so callers such as Customize.onCreate
        // depend on the setters having been called earlier.
        mConnectedDeviceName = connectedDeviceName;
    }

    // Return the name of the connected device
    public synchronized String getConnectedDeviceName() { return mConnectedDeviceName; }

    // Set the Conversation Array Adapter
    public synchronized void setConversationArrayAdapter(ArrayAdapter<String> conversationArrayAdapter) {
    	mConversationArrayAdapter = conversationArrayAdapter;
    }

    // Return the Conversation Array Adapter
    public synchronized ArrayAdapter<String> getConversationArrayAdapter() { return mConversationArrayAdapter; }

    // Set the String Buffer
    public synchronized void setOutStringBuffer(StringBuffer outStringBuffer) {
    	mOutStringBuffer = outStringBuffer;
    }

    // Return the String Buffer
    public synchronized StringBuffer getOutStringBuffer() {return mOutStringBuffer; }

    // Set the Bluetooth Adapter
    public synchronized void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
    	mBluetoothAdapter = bluetoothAdapter;
    }

    // Return the Bluetooth Adapter
    public synchronized BluetoothAdapter getBluetoothAdapter() {return mBluetoothAdapter; }

    // Set the Bluetooth Chat Service
    public synchronized void setChatService(BluetoothChatService chatService) {
    	mChatService = chatService;
    }

    // Return the Bluetooth Chat Service
    public synchronized BluetoothChatService getChatService() {return mChatService; }
}
