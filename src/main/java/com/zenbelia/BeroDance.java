/*
 * Drives a robot dance from microphone loudness. A handler loop reads the volume meter every
 * DELAY_MS, scales the reading by the seek bar and runs one step of a 40-step routine: one of four
 * chosen at random when loud, a quiet sway otherwise. The routine writes target positions into
 * shared static fields. Each tick then calls runNextTask, where prepareCommandString turns those
 * fields into one comma-separated text line that leaves out unchanged values, and sendMessage
 * writes it over the shared BluetoothChatService when connected. onResume resets the command state
 * and restarts the loop, onStop halts it through playOn, and onDestroy sends a final line with
 * reset positions and a stop command for sound.
 */
package com.zenbelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.jalladex.android.lib.recording.RecordingVolumeMeter;

import java.util.Random;

public class BeroDance extends Activity {
 
	
	public static int danceCounter = 0; //step of the current dance routine, back to 0 after 40 steps
	/**
	 * Routine for the switch in the timer loop, 1 to 4; a value of 100 or more skips the random
	 * draw, so that tick runs the default branch, which does one start step and then draws 1 to 4.
	 */
	public static int danceRoutine = 1; 
	public StringBuffer mOutStringBuffer;
	private RecordingVolumeMeter volumeMeter;
	private ProgressBar progressbar;
	private SeekBar seekbar;
	
	/**
	 * Tick period in milliseconds, so a 40-step routine lasts about 8 seconds plus one extra tick
	 * that only resets the counter.
	 */
	private static int DELAY_MS = 200; 
	private Handler handler;
	public static int BTLEDCommand = 0; 
	public static int BTLEDCommandPrevious = 0; 
	private Runnable timerRunnable;
	
	/**
	 * When 1, the loudness bands in the timer loop replace the hand, head and LED values the
	 * routine set on the same tick.
	 */
	public static int mode; 
	
	private static final boolean D = true;
	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	private static final String TAG = "BluetoothChat";
	
	public String mConnectedDeviceName = null;
	public BluetoothAdapter mBluetoothAdapter = null;
	public BluetoothChatService mChatService = null;

	
	public static String wavFileToPlay = "WAV99999";
	
	/**
	 * When false, the loop runs neither routines nor mode 1 bands, but it still sends the current
	 * field values every tick.
	 */
	public boolean audioInputEnable = true; 

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Routine of the last loud tick; it is reused while danceCounter is between 1 and 39, so a
	 * routine finishes before a new draw takes effect.
	 */
	public static int previousDanceRoutine = 0; 
	
	public static int leftHandPosition; 
	public static int rightHandPosition;
	public static int headPosition=0; 
	public static int LEDLCommand; 
	public static int LEDRCommand; 
	public static int LEDLCommand1 = 0; 
	public static int LEDLCommand2; 
	public static int LEDLCommand3 = 0; 
	public static int LEDRCommand1 = 0; 
	public static int LEDRCommand2; 
	public static int LEDRCommand3 = 0; 
    public static int leftTreadCommand = 0;
    public static int rightTreadCommand = 0;
    public static int DRVLCommand = 0; 
    public static int DRVRCommand = 0; 
    public static int tiltPosition = 0;
    
    /**
     * Last values put into a message, compared in prepareCommandString; the hand values are stored
     * in the converted -90..+90 form, not as raw positions.
     */
    public static int leftHandPositionPrevious; 
	public static int rightHandPositionPrevious;
	public static int headPositionPrevious; 
	public static int LEDLCommand1Previous; 
	public static int LEDLCommand2Previous; 
	public static int LEDLCommand3Previous; 
	public static int LEDRCommand1Previous; 
	public static int LEDRCommand2Previous; 
	public static int LEDRCommand3Previous; 
	public static int DRVLCommandPrevious; 
	public static int DRVRCommandPrevious; 
	public static int tiltPositionPrevious; 
	public static String previousWavFile = "WAV99999";
    public static String messageToSend="hello";
    /**
     * Delay in milliseconds for the separate setTimer loop, independent of the DELAY_MS dance
     * tick.
     */
    public static int sendingRate=200;
    
