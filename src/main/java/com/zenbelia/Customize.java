package com.zenbelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Drives the tread commands from a simulated joystick point chosen by the obstacle flags. Results
 * are kept in public static fields, so they outlive this activity.
 */
public class Customize extends Activity  {
	
   private static final String TAG = "multitouch";
   private static final boolean D = false;
    
// THIS IS VERY IMPORTANT
    public static int sendingRate = 200;  // millisecond
// REVISED JOY STICK PARAMETERS    
    public static 	int	drivePercentage = 0;
	/**
	 * whichMotion only starts a forward timer when the direction differs from this value.
	 */
	public static 	int previousJoystickDirection = 0;	// 0 = no selection, 1-9 for 9 directions
	
	public static	int leftObstacle = 0;
	public static 	int rightObstacle = 0;
	
	public static	int counter = -1;
	
	/**
	 * Interval of the setTimerMotionForForward loop, recomputed by every whichMotion call.
	 */
	public static   int forwardElapse = 500;
    public static 	int		headPosition = 0;
    public static 	int		leftHandPosition = 0;
    public static 	int		rightHandPosition = 0;
    public static 	int		leftTreadCommand = 0;
    public static 	int		rightTreadCommand = 0;
    public static 	int		tiltPosition = 0;
    public static 	int 	DRVLCommand = 0;
    public static 	int 	DRVRCommand = 0;
    public static 	int 	LEDLCommand = 0;
    public static 	int 	LEDRCommand = 0;
    public static	int		BTLEDCommand = 0;
    public static	String	wavFileToPlay = "WAV99999";
    public static	String	previousWavFile = "WAV99999";
    

    // Name of the connected device
    public String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    public StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    public BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    public BluetoothChatService mChatService = null;
    
    public ArrayAdapter<String> mConversationArrayAdapter;
    
    private ImageView notification;
    private ImageView recplay;

    // Joystick
    float x1;
    float x2;
    float y1;
    float y2;

    /**
     * While true, the setTimer loop stops rescheduling and runNextTask does nothing. onStart sets
     * it false and onStop sets it back to true.
     */
    protected Boolean isComplete = true;
    protected Boolean motionIsComplete = false;
    protected Boolean forwardMotionEnable = true;
    protected Boolean joystickMotionIsComplete = false;	// determine if a motion from JS is complete 
    private Runnable forwardTimer;	// the running setTimerMotionForForward loop
    
    /**
     * Created during construction on the main thread, so both timer loops run their runnables
     * there, alongside the lifecycle methods.
     */
    protected Handler taskHandler = new Handler();
        
    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Any setup exception is swallowed. With D false nothing is logged, and the fields keep
	// whatever values were assigned before the failure.
	try{
        super.onCreate(savedInstanceState);
    	
    	// Set up the window layout
        setContentView(R.layout.customize);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Initialize the record/play image with reference to xml view image
        recplay = (ImageView) findViewById(R.id.recplay);

        // Set the onClick action for the record/play image
        recplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Clears the routine selection so BluetoothChat opens in record/play mode instead
            	// of routine playback.
            	SelectRoutines.selectedRoutine = null;
            	SelectRoutines.routineFlag = false;
            	BluetoothChat.recPlayMode = true;
            	BluetoothChat.playRoutineMode = false;
            	Intent bluetooth = new Intent(Customize.this, BluetoothChat.class);
				startActivity(bluetooth);
            }
        });
        
        // Initialize the Notification image with reference to xml view image
        notification = (ImageView) findViewById(R.id.notification);

        // Set the onClick action for the Notification image
        notification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	           	// Starts a runNextTask loop every sendingRate ms until isComplete is true. Each
	           	// tap starts another loop.
	           	setTimer(5000);
            }
        });
        
        // Get the global access to the Android Global Data
        GlobalData appGlobalData = GlobalData.getInstance(this);
        
        // Get the local Bluetooth adapter
        mBluetoothAdapter = appGlobalData.getBluetoothAdapter();
        
        // Get the Bluetooth chat service
        mChatService = appGlobalData.getChatService();
        
        // Get the global parameters
        mOutStringBuffer = appGlobalData.getOutStringBuffer();
        mConversationArrayAdapter = appGlobalData.getConversationArrayAdapter();
        mConnectedDeviceName = appGlobalData.getConnectedDeviceName();
        
    } catch (Exception e) {
		if(D) Log.e(TAG, "++++ ON CREATE: USER ERROR - CAN'T REACH RUNMOTION CLASS: ", e);
	}
                
	}  //end of on-Create OnCreate (Bundle)
    

