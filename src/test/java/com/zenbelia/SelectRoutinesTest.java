/*
 * Robolectric tests that drive the SelectRoutines screen over a connected RobotLink and check the
 * command text it sends. Each test connects a link and opens the screen from the home screen's
 * start image. It then acts through clicks, synthetic touches, lifecycle steps or by setting the
 * screen's static obstacle fields. Finally it advances time with RobotLink.runFor and compares the
 * text link.sent() returns with an expected line.
 */
package com.zenbelia;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SelectRoutinesTest {
    /**
     * Expected line for driving forward from rest; the joystick, navigation and resume tests all
     * expect it as their first line.
     */
    static final String REST_DRIVING_FORWARD = "BERO1.0ACT,0,WAV99999,-85,-85,0,0,85,85,9,9,9,9,9,9,9,1\r\n";

    /**
     * Runs after every test, because selectedRoutine and the obstacle flags are static and would
     * otherwise outlive the screen into the next test.
     */
    @After
    public void clearSharedState() {
        SelectRoutines.selectedRoutine = null;
        SelectRoutines.leftObstacle = 0;
        SelectRoutines.rightObstacle = 0;
    }

    private static String slot(SelectRoutines screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void slotsNameTheRoutineFilesAndATapPlaysOne() throws IOException {
        // mkdirs is asserted true, so the folder must not exist when the test starts.
        File folder = new File(Environment.getExternalStorageDirectory(), "BEROMDS");
        assertTrue(folder.mkdirs());
        for (String name : new String[] {"walk.csv", "notes.txt", "dance.csv"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        RobotLink link = new RobotLink().connect();
        SelectRoutines screen = RobotLink.open(link.home.get(), R.id.startImage, SelectRoutines.class).get();
        // Only the two .csv files are shown, in name order, so dance.csv comes before walk.csv,
        // notes.txt is dropped and the third slot stays blank.
        assertEquals("dance.csv", slot(screen, R.id.file1));
        assertEquals("walk.csv", slot(screen, R.id.file2));
        assertEquals("", slot(screen, R.id.file3));

        // Tapping a filled slot sends a CSV command naming that file and records it as the
        // selected routine.
        screen.findViewById(R.id.file1).performClick();
        assertEquals("BERO1.0CSV,0,dance.csv\r\n", link.sent());
        assertEquals("dance.csv", SelectRoutines.selectedRoutine);

        // A blank slot only shows a toast, and the next second of ticks sends nothing.
        screen.findViewById(R.id.file3).performClick();
        assertEquals("Selected routine is empty.", ShadowToast.getTextOfLatestToast());
        RobotLink.runFor(1000);
        assertEquals("", link.sent());
    }

    /** A touch of the fingers with these ids: finger 1 dy from the joystick's centre, finger 0 on the screen's corner. */
    private static void fingers(SelectRoutines screen, int action, View joystick, float dy, int... ids) {
        // Screen coordinates are used because the event goes straight to the activity's
        // onTouchEvent rather than through the joystick view.
        int[] location = new int[2];
        joystick.getLocationOnScreen(location);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            at[i] = new MotionEvent.PointerCoords();
            // Only finger 1 gets a position; any other finger keeps PointerCoords' default of 0,0.
            if (ids[i] == 1) {
                at[i].x = location[0] + joystick.getWidth() / 2f;
                at[i].y = location[1] + joystick.getHeight() / 2f + dy;
            }
        }
        // Down time and event time are both 0, with precision 1 and every meta, button, device,
        // edge, source and flag value 0.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, properties, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void joystickDragSetsTheDriveFields() {
        RobotLink link = new RobotLink().connect();
        SelectRoutines screen = RobotLink.open(link.home.get(), R.id.startImage, SelectRoutines.class).get();
        View joystick = screen.findViewById(R.id.joystickbase);
        // The joystick finger is the second one down, and the first one lifts before it drags
        fingers(screen, ACTION_DOWN, joystick, 0, 0);
        // The pointer index bits mark index 1, the second pointer in the arrays, as the finger
        // going down.
        fingers(screen, ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), joystick, 0, 0, 1);
        // With index bits of 0, the finger at index 0 (id 0) lifts, leaving finger 1 as the only
        // one down.
        fingers(screen, ACTION_POINTER_UP, joystick, 0, 0, 1);
        // dy of minus half the width moves finger 1 up from the centre by half the joystick's
        // width.
        fingers(screen, ACTION_MOVE, joystick, -joystick.getWidth() / 2f, 1);
        RobotLink.runFor(200);
        assertEquals(REST_DRIVING_FORWARD, link.sent());

        // Releasing the joystick finger sends zero for the two drive values.
        fingers(screen, ACTION_UP, joystick, 0, 1);
        RobotLink.runFor(200);
        assertEquals("BERO1.0ACT,0,WAV99999,,,,,0,0,,,,,,,9,1\r\n", link.sent());
    }

    @Test
    public void navigationDrivesForwardTurnsAtObstaclesAndScans() {
        RobotLink link = new RobotLink().connect();
        SelectRoutines screen = RobotLink.open(link.home.get(), R.id.startImage, SelectRoutines.class).get();
        screen.findViewById(R.id.navigation).performClick();
        RobotLink.runFor(200);
        assertEquals(REST_DRIVING_FORWARD, link.sent());

        // A left obstacle turns right
        SelectRoutines.leftObstacle = 1;
        RobotLink.runFor(200);
        assertEquals("BERO1.0ACT,0,WAV99999,,,35,,,-85,,,,,,,9,1\r\n", link.sent());
        SelectRoutines.leftObstacle = 0;
        SelectRoutines.rightObstacle = 1;
        RobotLink.runFor(200);
        assertEquals("BERO1.0ACT,0,WAV99999,,,-35,,-85,85,,,,,,,9,1\r\n", link.sent());
        // With both flags set, a third line is expected that differs from either single-obstacle
        // case.
        SelectRoutines.leftObstacle = 1;
        RobotLink.runFor(200);
        assertEquals("BERO1.0ACT,0,WAV99999,,,90,,,0,,,,,,,9,1\r\n", link.sent());

        // Clear again: forward, and after 26 clear ticks the robot stops and its head scans
        SelectRoutines.leftObstacle = 0;
        SelectRoutines.rightObstacle = 0;
        // 26 ticks of 200 ms is 5200 ms, and the last line sent is still driving forward.
        RobotLink.runFor(200 * 26);
        assertTrue(link.sent().startsWith("BERO1.0ACT,0,WAV99999,,,0,,85,85,"));
        RobotLink.runFor(200);
        // On the next tick the wheels stop and the head value changes.
        assertEquals("BERO1.0ACT,0,WAV99999,,,-30,,0,0,,,,,,,9,1\r\n", link.sent());
    }

    @Test
    public void leavingEndsTheLoopsAndComingBackRunsOne() {
        RobotLink link = new RobotLink().connect();
        ActivityController<SelectRoutines> screen = RobotLink.open(link.home.get(), R.id.startImage, SelectRoutines.class);
        screen.get().findViewById(R.id.navigation).performClick();
        RobotLink.runFor(200);
        assertEquals(REST_DRIVING_FORWARD, link.sent());

        // Pausing then stopping halts sending, so a full second passes with nothing sent.
        screen.pause().stop();
        RobotLink.runFor(1000);
        assertEquals("", link.sent());
        // Starting and resuming again gives a single forward line per tick, not two.
        screen.start().resume();
        RobotLink.runFor(200);
        assertEquals(REST_DRIVING_FORWARD, link.sent());

        // Driving forward keeps a repeater going; nothing is left once the screen is gone
        screen.pause().stop().destroy();
        RobotLink.runFor(1000);
        // Duration.ZERO here means the main looper has no task left scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