    protected Handler taskHandler = new Handler();
    /**
     * The setTimer loop reposts itself only while this is false; sendMessage sets it true whenever
     * the link is not connected.
     */
    protected Boolean isComplete = true;
    
    public boolean playBackNow = false;
    /**
     * Gates the dance tick: while false the runnable neither works nor reposts itself, so the loop
     * stays stopped until onResume posts it again.
     */
    private boolean playOn = true;
    /**
     * Counts send attempts made while disconnected, cycling through 1 to 100.
     */
    private int count = 0;
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // All setup sits inside a catch that ignores exceptions, so a failure partway, such as a
        // null view reaching setProgress, leaves later fields unset and the loop never posted.
        try {
			super.onCreate(savedInstanceState);   
			wavFileToPlay = "WAV99999";  //WAV99999 command for no wav file to play
			setContentView(R.layout.berodance);
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			//get the instance of Global Data; 
	   		GlobalData gData = GlobalData.getInstance(this);
			// Get local Bluetooth adapter		
			mBluetoothAdapter = gData.getBluetoothAdapter();		
			// Get the shared BluetoothChatService
			mChatService = gData.getChatService();
			// These objects come from the GlobalData instance, so the out buffer cleared by
			// sendMessage is the same buffer seen by any other holder of that instance.
			mOutStringBuffer = gData.getOutStringBuffer();
			mConnectedDeviceName = gData.getConnectedDeviceName();
			
	 		volumeMeter = new RecordingVolumeMeter();
	 		
	 		count = 0 ;  //for sending counter; 
	 		
	 		progressbar = (ProgressBar) findViewById(R.id.progressBar);
	 		seekbar = (SeekBar) findViewById(R.id.seekBar1);
	 		
	 		handler = new Handler();
	        progressbar.setProgress(0);

	        timerRunnable = new Runnable() {
	        	@Override
	        	public void run() {
	        		if (playOn){
		        		// The bar shows the raw reading times 100, and the seek bar then scales
		        		// it: a raw 0.6 with the seek bar at 50 gives 0.3, and every later
		        		// threshold uses that scaled value.
		        		float level = volumeMeter.getVolume();
		        		progressbar.setProgress((int) (level * 100));
		        		level = (level * (seekbar.getProgress()/100f));
		        		
		        		int displayLevel = (int) (level * 32);
		        		String pound = "";
		        		for (int k=0;k<displayLevel;k++){
		        		   pound += "x";
		        		}
		        		
		        		if(audioInputEnable){
			        		// Above 0.1 a routine runs; at 0.1 or below the robot sways quietly.
			        		// BTLEDCommand takes the scaled level times 100, so 0.3 gives 30.
			        		if (level > 0.1){
			        			BTLEDCommand = (int)(level * 100);
			        			Random myRandom = new Random();
			        			if (danceRoutine < 100)
			        			{
			        				danceRoutine = myRandom.nextInt(4)+1;  //1 to 4; 
			        			}
			        			
			        			System.out.println(danceRoutine);
			        			// Mid-routine, with a counter from 1 to 39, the fresh draw is
			        			// discarded and the previous routine goes on; for example, at
			        			// counter 12 with previous routine 3, the two-hands wave continues
			        			// even if 1 was drawn.
			        			if((danceCounter != 0)&&(danceCounter < 40))
			        			{
			        				danceRoutine = previousDanceRoutine;
			        			}	
			        			switch (danceRoutine)
				        			{
				        			case 1: //left hand wave; 
				        				dance_leftHandWave(danceCounter); 
				        				break;
				        			case 2: //right hand wave; 
				        				dance_rightHandWave(danceCounter); 
				        				break;
				        			case 3: //two hands wave; 
				        				dance_twoHandsWave(danceCounter); 
				        				break;
				        			case 4: //turn to two sides; 
				        				dance_turn2sides(danceCounter); 
			        					break;
				        			// Reached when danceRoutine is 100 or more, or mid-routine
				        			// while previousDanceRoutine is still 0, as when quiet ticks
				        			// advanced danceCounter before the first loud tick; one start
				        			// step runs and a new routine is drawn.
				        			default:
				        				dance_start(danceCounter);
				        				danceRoutine = myRandom.nextInt(4)+1;  //1 to 4; 
				        				break;
				        			}//end switch
			        			
			        			// Stored after the default branch redraws, so the next mid-routine
			        			// tick continues the newly drawn routine.
			        			previousDanceRoutine = danceRoutine;
			        		}else{
			        			// The quiet sway advances the same danceCounter, so a loud tick
			        			// after several quiet ones joins a routine partway through.
			        			dance_quietly(danceCounter); 
			        			BTLEDCommand = 0;
			        		} //end if 
		        		} //end if
		        		
		        		// Runs after the routine, so band values win for hands, head and LEDs,
		        		// while tilt and drive keep the routine's values. A level of 1.0 or more
		        		// matches no band. Example: 0.45 gives left 0, right 100, head 0; exactly
		        		// 0.1 sways quietly above but still takes the 0.1 to 0.2 band here.
		        		if((mode == 1)&&(audioInputEnable)){
				        		if (level < 0.1){
				        			leftHandPosition=5; 
				        			rightHandPosition=5;
				        			headPosition=0; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 0;
				        		}else if (level >= 0.1 && level < 0.2){
				        			leftHandPosition=160; 
				        			rightHandPosition=10;
				        			headPosition=0; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.2 && level < 0.3){
				        			leftHandPosition=10; 
				        			rightHandPosition=160;
				        			headPosition=0; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.3 && level < 0.4){
				        			leftHandPosition=100; 
				        			rightHandPosition=100;
				        			headPosition=-30; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.4 && level < 0.5){
				        			leftHandPosition=0; 
				        			rightHandPosition=100;
				        			headPosition=0; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.5 && level < 0.6){
				        			leftHandPosition=100; 
				        			rightHandPosition=0;
				        			headPosition=30; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.6 && level < 0.7){
				        			leftHandPosition=160; 
				        			rightHandPosition=0;
				        			headPosition=30; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.7 && level < 0.8){
				        			leftHandPosition=0; 
				        			rightHandPosition=160;
				        			headPosition=-24; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.8 && level < 0.9){
				        			leftHandPosition=160; 
				        			rightHandPosition=160;
				        			headPosition=0; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}else if (level >= 0.9 && level < 1.0){
				        			leftHandPosition=170; 
				        			rightHandPosition=170;
				        			headPosition=0; 
				        			LEDLCommand = 90; 
				        			LEDRCommand = 90; 
				        			BTLEDCommand = 90;
				        		}//end if
		        		} //end if mode 1
	        		// A line is sent every tick even when nothing changed; the repost sits inside
	        		// the playOn check, which is how onStop ends the loop.
	        		runNextTask();
		        	handler.postDelayed(timerRunnable, DELAY_MS); //for looping
	        	} //end if
	        } //end runnable
	        }; //end handler posting
	        
	        
	        handler.postDelayed(timerRunnable, DELAY_MS);
	        
			} catch (Exception e){
				
			}
    }  
    	
   	/**
   	 * Starts a second loop on taskHandler that calls runNextTask after sendingRate ms and checks
   	 * isComplete after each run; with isComplete at its initial true, it runs once.
   	 */
   	protected void setTimer(long time) {
	    	//for sending message over timer   
		final long elapse = sendingRate;
	    Runnable t = new Runnable() {
	        public void run() {
	            // Do something here on the main thread
	        	runNextTask();
	            if (!isComplete) {
	                taskHandler.postDelayed(this, elapse);
	            }
	        }
	    };
	    taskHandler.postDelayed(t, elapse);    
	    }
	    
	 /**
	  * Called by both the dance tick and setTimer; each call compares the fields again against the
	  * previous values, so two quick calls send the changes only once.
	  */
	 protected void runNextTask() {
		 if ((wavFileToPlay.equals(previousWavFile))) {
		 }
		 
		 
		 if (playBackNow == true) playBackNow = false;
		 prepareCommandString(); //get the latest messageToSend
	    if(messageToSend != null) {
	        	 sendMessage(messageToSend);
	    }
	    // Records the file name that was just included in the line.
	    previousWavFile = wavFileToPlay;
	}
    
	public void onStart() {
		super.onStart();
		volumeMeter.start();
		
	}
	
	public synchronized void onResume() {
		super.onResume();
		// Resetting sets the previous values to markers, so the first line after resume carries
		// every field instead of empty ones.
		resetCommandValues();
		volumeMeter.start();
		playOn = true; 
		// Restarts the loop that onStop ended; a run still pending is replaced, not doubled.
		handler.removeCallbacks(timerRunnable);
		handler.postDelayed(timerRunnable, DELAY_MS);
	}
	
	public synchronized void onPause() {
		super.onPause();
		if(D) Log.e(TAG, "- ON PAUSE -");
	}

	public void onStop() {
		super.onStop();
		if(D) Log.e(TAG, "-- ON STOP --");
		// In the background the microphone and the dance loop rest until onResume.
		playOn = false;
		volumeMeter.stop();
	}
	
	/**
	 * Sends one last line directly, outside the tick: reset positions plus STOP in the file field.
	 * Because the reset made every previous value differ, the line carries every field.
	 */
	public void onDestroy() {
		if(D) Log.e(TAG, "-- ON DEStroy --");
		playOn = false;
		volumeMeter.stop();
		resetCommandValues(); //so the servo returns to normal position
		
		wavFileToPlay = "STOP"; //stop all playing of sound file. 
		prepareCommandString();

        sendMessage(messageToSend);
        
	    super.onDestroy();
		    
	}
    
	private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
        	// Wraps before incrementing: at 100 it drops to 0 and then becomes 1.
        	if (count>=100) count=0;
        	count++;
        	isComplete = true;
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            // The bytes use the platform default charset; the shared out buffer is cleared after
            // each non-empty write.
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }
	
	/**
	 * Both hands stay at 160 for all 40 steps while BTLEDCommand follows the table in pairs, 90,
	 * 90, 0, 0; no other routine sets BTLEDCommand from a table.
	 */
	public void dance_start(int counter){
		int[] leftHandDanceCommand = new int[] {160,160,160,160,160,160,160,160,160,160,
				160,160,160,160,160,160,160,160,160,160,
				160,160,160,160,160,160,160,160,160,160,
				160,160,160,160,160,160,160,160,160,160}; 
		int[] rightHandDanceCommand = new int[] {160,160,160,160,160,160,160,160,160,160,
				160,160,160,160,160,160,160,160,160,160,
				160,160,160,160,160,160,160,160,160,160,
				160,160,160,160,160,160,160,160,160,160}; 
		int[] LEDDanceCommand = new int[] {90,90,0,0,90,90,0,0,90,90,
				0,0,90,90,0,0,90,90,0,0,
				90,90,0,0,90,90,0,0,90,90,
				0,0,90,90,0,0,90,90,0,0,
				90,90,0,0,90,90,0,0,90,90};
		// Below 40 the counter indexes the tables and advances danceCounter; at 40 it only resets
		// to 0 and leaves the previous step's values, so a full cycle takes 41 ticks.
		if (counter < 40){
			leftHandPosition = leftHandDanceCommand[counter];
			rightHandPosition = rightHandDanceCommand[counter];
			headPosition = 0; 
			LEDLCommand = 90;
			LEDRCommand = 90;
			tiltPosition = 0; 
			DRVLCommand = 0;
			DRVRCommand = 0;
			BTLEDCommand = LEDDanceCommand[counter];
			danceCounter ++; 
		}else if (counter >= 40){
			danceCounter = 0;
		}		
		
	}
	
	public void dance_quietly(int counter){
		// Tilt flips between +15 and -15 every 5 steps, one second each side at the 200 ms tick,
		// with both hands down at 5.
		int[] quietTiltDanceCommand = new int[] {15, 15, 15, 15, 15, -15, -15, -15, -15, -15, 
				15, 15, 15, 15, 15, -15, -15, -15, -15, -15,
				15, 15, 15, 15, 15, -15, -15, -15, -15, -15,
				15, 15, 15, 15, 15, -15, -15, -15, -15, -15};
		if (counter < 40){
			leftHandPosition = 5;
			rightHandPosition = 5;
			headPosition = 0; 
			LEDLCommand = 90;
			LEDRCommand = 90;
			DRVLCommand = 0;
			DRVRCommand = 0;
			tiltPosition = quietTiltDanceCommand[counter];
			danceCounter ++; 
		}else if (counter >= 40){
			danceCounter = 0;
		}		
		
	}
	
	public void dance_leftHandWave(int counter){
		// The left hand alternates three steps at 160 and three at 110 while the right rests at 5.
		int[] leftHandDanceCommand = new int[] {160,160,160,110,110,110,160,160,160,110,
				110,110,160,160,160,110,110,110,160,160,
				160,110,110,110,160,160,160,110,110,110,
				160,160,160,110,110,110,160,160,160,110}; 
		
		if (counter < 40){
			leftHandPosition = leftHandDanceCommand[counter];
			rightHandPosition = 5;
			headPosition = 0; 
			LEDLCommand = 90;
			LEDRCommand = 90;
			DRVLCommand = 0;
			DRVRCommand = 0;
			tiltPosition = 0; 
			danceCounter ++; 
		}else if (counter >= 40){
			danceCounter = 0;
		}		
	}

	/**
	 * Mirrors the left-hand wave: the right hand alternates 160 and 110 while the left rests at 5.
	 */
	public void dance_rightHandWave(int counter){
		int[] rightHandDanceCommand = new int[] {160,160,160,110,110,110,160,160,160,110,
				110,110,160,160,160,110,110,110,160,160,
				160,110,110,110,160,160,160,110,110,110,
				160,160,160,110,110,110,160,160,160,110}; 
		
		if (counter < 40){
			leftHandPosition = 5;
			headPosition = 0; 
			LEDLCommand = 90;
			LEDRCommand = 90;
			DRVLCommand = 0;
			DRVRCommand = 0;
			tiltPosition = 0; 
			rightHandPosition = rightHandDanceCommand[counter];
			danceCounter ++; 
		}else if (counter >= 40){
			danceCounter = 0;
		}		
	}	

	public void dance_twoHandsWave(int counter){
		// The hands move in opposite phase every 5 steps; the head swings between -20 and 20 in
		// the first 20 steps and between -40 and 40 in the last 20.
		int[] rightHandDanceCommand = new int[] {130,130,130,130,130,160,160,160,160,160,
				130,130,130,130,130,160,160,160,160,160,
				130,130,130,130,130,160,160,160,160,160,
				130,130,130,130,130,160,160,160,160,160};
		int[] leftHandDanceCommand = new int[] {160,160,160,160,160,130,130,130,130,130,
				160,160,160,160,160,130,130,130,130,130,
				160,160,160,160,160,130,130,130,130,130,
				160,160,160,160,160,130,130,130,130,130};
		int[] headDanceCommand = new int[] {-20,-20,-20,-20,-20,20,20,20,20,20,
				-20,-20,-20,-20,-20,20,20,20,20,20,
				-40,-40,-40,-40,-40,40,40,40,40,40,
				-40,-40,-40,-40,-40,40,40,40,40,40}; 
		if (counter < 40){
			rightHandPosition = rightHandDanceCommand[counter];
			leftHandPosition = leftHandDanceCommand[counter];
			headPosition = headDanceCommand[counter];  
			LEDLCommand = 90;
			LEDRCommand = 90;
			DRVLCommand = 0;
			DRVRCommand = 0;
			tiltPosition = 0; 
			danceCounter ++; 
		}else if (counter >= 40){
			danceCounter = 0;
		}		
	}	
	
	/**
	 * For the first 20 steps the right hand waves between 160 and 70 with the head at -60; for the
	 * last 20 the left hand waves with the head at 60, and the idle hand holds 30.
	 */
	public void dance_turn2sides(int counter){
		int[] rightHandDanceCommand = new int[] {160,160,160,70,70,70,160,160,160,70,
				70,70,160,160,160,70,70,70,160,160,
				30,30,30,30,30,30,30,30,30,30,
				30,30,30,30,30,30,30,30,30,30,};
		int[] leftHandDanceCommand = new int[] {30,30,30,30,30,30,30,30,30,30,
				30,30,30,30,30,30,30,30,30,30,
				160,160,160,70,70,70,160,160,160,70,
				70,70,160,160,160,70,70,70,160,160,};
		int[] headDanceCommand = new int[] {-60,-60,-60,-60,-60,-60,-60,-60,-60,-60,
											-60,-60,-60,-60,-60,-60,-60,-60,-60,-60,
											60,60,60,60,60,60,60,60,60,60,
											60,60,60,60,60,60,60,60,60,60,}; 
		// Drive pairs always have opposite signs: steps 0-9 left 70 and right -70; 10-19 and 30-34
		// both 0; 20-29 left -100 and right 100; 35-39 left 100 and right -100.
		int[] leftTreadDanceCommand = new int[] {70,70,70,70,70,70,70,70,70,70,
				0,0,0,0,0,0,0,0,0,0,
				-100,-100,-100,-100,-100,-100,-100,-100,-100,-100,
				0,0,0,0,0,100,100,100,100,100};
		int[] rightTreadDanceCommand = new int[] {-70,-70,-70,-70,-70,-70,-70,-70,-70,-70,
				0,0,0,0,0,0,0,0,0,0,
				100,100,100,100,100,100,100,100,100,100,
				0,0,0,0,0,-100,-100,-100,-100,-100,};
		if (counter < 40){
			rightHandPosition = rightHandDanceCommand[counter];
			leftHandPosition = leftHandDanceCommand[counter];
			headPosition = headDanceCommand[counter];  
			LEDLCommand = 90;
			LEDRCommand = 90;
			DRVLCommand = leftTreadDanceCommand[counter]; 
			DRVRCommand = rightTreadDanceCommand[counter];
			tiltPosition = 0; 
			danceCounter ++; 
		}else if (counter >= 40){
			danceCounter = 0;
		}		
	}		
		
	protected void prepareCommandString(){
	
		// only values that changed since the last message are sent, the others stay empty
		String leftHandCommand = "";
        int lefthandValue = (leftHandPosition - 90); //change from 0 - 180 to -90/+90 for servo
		// Example: a hand at 160 becomes 70 and is sent; if the hand is still at 160 on the next
		// tick, 70 matches the stored value and the field goes out empty.
		if (lefthandValue != leftHandPositionPrevious){
			leftHandPositionPrevious = lefthandValue;
			leftHandCommand = String.format("%d", lefthandValue);
		}
		
		String rightHandCommand = "";
        int righthandValue = (rightHandPosition - 90); //change from 0 - 180 to -90/+90 for servo
		if (righthandValue != rightHandPositionPrevious){
			rightHandPositionPrevious = righthandValue;
			rightHandCommand = String.format("%d", righthandValue);
		}
		
		String headPositionCommand = "";
		if (headPosition != headPositionPrevious){
			headPositionPrevious = headPosition;
			headPositionCommand = String.format("%d", headPosition);
		}
		
		String tiltPositionCommand = "";
		if (tiltPosition != tiltPositionPrevious){
			tiltPositionPrevious = tiltPosition;
			tiltPositionCommand = String.format("%d", tiltPosition);
		}		
		
		String DRVLCommandString = "";
		if (DRVLCommand != DRVLCommandPrevious){
			DRVLCommandPrevious = DRVLCommand;
			DRVLCommandString = String.format("%d", DRVLCommand);   
		}
		String DRVRCommandString = "";
		if (DRVRCommand != DRVRCommandPrevious){
			DRVRCommandPrevious = DRVRCommand;
			DRVRCommandString = String.format("%d", DRVRCommand);
		}
			
		String LEDLCommand1Command = "";
		// Each LED value is split into three decimal digits, each compared on its own: 90 gives 0,
		// 9, 0 and 125 gives 1, 2, 5; Java's truncating division turns -25 into 0, -2, -5.
		LEDLCommand1 = (LEDLCommand/100);
		if (LEDLCommand1 != LEDLCommand1Previous){
			LEDLCommand1Previous = LEDLCommand1;
			LEDLCommand1Command = String.format("%d",LEDLCommand1);
		}
		String LEDLCommand2Command = "";
		LEDLCommand2  = (LEDLCommand%100);
		LEDLCommand2 = (LEDLCommand2/10);
		if (LEDLCommand2 != LEDLCommand2Previous){
			LEDLCommand2Previous = LEDLCommand2;
			LEDLCommand2Command = String.format("%d",LEDLCommand2);
		}
		String LEDLCommand3Command = "";
		LEDLCommand3  = (LEDLCommand%10);
		if (LEDLCommand3 != LEDLCommand3Previous){
			LEDLCommand3Previous = LEDLCommand3;
			LEDLCommand3Command = String.format("%d",LEDLCommand3);
		}
			
		String LEDRCommand1Command = "";
		LEDRCommand1 = (LEDRCommand/100);
		if (LEDRCommand1 != LEDRCommand1Previous){
			LEDRCommand1Previous = LEDRCommand1;
			LEDRCommand1Command = String.format("%d",LEDRCommand1);
		}
		String LEDRCommand2Command = "";
	    LEDRCommand2  = (LEDRCommand%100);
		LEDRCommand2 = (LEDRCommand2/10);
		if (LEDRCommand2 != LEDRCommand2Previous){
			LEDRCommand2Previous = LEDRCommand2;
			LEDRCommand2Command = String.format("%d",LEDRCommand2);
		}
		String LEDRCommand3Command = "";
	    LEDRCommand3  = (LEDRCommand%10);
		if (LEDRCommand3 != LEDRCommand3Previous){
			LEDRCommand3Previous = LEDRCommand3;
			LEDRCommand3Command = String.format("%d",LEDRCommand3);
		}
		
			//message fields: wav file, left hand, right hand, head, tilt,
			//left drive, right drive, left LED digits, right LED digits
			messageToSend = "BERO1.0ACT,0,"+wavFileToPlay+","+leftHandCommand +","+rightHandCommand+","
									+headPositionCommand+","+tiltPositionCommand+","
									+DRVLCommandString+","+DRVRCommandString+","
									+LEDLCommand1Command+","+LEDLCommand2Command+","+LEDLCommand3Command+","
									+LEDRCommand1Command+","+LEDRCommand2Command+","+LEDRCommand3Command+","+"0,0"+"\r\n";
		// Right after resetCommandValues, with no sound chosen, the line is
		// BERO1.0ACT,0,WAV99999,-85,-85,0,0,0,0,0,9,0,0,9,0,0,0 plus CR LF; if nothing changes
		// before the next build, every field between the file name and the trailing 0,0 is empty.
		Log.d("multitouch", "messageToSend " + messageToSend);	
	}
    
	/**
	 * Sets the rest pose and markers for previous values that differ from it: hands at 5 convert
	 * to -85, which is not the stored 0, and the other previous values are -1, unlike the 0 or
	 * digit values set here, so the next build sends every field.
	 */
	private void resetCommandValues(){
	//reset values of commands that will be send to bero control
		leftHandPosition=5;
		rightHandPosition=5;
		headPosition=0;
		LEDLCommand = 90; 
		LEDRCommand = 90;
		LEDLCommand1 = 0; 
		// The digits 0, 9, 0 match an LED value of 90, although prepareCommandString computes them
		// again from LEDLCommand and LEDRCommand before comparing.
		LEDLCommand2 = 9; 
		LEDLCommand3 = 0; 
		LEDRCommand = 90; 
		LEDRCommand1 = 0; 
		LEDRCommand2 = 9; 
		LEDRCommand3 = 0; 
		tiltPosition = 0;
	    DRVLCommand = 0; 
	    DRVRCommand = 0;
		leftHandPositionPrevious = 0; 
		rightHandPositionPrevious = 0;
		headPositionPrevious = -1; 
		LEDLCommand1Previous = -1; 
		LEDLCommand2Previous = -1; 
		LEDLCommand3Previous = -1; 
		LEDRCommand1Previous = -1; 
		LEDRCommand2Previous = -1; 
		LEDRCommand3Previous = -1; 
		tiltPositionPrevious = -1; 
		DRVLCommandPrevious = -1; 
		DRVRCommandPrevious = -1;
	}
}