// method to find angle for joystick
    public int findAngle (int centerPoint1X, int centerPoint1Y, int point2X, int point2Y) {
        // COULD MAKE THIS METHOD IN CUSTOMIZED BACKGROUND CLASS, A PUBLIC INVOKE-ABLE CLASS
    	int angle = 0;
        // Screen y grows downward, so up is -90, down 90, right 0 and left ±180. Centre (50,50) to
        // (50,5) gives atan2(-45,0) = -90. The cast truncates toward zero.
        angle = (int) Math.toDegrees(Math.atan2(point2Y - centerPoint1Y, point2X - centerPoint1X));
        	return angle;
    	}

    public double findDistance (int point1X, int point1Y, int point2X, int point2Y) {
    	// COULD MAKE THIS METHOD IN CUSTOMIZED BACKGROUND CLASS, A PUBLIC INVOKE-ABLE CLASS
    	// distance (point1X, point1Y, point2X, point2Y)
    	
    	double distance = 0.0;
        // Squared distance in int. (50,50) to (50,5) gives 2025, and the result is 45.0.
        int sumOfSquares = (point1X - point2X)*(point1X - point2X) + (point1Y - point2Y)*(point1Y - point2Y);
        	distance = Math.sqrt(sumOfSquares); 
        	return distance;
        }

    /**
     * Computes the same Euclidean distance as findDistance.
     */
    public double findRotation (int point1X, int point1Y, int point2X, int point2Y) {
    	// COULD MAKE THIS METHOD IN CUSTOMIZED BACKGROUND CLASS, A PUBLIC INVOKE-ABLE CLASS
    	// distance (point1X, point1Y, point2X, point2Y)
    	
    	double distance = 0.0;
        int sumOfSquares = (point1X - point2X)*(point1X - point2X) + (point1Y - point2Y)*(point1Y - point2Y);
        	distance = Math.sqrt(sumOfSquares); 
        	return distance;
        }

    /**
     * With integer division, distance/85 is 0 below 85 and 1 at the cap of 85, so forwardElapse is
     * 800 or 400.
     */
    public int whichMotion(int angle, int distance) {
    	// COULD MAKE THIS METHOD IN CUSTOMIZED BACKGROUND CLASS, A PUBLIC INVOKE-ABLE CLASS
		// convert to 9 direction of motions
    	int joystickDirection = 0; // 1-9 for different directions

    	// Angles that fall in no range (-180, -179, 180) leave the direction at 0.
    	if (angle > -112 && angle <= -67) {	         						  		//  1 up
    			joystickDirection = 1;
    	} else if (angle > -157 && angle <= -112) {  	//  2 up and left
    			joystickDirection = 2;
    	} else if ((angle > -179 && angle <= -157) || ((angle > 157 && angle <= 179))) {							//  3 left
    			joystickDirection = 3;
    	} else if (angle > 112 && angle <= 157) {  //  4 down and left
    			joystickDirection = 4;
    	} else if (angle > 67 && angle <= 112) {  						//  5 down
    			joystickDirection = 5;
    	} else if (angle > 22 && angle <= 67) {    //  6 down and right
    			joystickDirection = 6;
    	} else if (angle > -22 && angle <= 22) { 							//  7 right 
    			joystickDirection = 7;
    	} else if (angle > -67 && angle <= -22) {  //  8 up and right  
    			joystickDirection = 8;
    	}
    	
// this code adjust for forward direction speed to slow down when joystick is near the center - help on phone
// otherwise going too fast. Linear and needs improvement to quadratic for better motion
    	forwardElapse = 800 - distance / 85 * 400;
      	
    	if (joystickDirection != previousJoystickDirection) {
    		
    		// Set first so a running forward loop stops on its next tick; for up or down a new loop
    		// replaces it.
    		joystickMotionIsComplete = true;
    		
    		switch(joystickDirection) {
    		case (1): // up
    				joystickMotionIsComplete = false;				// setTimerMotionForForward not finish yet
    				setTimerMotionForForward(500);
    	    		break;
    		case (5): // down
    				joystickMotionIsComplete = false;				// setTimerMotionForForward not finish yet
    				setTimerMotionForForward(500);
    				break;
    			}
    			
    		previousJoystickDirection = joystickDirection;
    	}
    	return  joystickDirection; // 1-9 for different directions
    }
    
    // Method for sending movement
    protected void setTimerMotionForForward(long time) {
    	
        // The interval is fixed when scheduled, so later changes to forwardElapse do not affect an
        // already running loop.
        final long elapse = forwardElapse;
        Runnable t = new Runnable() {
            public void run() {
        		
        		// Reposts itself until joystickMotionIsComplete turns true; it does no other work.
        		if (!joystickMotionIsComplete) {
                	taskHandler.postDelayed(this,  elapse); 
        		} else if (joystickMotionIsComplete) {
        			taskHandler.removeCallbacks(this);
        		}
    		 }
        };
 
	    	// A new loop replaces the running one, so up/down changes do not pile loops up.
	    	taskHandler.removeCallbacks(forwardTimer);
	    	forwardTimer = t;
	    	taskHandler.postDelayed(t, elapse);
	}
 
 // method - convert angle (180, -90 to 270 ) to angle (360) according to body part and direction
    public int convertAngle( int bodyPart, int angle) { // angle range from 180 to -90 to 270 to 180
    	// (>90<270) 
    	
    	switch (bodyPart) {
    	case (1): //head
    		break;
    	case (2): //right hand
    		if (angle >= -105 && angle <= -75) {						// if pointing up
    			// Maps -105..-75 onto -15..15, for example -90 gives 0.
    			angle = 90 + angle; 							// 0 to -15 
    		} else if (((angle <-105) && (angle >= -180)) || ((angle >90) && (angle <=180))) {	// if pointing down
    			angle = -15;
    		} else if (((angle >-75) && (angle <=0)) || ((angle >=0) && (angle <=90))) {	// pointing left
    			angle = 15;
    		}
    		break;
    	case (3): // left hand
    		 if (angle >= 150 && angle <= 180) {	// <3> to 130
    			 	// 150 gives 300 and 180 gives 270.
    			 	angle = 360 - (angle - 90);
    		 } else if (angle >= 90 && angle <= 180) {		// <130> to 90
    			 	// Only 90..149 reach here, because 150..180 was caught above.
    			 	angle = 1; 
    		  } else if (angle <= -110 && angle >= -180) {	// <90> to 45
    			  	angle = 200; 
    		  } else {														// <45> to 3
    			  // This equals 90 - angle, for example -90 gives 180 and 0 gives 90.
    			  angle = 360 - (angle + 270); // add 270
    			 } 
    		break;	
    		
    	case (4): // move tread commands
    		// Rotates the atan2 range onto 0..359: 90..180 goes to 0..90, -90 (up) goes to 180,
    		// and 0 (right) goes to 270.
    		if (angle >= 90 && angle <= 180) { 				// 2 to 3
    			    angle = angle - 90; 
    		} else {																								// -3 to 2
    				angle = angle + 270;
    		}
    		
    		// For input in -180..180 exactly one quadrant matches, so the result is always a code
    		// from 1 to 4, not an angle. 180 gives 100%, 225 gives 0%, and 260 gives -77%.
    		if (angle >= 180 && angle < 270) { 	// 1st quad - forward right turn
    			drivePercentage = (45 - (angle - 180)) * 100 / 45;
    			angle = 1; 
    		} else if (angle >= 270 && angle < 360) { // 2nd quad- backward right turn
    			drivePercentage = (45 - (angle - 270)) * 100 / 45;
    			angle = 2; 
    		} else if (angle >= 0 && angle < 90) { 		// 3rd quad- backward left turn
    			drivePercentage = (45 - (angle)) * 100 / 45;
    			angle = 3; 
    		} else if (angle >= 90 && angle < 180) { 	// 4TH quad- forward left turn
     			drivePercentage = (45 - (angle -90)) * 100 / 45;
    			angle = 4; 
    		}
    		break;
    	
    	case (5): // head -> 70
    		if (angle > -180 && angle < 0
        			) { 			// local 3 -> headPosition 70
    				// -90 (up) gives 0.
    				angle = angle + 90; 
    		} else if (angle >= 90 && angle <= 180) { // local 12
    			angle =  -90; 
    		} else {													// local 11 ~ local 3 -> headPosition 90 straight up
    			angle = 90;
    		}
    		break;
    	case (6): // 
    		break;
    		default: // angle is returned unchanged
    		break;
    	} // end of switch
    		
    	
    	return angle;
    } // end of convertAngle
    
    @Override
    public void onStart() {
	   super.onStart();
	      if(D) Log.e(TAG, "++++ ON START ++++");
      // Initialize the Tank Tread Robot's Global Variables
      
	      if(mChatService != null) {
          // Only if the state is STATE_NONE, do we know that we haven't started already
          if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
            // Start the Bluetooth chat services
              mChatService.start();
          }
      }
        // Clearing isComplete lets the setTimer loop and runNextTask run.
        isComplete = false;
        leftHandPosition = 0;
        rightHandPosition = 0;
        headPosition = 0;
        LEDLCommand = 0;
        LEDRCommand = 0;
        tiltPosition = 0;
        DRVLCommand = 0;
        DRVRCommand = 0;

   } // end of onStart
    
 @Override
