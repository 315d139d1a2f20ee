package com.zenbelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the app as a user does, from its launcher, with Robolectric's Bluetooth socket as the
 * robot: pairs it, picks it in the device list and reads what the app sent.
 */
class RobotLink {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "BERO";

    static volatile short[] samples = {0};
    static final AtomicInteger reads = new AtomicInteger();

    final ActivityController<HomeView> home;
    final BluetoothDevice robot;
    /** The robot's end: Robolectric hands every secure RFCOMM connect this one socket. */
    final BluetoothSocket socket;

    RobotLink() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        robot = adapter.getRemoteDevice(ADDRESS);
        shadowOf(robot).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(robot));
        try {
            socket = robot.createRfcommSocketToServiceRecord(UUID.randomUUID());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        home = Robolectric.buildActivity(HomeView.class).setup();
    }

    /** Taps the connect tile, picks the paired robot and hands the pick back to the caller. */
    static void pickRobot(Activity caller, int row) {
        ShadowActivity.IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup();
        ListView paired = list.get().findViewById(R.id.paired_devices);
        shadowOf(paired).performItemClick(row);
        shadowOf(caller).receiveResult(pick.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        list.destroy();
    }

    /** Connects the robot from HomeView's connect tile and returns once the link is up. */
    RobotLink connect() {
        home.get().findViewById(R.id.connectBluetoothImage).performClick();
        pickRobot(home.get(), 0);
        return awaitConnect();
    }

    /** Waits for the connect thread to finish and delivers what it posted to the main thread. */
    RobotLink awaitConnect() {
        Thread connectThread = ReflectionHelpers.getField(GlobalData.getInstance(null).getChatService(), "mConnectThread");
        try {
            connectThread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Everything the app wrote to the robot since the last call. */
    String sent() {
        try {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            byte[] bytes = new byte[sink.available()];
            int n = sink.read(bytes, 0, bytes.length);
            return new String(bytes, 0, Math.max(n, 0));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a view of one screen and starts the screen that the tap opens. */
    static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** A touch on the screen, dx and dy away from the centre of a view, handed to the screen. */
    static void touch(Activity screen, int action, View view, float dx, float dy) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        screen.onTouchEvent(MotionEvent.obtain(0, 0, action,
                location[0] + view.getWidth() / 2f + dx, location[1] + view.getHeight() / 2f + dy, 0));
    }

    /** The phone's microphone: Robolectric's AudioRecord reads these samples, over and over. */
    static void hear(short... heard) {
        samples = heard;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = samples[i % samples.length];
                }
                reads.incrementAndGet();
                return size;
            }
        });
    }

    /** Waits until a recording thread has read, and so measured, the samples heard now. */
    static void awaitReads() {
        long deadline = System.currentTimeMillis() + 5000;
        int start = reads.get();
        while (reads.get() < start + 2 && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    /** Lets the main thread's clock run on, which runs the app's timers. */
    static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
