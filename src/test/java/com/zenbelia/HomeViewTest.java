/*
 * Robolectric tests for HomeView and the device picker. They check what onCreate stores in
 * GlobalData and which screen each tile opens, a full connect followed by a write through the
 * shared service, a connect the socket refuses, missing or refused Bluetooth, and the picker's
 * paired and scan lists. Most tests build a RobotLink first, which grants the Bluetooth
 * permissions, pairs a device named BERO, prepares its socket and starts HomeView.
 */
package com.zenbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HomeViewTest {

    /**
     * Reads the status line that HomeView's handler rewrites on every state change.
     */
    private static String status(HomeView home) {
        return ((TextView) home.findViewById(R.id.bluetoothConnect)).getText().toString();
    }

    @Test
    public void startFillsGlobalDataAndTilesOpenTheScreens() {
        HomeView home = new RobotLink().home.get();
        GlobalData gData = GlobalData.getInstance(home);
        assertEquals(BluetoothAdapter.getDefaultAdapter(), gData.getBluetoothAdapter());
        assertNotNull(gData.getOutStringBuffer());
        // A freshly built service starts in STATE_NONE, before any connect.
        assertEquals(BluetoothChatService.STATE_NONE, gData.getChatService().getState());
        int[] tiles = {R.id.startImage, R.id.danceImage, R.id.customizeImage, R.id.XmasIcon};
        Class<?>[] screens = {SelectRoutines.class, BeroDance.class, Customize.class, XmasDance.class};
        // tiles and screens are matched by index, and each click's started intent must name the
        // screen at the same position.
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void pickedDeviceConnectsAndCarriesFrames() {
        RobotLink link = new RobotLink().connect();
        // mState is static and read directly, not through getState.
        assertEquals(BluetoothChatService.STATE_CONNECTED, BluetoothChatService.mState);
        assertEquals("connected to " + RobotLink.NAME, status(link.home.get()));
        assertEquals(RobotLink.NAME, GlobalData.getInstance(null).getConnectedDeviceName());
        // The bytes reach the socket unchanged, with no framing added by the service.
        GlobalData.getInstance(null).getChatService().write("BERO1.0CST".getBytes());
        assertEquals("BERO1.0CST", link.sent());

        // Leaving the app closes the link
        link.home.destroy();
        // Destroying HomeView calls stop on the service, which brings the shared state back to
        // STATE_NONE.
        assertEquals(BluetoothChatService.STATE_NONE, BluetoothChatService.mState);
    }

    @Test
    public void failedConnectToastsAndStaysNotConnected() throws IOException {
        RobotLink link = new RobotLink();
        // A socket that refuses the connect
        link.socket.close();
        // With the connect exception set, ConnectThread takes its catch path: it closes the
        // socket, toasts and sets STATE_NONE, which the handler shows as not connected.
        shadowOf(link.socket).setConnectException(new IOException("refused"));
        link.connect();
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothChatService.STATE_NONE, BluetoothChatService.mState);
        assertEquals("not connected", status(link.home.get()));
    }

    @Test
    public void refusedOrMissingBluetoothClosesTheApp() {
        // With no adapter, onCreate toasts and finishes at once; support is switched back on so
        // the rest of the test gets an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        HomeView without = Robolectric.buildActivity(HomeView.class).setup().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(without.isFinishing());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        // A disabled adapter makes onStart ask for ACTION_REQUEST_ENABLE; answering
        // RESULT_CANCELED finishes HomeView.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(home).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(home.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }

    @Test
    public void pickerListsPairedDevicesAndSaysWhenAScanFindsNone() {
        RobotLink link = new RobotLink();
        // The list reads the adapter from GlobalData, which RobotLink's HomeView has already
        // filled, so the paired robot shows as the first row.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(RobotLink.NAME + "\n" + RobotLink.ADDRESS, paired.getAdapter().getItem(0));

        list.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A discovery-finished broadcast with no ACTION_FOUND before it; runFor(0) delivers it on
        // the main looper, and the new-devices list gets the none_found row.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        RobotLink.runFor(0);
        ListView found = list.findViewById(R.id.new_devices);
        assertEquals(list.getString(R.string.none_found), found.getAdapter().getItem(0));
    }
}