synchronized public void onResume() {
		super.onResume();
		if(D) Log.e(TAG, "++ ON RESUME ++");
 } 
 
@Override
  synchronized public void onPause() {
	 super.onPause();
	 
     if(D) Log.e(TAG, "--- ON PAUSE ---");
  	}
    
 @Override
    public void onStop() {
	    super.onStop();
		if(D) Log.e(TAG, "-- ON STOP --");
      // Resets only if not already completed. It then marks complete, so a running setTimer loop
      // stops on its next tick.
      if (isComplete == false) {
          leftHandPosition = 0;
          rightHandPosition = 0;
          headPosition = 0;
          LEDLCommand = 0;
          LEDRCommand = 0;
          BTLEDCommand = 0;
          DRVLCommand = 0;
          DRVRCommand = 0;
}
         isComplete = true;
       }// end of onStop
 
 @Override
    public void onDestroy() {
	    super.onDestroy();
	    if(D) Log.e(TAG, "--- ON DESTROY ---");
	    // Ends the forward loop at its next tick, so it does not outlive the activity.
	    joystickMotionIsComplete = true;
 }
 
private void sendMessage(String command) {
	// Check that we're actually connected before trying anything
    if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
        // Commands are dropped without notice when not connected.
        return;
    }
    
    
    // Check that there's actually something to send
    if (command.length() > 0) {
        // Get the message bytes and tell the BluetoothChatService to write
        byte[] send = command.getBytes();
        // getBytes uses the platform default charset. The shared buffer is cleared only after a
        // write.
        mChatService.write(send);

        // Reset out string buffer to zero
        mOutStringBuffer.setLength(0);
    }
}

