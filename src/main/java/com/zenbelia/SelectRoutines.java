/*
 * Lets the user pick a routine file or drive with an on-screen joystick, and sends the result over
 * Bluetooth as text command lines. On creation it fills up to eight text slots with the sorted
 * ".csv" names from the BEROMDS folder on external storage, and centres the joystick bitmap once
 * layout gives the view a size. A Handler loop started by setTimer calls runNextTask every
 * sendingRate milliseconds while isComplete is false. Each tick sends one of three things: the
 * chosen routine's command, a drive command built from obstacle flags in navigation mode, or a
 * command string that carries only the fields changed since the last send. Touch moves and
 * navigation ticks both turn an angle and a distance into left and right drive values through
 * whichMotion and convertAngle. onStart resets the values and starts the loop, and setting
 * isComplete (in setRoutine, onStop, onDestroy or on a lost connection) ends it at its next tick.
 */
package com.zenbelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Most command state is static, so current values and their previous copies outlive an instance
 * and are shared with any later one; onStart calls resetCommandValues to bring them back to a
 * known start.
 */
public class SelectRoutines extends Activity  
{   
    // Debugging
    private static final String TAG = "multitouch";
    /**
     * Turns on the lifecycle log lines, which are written at error level through Log.e.
     */
    private static final boolean D = true;
    
    // Local Bluetooth adapter
    public BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the comm services
    public BluetoothChatService mChatService = null;    
    // Name of the connected device
    public  String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    public StringBuffer mOutStringBuffer; 
    // Timer objects for playing program steps
   	protected Handler taskHandler = new Handler();
    // Interval between command messages, in milliseconds
    public static int sendingRate      			= 200;
    public static String selectedRoutine;                   // string name of the routine
    public static boolean routineFlag = false;  
    // Main components for the user interface
    private ImageView navigation;
	/**
	 * The eight routine slots; onCreate writes file names into them in sorted order.
	 */
	private TextView file1,file2,file3,file4,file5,file6,file7,file8;
	final int INVALID_POINTER_ID = -1;	
	/**
	 * When true, the send loop stops at its next tick; code that starts a loop checks it first, so
	 * a new loop starts only after the last one has been told to end.
	 */
	protected Boolean isComplete = true;
	/**
	 * x1/y1 is the last touch offset from the joystick view's screen origin and x2/y2 the current
	 * one; their difference is the drag step applied to the knob.
	 */
	float x1,x2,y1,y2;
	/**
	 * Set when a touch goes down inside the joystick and cleared on up or cancel; moves drag the
	 * knob only while it is true.
	 */
	public boolean joystickControlEnable = false;
	public static int LEDLCommand,LEDRCommand,LEDLCommand1,LEDLCommand2,LEDLCommand3; // brilliance
	public static int LEDRCommand1,LEDRCommand2,LEDRCommand3;
	/**
	 * Previous values let prepareCommandString send a field only when it has changed since the
	 * last send.
	 */
	public static int LEDLCommand1Previous,LEDLCommand2Previous,LEDLCommand3Previous;
	public static int LEDRCommand1Previous,LEDRCommand2Previous,LEDRCommand3Previous;
	public static int DRVLCommand,DRVRCommand,DRVLCommandPrevious,DRVRCommandPrevious;	
	/**
	 * Sector from the last whichMotion call (0 until one is found); a change of sector is what
	 * starts or ends the forward repeater.
	 */
	public static int previousJoystickDirection = 0;
	public static int leftTreadCommand,rightTreadCommand;
	/**
	 * Side output of convertAngle drive mode: 100 at the centre of a quadrant, 0 at 45 degrees in,
	 * and about -97 at the far edge (integer division).
	 */
	public static int drivePercentage;
	/**
	 * Repeat interval for the forward repeater, set by whichMotion to 800 or 400 ms.
	 */
	public static int forwardElapse = 500;
	public static int headPosition,tiltPosition,leftHandPosition,rightHandPosition;
    public static int headPositionPrevious,leftHandPositionPrevious,rightHandPositionPrevious,tiltPositionPrevious;	
	protected Boolean motionIsComplete = false;		
	protected Boolean forwardMotionEnable = true;
	/**
	 * False keeps the forward repeater rescheduling itself; true makes it stop at its next run.
	 */
	protected Boolean joystickMotionIsComplete = false;	
	private Runnable forwardTimer;	// the running setTimerMotionForForward repeater
	/**
	 * Static, so the bitmap is decoded once and reused by later instances.
	 */
	private static Bitmap imageOriginalJoyStick;
	private ImageView imageJoyStick;
	private static Matrix matrixJoyStick; // this matrix is what manipulates the bitmap on the canvas
	/**
	 * Zero until the first layout pass fills them in; the recentring arithmetic uses them.
	 */
	private int imageWidthJoyStick, imageHeightJoyStick;
	/**
	 * Maps each active pointer id to the tag of what it went down on: "joyStick" or an empty
	 * string.
	 */
	private Map<Integer, String> hashList;
    /**
     * Sent in every command string; previousWavFile holds the value from the last tick.
     */
    public static String wavFileToPlay = "WAV99999";
    public static String previousWavFile = "WAV99999";  
    /**
     * Obstacle flags, 0 or 1, which runNextTask reads in navigation mode to choose a drive
     * direction and head position.
     */
    public static int leftObstacle = 0;
    public static int rightObstacle = 0;    
    public static int BTLEDCommand,BTLEDCommandPrevious;
    /**
     * True after the navigation image is tapped; a routine tap or a joystick touch sets it false
     * again.
     */
    protected Boolean navigationFlag = false;
    /**
     * Counts navigation ticks with no obstacle; it drives the head-scan sequence and goes back to
     * 0 whenever an obstacle is seen.
     */
    public int counter = 0;
    
