/*
 * Robolectric tests for the other screens opened from HomeView: Customize's rec/play and
 * notification tiles, BeroDance, the recording volume meter and XmasDance. They connect a
 * RobotLink, feed the microphone fixed samples through RobotLink.hear, advance the main looper and
 * read back the frames written to the socket. Customize's obstacle flags and BeroDance's counter
 * are static, so the tests set them before use and clearObstacles resets the flags after every
 * test.
 */
package com.zenbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalladex.android.lib.recording.RecordingVolumeMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void clearObstacles() {
        // The flags are static, so without this reset one test's values would carry into the next.
        Customize.leftObstacle = 0;
        Customize.rightObstacle = 0;
    }

    @Test
    public void customizeRecPlayOpensLiveControl() {
        RobotLink link = new RobotLink().connect();
        Customize customize = RobotLink.open(link.home.get(), R.id.customizeImage, Customize.class).get();
        // As a routine's playback leaves them
        BluetoothChat.recPlayMode = false;
        BluetoothChat.playRoutineMode = true;
        ActivityController<BluetoothChat> chat = RobotLink.open(customize, R.id.recplay, BluetoothChat.class);
        assertTrue(BluetoothChat.recPlayMode);
        assertFalse(BluetoothChat.playRoutineMode);
        RobotLink.runFor(200);
        assertEquals(BluetoothChatTest.REST, link.sent());
        chat.pause().stop().destroy();
    }

    @Test
    public void customizeNotificationWorksOutTheTreadsFromTheObstacleFlags() {
        RobotLink link = new RobotLink().connect();
        ActivityController<Customize> customize = RobotLink.open(link.home.get(), R.id.customizeImage, Customize.class);
        customize.get().findViewById(R.id.notification).performClick();
        // Each row holds the left flag, the right flag, then the expected left and right drive
        // values after a 200 ms tick; for example, both flags at 1 should give -85 and -85.
        int[][] flagsAndTreads = {{0, 0, 85, 85}, {1, 0, 85, 62}, {0, 1, 63, 85}, {1, 1, -85, -85}};
        for (int[] expected : flagsAndTreads) {
            Customize.leftObstacle = expected[0];
            Customize.rightObstacle = expected[1];
            RobotLink.runFor(200);
            assertEquals(expected[2], Customize.DRVLCommand);
            assertEquals(expected[3], Customize.DRVRCommand);
        }

        // Clear and front-blocked in turn, then leaving: no loop outlives the screen
        for (int flag : new int[] {0, 1, 0}) {
            Customize.leftObstacle = flag;
            Customize.rightObstacle = flag;
            RobotLink.runFor(200);
        }
        customize.pause().stop().destroy();
        RobotLink.runFor(1000);
        // Duration.ZERO means no task is scheduled on the main looper, so nothing from the screen
        // is still queued a second after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void danceFollowsTheMicrophoneAndStopsAtRestOnLeaving() {
        RobotLink link = new RobotLink().connect();
        // The dance counter is static and is reset so the first step is the one the assertion
        // expects.
        BeroDance.danceCounter = 0;
        RobotLink.hear((short) 26000);
        ActivityController<BeroDance> dance = RobotLink.open(link.home.get(), R.id.danceImage, BeroDance.class);
        ((SeekBar) dance.get().findViewById(R.id.seekBar1)).setProgress(100);
        // awaitReads waits for two more reads of the shared count, so the recording thread has
        // measured the new samples before the tick.
        RobotLink.awaitReads();
        RobotLink.runFor(200);
        // Every dance raises a hand to 160 at its first step, sent as 70
        String[] frame = link.sent().split(",");
        assertTrue(frame[3].equals("70") || frame[4].equals("70"));

        // Quiet input sways the body
        RobotLink.hear((short) 100);
        RobotLink.awaitReads();
        RobotLink.runFor(200);
        assertEquals("15", link.sent().split(",")[6]);

        // In the background the dance rests; back again, it goes on
        dance.pause().stop();
        RobotLink.runFor(1000);
        assertEquals("", link.sent());
        dance.start().resume();
        RobotLink.runFor(200);
        assertTrue(link.sent().startsWith("BERO1.0ACT,0,WAV99999,-85,-85,0,"));

        dance.pause().stop().destroy();
        // Destroy leaves exactly one final frame on the socket, with STOP in place of the wave
        // field.
        assertEquals("BERO1.0ACT,0,STOP,-85,-85,0,0,0,0,0,9,0,0,9,0,0,0\r\n", link.sent());
    }

    @Test
    public void volumeIsThePositivePeakOverFullScaleAndStopEndsTheRecording() throws InterruptedException {
        // The meter should take the largest positive sample over full scale: 16384 / 32768 = 0.5.
        // The -30000 sample, though larger in size, does not count.
        RobotLink.hear((short) -30000, (short) 16384, (short) 100);
        RecordingVolumeMeter meter = new RecordingVolumeMeter();
        assertTrue(meter.start());
        RobotLink.awaitReads();
        assertEquals(0.5f, meter.getVolume(), 0f);
        // After stop the read count stays the same through a 50 ms sleep, and the volume keeps its
        // last value.
        meter.stop();
        int reads = RobotLink.reads.get();
        RobotLink.hear((short) 0);
        Thread.sleep(50);
        assertEquals(reads, RobotLink.reads.get());
        assertEquals(0.5f, meter.getVolume(), 0f);
    }

    static final String XMAS_REST = "BERO1.0ACT,0,STOP,-90,-90,0,0,0,0,0,0,0,0,0,0,0,0\r\n";
    /**
     * A regular expression matching XMas1 to XMas11, since ([1-9]|1[01]) covers 1 to 9, 10 and 11.
     */
    static final String XMAS_ANY = "BERO1\\.0CSV, 0,XMas([1-9]|1[01])#\r\n";

    /** The view of XmasDance's own tree that shows this drawable. */
    private static View showing(View view, int drawable) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = showing(((ViewGroup) view).getChildAt(i), drawable);
            if (found != null) return found;
        }
        return null;
    }

    private static void lift(View view) {
        // Only an ACTION_UP is sent, at (0, 0); the icons are expected to act when the finger
        // lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void xmasIconsShuffleAndStop() {
        RobotLink link = new RobotLink().connect();
        ActivityController<XmasDance> controller = RobotLink.open(link.home.get(), R.id.XmasIcon, XmasDance.class);
        XmasDance xmas = controller.get();
        View root = xmas.getWindow().getDecorView();
        // Lifting the view whose id is 3 should send exactly the XMas3 frame.
        lift(xmas.findViewById(3));
        assertEquals("BERO1.0CSV, 0,XMas3#\r\n", link.sent());

        // Shuffle sends one matching frame at once and another after five seconds.
        lift(showing(root, R.drawable.xmasdance_shuffleoff));
        assertTrue(link.sent().matches(XMAS_ANY));
        RobotLink.runFor(5000);
        assertTrue(link.sent().matches(XMAS_ANY));
        // Shuffle rests while the screen is away and goes on when it is back
        controller.pause();
        RobotLink.runFor(5000);
        assertEquals("", link.sent());
        controller.resume();
        RobotLink.runFor(5000);
        assertTrue(link.sent().matches(XMAS_ANY));

        // Stop sends "BERO1.0CST" at once, one XMAS_REST frame after 200 ms, and nothing after
        // that.
        lift(showing(root, R.drawable.xmasdance_stop));
        assertEquals("BERO1.0CST", link.sent());
        RobotLink.runFor(200);
        assertEquals(XMAS_REST, link.sent());
        RobotLink.runFor(5000);
        assertEquals("", link.sent());
    }

    @Test
    public void xmasBackStopsAndClosesAndNothingIsSentWhileNotConnected() {
        RobotLink link = new RobotLink().connect();
        XmasDance xmas = RobotLink.open(link.home.get(), R.id.XmasIcon, XmasDance.class).get();
        // The back icon goes through the same stop sequence and then finishes the screen.
        lift(showing(xmas.getWindow().getDecorView(), R.drawable.xmasdance_back));
        assertTrue(xmas.isFinishing());
        assertEquals("BERO1.0CST", link.sent());
        RobotLink.runFor(200);
        assertEquals(XMAS_REST, link.sent());

        XmasDance again = RobotLink.open(link.home.get(), R.id.XmasIcon, XmasDance.class).get();
        // Once the service is stopped, an icon tap writes nothing to the socket.
        GlobalData.getInstance(null).getChatService().stop();
        lift(again.findViewById(1));
        assertEquals("", link.sent());
    }
}