// Method for sending movement 
protected void setTimer(long time) {
	// sendingRate is read once, so a running loop keeps its original interval.
	final long elapse = sendingRate;
      Runnable t = new Runnable() {
          public void run() 	{	
        	  	runNextTask();
      		if (isComplete == true) {
      		} 	else {
              	// Reschedules only while isComplete is false.
              	taskHandler.postDelayed(this,  elapse); } 
      	 }
      };
	taskHandler.postDelayed(t, elapse);
} 

protected void runNextTask(){
	
	if (isComplete == false) { 
		
		// TACKLE THE JOYSTICK MOTION

    	int joystickDirection = 0; 
    	int distance = 0;
    	int angle = 0;

    	// Virtual joystick centre. The targets below are points relative to it.
    	int centerCircleX = 50; // 125, 200
        int centerCircleY = 50; //210, 200
        
		wavFileToPlay.equals(previousWavFile);
        
			// Left obstacle (55,25) gives -78, right obstacle (45,25) gives -101, both (50,100)
			// gives 90, and none (50,5) gives -90.
			if (leftObstacle == 1 && rightObstacle == 0) {			// left obstacle
				x2 = 55;
				y2 = 25;		// go up
			} else if (leftObstacle ==0 && rightObstacle == 1) {	// right obstacle
				x2 = 45; 			//go left
				y2 = 25;			//up
			} else if (leftObstacle ==1 && rightObstacle == 1) {// front obstacle
				x2 = 50;
				y2 = 100;
				
				counter = 0;
			} else {
				x2 = 50;
				y2 = 5;
			}

			if (leftObstacle ==1 || rightObstacle == 1) {// front obstacle
				if (leftObstacle ==1 && rightObstacle == 1) {// front obstacle
					Log.d(TAG, "left and right " + x2 + ", " +y2);
				} else if (leftObstacle ==1) {
					
					Log.d(TAG, "left           " + x2 + ", " +y2);

				} else {
					Log.d(TAG, "right          " + x2 + ", " +y2);
				}
						
			} 

		angle = findAngle (centerCircleX, centerCircleY, (int) x2, (int) y2);
		distance = (int) findDistance (centerCircleX, centerCircleY, (int) x2, (int) y2);
		// Every target above lands at a raw distance of 25 to 50, which scales to 100 to 200, so
		// the cap always yields 85.
		distance = distance * 2 * 100 / 50; 	// adjust distance according to circle radius
		if (distance > 85) distance = 85; 
		
		joystickDirection = whichMotion(angle, distance); 		// obtain 9-directions of movement
		if (joystickDirection == 1 && previousJoystickDirection != 1) {
			setTimerMotionForForward(500);
			previousJoystickDirection = 1;
		}
	
    	// Returns quadrant code 1-4 and sets drivePercentage as a side effect.
    	angle = convertAngle(4, angle);			// convert angle to DRVR and DRVL commands

		
// Straight up: quadrant 1 at 100% gives 85/85. Left obstacle: -78 becomes 192, which is 73%,
// giving DRVL 85 and DRVR 62. Down: quadrant 3 gives -85/-85.
if (angle == 1) { // move tread commands 1st quad: WheelLeft forward WheelRight backward forward right turn
	DRVLCommand = distance;
	DRVRCommand = drivePercentage * distance / 100;
} else if (angle == 2) { // move tread commands 2nd quad: WheelLeft backward WheelRight forward backward right turn
	DRVLCommand = drivePercentage * distance / 100;
	DRVRCommand = -distance;  //  = backward fast
} else if (angle == 3) { // move tread commands 3rd quad: WheelLeft backward WheelRight backward backward left turn
	DRVLCommand = -distance;
	DRVRCommand = -(drivePercentage * distance) / 100;
} else if (angle == 4) { // move tread commands 4th quad: WheelLeft backward WheelRight backward forward left turn
	// Right obstacle: -101 becomes 169 at -75%, giving DRVL 63 and DRVR 85.
	DRVLCommand = -(drivePercentage * distance) / 100;
	DRVRCommand = distance;
} // end of else if

previousWavFile = wavFileToPlay;
} // if (isComplete == false)
} // end of runNextTask

  }