    // On create
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        try
        {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.selectroutines);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
	
	    	//////////////////////////-Global Data Setup-/////////////////////////////
	        GlobalData gData = GlobalData.getInstance(this);
	        // Takes the shared Bluetooth adapter, chat service and output buffer from the
	        // GlobalData singleton; sendMessage depends on mChatService being set here.
	        mBluetoothAdapter = gData.getBluetoothAdapter();
	        mChatService = gData.getChatService();
	        mOutStringBuffer = gData.getOutStringBuffer();
	        mConnectedDeviceName = gData.getConnectedDeviceName();
	        
	        hashList = new HashMap<Integer, String>();
	
	        // Only the first instance decodes the resource; later ones reuse the static bitmap.
	        if (imageOriginalJoyStick==null)
	        {	
	            imageOriginalJoyStick = BitmapFactory.decodeResource(getResources(), R.drawable.round); // the bitmap is immutable        
	        }
	        // The matrix is static too, so an existing one is reset to drop any translation left
	        // from an earlier instance's drag.
	        if (matrixJoyStick==null)
	        {        
	            matrixJoyStick = new Matrix();
	        }
	        else
	        {
	        	matrixJoyStick.reset();
	        }
	        
	        imageJoyStick = (ImageView) this.findViewById(R.id.joystickbase);  
	        ViewTreeObserver vto = imageJoyStick.getViewTreeObserver();
	        // The view has no size until it is laid out, so centring waits for a global layout
	        // callback.
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	        {
	
	                    @Override
	                    public void onGlobalLayout() 
	                    {
	                            // The listener stays registered and fires on every layout, but it
	                            // centres only once, when the sizes are still zero.
	                            if (imageHeightJoyStick==0||imageWidthJoyStick==0) {
	                                    imageHeightJoyStick= imageJoyStick.getHeight();
	                                    imageWidthJoyStick= imageJoyStick.getWidth();
	
	                                    // Integer halves centre the bitmap: for example a 300 px
	                                    // view and a 100 px bitmap give 150 - 50 = 100.
	                                    float transX= imageWidthJoyStick/2  - imageOriginalJoyStick.getWidth()/2;
	                                    float transY= imageHeightJoyStick/2  - imageOriginalJoyStick.getHeight()/2;
	
	                                    matrixJoyStick.postTranslate(transX, transY);
	
	                                    imageJoyStick.setImageMatrix(matrixJoyStick); 
	                            }
	                    }
	             });
	        
	            file1 = (TextView) findViewById(R.id.file1);
	        	file2 = (TextView) findViewById(R.id.file2);
	        	file3 = (TextView) findViewById(R.id.file3);
	        	file4 = (TextView) findViewById(R.id.file4);
	        	file5 = (TextView) findViewById(R.id.file5);
	        	file6 = (TextView) findViewById(R.id.file6);
	        	file7 = (TextView) findViewById(R.id.file7);
	        	file8 = (TextView) findViewById(R.id.file8); 
	        	// Each slot names one routine file of BEROMDS, in name order
	        	TextView[] slots = {file1, file2, file3, file4, file5, file6, file7, file8};
	        	// File.list returns null when the folder is missing or cannot be read; the slots
	        	// then keep their layout text.
	        	String[] routines = new File(Environment.getExternalStorageDirectory().getPath() + "/BEROMDS").list();
	        	if (routines != null)
	        	{
	        		// Natural String order, so names that start with upper case sort before lower
	        		// case and the slot order is stable.
	        		Arrays.sort(routines);
	        		int slot = 0;
	        		for (String name : routines)
	        		{
	        			// Only ".csv" names count, and only the first eight of them; any slot left
	        			// without a name keeps its layout text.
	        			if (name.endsWith(".csv") && slot < slots.length)
	        			{
	        				slots[slot++].setText(name);
	        			}
	        		}
	        	}
	        	// All eight slots share one handler; setRoutine reads the routine name from the
	        	// clicked TextView.
	        	file1.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	        	
	 	        
	        	file2.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	       
	 	        
	        	file3.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	 
	        	
	        	file4.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	 
	        	
	        	file5.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	 
	        	
	        	file6.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	  
	        	
	        	file7.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	            
	        	
	        	file8.setOnClickListener(new View.OnClickListener() 
	 	        { 	
	        		@Override
	        		public void onClick(View v) 
	        		{
	        			setRoutine(v);
	        		}
	 	        });	 
	        	
	          	navigation = (ImageView) findViewById(R.id.navigation);  
	            // Switches the send loop to navigation mode, and restarts the loop only if
	            // isComplete shows that the last one has ended.
	            navigation.setOnClickListener(new View.OnClickListener() 
	            { 	
	            		@Override
	            		public void onClick(View v) 
	            		{	            			
	            			navigationFlag = true;
	            			if (isComplete)
	            			{
	                            selectedRoutine = null;
	                            isComplete = false;
	                            setTimer(5000);
	            			}
	            		}
	            });        	
        }
        catch(Exception e)
        {
        	
        }
    }
    
    /**
     * Sends the routine command once right away, then sets isComplete so the periodic loop stops.
     * It also resets the command values so that the next loop's first command string carries every
     * field.
     */
    private void setRoutine(View v) 
    {
        counter = 0;	
        navigationFlag = false; 
    	DRVLCommand = 0;
    	DRVRCommand = 0;
    	headPosition = 0;
    	TextView tv = (TextView)v; 
    	
    	// A slot without a name only shows a toast; nothing is sent and the loop state is left as
    	// it was.
    	if (tv.getText().toString().equals(""))
    	{
    		Toast.makeText(this, "Selected routine is empty.", Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		selectedRoutine = tv.getText().toString();
    		// If the service is not connected, sendMessage drops the message and sets isComplete
    		// itself.
    		String messageToSend = prepareRoutineCommandString();
            sendMessage (messageToSend);
            isComplete = true;
            resetCommandValues();
    	}    	
	}   

    /**
     * Handles every touch on the activity and returns true, so it consumes all events it receives.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int pointerCount = event.getPointerCount();
        int x= (int) event.getX();
        int y= (int) event.getY();

        int action = event.getAction();
        // The high bits of the action hold the pointer index for pointer down and up events; for
        // other actions they are zero, which gives index 0.
        int pointerId = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; //Will give you the index of the pointer

        pointerId = event.getPointerId(pointerId); //Will give you the id of the pointer

        int[] location = new int[2];

        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        
        imageJoyStick.getLocationOnScreen(location);

        int xJoyStick=location[0];
        int yJoyStick=location[1];
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // A down event for a pointer id that is already tracked is ignored.
            if (hashList.get(pointerId)==null) {

               boolean touchFlag=false;
                // Any new touch restarts the send loop if it has ended, and clears the routine so
                // the loop sends command strings.
                if(isComplete){
                         selectedRoutine = null;
                         isComplete = false;
                         setTimer(5000);
                 	}
                if (touchFlag==false) {
                        float touchX = event.getX(pointerId);
                        float touchY = event.getY(pointerId);

                        String objectTag="";

                        // A touch inside the joystick leaves navigation mode and records the start
                        // offset; x2/y2 equal x1/y1, so the first move step is measured from here.
                        if (isPointInsideView(touchX, touchY, imageJoyStick)) 
                        {
                            counter = 0;
                        	navigationFlag = false;
                        	joystickControlEnable = true;
                            objectTag="joyStick";
                            x1=touchX-xJoyStick;
                            y1=touchY-yJoyStick;
                            x2=x1;
                            y2=y1;
                        }

                        // Touches outside the joystick are stored with an empty tag, so their up
                        // event only removes the entry.
                        hashList.put(pointerId, objectTag);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // On release the knob is recentred with the same arithmetic as the layout listener and
            // both drive values go to zero. The forward repeater is then told to stop, and the
            // next loop tick sends the zeros if they differ from what was last sent.
            if (hashList.get(pointerId)!=null) {
                if (hashList.get(pointerId).equals("joyStick")) 
                {
                    matrixJoyStick.reset(); // reset It to its original state (no translation, rotation or scaling).
                    float transX= imageWidthJoyStick/2  - imageOriginalJoyStick.getWidth()/2;
                    float transY= imageHeightJoyStick/2  - imageOriginalJoyStick.getHeight()/2;

                    matrixJoyStick.postTranslate(transX, transY);                  	                  
                    imageJoyStick.setImageMatrix(matrixJoyStick);
                    joystickControlEnable = false;
                    forwardMotionEnable = true;
                    motionIsComplete = true;     
                    joystickMotionIsComplete =  true;
                    DRVRCommand = 0;
                    DRVLCommand = 0;
                    x2=0;
                    y2=0;
                }                
                hashList.remove(pointerId);}
            break;

        case MotionEvent.ACTION_MOVE:
            // Checks every pointer, but only one tagged "joyStick" and inside the view while
            // control is enabled moves the knob.
            for (int i = 0; i < pointerCount; i++) {
                {
                    x = (int) event.getX(i);
                    y = (int) event.getY(i);
                    if (isPointInsideView(x, y, imageJoyStick) && joystickControlEnable==true) 
                    {
                        if (hashList.get(event.getPointerId(i))!=null&&hashList.get(event.getPointerId(i)).equals("joyStick")) {
                            x= (int) event.getX(i);
                            y= (int) event.getY(i);

                            x2=x-xJoyStick;
                            y2=y-yJoyStick;

                            // The matrix is translated by the step since the last move, so the
                            // knob follows the finger in steps.
                            float dx = x2-x1;
                            float dy = y2-y1;
                            matrixJoyStick.postTranslate(dx, dy);

                            // Mapping an empty rect at the origin gives the matrix's current
                            // translation in r.left and r.top. Both axes are clamped to 0 through
                            // 70% of the view width, so a 300 px view allows 0..210 and a
                            // translation of 230 is pulled back by 20.
                            RectF r =new RectF();
                            matrixJoyStick.mapRect(r);
                            float imageJoyStickBound=imageJoyStick.getWidth()*70/100;
                            if (r.left<0)
                            {
                                matrixJoyStick.postTranslate(0-r.left, 0);
                            }
                            else if (r.left>imageJoyStickBound)
                            {
                                matrixJoyStick.postTranslate(imageJoyStickBound- r.left, 0);
                            }

                            if (r.top<0)
                            {
                                matrixJoyStick.postTranslate(0, 0-r.top);
                            }
                            else if (r.top>imageJoyStickBound)
                            {
                                matrixJoyStick.postTranslate(0, imageJoyStickBound-r.top);
                            }

                            matrixJoyStick.mapRect(r);							
                            imageJoyStick.setImageMatrix(matrixJoyStick);

                            // The current offset becomes the base for the next move's step.
                            x1=x2;
                            y1=y2;
                            
                            int x3 = xJoyStick+imageJoyStick.getWidth()/2;
                            int y3 = yJoyStick+imageJoyStick.getHeight()/2;
                            
                            // atan2 with screen y pointing down gives 0 to the right, 90 down, -90
                            // up and 180 to the left.
                            int angleDegrees =  findAngle(x3,y3,x,y); 
            				
            				int distance = (int)findDistance( x3,y3,x,y);
            				// Distance as a percentage of half the view width: a 300 px view with
            				// the finger 75 px from centre gives 75*2*100/300 = 50, and the result
            				// is capped at 85.
            				distance = distance*2*100/imageJoyStick.getWidth();
            				if (distance>85)
            				{
            					distance = 85;
            				}
                            
                            // whichMotion also sets forwardElapse and starts or ends the forward
                            // repeater when the sector changes.
                            int joystickDirection = whichMotion(angleDegrees,distance);	

                				if (joystickDirection==1 && previousJoystickDirection!=1)
                				{
                					setTimerMotionForForward(500);
                					previousJoystickDirection = 1;
                				}                                                                                                
                			
            				// Drive mode returns a quadrant from 1 to 4 and sets drivePercentage.
            				// Straight up (-90) becomes 180, quadrant 1 with 100%, so both sides
            				// get the distance. Up-right (-45) becomes 225, 0%, so left gets the
            				// distance and right 0. Right (0) becomes 270, quadrant 2 with 100%,
            				// so the sides get +distance and -distance.
            				angleDegrees = convertAngle(4,angleDegrees);   					
            			    	           				
            				if (angleDegrees==1)
            				{
            					DRVLCommand = distance;
            					DRVRCommand = drivePercentage*distance/100;            						            						
            				}
            				else if (angleDegrees==2)
            				{
            					DRVLCommand = drivePercentage*distance/100;
            					DRVRCommand = -distance;            					
            				}
            				else if (angleDegrees==3)
            				{
            					DRVLCommand = -distance;
            					DRVRCommand = -(drivePercentage*distance)/100;            						            						
            				}
            				else if (angleDegrees==4)
            				{
            					DRVLCommand = -(drivePercentage*distance)/100;
            					DRVRCommand = distance;            					
            				}  
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
                 joystickControlEnable = false;
                 hashList.clear();
            break;
        }
        return true;
    }


    /**
     * Bounds are exclusive, so a point exactly on an edge counts as outside.
     */
    private boolean isPointInsideView(float x, float y, View view) 
    {

            int location[] = new int[2];
            view.getLocationOnScreen(location);
            int viewX = location[0];
            int viewY = location[1];

            // point is inside view bounds
            if ((x > viewX && x < (viewX + view.getWidth())) &&
                            (y > viewY && y < (viewY + view.getHeight()))) {
                    return true;
            } else {
                    return false;
            }
    }

    /**
     * The result is truncated to whole degrees in -180..180, measured from the first point to the
     * second with y pointing down.
     */
    public int findAngle(int x3, int y3, int x1, int y1)
    {
        int dy = y1 - y3;
        int dx = x1 - x3;

        int angle = (int) Math.toDegrees(Math.atan2(dy,dx));
        return (angle);
    }
    
    /**
     * Plain Euclidean distance; the int sum of squares is exact for screen-sized coordinates.
     */
    public double findDistance(int ax, int ay, int bx, int by)
    {
        int sumOfSquares = (ax - bx)*(ax - bx) + (ay - by)* (ay - by);
        double distance = Math.sqrt(sumOfSquares);
        return (distance);
    }
    
    /**
     * Returns the distance between the two points, computed the same way as findDistance.
     */
    public double findRotation(int x3, int y3, int x1, int y1)
    {
        int sumOfSquares = (x3 - x1)*(x3 - x1) + (y3 - y1)*(y3 - y1);
        double distance = Math.sqrt(sumOfSquares);
        return (distance);
    }
       
    /**
     * Splits the angle into eight 45-degree sectors: 1 is centred on -90 (up), then 2 on -135, 3
     * on 180, 4 on 135, 5 on 90 (down), 6 on 45, 7 on 0 and 8 on -45. The angles -180, -179 and
     * 180 fall in no range and give 0.
     */
    public int whichMotion(int joyStickPosition,int distance)
    {
    	int currentMotion = 0;
		if (joyStickPosition>-112&&joyStickPosition<=-67)
		{
			currentMotion = 1;
		}
		else if (joyStickPosition>-157&&joyStickPosition<=-112)
		{
			currentMotion = 2;
		}
		else if ((joyStickPosition>-179&&joyStickPosition<=-157)||(joyStickPosition>157&&joyStickPosition<=179))
		{
			currentMotion = 3;
		}
		else if (joyStickPosition>112&&joyStickPosition<=157)
		{
			currentMotion = 4;
		}
		else if (joyStickPosition>67&&joyStickPosition<=112)
		{
			currentMotion = 5;
		}
		else if (joyStickPosition>22&&joyStickPosition<=67)
		{
			currentMotion = 6;
		}
		else if (joyStickPosition>-22&&joyStickPosition<=22)
		{
			currentMotion = 7;
		}
		else if (joyStickPosition>-67&&joyStickPosition<=-22)
		{
			currentMotion = 8;
		}	
		
		// distance/85 is integer division, so this is 800 for any distance below 85 and 400 at the
		// cap of 85.
		forwardElapse = 800-(distance/85)*400;		
		
	    // On a change of sector, the repeater is told to stop unless the new sector is 1 or 5;
	    // those two restart it with the flag cleared.
	    if (currentMotion!=previousJoystickDirection)
	    {
		 	joystickMotionIsComplete =  true;  
		 	switch(currentMotion)
		    {
		 		case 1:
		 			joystickMotionIsComplete =  false;
		 			setTimerMotionForForward(500);
		 			break;					
		 		case 5:
		 			joystickMotionIsComplete =  false;
		 			setTimerMotionForForward(500);		 				
		 			break;
		 		default:
		 			break;
		    }	
		 	previousJoystickDirection = currentMotion;
	    }		
	    return currentMotion;
    }

    // The repeat interval comes from forwardElapse, not from the argument
    protected void setTimerMotionForForward(long time) 
    {
        // The interval is captured when the repeater is created, so later changes to forwardElapse
        // do not affect a running repeater.
        long elapse = forwardElapse;
        // A new repeater replaces the running one, so up/down changes do not pile repeaters up.
        taskHandler.removeCallbacks(forwardTimer);
        taskHandler.postDelayed(forwardTimer = new Runnable(){
            public void run() 
            { 
                if (!joystickMotionIsComplete) 
                {
                    // Reschedules itself with the captured interval until joystickMotionIsComplete
                    // turns true.
                    taskHandler.postDelayed(this, elapse);
                }
                else if (joystickMotionIsComplete) 
                {
                	taskHandler.removeCallbacks(this);
                }
            }
        }, elapse); 									
    }
    
    /**
     * Maps an atan2 angle to a value for the given mode. Both callers here pass 4, drive, which
     * also writes drivePercentage as a side effect that the callers read right after.
     */
    public int convertAngle(int joystickBodyPart,int angleDegrees)
    {   
       	switch(joystickBodyPart)
        {
        	case 1: //Head Pan            		    		
        		break;
        	case 2: // Arms
        		// An arm angle from -105 to -75 is shifted into -15..15; other directions collapse
        		// to -15 or 15.
        		if (angleDegrees>=-105&&angleDegrees<=-75)   // arms up
 				{
        			angleDegrees = angleDegrees+90;
			 	}            	
			 	else if ((angleDegrees<-105&&angleDegrees>=-180)||(angleDegrees>90&&angleDegrees<=180))   // arms close
			 	{
			 		angleDegrees = -15;
			 	}
			 	else if ((angleDegrees>-75&&angleDegrees<=0)||(angleDegrees>=0&&angleDegrees<=90))   //arms open
			 	{
			 		angleDegrees = 15;
			 	}		      
        		break;
        	case 3://LED Intensity
                // LED mode: 180 gives 270 and 150 gives 300, 90..149 gives 1, -180..-110 gives
                // 200, and anything else gives 90 minus the angle (for example -90 gives 180).
                if (angleDegrees>=150&&angleDegrees<=180)
         	   	{
         			angleDegrees = 360-(angleDegrees-90);
         	   	}
         	   	else if (angleDegrees>=90&&angleDegrees<=180)
         	   	{
         	   		angleDegrees = 1;
         	   	}
         	   	else if (angleDegrees<=-110&&angleDegrees>=-180)
         	   	{
         	   		angleDegrees = 200;
         	   	}
         	   	else
         	   	{
         	   		angleDegrees = 360-(angleDegrees+270);
         	   	}
      		break;
        	case 4: //Drive        		
        		// Rotates the angle by 270 (or -90) so that straight up lands at 180 and each
        		// 90-degree quadrant starts at a multiple of 90. For example 90 (down) becomes 0
        		// and -90 becomes 180.
        		if (angleDegrees>=90&&angleDegrees<=180) //this is to move 0-90 degree to the top-right side of joystick				
				{
					angleDegrees = angleDegrees-90;
				}
				else
				{
					angleDegrees = angleDegrees+270;
				}

				if (angleDegrees>=180&&angleDegrees<270) // 180 to 270
			 	{
					// The percentage falls from 100 at the quadrant start to 0 at 45 degrees in
					// and goes negative past that, so the second side slows, stops, then reverses.
					drivePercentage = (45-(angleDegrees-180))*100/45;   				
					angleDegrees = 1; // forward
			 	}
				else if(angleDegrees>=270&&angleDegrees<360) // 270 to 360
			 	{
					drivePercentage = (45-(angleDegrees-270))*100/45;   
					angleDegrees = 2; // right							 			
			 	} 
				else if (angleDegrees>=0&&angleDegrees<90) // 0 to 90
			 	{
					drivePercentage = (45-angleDegrees)*100/45;   
					angleDegrees = 3; // back							 			
			 	}
				else if (angleDegrees>=90&&angleDegrees<180) // 90 to 180
			 	{
					drivePercentage = (45-(angleDegrees-90))*100/45;   
					angleDegrees = 4; // left							 			
			 	}
        		break;
        	case 5: // Tilt
        		// Tilt mode: (-180, 0) shifts into (-90, 90), 90..180 gives -90, and 0..89 and
        		// -180 give 90.
        		if (angleDegrees>-180&&angleDegrees<0) 
			 	{
			 		angleDegrees = angleDegrees+90;
			 	}            	

			 	else if (angleDegrees>=90&&angleDegrees<=180)
			 	{
			 		angleDegrees = -90;
			 	}
			 	else
			 	{
			 		angleDegrees = 90;
			 	}  
        		break;
        	default:
        		break;       
        }    
    	return angleDegrees;
    }
    // ------------------------------------------
    
    // Start
    @Override
    public void onStart() 
    {
        // Runs on every start: the reset makes the first tick send every field, and the loop
        // begins one sendingRate interval later.
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");

        isComplete = false;        
        resetCommandValues();
        setTimer(5000);
    }
       
    // Resume
    @Override
    public synchronized void onResume() 
    {        
        super.onResume();
    }

    // Pause
    @Override
    public synchronized void onPause() 
    {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    // Stop
    @Override
    public void onStop() 
    {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");        
        // Ends the sending loop at its next tick; onStart starts a new one.
        isComplete = true;
    }

    // Destroy
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        // Stops the sending loop and the forward repeater at their next tick. Clearing the static
        // routine keeps a new instance from resending it.
        isComplete = true;
        joystickMotionIsComplete = true;
        selectedRoutine = null;
        
        if(D) Log.e(TAG, "--- ON DESTROY ---");
    }
    
    // Send message (com interface)
    private void sendMessage(String message) 
    {
    	
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) 
        {
        	// With no connection the message is dropped and isComplete stops the send loop at its
        	// next tick.
        	isComplete = true;
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) 
        {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            // Empty messages are never written; the shared output buffer is cleared after each
            // write.
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }    
    
    // The repeat interval comes from sendingRate, not from the argument
    protected void setTimer(long time) 
    {
        long elapse = sendingRate;
    	// Checks isComplete before each run, so setting it true ends the loop at its next tick
    	// without any further send.
    	Runnable t = new Runnable(){
            public void run() 
            { 
                if (!isComplete) 
                {
                	runNextTask();
                	taskHandler.postDelayed(this, elapse);
                }
            }
        };
        taskHandler.postDelayed(t, elapse);    
    }    
    
    /**
     * Builds and sends one message per loop tick, chosen by navigationFlag and selectedRoutine.
     */
    protected void runNextTask()
    {   
    	boolean wavFileUpdateNecessary = false;
    	int leftObstacleLocation = 0;
        int rightObstacleLocation = 0;
        
        wavFileUpdateNecessary= !wavFileToPlay.equals(previousWavFile);
        String messageToSend = ""; 
        
        if (navigationFlag==true)
        {
             if (isComplete)
             {
                     return;
             }

             // Each obstacle case picks a target point around the centre (50,50), which then runs
             // through the same angle, distance and drive mapping as the joystick. Left only gives
             // (75,50), angle 0, quadrant 2 at 100%, so drive 85 and -85. Right only gives
             // (25,50), angle 180, quadrant 4, so -85 and 85. Both give (25,75), angle 135,
             // quadrant 3 at 0%, so -85 and 0.
             if (leftObstacle==1&&rightObstacle==0)
             {
                     leftObstacleLocation = 75;
                     rightObstacleLocation = 50;
                     headPosition = 35 ;                     
                     counter = 0;                                          
             }
             else if (leftObstacle==0&&rightObstacle==1)
             {
                     leftObstacleLocation = 25;
                     rightObstacleLocation = 50;
                     headPosition = -35 ;
                     counter = 0;
             }
             else if (leftObstacle==1&&rightObstacle==1)
             {
                     leftObstacleLocation = 25;
                     rightObstacleLocation = 75;
                     headPosition = 90 ;
                     counter = 0;                     
             }
             else
             {                                      
        			// With no obstacle, (50,25) gives angle -90 and quadrant 1 at 100%, so both
        			// sides drive 85 and the head faces 0.
        			leftObstacleLocation = 50;    
        			rightObstacleLocation = 25;                             			                                             			                                        			                    
                    headPosition = 0; 
                    
                    /*--Let the robot scan for obstacle--*/          	    		
        	    	if (counter>25)
        	    	{
	            		// While scanning, the target is the centre itself: angle 0 and distance 0
	            		// make both drive values 0, so the robot stops while the head sweeps.
	            		leftObstacleLocation=50;
		 				rightObstacleLocation=50;
			 			// After 25 clear ticks the head sweeps through -30, -60, -90, back through
			 			// 0 to 90 and back to 0 over counts 26 to 38. At count 39 the counter
			 			// resets to 0 and the next increment makes it 1. At the default 200 ms
			 			// rate that is about 5 s of driving, then about 2.6 s of scanning.
			 			if (counter<39)
			 			{
				            if (counter==26)
				            {   
				            	headPosition = -30;
				            }
				            else if (counter==27)
				            {
				            	headPosition = -60;	
				            }
				            else if (counter==28)
				            {
				            	headPosition = -90;
				            }
				            else if (counter==29)
				            {
				            	headPosition = -60;
				            }
				            else if (counter==30)
				            {
				            	headPosition = -30;				            			
				            } 
				            else if (counter==31)
				            {
				            	headPosition = 0;
				            }
				            else if (counter==32)
				            {
				            	headPosition = 30;
				            }
				            else if (counter==33)
				            {
				            	headPosition = 60;				            			
				            }
				            else if (counter==34)
				            {
				            	headPosition = 90;
				            }
				            else if (counter==35)
				            {
				            	headPosition = 90;				            			
				            } 
				            else if (counter==36)
				            {
				            	headPosition = 60;
				            }
				            else if (counter==37)
				            {
				            	headPosition = 30;				            			
				            } 
				            else if (counter==38)
				            {
				            	headPosition = 0;
				            }
			 			}
			 			else
			 			{
				          counter = 0;
			 			}
        	    	}
        	    	counter = counter+1;
                    /*--end scanning moves--*/      
             }                                                
             int x3 = 50;
             int y3 = 50;             
             int angleOfControl =  findAngle(x3,y3,leftObstacleLocation,rightObstacleLocation); 				
 			
			int distance = (int)findDistance( x3,y3,leftObstacleLocation,rightObstacleLocation);
			// The grid radius is 50, so a 25-unit offset gives 25*2*100/50 = 100, capped at 85.
			distance = distance*2*100/50;
			if (distance>85)
			{
				distance = 85;
			}                
            
            int joystickDirection = whichMotion(angleOfControl,distance);	

            if (joystickDirection==1 && previousJoystickDirection!=1)
            {            	
            	previousJoystickDirection = 1;
            }      
             
            angleOfControl = convertAngle(4,angleOfControl);                                                                                                        
			
            if (leftObstacle==1||rightObstacle==1)
            {
            	if (leftObstacle==1&&rightObstacle==1)
            	{
            		
            	}
            	else
            	{
            		
            	}
            }               
            else
            {
            }
            
				// Same quadrant-to-drive mapping as the joystick move handler.
				if (angleOfControl==1)
				{
					DRVLCommand = distance;
					DRVRCommand = drivePercentage*distance/100;            						            						
				}
				else if (angleOfControl==2)
				{
					DRVLCommand = drivePercentage*distance/100;
					DRVRCommand = -distance;            					
				}
				else if (angleOfControl==3)
				{
					DRVLCommand = -distance;
					DRVRCommand = -(drivePercentage*distance)/100;            						            						
				}
				else if (angleOfControl==4)
				{
					DRVLCommand = -(drivePercentage*distance)/100;
					DRVRCommand = distance;            					
				}              
            
            // Only fields that changed since the last send carry values, so a steady drive sends
            // empty drive fields after the first tick.
            messageToSend = prepareCommandString();                     
        }
        else
        { 
           	 try
           	 {
   	    		// A chosen routine's command is sent again on every tick until the routine is
   	    		// cleared.
   	    		if (selectedRoutine!=null)
   	    		{    
   	    			 messageToSend = prepareRoutineCommandString();
   	    		}
   	    		else
   	    		{
   	    			 selectedRoutine = null;
   	                 messageToSend = prepareCommandString();
   	    		}
           	 }
           	 catch(Exception e)
           	 {
           		
           	 }      
        }                     
        sendMessage (messageToSend);
        
        // Records the sound file that has just been sent for the next tick's comparison.
        previousWavFile = wavFileToPlay; 
    }
    
    /**
     * Returns one comma-separated line with a fixed header, the sound file, and twelve fields in
     * the order left hand, right hand, head, tilt, left drive, right drive and six LED digits,
     * then a fixed trailer and CRLF. A field is an empty string unless its value differs from its
     * previous copy, which is updated as the field is included.
     */
    protected String prepareCommandString()
    {
    	String LEDL1,LEDL2,LEDL3,LEDR1,LEDR2,LEDR3,LH,RH,MH,BT,RT,LT;
    	LEDL1=LEDL2=LEDL3=LEDR1=LEDR2=LEDR3=LH=RH=MH=BT=RT=LT="";
        // Build command string
    	if (leftHandPosition!=leftHandPositionPrevious)
    	{
    		leftHandPositionPrevious = leftHandPosition;
    		LH = String.format("%d", leftHandPosition);
    	}
    	else
    	{
    		LH = "";
    	}
		       	
    	if (rightHandPosition!=rightHandPositionPrevious)
    	{
    		rightHandPositionPrevious = rightHandPosition;
    		RH = String.format("%d", rightHandPosition);
    	}
    	else
    	{
    		RH = "";
    	}
    	
    	if (headPosition!=headPositionPrevious)
    	{
    		headPositionPrevious = headPosition;
    		MH = String.format("%d", headPosition);
    	}
    	else
    	{
    		MH = "";
    	}
    	
    	if (tiltPosition!=tiltPositionPrevious)
    	{
    		tiltPositionPrevious = tiltPosition;
    		BT = String.format("%d", tiltPosition);
    	}
    	else
    	{
    		BT = "";
    	}
    	
    	if (DRVLCommand!=DRVLCommandPrevious)
    	{
    		DRVLCommandPrevious = DRVLCommand;
    		LT = String.format("%d", DRVLCommand);
    	}
    	else
    	{
    		LT = "";
    	}
    	
    	if (DRVRCommand!=DRVRCommandPrevious)
    	{
    		DRVRCommandPrevious = DRVRCommand;
    		RT = String.format("%d", DRVRCommand);
    	}
    	else
    	{
    		RT = "";
    	}  

    	// Each LED value is split into its hundreds, tens and units digits: 357 gives 3, 5 and 7,
    	// and 999 gives 9, 9 and 9. Each digit is compared and sent on its own.
    	LEDLCommand1 = LEDLCommand/100;
    	if (LEDLCommand1!=LEDLCommand1Previous)
   	 	{
    		LEDLCommand1Previous = LEDLCommand1;
    		LEDL1 = String.format("%d", LEDLCommand1);
   	 	}
    	else
    	{
    		LEDL1 = "";
    	}    	
    	
    	LEDLCommand2 = LEDLCommand%100;
    	LEDLCommand2 = LEDLCommand2/10;
    	if (LEDLCommand2!=LEDLCommand2Previous)
   	 	{
    		LEDLCommand2Previous = LEDLCommand2;
    		LEDL2 = String.format("%d", LEDLCommand2);
   	 	}
    	else
    	{
    		LEDL2 = "";
    	}    	
    	
    	LEDLCommand3 = LEDLCommand%10;
    	if (LEDLCommand3!=LEDLCommand3Previous)
   	 	{
    		LEDLCommand3Previous = LEDLCommand3;
    		LEDL3 = String.format("%d", LEDLCommand3);
   	 	}
    	else
    	{
    		LEDL3 = "";
    	}     
    		 	
    	LEDRCommand1 = LEDRCommand/100;
    	if (LEDRCommand1!=LEDRCommand1Previous)
   	 	{
    		LEDRCommand1Previous = LEDRCommand1;
    		LEDR1 = String.format("%d", LEDRCommand1);
   	 	}
    	else
    	{
    		LEDR1 = "";
    	}    	
    	
    	LEDRCommand2 = LEDRCommand%100;
    	LEDRCommand2 = LEDRCommand2/10;
    	if (LEDRCommand2!=LEDRCommand2Previous)
   	 	{
    		LEDRCommand2Previous = LEDRCommand2;
    		LEDR2 = String.format("%d", LEDRCommand2);
   	 	}
    	else
    	{
    		LEDR2 = "";
    	}    	
    	
    	LEDRCommand3 = LEDRCommand%10;
    	if (LEDRCommand3!=LEDRCommand3Previous)
   	 	{
    		LEDRCommand3Previous = LEDRCommand3;
    		LEDR3 = String.format("%d", LEDRCommand3);
   	 	}
    	else
    	{
    		LEDR3 = "";
    	}       	
 
    	String messageToSend = "BERO1.0ACT,0,"+wavFileToPlay+","+LH+","+RH+","+MH+","+ BT +","+LT+","+RT+","+LEDL1+","+LEDL2+","+LEDL3+","+LEDR1+","+LEDR2+","+LEDR3+",9,1"+"\r\n"; 
    	return messageToSend;
    }
    
    public String prepareRoutineCommandString()
    {
       	// The routine name goes after the fixed header exactly as shown in the slot, followed by
       	// CRLF.
       	String messageToSend = "BERO1.0CSV,0,"+selectedRoutine+"\r\n";
       	return messageToSend;
    }
    
	private void resetCommandValues()
	{
		// Reset TO values
		leftHandPosition=-85;
		// Every previous copy is set to differ from its current value (head 0 against -1, hands
		// -85 against 0, LED digits 9 against 0), so the next command string carries every field.
		rightHandPosition=-85;
		headPosition=0;
		LEDLCommand =999;
		LEDLCommand1=9;LEDLCommand2=9;LEDLCommand3=9;
		LEDRCommand =999;
		LEDRCommand1=9;LEDRCommand2=9;LEDRCommand3=9;
		tiltPosition = 0;
		DRVLCommand = 0;
		DRVRCommand = 0;		
		leftHandPositionPrevious = 0;
		rightHandPositionPrevious = 0;
		headPositionPrevious  = -1;
		LEDLCommand1Previous  = 0;
		LEDLCommand2Previous  = 0;
		LEDLCommand3Previous  = 0;
		LEDRCommand1Previous  = 0;
		LEDRCommand2Previous  = 0;
		LEDRCommand3Previous  = 0;
	     tiltPositionPrevious =-1;
	     DRVLCommandPrevious = -1;
	     DRVRCommandPrevious = -1;
	}
    
}
