/*
 * Robolectric tests for the live-control screen, opened the way a user reaches it: HomeView, the
 * customize tile, then rec/play. RobotLink stands in for the robot. It pairs a device, connects it
 * through the picker and drains what the app wrote to the socket, and runFor advances the main
 * looper so the screen's timers send frames. The tests check the frames that joystick, head and
 * LED touches produce, a lost link, connecting from the menu with a secure and an insecure socket,
 * a recording run that sends nothing, and the discoverable request.
 */
package com.zenbelia;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatTest {
    /**
     * The frame the screen sends when nothing is touched; other tests compare against it as well.
     */
    static final String REST = "BERO1.0ACT,0,WAV99999,-85,-85,0,0,0,0,9,9,9,9,9,9,0,0\r\n";

    /** Live control as a user opens it: HomeView, the customize tile, then rec/play. */
    static ActivityController<BluetoothChat> openLiveControl(HomeView home) {
        // Each open asserts that the tap started the expected screen and fails otherwise.
        Customize customize = RobotLink.open(home, R.id.customizeImage, Customize.class).get();
        return RobotLink.open(customize, R.id.recplay, BluetoothChat.class);
    }

    @Test
    public void liveControlFramesFollowTheTouches() throws IOException {
        RobotLink link = new RobotLink().connect();
        ActivityController<BluetoothChat> controller = openLiveControl(link.home.get());
        BluetoothChat chat = controller.get();
        RobotLink.runFor(200);
        // sent() drains the socket sink, so each assertion sees only what was written since the
        // previous call.
        assertEquals(REST, link.sent());

        View joystick = chat.findViewById(R.id.joystickbase);
        RobotLink.touch(chat, ACTION_DOWN, joystick, 0, 0);
        // The finger moves straight up from the joystick's centre by half the view's width.
        RobotLink.touch(chat, ACTION_MOVE, joystick, 0, -joystick.getWidth() / 2f);
        RobotLink.runFor(200);
        assertEquals("BERO1.0ACT,0,WAV99999,,,,,85,85,,,,,,,0,0\r\n", link.sent());

        // Lifting the joystick stops the drive; a quarter turn of the head counter-clockwise
        RobotLink.touch(chat, ACTION_UP, joystick, 0, 0);
        View head = chat.findViewById(R.id.headbutton);
        // r is a quarter of the head view's smaller side. Going down at (r, 0) right of the centre
        // and moving to (0, -r) above it is a quarter turn, which should give -90 both in the
        // frame and in the headdegree text.
        float r = Math.min(head.getWidth(), head.getHeight()) / 4f;
        RobotLink.touch(chat, ACTION_DOWN, head, r, 0);
        RobotLink.touch(chat, ACTION_MOVE, head, 0, -r);
        RobotLink.runFor(200);
        assertEquals("BERO1.0ACT,0,WAV99999,,,-90,,0,0,,,,,,,0,0\r\n", link.sent());
        assertEquals("-90", ((TextView) chat.findViewById(R.id.headdegree)).getText().toString());

        // Lifting the head centres it; a tap on the first LED turns it off
        RobotLink.touch(chat, ACTION_UP, head, 0, -r);
        View led1 = chat.findViewById(R.id.ledlight1);
        RobotLink.touch(chat, ACTION_DOWN, led1, 0, 0);
        RobotLink.touch(chat, ACTION_UP, led1, 0, 0);
        RobotLink.runFor(200);
        assertEquals("BERO1.0ACT,0,WAV99999,,,0,,,,0,,,,,,0,0\r\n", link.sent());

        // The robot drops the link: the write fails, and the loop goes on for when it is back
        shadowOf(link.socket).getOutputStreamSink().close();
        RobotLink.runFor(400);
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothChatService.STATE_NONE, BluetoothChatService.mState);
        // isComplete stays false: the screen stays open and keeps its loop.
        assertFalse(chat.isComplete);
        controller.pause().stop().destroy();
    }

    @Test
    public void menuConnectItemsConnectThroughThePicker() {
        // No connect() here, so the screen opens while no link is up.
        RobotLink link = new RobotLink();
        ActivityController<BluetoothChat> controller = openLiveControl(link.home.get());
        BluetoothChat chat = controller.get();
        BluetoothChatService chatService = GlobalData.getInstance(null).getChatService();
        RobotLink.runFor(200); // a tick with the link down

        // The menu item starts the picker; pickRobot answers it with the first paired row.
        shadowOf(chat).clickMenuItem(R.id.secure_connect_scan);
        RobotLink.pickRobot(chat, 0);
        link.awaitConnect();
        assertEquals(BluetoothChatService.STATE_CONNECTED, chatService.getState());
        // The screen opened before the link: its frames flow once the link is up
        RobotLink.runFor(200);
        assertTrue(link.sent().startsWith("BERO1.0ACT,0,WAV99999,"));
        // Reflection reads the connect thread's socket and secure flag, so renaming
        // mConnectThread, mSocket or mSecure breaks this test.
        BluetoothSocket first = ReflectionHelpers.getField(ReflectionHelpers.getField(chatService, "mConnectThread"), "mSocket");
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(chatService, "mConnectThread"), "mSecure"));
        assertEquals("connected to " + RobotLink.NAME,
                ((TextView) link.home.get().findViewById(R.id.bluetoothConnect)).getText().toString());

        shadowOf(chat).clickMenuItem(R.id.insecure_connect_scan);
        RobotLink.pickRobot(chat, 0);
        link.awaitConnect();
        assertEquals(BluetoothChatService.STATE_CONNECTED, chatService.getState());
        assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(chatService, "mConnectThread"), "mSecure"));
        // A new connect closes the socket of the one before
        assertFalse(first.isConnected());
        controller.pause().stop().destroy();
    }

    @Test
    public void recordingEndsWithItsCountdownAndFramesGoToTheRobotAgain() {
        RobotLink link = new RobotLink().connect();
        ActivityController<BluetoothChat> controller = openLiveControl(link.home.get());
        // Ten seconds on the clock during recording send nothing to the robot; cycling the screen
        // through pause and resume brings REST frames back.
        controller.get().findViewById(R.id.recbutton).performClick();
        RobotLink.runFor(10000);
        assertEquals("", link.sent());

        controller.pause().stop().start().resume();
        RobotLink.runFor(200);
        assertEquals(REST, link.sent());
        controller.pause().stop().destroy();
    }

    @Test
    public void discoverableAsksTheSystemUnlessAlreadyDiscoverable() {
        RobotLink link = new RobotLink();
        ActivityController<BluetoothChat> controller = openLiveControl(link.home.get());
        BluetoothChat chat = controller.get();

        shadowOf(chat).clickMenuItem(R.id.discoverable);
        Intent ask = shadowOf(chat).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
        // The request asks for 300 seconds of discoverability.
        assertEquals(300, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // Once the adapter already reports connectable-discoverable, the same menu item starts no
        // activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(chat).clickMenuItem(R.id.discoverable);
        assertNull(shadowOf(chat).getNextStartedActivity());
        controller.pause().stop().destroy();
    }
}
