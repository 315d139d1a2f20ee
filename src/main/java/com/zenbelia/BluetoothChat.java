/*
 * Turns touches on a landscape robot control screen into numeric commands and streams them as text
 * frames. onTouchEvent hit-tests each finger against the head, tilt, hand, LED-strip and joystick
 * views, and rotateImage, touchLed and the joystick branch write positions into public static
 * command fields. A Handler loop (setTimer calling runNextTask) and the recording CountDownTimer
 * call prepareCommandString, which builds a "BERO1.0ACT" comma-separated line holding only the
 * fields that changed since the previous frame. sendMessage then either writes that line through
 * the shared chat service or, while isRecMode is set, appends it to commandArrayList. The play,
 * pause, stop and record buttons coordinate through the isComplete, isRecMode and motion flags,
 * with enableButtons keeping the button bar in step; onCreate must fetch the adapter, service and
 * buffer from GlobalData before any frame is sent.
 */
package com.zenbelia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalladex.android.lib.recording.RecordingVolumeMeter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BluetoothChat extends Activity {
	// Debugging
	private static final String TAG = "multitouch";
	/**
	 * Guards the lifecycle and editor log calls; the per-frame log in prepareCommandString is
	 * written whatever its value.
	 */
	private static final boolean D = true;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Request codes for the device picker; onActivityResult treats REQUEST_CONNECT_DEVICE_SECURE
	 * as a secure connection and any other code as insecure.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	/**
	 * Command state is public static, so it outlives this Activity instance and is shared across
	 * the process; onCreate does not clear it, only resetCommandValues and the touch handlers
	 * change it.
	 */
	public static int leftTreadCommand;
	public static int rightTreadCommand;
	public static int LEDLCommand;
	public static int LEDRCommand;
	public static int BTLEDCommand;
	/**
	 * Source bitmaps and their matrices are static: onCreate decodes a bitmap only while it is
	 * null and resets an existing matrix rather than replacing it, so a recreated Activity reuses
	 * both.
	 */
	private static Bitmap imageOriginalHead;
	private static Bitmap imageOriginalTilt;
	private static Bitmap imageOriginalLeftHand;
	private static Bitmap imageOriginalRightHand;
	private static Bitmap imageOriginalJoyStick;
	private static Bitmap imageOriginalLed;
	/**
	 * Scaled copies made once by the layout listeners; the ACTION_UP branch reads their sizes to
	 * re-center head and tilt.
	 */
	private static Bitmap imageScaledHead;
	private static Bitmap imageScaledTilt;
    private static Matrix matrixHead;
    private static Matrix matrixTilt;
    private static Matrix matrixLeftHand;
    private static Matrix matrixRightHand;
    private static Matrix matrixJoyStick;
    private static Matrix matrixLed;
	public static int leftCounter = 0;
	public static int rightCounter = 0;
	/**
	 * Index into readNextCommand's 201-entry tables, and also the 0/1 toggle used by
	 * readForwardCommand and readBackCommand, which share it.
	 */
	public static int motionCounter = 0;
	/**
	 * The pause button raises this by one up to 4; the random-motion loop sets it back to 0 on
	 * each repeat.
	 */
	public static int crazyCounter = 1;
	private RecordingVolumeMeter volumeMeter;
    private ImageView imageHead;
    private ImageView imageTilt;
    private ImageView imageLeftHand;
    private ImageView imageRightHand;
    private ImageView imageJoyStick;
    private ImageView imageLedLight;
    /**
     * True while a pointer that went down on the LED strip is still down; cleared on up and
     * cancel.
     */
    private boolean ledFlag;
    private ImageView ledlight1;
    private ImageView ledlight2;
    private ImageView ledlight3;
    private ImageView ledlight4;
    private ImageView ledlight5;
    private ImageView ledlight6;
	private Button recbutton;
	private Button playbutton;
	private Button deletebutton;
	private Button stopbutton;
	private Button pausebutton;
	private Button wavbutton;
    private Button storeButton;
    private Button loadButton;
    ImageView leftGreenRing;
    ImageView rightGreenRing;
    ImageView tiltGreenRing;
    Button leftSliderButton;
    Button rightSliderButton;
	/**
	 * Latches for rotateImage's snap-to-limit step, so the correcting rotation runs once when the
	 * angle enters the near-limit band instead of on every move sample.
	 */
	private boolean isNinetyHead;
	private boolean isNinetyTilt;
	private boolean isNinetyLeftHand;
	private boolean isNinetyRightHand;
	/**
	 * Angle from getAngle at the previous touch sample; each move rotates by the difference and
	 * stores the new angle, so the rotation builds up in small steps.
	 */
	private double headStartAngle;
	private double tiltStartAngle;
	private double leftHandStartAngle;
	private double rightHandStartAngle;
	/**
	 * View sizes measured once by the layout listeners; zero means not yet measured, and each
	 * listener uses that to run its setup a single time.
	 */
	private int imageWidthHead;
	private int imageHeightHead;
	private int imageWidthLed;
	private int imageHeightLed;
	private int imageWidthTilt;
	private int imageHeightTilt;
	private int imageWidthLeftHand;
	private int imageHeightLeftHand;
	private int imageWidthRightHand;
	private int imageHeightRightHand;
	private int imageWidthJoyStick;
	private int imageHeightJoyStick;
	/**
	 * Each command field has a matching *Previous field holding the value last put into a frame;
	 * prepareCommandString leaves the slot empty when the two are equal.
	 */
	public static int headPosition;
	public static int leftHandPreviousCommand;
	public static int rightHandPreviousCommand;
	private CountDownTimer playTimer;
	public static int leftHandPosition;
	public static int leftHandPositionPrevious;
	public static int rightHandPosition;
	public static int rightHandPositionPrevious;
	public static int tiltPosition;
	public static int tiltPositionPrevious;
	public static int DRVLCommand;
	public static int DRVRCommand;
	public static int DRVLCommandPrevious;
	public static int DRVRCommandPrevious;
	/**
	 * Written by convertAngle case 4 as a side effect and read by onTouchEvent immediately after
	 * that call.
	 */
	public static int drivePercentage;
	public static int headPositionPrevious;
	public static int LEDLCommand1;
	public static int LEDLCommand2;
	public static int LEDLCommand3;
	public static int LEDRCommand1;
	public static int LEDRCommand2;
	public static int LEDRCommand3;
	public static int LEDLCommand1Previous;
	public static int LEDLCommand2Previous;
	public static int LEDLCommand3Previous;
	public static int LEDRCommand1Previous;
	public static int LEDRCommand2Previous;
	public static int LEDRCommand3Previous;
	public static int BTLEDCommandPrevious;
	/**
	 * Period in milliseconds of setTimer's repeating send task; a loop copies it when it starts,
	 * so later changes only affect new loops.
	 */
	public static int sendingRate = 200;
	public static int forwardElipse = 500;
	/**
	 * Set when a finger goes down inside the matching control and cleared on up or cancel;
	 * rotateImage and getAngle act on a control only while its flag is set.
	 */
	public boolean leftHandControlEnable = false;
	public boolean tiltControlEnable = false;
	public boolean rightHandControlEnable = false;
	public boolean joystickControlEnable = false;
	public boolean headControlEnable = false;
	public boolean audioInputEnable = true;
	/**
	 * Joystick touch points relative to the joystick view: x1/y1 is the previous sample and x2/y2
	 * the current one; recorded frames get x2,y2 appended.
	 */
	float x1;
	float y1;
	float x2;
	float y2;
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    /**
     * Last frame built by prepareCommandString; every sender builds first and then passes this
     * field.
     */
    public static String messageToSend = "hello";
    private static int DELAY_MS = 200;
	/**
	 * Created with the no-argument constructor on the thread that builds the Activity, so posted
	 * runnables run on that thread's looper and may update views as runNextTask does.
	 */
	protected Handler taskHandler = new Handler();
    /**
     * Stop flag for setTimer's loop: once true, the loop ends after its next run because that run
     * does not repost itself.
     */
    protected Boolean isComplete = false;
    /**
     * While true, sendMessage appends frames to commandArrayList instead of writing them to the
     * chat service.
     */
    protected Boolean isRecMode = false;
    /**
     * Stop flag read by setTimerMotion and setTimerForRandomMotion; those loops keep reposting
     * while it is false.
     */
    protected Boolean motionIsComplete = false;
    public static String leftHandPositionToSend = "hello";
    public static int previousJoystickDirection = 0;
    protected Boolean forwardMotionEnable = true;
    /**
     * Stop flag for the forward and backward joystick loops; whichMotion and the joystick release
     * set it.
     */
    protected Boolean joystickMotionIsComplete = false;
    /**
     * Placed verbatim as the first payload field of every frame; the stop and pause buttons
     * overwrite it with their own tokens, and a token stays in place until something changes it.
     */
    public static String wavFileToPlay = "WAV99999";
    public static String previousWavFile = "WAV99999";
    TextView testText1;
    TextView testText2;
    TextView headDegree;
    TextView rightHandDegree;
    TextView leftHandDegree;
    TextView tiltDegree;
    TextView joystickDegree;
    /**
     * Repeat period read by setTimerMotionForForward; whichMotion recomputes it from the joystick
     * distance.
     */
    public static int forwardElapse = 500;
	final int INVALID_POINTER_ID = -1;
    /**
     * Maps a pointer id to the tag of the control it went down on, so the up event knows what to
     * reset; an id already present is ignored on a later down.
     */
    private Map<Integer, String> hashList;
    /**
     * Frames captured while recording, each with the joystick x2,y2 appended.
     */
    private ArrayList<String> commandArrayList = new ArrayList<String>();
    private long playTimeMilliSec = 0;

    /**
     * recPlayMode picks the onStart behaviour and the button bar; the play button's first branch
     * runs only when recPlayMode is true and playRoutineMode is false.
     */
    public static boolean recPlayMode = true;
    public static boolean playRoutineMode = true;
    public static boolean isActivityStarted = false;
    private StringBuffer mOutStringBuffer;
    /**
     * On/off state of the six LED cells toggled by touchLed; they start on, matching the all-9
     * digits set by resetCommandValues.
     */
    private boolean LEDL1 = true;
    private boolean LEDL2 = true;
    private boolean LEDL3 = true;
    private boolean LEDR1 = true;
    private boolean LEDR2 = true;
    private boolean LEDR3 = true;

    // Sends the typed text when the edit action is released
    private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener()
    {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            // Only the IME_NULL key path reacts, and only on key-up, so one Enter press sends
            // once; returning true consumes every editor action, including the ones ignored here.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP)
            {
                String message = view.getText().toString();
                sendMessage(message);
            }
            if(D) Log.i(TAG, "END onEditorAction");
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ ON CREATE +++");
        // The token field is static, so it is put back to its default on each creation instead of
        // carrying a STOP or pause token over.
        wavFileToPlay = "WAV99999";
        // Set up the window layout
        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Get local Bluetooth adapter
        GlobalData gData = GlobalData.getInstance(this);
    	// Adapter, chat service and output buffer come from the GlobalData singleton, so the
    	// connection is shared with the rest of the app and is not created or closed by this
    	// Activity.
    	mBluetoothAdapter = gData.getBluetoothAdapter();
    	mChatService = gData.getChatService(); 
    	mOutStringBuffer = gData.getOutStringBuffer();
    	hashList = new HashMap<Integer, String>();
        // Decoded only while the static field is null, so the resource is read once per process.
        if(imageOriginalHead == null)
        {
        	imageOriginalHead = BitmapFactory.decodeResource(this.getResources(), R.drawable.head); 
        }
        // The static matrix may still hold rotation from an earlier instance; reset clears it
        // before the layout listener adds the centering translation.
        if(matrixHead == null)
        {
        	matrixHead = new Matrix();
        }else
        {
        	matrixHead.reset();
        }
    	isNinetyHead = false;
    	imageHead = (ImageView) findViewById(R.id.headbutton);
        ViewTreeObserver observer =imageHead.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {
                // Global layout callbacks repeat on every layout pass; the zero check makes the
                // scale-and-center step run once, after the view has a real size, and the listener
                // stays registered.
                if(imageHeightHead == 0 || imageWidthHead == 0)
                {
                    imageHeightHead = imageHead.getHeight();
                    imageWidthHead = imageHead.getWidth();
                    Matrix resize = new Matrix();
                    // Both axes use the smaller view side, so the bitmap becomes a square of that
                    // side: a 300x200 view and a 150x150 bitmap give a scale of 200/150 on each
                    // axis and a 200x200 result.
                    resize.postScale((float)Math.min(imageWidthHead, imageHeightHead) / (float)imageOriginalHead.getWidth(), (float)Math.min(imageWidthHead,imageHeightHead)/ (float)imageOriginalHead.getHeight()); 
                    imageScaledHead = Bitmap.createBitmap(imageOriginalHead, 0, 0, imageOriginalHead.getWidth(), imageOriginalHead.getHeight(), resize, false);
                    // Integer halves are subtracted before the float conversion; for that 300x200
                    // view and 200x200 bitmap the offset is (150-100, 100-100) = (50, 0), which
                    // centers the square.
                    float translateX = imageWidthHead / 2 - imageScaledHead.getWidth() / 2;
                    float translateY = imageHeightHead / 2  - imageScaledHead.getHeight() / 2;
                    matrixHead.postTranslate(translateX, translateY);
                    imageHead.setImageBitmap(imageScaledHead);
                    imageHead.setImageMatrix(matrixHead);
                }
            }
        });
        if(imageOriginalLeftHand == null)
        {
        	imageOriginalLeftHand = BitmapFactory.decodeResource(this.getResources(), R.drawable.left1);
        }
        if(matrixLeftHand == null)
        {
        	matrixLeftHand = new Matrix();
        }else
        {
        	matrixLeftHand.reset();
        }
    	isNinetyLeftHand = false;
    	imageLeftHand = (ImageView) findViewById(R.id.lefthandbody);
        ViewTreeObserver observer1 =imageLeftHand.getViewTreeObserver();
        observer1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {
                // The hand images are not scaled or centered; only the size is kept so rotateImage
                // and getAngle can pivot on the view center.
                if(imageHeightLeftHand == 0 || imageWidthLeftHand == 0)
                {
                    imageHeightLeftHand = imageLeftHand.getHeight();
                    imageWidthLeftHand = imageLeftHand.getWidth();
                }
            }
        });
        if(imageOriginalRightHand == null)
        {
        	imageOriginalRightHand = BitmapFactory.decodeResource(this.getResources(), R.drawable.right1);
        }
        if(matrixRightHand == null)
        {
        	matrixRightHand = new Matrix();
        }else
        {
        	matrixRightHand.reset();
        }
    	isNinetyRightHand = false;
    	imageRightHand = (ImageView) findViewById(R.id.righthandbody);
        ViewTreeObserver observer2 =imageRightHand.getViewTreeObserver();
        observer2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {
                if(imageHeightRightHand == 0 || imageWidthRightHand == 0)
                {
                	imageHeightRightHand = imageRightHand.getHeight();
                	imageWidthRightHand = imageRightHand.getWidth();
                }
            }
        });
        
        if(imageOriginalTilt == null)
        {
        	imageOriginalTilt = BitmapFactory.decodeResource(this.getResources(), R.drawable.body); 
        }
        if(matrixTilt == null)
        {
        	matrixTilt = new Matrix();
        }else
        {
        	matrixTilt.reset();
        }
    	isNinetyTilt = false;
    	imageTilt = (ImageView) findViewById(R.id.tilttopbutton);
        ViewTreeObserver observer3 =imageTilt.getViewTreeObserver();
        observer3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {
                if(imageHeightTilt == 0 || imageWidthTilt == 0)
                {
                    imageHeightTilt = imageTilt.getHeight();
                    imageWidthTilt = imageTilt.getWidth();
                    Matrix resize = new Matrix();
                    resize.postScale((float)Math.min(imageWidthTilt, imageHeightTilt) / (float)imageOriginalTilt.getWidth(), (float)Math.min(imageWidthTilt,imageHeightTilt)/ (float)imageOriginalTilt.getHeight()); 
                    imageScaledTilt = Bitmap.createBitmap(imageOriginalTilt, 0, 0, imageOriginalTilt.getWidth(), imageOriginalTilt.getHeight(), resize, false);
                    float translateX = imageWidthTilt / 2 - imageScaledTilt.getWidth() / 2;
                    float translateY = imageHeightTilt / 2  - imageScaledTilt.getHeight() / 2;
                    matrixTilt.postTranslate(translateX, translateY);
                    imageTilt.setImageBitmap(imageScaledTilt);
                    imageTilt.setImageMatrix(matrixTilt);
                }
            }
        });
        
        if(imageOriginalLed == null)
        {
        	imageOriginalLed = BitmapFactory.decodeResource(this.getResources(), R.drawable.left1);
        }
        if(matrixLed == null)
        {
        	matrixLed = new Matrix();
        }else
        {
        	matrixLed.reset();
        }
        imageLedLight = (ImageView) findViewById(R.id.ledlight);
        ViewTreeObserver observer11 =imageLedLight.getViewTreeObserver();
        observer11.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {
                if(imageHeightLed == 0 || imageWidthLed == 0)
                {
                    imageHeightLed = imageLedLight.getHeight();
                    imageWidthLed = imageLedLight.getWidth();
                }
            }
        });
        // touchLed divides the strip by ledlight1's width alone, so the six cells are assumed to
        // share that width.
        ledlight1 = (ImageView) findViewById(R.id.ledlight1);
        ledlight2 = (ImageView) findViewById(R.id.ledlight2);
        ledlight3 = (ImageView) findViewById(R.id.ledlight3);
        ledlight4 = (ImageView) findViewById(R.id.ledlight4);
        ledlight5 = (ImageView) findViewById(R.id.ledlight5);
        ledlight6 = (ImageView) findViewById(R.id.ledlight6);
        if(imageOriginalJoyStick == null)
        {
        	imageOriginalJoyStick = BitmapFactory.decodeResource(this.getResources(), R.drawable.round);
        }
        if(matrixJoyStick == null)
        {
        	matrixJoyStick = new Matrix();
        }else
        {
        	matrixJoyStick.reset();
        }
        imageJoyStick = (ImageView) findViewById(R.id.joystickbase);
        ViewTreeObserver observer7 =imageJoyStick.getViewTreeObserver();
        observer7.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {
                if(imageHeightJoyStick == 0 || imageWidthJoyStick == 0)
                {
                    imageHeightJoyStick = imageJoyStick.getHeight();
                    imageWidthJoyStick = imageJoyStick.getWidth();
                    // The joystick bitmap is used at its original size and only centered; the
                    // ACTION_UP branch repeats this same translation to return the knob.
                    float translateX = imageWidthJoyStick / 2 - imageOriginalJoyStick.getWidth() / 2;
                    float translateY = imageHeightJoyStick / 2 - imageOriginalJoyStick.getHeight() / 2;
                    matrixJoyStick.postTranslate(translateX, translateY);
                    imageJoyStick.setImageMatrix(matrixJoyStick);
                }
            }
        });
        this.storeButton = (Button) findViewById(R.id.storeButton);
        this.storeButton.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	// Checks only that something was recorded and that a file name was typed, showing
            	// a toast for whichever check fails first.
            	if(commandArrayList.size() == 0)
            	{
            		Toast.makeText(BluetoothChat.this, "Please record routine before saving file.", Toast.LENGTH_LONG).show();
            	}else
            	{
	        		EditText filename = (EditText)findViewById(R.id.filename);
	            	if(filename.getText().toString().length()== 0)
	            	{
	            		Toast.makeText(BluetoothChat.this, "Please enter file name.", Toast.LENGTH_LONG).show();
	            	}
            	}
            }

            	});
        this.loadButton = (Button) findViewById(R.id.loadButton);
        this.loadButton.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	// Sets the button bar to pause and stop and then runs the play button's click
            	// handler, so playback follows the play logic.
            	enableButtons("pause,stop");
        		playbutton.performClick();
           	}
        });
        
        this.playbutton = (Button) findViewById(R.id.playbutton);
        this.stopbutton = (Button) findViewById(R.id.stopbutton);
        this.pausebutton = (Button) findViewById(R.id.pausebutton);
        this.recbutton = (Button) findViewById(R.id.recbutton);
        this.deletebutton = (Button) findViewById(R.id.deletebutton);
        this.wavbutton = (Button) findViewById(R.id.wavbutton);
    	// Final so the anonymous stop, record and timer callbacks can update it.
    	final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressBar);
        testText1 = (TextView) findViewById(R.id.testText1);
        testText2 = (TextView) findViewById(R.id.testText2);
        leftHandDegree = (TextView) findViewById(R.id.lefthanddegree);
        rightHandDegree = (TextView) findViewById(R.id.righthanddegree);
        tiltDegree = (TextView) findViewById(R.id.tiltdegree);
        joystickDegree = (TextView) findViewById(R.id.joystickdegree);
        headDegree = (TextView) findViewById(R.id.headdegree);
        // The debug text views are hidden but still written to by runNextTask, touchLed and the
        // joystick code.
        testText1.setVisibility(View.INVISIBLE);
        testText2.setVisibility(View.INVISIBLE);
        leftHandDegree.setVisibility(View.INVISIBLE);
        rightHandDegree.setVisibility(View.INVISIBLE);
        tiltDegree.setVisibility(View.INVISIBLE);
        joystickDegree.setVisibility(View.INVISIBLE);
        headDegree.setVisibility(View.INVISIBLE);
        if(recPlayMode)
        {
        	enableButtons("record");
		}else
		{
			enableButtons("pause,stop");
		}
        this.recbutton.setVisibility(View.INVISIBLE);
        this.deletebutton.setVisibility(View.INVISIBLE);
        this.wavbutton.setVisibility(View.INVISIBLE);
        leftSliderButton = (Button) findViewById(R.id.leftsliderbutton);
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) 
        {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // When finish() is called inside onCreate the framework skips onStart and onResume, so
            // volumeMeter, which is still null here, is never started.
            finish();
            return;
        }else
        {
    		volumeMeter = new RecordingVolumeMeter();
        	this.playbutton.setOnClickListener(new View.OnClickListener() 
    		{
	            public void onClick(View v) 
	            {
	            	// The first branch sends one frame immediately and then starts another send
	            	// loop; the second branch only decides between a message, the routine picker
	            	// and switching the bar to pause and stop.
	            	if (recPlayMode && !playRoutineMode)
	            	{
	            		prepareCommandString();
	            		sendMessage(messageToSend);
		            	// Flipping isComplete means that when it was true the new loop, and any
		            	// running one, keeps sending, while when it was false the loop started
		            	// below sends once and stops.
		            	if (isComplete)
		            	{
		            		isComplete = false;
		            	}
		            	else 
		            	{
		            		if (!isComplete)
		            		{
		            			isComplete = true;
		            		}
		            	}
	          		  setTimer(5000);	            		
	            	}else
	            	{
	        			// listFiles returns null when the folder is missing, which the check below
	        			// treats the same as an empty folder.
	        			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/BEROMDS");
	        			File[] listOfFiles = dir.listFiles();
	        			// With nothing recorded: no saved routines gives a prompt, and no routine
	        			// selected yet opens SelectRoutines; otherwise record mode is left so
	        			// later frames go to the link.
	        			if(commandArrayList.size() == 0 && (listOfFiles == null || listOfFiles.length == 0))
	        			{
	    	        		Toast.makeText(BluetoothChat.this, "Please press record button to create routine.", Toast.LENGTH_LONG).show();
	    	        		
	        			}else if(commandArrayList.size() == 0 && SelectRoutines.selectedRoutine == null)
	        			{
	        				Intent selectRoutinesIntent = new Intent(BluetoothChat.this, SelectRoutines.class);
	        				startActivity(selectRoutinesIntent);
	        			}else
	    	        	{
		            		enableButtons("pause,stop");
		            		isRecMode = false;				
	    	        	}
	            	  }
	              }
        	});
        	this.stopbutton.setOnClickListener(new View.OnClickListener() 
    		{
	            public void onClick(View v) 
	            {
	            	
	            	// Cancelling clears the timer and the progress bar; isComplete = true together
	            	// with enableButtons("play") in non-record mode ends the send loop after its
	            	// next run.
	            	if (playTimer !=null)
	            	{
	        		  playTimer.cancel();
	        		  playTimer = null;
	        		  playTimeMilliSec = 0;
	        		  progressbar.setProgress(0);
	            	}
	            	isComplete = true;					// Stops the repeating send task
	            	if(recPlayMode)
	            	{
	        			enableButtons("delete,load");
	            	}else
	            	{
	        			enableButtons("play");
	            	}
	            		// The token must be in place before prepareCommandString runs so this
	            		// final frame carries it; it then stays in every later frame until
	            		// replaced.
	            		wavFileToPlay = "STOP";
		            	prepareCommandString();
	            		sendMessage(messageToSend);
	
	            }
        	});
        	
        	this.pausebutton.setOnClickListener(new View.OnClickListener() 
    		{
	            public void onClick(View v) 
	            {
	            		// Unlike stop, pause leaves the progress bar and elapsed time unchanged;
	            		// enableButtons("play") also sets isComplete, which ends the send loop.
	            		if (playTimer != null)
	            		{
	            			playTimer.cancel();
	            			playTimer = null;
	            		}
	            		// The pause token is written after the button bar changes but before the
	            		// frame is built, so the single frame sent here carries it.
	            		enableButtons("play");
	            		wavFileToPlay = "mmmmmmmm";
	            		if (motionIsComplete)
	            		{
	            			motionIsComplete = false;
	            		}
		            	prepareCommandString();
		            	sendMessage(messageToSend);
	            		wavFileToPlay = "mmmmmmmm";
	            		// Increases by one per pause up to a value of 4; the random-motion loop
	            		// sets it back to 0.
	            		if (crazyCounter < 4)
	            		{
	            			crazyCounter++;
	            		}
	            }
        	});
        	
        	
    		this.recbutton.setOnClickListener(new View.OnClickListener() 
    		{
	            public void onClick(View v) 
	            {	
	        		  if (playTimer !=null)
	        		  {
	        			  playTimer.cancel();
	          		  	  playTimeMilliSec = 0;
	          		  	progressbar.setProgress(0);
	        			  playTimer = null;
	        		  }
	        			// Counts only regular files ending in ".csv" in the routine folder;
	        			// subfolders and other files do not count toward the limit of eight.
	        			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/BEROMDS");
	        			File[] listOfFiles = dir.listFiles(); 
	        			int i = 0,k = 0;
	        			String fileName;
	        			if (listOfFiles != null) 
	        			{
	        				for (i = 0; i < listOfFiles.length; i++)
	        				{
	        					if (listOfFiles[i].isFile()) 
	        					{
	        						fileName = listOfFiles[i].getName();
	        				    	if (fileName.endsWith(".csv") )
	        				    	{
	        				    		k++;
	        				    	}
	        					}
        					}
						}
	        			if (k >= 8)
	        			{
		        			Toast.makeText(BluetoothChat.this, "You have already saved eight routines.", Toast.LENGTH_LONG).show();
	        			}else
	        			{
		        			// With an empty list every button is disabled for the duration of the
		        			// recording, so the bar only changes again in onFinish.
		        			enableButtons("");
		        			motionIsComplete = true;
		        			resetCommandValues();
		                	isRecMode = true;				
			            	commandArrayList.clear();
			            	SelectRoutines.selectedRoutine = null;
				            	// isRecMode is already true, so this first frame after the reset
				            	// is appended to the list; because the reset makes every field
				            	// differ from its previous value, it holds the full starting
				            	// state.
				            	prepareCommandString();
			            		sendMessage(messageToSend);	            		
			            	isComplete = true;
			            	// isComplete was set just above, so recorded frames come only from
			            	// this timer: one per tick at DELAY_MS (200 ms) for 10 s, about 50 in
			            	// all.
			            	playTimer = new CountDownTimer(10000, BluetoothChat.DELAY_MS) 
			            	{
			            		@Override
			            		public void onTick(long millisUntilFinished) 
			            		{
			            			runNextTask();
			                		// millisUntilFinished/1000 is integer division: with 7400 ms
			                		// left it gives 7, so the bar shows 10-7 = 3 of 10.
			                		progressbar.setProgress((int)(10-millisUntilFinished/1000));
			            		}
			            		@Override
			            		public void onFinish() 
			                    { 
			            			// Finishing leaves record mode and enables only the store
			            			// button; the captured frames remain in commandArrayList.
			            			progressbar.setProgress(10);
			            			Toast.makeText(BluetoothChat.this, "10 seconds of recording has been completed. Please enter file name to save stored routine.", Toast.LENGTH_LONG).show();
			            		    isComplete = true;
			            		    isRecMode = false;
			            		    BluetoothChat.this.enableButtons("store");
			            		    playRoutineMode = true;
			                    }
			            	};
			            	playTimer.start();
	        			}
	            }
        	});
    		this.deletebutton.setOnClickListener(new View.OnClickListener() 
    		{
    		    private MediaRecorder recorder;

				public void onClick(View v) 
	            {
		    			// Starts a motion loop that keeps reposting while motionIsComplete is
		    			// false; deletion below does not wait for it.
		    			setTimerMotion(500);
		    			if (SelectRoutines.selectedRoutine != null)
		    			{
		    	    		// Deletes the selected routine from the same folder the record and
		    	    		// play buttons list; if delete returns false the selection and button
		    	    		// bar stay as they were.
		    	    		File file = new File(Environment.getExternalStorageDirectory() + "/BEROMDS/"+ SelectRoutines.selectedRoutine);
		    	    	    boolean deleted = file.delete();
		    	    	    if (deleted)
		    	    	    {
		    	        		Toast.makeText(BluetoothChat.this, "Routine deleted successfully.", Toast.LENGTH_LONG).show();
		    	        		SelectRoutines.selectedRoutine = null;
		    	    			enableButtons("record");
		    	            }
		    			}
	            	
	            }
        	});
    		this.wavbutton.setOnClickListener(new View.OnClickListener() 
    		{
	            public void onClick(View v) 
	            {
	            }
        	});
        }
    }
    /**
     * Each call starts an independent loop; because all loops share isComplete, two calls while it
     * stays false send twice as often until it is set.
     */
    protected void setTimer(long timeLeft)
    {
    	long elapse = sendingRate;
    	// The runnable sends first and then checks isComplete, so one more frame goes out after
    	// the flag is set.
    	Runnable t = new Runnable() 
    	{
			public void run() 
			{
		        runNextTask();
		        if (!isComplete)
		        {
		        	taskHandler.postDelayed(this, elapse);
		        }
			}
		};
		taskHandler.postDelayed(t, elapse);
    }
	
    /**
     * Builds a frame, shows the meter volume scaled by 1000 in a hidden text view, sends the frame
     * and keeps the token just used in previousWavFile.
     */
    protected void runNextTask() 
    {
    	wavFileToPlay.equals(previousWavFile);
	prepareCommandString();
  	testText2.setText(Float.toString(volumeMeter.getVolume()*1000));
  	sendMessage(messageToSend);
  	previousWavFile = wavFileToPlay;
    }
    /**
     * Each slot holds a value only when it differs from its *Previous field, which is updated as
     * it is written. Example: leftHandPosition -85 with a previous value of 0 gives "-85" and
     * stores -85, and an unchanged value on the next call gives an empty slot. The previous values
     * are updated here, before sending, so a frame that sendMessage drops still counts as
     * delivered for this comparison.
     */
    protected void prepareCommandString()
    {
    	String leftHandStr = "";
    	if (leftHandPosition != leftHandPositionPrevious)
    	{
    		leftHandPositionPrevious = leftHandPosition;
    		leftHandStr = String.format("%d", leftHandPosition); 
    	}
    	String rightHandStr = "";
    	if (rightHandPosition != rightHandPositionPrevious)
    	{
    		rightHandPositionPrevious = rightHandPosition;
    		rightHandStr = String.format("%d", rightHandPosition); 
    	}
    	String headStr = "";
    	if (headPosition != headPositionPrevious)
    	{
    		headPositionPrevious = headPosition;
    		headStr = String.format("%d", headPosition); 
    	}
    	String tiltStr = "";
    	if (tiltPosition != tiltPositionPrevious)
    	{
    		tiltPositionPrevious = tiltPosition;
        	tiltStr = String.format("%d", tiltPosition); 
    	}
    	String DRVLStr = "";
    	if (DRVLCommand != DRVLCommandPrevious)
    	{
    		DRVLCommandPrevious = DRVLCommand;
        	DRVLStr = String.format("%d", DRVLCommand); 
    	}
    	String DRVRStr = "";
    	if (DRVRCommand != DRVRCommandPrevious)
    	{
    		DRVRCommandPrevious = DRVRCommand;
        	DRVRStr = String.format("%d", DRVRCommand); 
    	}
    	String LEDL1Str = "";
    	if (LEDLCommand1 != LEDLCommand1Previous)
    	{
    		LEDLCommand1Previous = LEDLCommand1;
        	LEDL1Str = String.format("%d", LEDLCommand1); 
    	}
    	String LEDL2Str = "";
    	if (LEDLCommand2 != LEDLCommand2Previous)
    	{
    		LEDLCommand2Previous = LEDLCommand2;
        	LEDL2Str = String.format("%d", LEDLCommand2); 
    	}
    	String LEDL3Str = "";
    	if (LEDLCommand3 != LEDLCommand3Previous)
    	{
    		LEDLCommand3Previous = LEDLCommand3;
        	LEDL3Str = String.format("%d", LEDLCommand3); 
    	}
    	String LEDR1Str = "";
    	if (LEDRCommand1 != LEDRCommand1Previous)
    	{
    		LEDRCommand1Previous = LEDRCommand1;
        	LEDR1Str = String.format("%d", LEDRCommand1); 
    	}
    	String LEDR2Str = "";
    	if (LEDRCommand2 != LEDRCommand2Previous)
    	{
    		LEDRCommand2Previous = LEDRCommand2;
        	LEDR2Str = String.format("%d", LEDRCommand2); 
    	}
    	String LEDR3Str = "";
    	if (LEDRCommand3 != LEDRCommand3Previous)
    	{
    		LEDRCommand3Previous = LEDRCommand3;
        	LEDR3Str = String.format("%d", LEDRCommand3); 
    	}
    	
    	// Field order after the fixed "BERO1.0ACT,0,": token, left hand, right hand, head, tilt,
    	// left drive, right drive, three left LED digits, three right LED digits, then 0,0 and
    	// CRLF. LEDLCommand and LEDRCommand themselves are not part of the frame.
    	messageToSend = String.format("BERO1.0ACT,0,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,0,0\r\n", wavFileToPlay, leftHandStr,rightHandStr,headStr,tiltStr,DRVLStr,DRVRStr,LEDL1Str,LEDL2Str,LEDL3Str,LEDR1Str,LEDR2Str,LEDR3Str);
    	Log.d(TAG,"messageToSend "+messageToSend);
    }
    /**
     * The runnable does nothing but reschedule itself every sendingRate ms until motionIsComplete
     * becomes true.
     */
    protected void setTimerMotion(long timeLeft)
    {
    	long elapse = sendingRate;
    	Runnable t = new Runnable() 
    	{
			public void run() 
			{
		        if (!motionIsComplete)
		        {
			        taskHandler.postDelayed(this, elapse);
		        }
			}
		};
		taskHandler.postDelayed(t, elapse);
    }

    /**
     * Replays a fixed sequence: each call copies entry motionCounter of every table into the
     * command fields and advances the counter; after the last entry it sets motionIsComplete to
     * false. The loop bound is head.length, so every table must keep head's length of 201.
     */
    protected void readNextCommand() 
    {
    	// Random value from 0 to 998, drawn again on each call and used in the four LED rows near
    	// the end of the table.
    	int LED = (int)( (Math.random()*999));

    	int head[] = {
    			0,0,0,0,0,0,0,0,0,0,
    			0,0,0,0,0,0,0,0,0,0,
    			0,0,0,0,0,0,0,0,0,0,
    			0,0,0,0,0,0,0,0,0,0,
    			-20,-20,-20,-20,-20,20,20,20,20,20,
    			-20,-20,-20,-20,-20,20,20,20,20,20,
    			-40,-40,-40,-40,-40,40,40,40,40,40,
    			-40,-40,-40,-40,-40,40,40,40,40,40,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			-60,-60,-60,-60,-60,60,60,60,60,60,
    			0};
		int tilt[] = {
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0,-15,-15,-15,-15,0,-15,-15,-15,-15,
				0,15,15,15,15,0,15,15,15,15,
				0};
    	int rightHand[] = {
    			0,0,0,0,0,0,0,0,0,0,
    			0,0,0,0,0,0,0,0,0,0,
    			0,0,0,0,0,0,0,0,0,0,
    			0,0,0,0,0,0,0,0,0,0,
    			0,0,0,0,0,0,0,0,0,0,
    			142,142,142,142,142,190,190,190,190,190,
    			142,142,142,142,142,190,190,190,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			142,142,190,190,190,142,142,142,190,190,
    			190};
		int leftHand[] = {
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				190,190,190,190,190,142,142,142,142,142,
				190,190,190,190,190,142,142,142,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				190,190,142,142,142,190,190,190,142,142,
				5};
		int leftLED[] = {
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				928,928,928,928,928,19,19,19,19,19,
				LED,LED,LED,LED,LED,LED,LED,LED,LED,LED,
				LED,LED,LED,LED,LED,LED,LED,LED,LED,LED,
				LED,LED,LED,LED,LED,LED,LED,LED,LED,LED,
				LED,LED,LED,LED,LED,LED,LED,LED,LED,LED,
				888};
		int DRVLeft[] = {
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				63,63,63,63,63,63,63,63,63,63,
				-63,-63,-63,-63,-63,-63,-63,-63,-63,-63,
				63,63,63,63,63,63,63,63,63,63,
				-63,-63,-63,-63,-63,-63,-63,-63,-63,-63,
				63,63,63,63,63,-63,-63,-63,-63,-63,
				63,63,63,63,63,-63,-63,-63,-63,-63,
				-63,-63,-63,-63,-63,63,63,63,63,63,
				-63,-63,-63,-63,-63,63,63,63,63,63,
				100,100,100,100,100,100,100,100,100,100,
				100,100,100,100,100,100,100,100,100,100,
				0};
		int DRVRight[] = {
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0,
				63,63,63,63,63,63,63,63,63,63,
				-63,-63,-63,-63,-63,-63,-63,-63,-63,-63,
				63,63,63,63,63,63,63,63,63,63,
				-63,-63,-63,-63,-63,-63,-63,-63,-63,-63,
				63,63,63,63,63,-63,-63,-63,-63,-63,
				63,63,63,63,63,-63,-63,-63,-63,-63,
				63,63,63,63,63,-63,-63,-63,-63,-63,
				63,63,63,63,63,-63,-63,-63,-63,-63,
				-100,-100,-100,-100,-100,-100,-100,-100,-100,-100,
				-100,-100,-100,-100,-100,-100,-100,-100,-100,-100,
				0};
    
    	// Both LED fields take values from leftLED, and only the aggregate LEDLCommand/LEDRCommand
    	// are set, which do not appear in frames.
    	if (motionCounter < head.length)
    	{
    		leftHandPosition = leftHand[motionCounter];
		   	rightHandPosition = rightHand[motionCounter];
		   	headPosition = head[motionCounter];
		   	LEDLCommand = leftLED[motionCounter];
		   	LEDRCommand = leftLED[motionCounter];
		   	tiltPosition = tilt[motionCounter];
		   	DRVLCommand = DRVLeft[motionCounter];
		   	DRVRCommand = DRVRight[motionCounter];
		   	motionCounter++;
    	}else
    	{
    		motionIsComplete = false;
    	}
    }
    
    /**
     * Every 500 ms sets random command values; while motionIsComplete is false it also zeroes
     * crazyCounter and reposts.
     */
    protected void setTimerForRandomMotion(long timeLeft)
    {
    	Runnable t = new Runnable() 
    	{
			public void run() 
			{
		        runRandomTask();
		        if (!motionIsComplete)
		        {
		        	crazyCounter = 0;
		        	taskHandler.postDelayed(this, 500);
		        }
			}
		};
		taskHandler.postDelayed(t, 500);
    }

    /**
     * Ranges from the scaling and truncation: hands 0–189, head -90–89, LED 0–998, tilt -15–14,
     * drive -100–99.
     */
    protected void runRandomTask() 
    {
    	leftHandPosition =(int) (Math.random() *  190);
    	rightHandPosition = (int) (Math.random() *  190);
    	headPosition = (int) (Math.random() *  180) - 90;
    	LEDLCommand =(int) (Math.random() *  999);
    	LEDRCommand =(int) (Math.random() *  999);
    	tiltPosition = (int) (Math.random() *  30) - 15;
    	DRVLCommand = (int) (Math.random() *  200) - 100;
    	DRVRCommand = (int) (Math.random() *  200) - 100;
    }
    
    
    /**
     * The runnable only reschedules itself at the forwardElapse captured when the loop starts;
     * once joystickMotionIsComplete is true it stops reposting.
     */
    protected void setTimerMotionForForward(long timeLeft)
    {
    	long elapse = forwardElapse;
    	Runnable t = new Runnable() 
    	{
			public void run() 
			{
		        if (!joystickMotionIsComplete)
		        {
			        taskHandler.postDelayed(this, elapse);
		        }else if (joystickMotionIsComplete)
		        {
		        	taskHandler.removeCallbacks(this);
		        }
			}
		};
		taskHandler.postDelayed(t, elapse);
    }

    /**
     * Alternates between two poses through motionCounter: with 0 it sets left 30, right 0, tilt
     * -15 and moves to 1; with 1 it sets left 0, right 30, tilt 15 and returns to 0. On entry
     * motionCounter must be 0 or 1, since readNextCommand can leave it as high as 201, which would
     * index past these two-entry arrays.
     */
    protected void readForwardCommand() 
    {
    	
    	int leftHand_forward[] = {30,0};
    	int rightHand_forward[] = {0,30};
    	int tilt_forward[] = {-15,15};
    	
    	
    	if (motionCounter < 1)
    	{
    		leftHandPosition = leftHand_forward[motionCounter];
		   	rightHandPosition = rightHand_forward[motionCounter];
		   	tiltPosition = tilt_forward[motionCounter];
		   	motionCounter++;
    	}else
    	{
		   	leftHandPosition = leftHand_forward[motionCounter];
		   	rightHandPosition = rightHand_forward[motionCounter];
		   	tiltPosition = tilt_forward[motionCounter];
		   	motionCounter = 0;
    	}
    }

    /**
     * The same self-rescheduling shape as the forward loop, but with a fixed 1000 ms period.
     */
    protected void setTimerMotionForBackward(long timeLeft)
    {
    	Runnable t = new Runnable() 
    	{
			public void run() 
			{
		        if (!joystickMotionIsComplete)
		        {
			        taskHandler.postDelayed(this, 1000);
		        }
			}
		};
		taskHandler.postDelayed(t, 1000);
    }

    /**
     * Same two poses and the same motionCounter rule as readForwardCommand.
     */
    protected void readBackCommand() 
    {
    	
    	int leftHand_forward[] = {30,0};
    	int rightHand_forward[] = {0,30};
    	int tilt_forward[] = {-15,15};
    	
    	
    	if (motionCounter < 1)
    	{
    		leftHandPosition = leftHand_forward[motionCounter];
		   	rightHandPosition = rightHand_forward[motionCounter];
		   	tiltPosition = tilt_forward[motionCounter];
		   	motionCounter++;
    	}else
    	{
		   	leftHandPosition = leftHand_forward[motionCounter];
		   	rightHandPosition = rightHand_forward[motionCounter];
		   	tiltPosition = tilt_forward[motionCounter];
		   	motionCounter = 0;
    	}
    }

  /**
   * Maps a raw angle to a per-control value; angles outside every range of a case, and unknown
   * body part numbers, are returned unchanged.
   */
  public int convertAngle(int bodyPart, int angle)
  {
	  switch (bodyPart) 
	  {
		// Near -90 the value shifts by 90, so -90 becomes 0 and -80 becomes 10; below -105 or
		// above 90 it becomes -15, and anything else from -75 to 90 becomes 15.
		case 2:	
			if(angle >= -105 && angle <= -75)
			{
				angle = angle + 90; 
			}else if(angle < -105 && angle >= -180 || angle > 90 && angle <= 180)
			{
				angle = -15;
			}else if(angle > -75 && angle <= 0 || angle >= 0 && angle <= 90) 
			{
				angle = 15;
			}
			
			break;
		
		// 150–180 maps to 360-(a-90), so 160 gives 290; 90–149 gives 1; -180 to -110 gives 200;
		// the remainder becomes 90-a, so 0 gives 90 and -45 gives 135.
		case 3:
			if(angle >= 150 && angle <= 180)
			{
				angle = 360-(angle-90);
			}else if(angle >= 90 && angle <= 180)
			{
				angle = 1;
			}else if(angle <= -110 && angle >= -180)
			{
				angle = 200; 
			}else
			{
				angle = 360-(angle+270);
			}
			break;
		
		// For Joy Stick
		case 4:
			// Rotates the findAngle result by 270 degrees so that straight up (-90 on screen)
			// lands at 180, the start of sector 1.
			if (angle >= 90 && angle <= 180)
			{
				angle = angle - 90;
			}else
			{
				angle = angle + 270;
			}
			// Splits the rotated angle into four 90-degree sectors coded 1 to 4; drivePercentage
			// falls from 100 at the sector start through 0 at 45 degrees in, to -97 at 89 degrees
			// in. Example: a touch up and to the right at -45 becomes 225, sector 1, percentage
			// (45-45)*100/45 = 0.
			if(angle >= 180 && angle < 270)
			{
				drivePercentage = ((45-(angle-180))*100)/45;
				angle = 1;
			}else if(angle >= 270 && angle < 360)
			{
				drivePercentage = ((45-(angle-270))*100)/45;
				angle = 2;
			}else if(angle >= 0 && angle < 90)
			{
				drivePercentage = ((45-angle)*100)/45;
				angle = 3;
			}else if (angle >= 90 && angle < 180)
			{
				drivePercentage = ((45-(angle-90))*100)/45;
				angle = 4;
			}
			break;

		// -179 to -1 shifts by 90; 90 to 180 gives -90; everything else, including -180, 0 and
		// 1–89, gives 90.
		case 5:
			if(angle > -180 && angle < 0)
			{
				angle = angle + 90; 
			}else if(angle >= 90 && angle <= 180)
			{
				angle = -90; 
			}else
			{
				angle = 90; 
			}
			break;
	   }
	   return angle;
  }
	/**
	 * atan2 in degrees truncated to int, from -180 to 180; screen y grows downward, so a point
	 * straight above the center gives -90.
	 */
	public int findAngle(int centerPoint1X, int centerPoint1Y, int point2X, int point2Y)
  {
  	int angle = (int)(Math.toDegrees(Math.atan2(point2Y - centerPoint1Y, point2X - centerPoint1X)));
		return angle;  
  }
	/**
	 * Plain Euclidean distance, for example 5.0 for points (0,0) and (3,4).
	 */
	public double findDistance(int point1X, int point1Y, int point2X, int point2Y)
  {
  	int sumOfSquares = (point1X - point2X)*(point1X - point2X) + (point1Y - point2Y)*(point1Y - point2Y);
  	return Math.sqrt(sumOfSquares);  
  }
	/**
	 * Same Euclidean-distance computation as findDistance.
	 */
	public double findRotation(int point1X, int point1Y, int point2X, int point2Y)
  {
  	int sumOfSquares = (point1X - point2X)*(point1X - point2X) + (point1Y - point2Y)*(point1Y - point2Y);
  	return Math.sqrt(sumOfSquares);  
  }
	/**
	 * Eight 45-degree sectors numbered 1 to 8, starting with 1 for straight up (-112 to -67) and
	 * going counter-clockwise on screen; -180, -179 and 180 fall in no sector and give 0.
	 */
	public int whichMotion(int angle, int distance)
	{
		int direction = 0;
		if(angle > -112 && angle <= -67)
		{
			direction = 1;
		}else if(angle > -157 && angle <= -112)
		{
			direction = 2;
		}else if(angle > -179 && angle <= -157 || angle > 157 && angle <= 179)
		{
			direction = 3;
		}else if(angle > 112 && angle <= 157)
		{
			direction = 4;
		}else if(angle > 67 && angle <= 112)
		{
			direction = 5;
		}else if(angle > 22 && angle <= 67)
		{
			direction = 6;
		}else if(angle > -22 && angle <= 22)
		{
			direction = 7;
		}else if(angle > -67 && angle <= -22)
		{
			direction = 8;
		}
		
        // Integer division makes distance/85 zero below 85, so with the 0–85 distance onTouchEvent
        // passes, the period is 800 ms, and only at 85 does it become 400 ms.
        forwardElapse = 800 - (distance/85) * 400;
    	
    	// A sector change first stops any running forward loop; for sectors 1 and 5 a new loop
    	// starts at the updated period, and the new sector is stored either way.
    	if (direction != previousJoystickDirection)
    	{
    		joystickMotionIsComplete = true;
    		switch (direction ) 
    		{
			case 1:
				joystickMotionIsComplete = false;
				setTimerMotionForForward(500);			
				break;
				
			case 5:
				joystickMotionIsComplete = false;
				setTimerMotionForForward(500);			
				break;
			
			default:
				break;
    		}
			previousJoystickDirection = direction;
		}
		return direction;
	}
	
	/**
	 * Maps a vertical offset to a three-digit value in 30-pixel bands, each stepping once every 3
	 * pixels. Examples: y 10 gives 999, y 26 gives 909-2 = 907, y 59 gives 3*10+900 = 930, and 200
	 * or more gives 0.
	 */
	public int findRGB(int yPosition)
	{
		int RGB = 0;
		if(yPosition < 20)
		{
			RGB = 999;
		}else if(yPosition >= 20 && yPosition < 50)
		{
			RGB = 909 - (yPosition -20)/3;
		}else if(yPosition >= 50 && yPosition < 80)
		{
			RGB = ((yPosition-50)/3)*10 + 900;
		}else if(yPosition >= 80 && yPosition < 110)
		{
			RGB = 990 - ((yPosition-80)/3)*100;
		}else if(yPosition >= 110 && yPosition < 140)
		{
			RGB = 90 + (yPosition-110)/3;
		}else if(yPosition >= 140 && yPosition < 170)
		{
			RGB = 99 - ((yPosition-140)/3)*10;
		}else if(yPosition >= 170 && yPosition < 200)
		{
			RGB = 9 + ((yPosition-170)/3)*100;
		}else if(yPosition >= 200 && yPosition < 220)
		{
			RGB = 0;
		}
		return RGB;
	}
	
    @Override
    public void onStart() {
        super.onStart();
    	volumeMeter.start();
        if(D) Log.e(TAG, "++ ON START ++");
        // Only if the service has not been started yet
        if (mChatService != null) {
              // Starts the chat service only from its STATE_NONE state, so returning to this
              // screen does not restart a running service.
              if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
            	  mChatService.start();
              }
            }
        // In record/play mode every start resets the commands and begins streaming at sendingRate
        // until onStop sets isComplete; otherwise a routine chosen in SelectRoutines is played
        // through the play button.
        if(recPlayMode)
        {
        	isComplete = false;
        	resetCommandValues();
        	setTimer(5000);
        }else
        {
    		if (SelectRoutines.routineFlag && SelectRoutines.selectedRoutine != null)
    		{
    			playbutton.performClick();
    		}
        }
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();
        volumeMeter.start();
    }
    
    @Override
    public synchronized void onPause() {
        super.onPause();

    	volumeMeter.stop();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the send loop after its next run; the recording timer is cancelled only in
        // onDestroy.
        isComplete = true;
        if(D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
        if(playTimer != null)
        {
        	playTimer.cancel();
        }
    }

    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    private void sendMessage(String message) {
        
    	// In record mode nothing is transmitted and no connection check is made; in send mode
    	// mChatService is dereferenced directly, so GlobalData must have supplied one.
    	if (isRecMode)
    	{
    		// x2 and y2 are the current joystick touch point relative to its view, or 0 after the
    		// joystick is released.
    		commandArrayList.add(message+","+x2+","+y2);
    	}else
    	{
            // Check that we're actually connected before trying anything
            if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            	// The frame is dropped; the send loop goes on, so frames flow once the link is up.
                return;
            }

            // Check that there's actually something to send
            if (message.length() > 0) {
                // Get the message bytes and tell the BluetoothChatService to write
                byte[] send = message.getBytes();
                // The bytes come from getBytes with the platform default charset; the frame text
                // is plain ASCII.
                mChatService.write(send);

                // Reset out string buffer to zero
                mOutStringBuffer.setLength(0);
            }
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both scan items open the same device picker and differ only in the request code, which
        // onActivityResult turns into the secure or insecure choice.
        switch (item.getItemId()) {
        case R.id.secure_connect_scan:
            startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE_SECURE);
            return true;
        case R.id.insecure_connect_scan:
            startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE_INSECURE);
            return true;
        case R.id.discoverable:
            // Ask the system to make this phone discoverable for 300 s, unless it already is
            if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                startActivity(discoverableIntent);
            }
            return true;
        }
        // Returning false lets unhandled menu items reach the default handling.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the device to connect through the shared chat service
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK connects; a cancelled picker is ignored.
            HomeView.connectDevice(data, requestCode == REQUEST_CONNECT_DEVICE_SECURE);
        }
    }


    /**
     * Applies an incremental rotation to a control's matrix, reads the total angle back and clamps
     * it to that control's range, writing the result into the static position fields.
     */
    private void rotateImage(float degrees, String control)
    {                 
    	if(headControlEnable && control.equals("head"))
    	{
	        matrixHead.postRotate(degrees, imageWidthHead / 2, imageHeightHead / 2);
	        float[] arr = new float[9]; 
	        // With only rotation and translation in the matrix, entry 0 is the cosine of the total
	        // angle and entry 1 is minus its sine, so acos gives the size of the angle (0–180) and
	        // asin gives its negated signed value.
	        matrixHead.getValues(arr);
	        double angleToCompare  = (Math.acos(arr[0]) * 180 / Math.PI);
	        double angleToCompareSin  = (Math.asin(arr[1]) * 180 / Math.PI);
	        // Float drift can push an entry slightly past ±1, which makes acos or asin return NaN;
	        // NaN fails every comparison, so such a sample changes the matrix but not the
	        // position.
	        if(angleToCompare >= 0 && angleToCompare <= 180&& angleToCompareSin >= -90  && angleToCompareSin <= 90)
	        {
	        	headPosition = (int)angleToCompareSin;
		        // Past 90 degrees the matrix is turned back to exactly ±90. Example: a total of
		        // -100 clockwise gives acos 100 and a positive asin, so a rotation of -(90-100) =
		        // +10 brings it to -90.
		        if(angleToCompare > 90)
		        {
		        	isNinetyHead = false;
			        if(angleToCompareSin > 0)
			        {
		            	if(-(90 - (float)angleToCompare) != Float.NaN)
		            	{
		            		matrixHead.postRotate(-(90 - (float)angleToCompare),imageWidthHead / 2, imageHeightHead / 2);
		            	}
		            	headPosition = 90;
		    		}else
		    		{
		            	if((90 - (float)angleToCompare) != Float.NaN)
		            	{
		    					matrixHead.postRotate((90 - (float)angleToCompare),imageWidthHead / 2, imageHeightHead / 2);
		            	}
		            	headPosition = -90;
		    		}
		            matrixHead.getValues(arr); 
		            imageHead.setImageMatrix(matrixHead);
		        }else if(angleToCompare <= 90)
		        {
		        	imageHead.setImageMatrix(matrixHead); 
		        	// Entering the 85–90 band snaps to ±90 once, guarded by isNinetyHead; leaving
		        	// the band clears the latch so the snap can happen again.
		        	if(angleToCompare <= 90 && angleToCompare >= 85)
		        	{
		        		if(!isNinetyHead)
		        		{
		        			isNinetyHead = true;
			        		if(angleToCompareSin > 0)
			        		{
				            	if(-(90 - (float)angleToCompare) != Float.NaN)
				            	{
				            		matrixHead.postRotate(-(90 - (float)angleToCompare),imageWidthHead / 2, imageHeightHead / 2);
				            	}
			            		headPosition = 90;
			        		}else
			        		{
			            		if((90 - (float)angleToCompare) != Float.NaN)
			            		{
					        		matrixHead.postRotate((90 - (float)angleToCompare),imageWidthHead / 2, imageHeightHead / 2);
			            		}
			            		headPosition = -90 ;
			        		}
			        		matrixHead.getValues(arr); 
				            imageHead.setImageMatrix(matrixHead);
		        		}
		        	}else
		        	{
		        		isNinetyHead = false;
		        	}
		        }
	            // asin of entry 1 carries the opposite sign to the screen rotation, so negating it
	            // gives clockwise-positive degrees: a 30-degree clockwise turn gives -30, reported
	            // as 30.
	            headPosition = headPosition*(-1);
	            headDegree.setText(String.valueOf(headPosition));
        	}
    	}else if(leftHandControlEnable && control.equals("leftHand"))
    	{
	        // The hand matrix is never set on the view here; it only accumulates the rotation, and
	        // the pose is shown by choosing among five drawables.
	        matrixLeftHand.postRotate(degrees, imageWidthLeftHand / 2, imageHeightLeftHand / 2);
	        float[] arr = new float[9]; 
	        matrixLeftHand.getValues(arr);
	        double angleToCompare  = (Math.acos(arr[0]) * 180 / Math.PI);
	        double angleToCompareSin  = (Math.asin(arr[1]) * 180 / Math.PI);
	        int leftHandAngle = 0;
	        // The left hand is allowed from 0 to 180 degrees clockwise, bucketed in 45-degree
	        // steps that pick the drawable and the reported angle.
	        if(angleToCompare >= 0 && angleToCompare <= 180&& angleToCompareSin >= -90  && angleToCompareSin <= 90)
	        {
	        	// A non-positive asin means a clockwise or zero total angle, the allowed side for
	        	// the left hand.
	        	if(angleToCompareSin <= 0)
	        	{
		        	if(angleToCompare <= 22.5 && angleToCompare >=0)
		        	{
		        		imageLeftHand.setImageResource(R.drawable.left1);
		        		leftHandAngle = 0;
		        	}else if(angleToCompare <= 67.5 && angleToCompare > 22.5)
		        	{
		        		imageLeftHand.setImageResource(R.drawable.left2);
		        		leftHandAngle = 45;
		        	}else if(angleToCompare <= 112.5 && angleToCompare > 67.5)
		        	{
		        		imageLeftHand.setImageResource(R.drawable.left3);
		        		leftHandAngle = 90;
		        	}else if(angleToCompare <= 157.5 && angleToCompare > 112.5)
		        	{
		        		imageLeftHand.setImageResource(R.drawable.left4);
		        		leftHandAngle = 135;
		        	}else if(angleToCompare <= 180 && angleToCompare > 157.5)
		        	{
		        		imageLeftHand.setImageResource(R.drawable.left5);
		        		leftHandAngle = 180;
		        	}
		        	
		        	// At 170–180 the matrix snaps to 180 once per entry, so the arm settles on the
		        	// end pose.
		        	if(angleToCompare <= 180 && angleToCompare >= 170)
		        	{
		        		if(!isNinetyLeftHand)
		        		{
		        			isNinetyLeftHand = true;
			            	if((180 - (float)angleToCompare) != Float.NaN)
			            	{
				        		matrixLeftHand.postRotate((180 - (float)angleToCompare),imageWidthLeftHand / 2, imageHeightLeftHand / 2);
			            	}
				            matrixLeftHand.getValues(arr);
		        		}
	            		leftHandAngle = 180;
		        	}else
		        	{
		        		isNinetyLeftHand = false;
		        	}
		            
	        	}else
	        	{
	        		isNinetyLeftHand = false;
	        		// A counter-clockwise overshoot past 90 snaps to 180; otherwise the matrix is
	        		// turned back to 0. Example: -20 gets +20 and shows the first drawable.
	        		if(angleToCompare > 90 && angleToCompareSin > 0)
	        		{
		            	if(-(180 - (float)angleToCompare) != Float.NaN)
		            	{
		            		matrixLeftHand.postRotate(-(180 - (float)angleToCompare), imageWidthLeftHand / 2, imageHeightLeftHand / 2);
		            	}
		        		imageLeftHand.setImageResource(R.drawable.left5);
	            		leftHandAngle = 180;
	        		}else
	        		{
		        		matrixLeftHand.postRotate((float)angleToCompare, imageWidthLeftHand / 2, imageHeightLeftHand / 2);
		        		imageLeftHand.setImageResource(R.drawable.left1);
		        		leftHandAngle = 0;
	        		}
		            matrixLeftHand.getValues(arr); 
	        	}
	            // The position sent is the angle minus 90, so 0–180 becomes -90 to 90; 135 gives
	            // 45.
	            leftHandDegree.setText(String.valueOf(leftHandAngle));
	        	leftHandPosition = leftHandAngle - 90;            
	        }
    	}else if(rightHandControlEnable && control.equals("rightHand"))
    	{
	        // Mirror of the left hand: allowed from 0 to 180 degrees counter-clockwise, with the
	        // same 45-degree buckets.
	        matrixRightHand.postRotate(degrees, imageWidthRightHand / 2, imageHeightRightHand / 2);
	        float[] arr = new float[9]; 
	        matrixRightHand.getValues(arr);
	        double angleToCompare  = (Math.acos(arr[0]) * 180 / Math.PI);
	        double angleToCompareSin  = (Math.asin(arr[1]) * 180 / Math.PI);
	        int rightHandAngle = 0;
	        if(angleToCompare >= 0 && angleToCompare <= 180&& angleToCompareSin >= -90  && angleToCompareSin <= 90)
	        {
	        	// A non-negative asin means a counter-clockwise or zero total angle, the allowed
	        	// side for the right hand.
	        	if(angleToCompareSin >= 0)
	        	{
		        	if(angleToCompare <= 22.5 && angleToCompare >=0)
		        	{
		        		imageRightHand.setImageResource(R.drawable.right1);
		        		rightHandAngle = 0;
		        	}else if(angleToCompare <= 67.5 && angleToCompare > 22.5)
		        	{
		        		imageRightHand.setImageResource(R.drawable.right2);
		        		rightHandAngle = 45;
		        	}else if(angleToCompare <= 112.5 && angleToCompare > 67.5)
		        	{
		        		imageRightHand.setImageResource(R.drawable.right3);
		        		rightHandAngle = 90;
		        	}else if(angleToCompare <= 157.5 && angleToCompare > 112.5)
		        	{
		        		imageRightHand.setImageResource(R.drawable.right4);
		        		rightHandAngle = 135;
		        	}else if(angleToCompare <= 180 && angleToCompare > 157.5)
		        	{
		        		imageRightHand.setImageResource(R.drawable.right5);
		        		rightHandAngle = 180;
		        	}
		        	
		        	if(angleToCompare <= 180 && angleToCompare >= 170)
		        	{
		        		if (!isNinetyRightHand)
		        		{
		        			isNinetyRightHand = true;
			            	if(-(180 - (float)angleToCompare) != Float.NaN)
			            	{
				        		matrixRightHand.postRotate(-(180 - (float)angleToCompare), imageWidthRightHand / 2, imageHeightRightHand / 2);
			            	}
				            matrixRightHand.getValues(arr);
		        		}
	            		rightHandAngle = 180;
		        	}else
		        	{
		        		isNinetyRightHand = false;
		        	}
		            
	        	}else
	        	{
	        		isNinetyRightHand = false;
	        		// A clockwise overshoot below 90 degrees is turned back to 0; a larger one is
	        		// turned on to 180.
	        		if(angleToCompare < 90 && angleToCompareSin < 0)
	        		{
		        		matrixRightHand.postRotate(-(float)angleToCompare, imageWidthRightHand / 2, imageHeightRightHand / 2);
		        		imageRightHand.setImageResource(R.drawable.right1);
	        		}else
	        		{
		            	if((180 - (float)angleToCompare) != Float.NaN)
		            	{
		            		matrixRightHand.postRotate((180 - (float)angleToCompare), imageWidthRightHand / 2, imageHeightRightHand / 2);
		            	}
		        		imageRightHand.setImageResource(R.drawable.right5);
	        		}
	        		matrixRightHand.getValues(arr);
	        		// After the correction the angle is read back from the matrix, giving 0 or 180
	        		// for the two snap targets.
	        		rightHandAngle = (int )(Math.acos(arr[0]) * 180 / Math.PI);
	        	}
	            rightHandDegree.setText(String.valueOf(rightHandAngle));
	        	rightHandPosition = rightHandAngle - 90;            
	        }
    	}else if(tiltControlEnable && control.equals("tilt"))
    	{
	        // Tilt is held within ±15 degrees, with a one-time snap to the limit once the angle
	        // passes 10.
	        matrixTilt.postRotate(degrees, imageWidthTilt / 2, imageHeightTilt / 2);
	        float[] arr = new float[9]; 
	        matrixTilt.getValues(arr);
	        double angleToCompare  = (Math.acos(arr[0]) * 180 / Math.PI);
	        double angleToCompareSin  = (Math.asin(arr[1]) * 180 / Math.PI);
	        if(angleToCompare >= 0 && angleToCompare <= 180&& angleToCompareSin >= -90  && angleToCompareSin <= 90)
	        {
		        // Past 15 degrees the matrix is turned back to exactly ±15. Example: a total of 20
		        // clockwise gets a rotation of 15-20 = -5.
		        if(angleToCompare > 15)
		        {
		        	isNinetyTilt = false;
			        if(angleToCompareSin > 0)
			        {
		            	if(-(15 - (float)angleToCompare) != Float.NaN)
		            	{
		            		matrixTilt.postRotate(-(15 - (float)angleToCompare),imageWidthTilt / 2, imageHeightTilt / 2);
		            	}
		    		}else
		    		{
		            	if((15 - (float)angleToCompare) != Float.NaN)
		            	{
		    					matrixTilt.postRotate((15 - (float)angleToCompare),imageWidthTilt / 2, imageHeightTilt / 2);
		            	}
		    		}
		            matrixTilt.getValues(arr); 
		            imageTilt.setImageMatrix(matrixTilt);
		        }else if(angleToCompare <= 15)
		        {
		        	imageTilt.setImageMatrix(matrixTilt); 
		        	// The isNinetyTilt latch makes the snap run once per entry into the 10–15
		        	// band.
		        	if(angleToCompare <= 15 && angleToCompare > 10)
		        	{
		        		if(!isNinetyTilt)
		        		{
		        			isNinetyTilt = true;
			        		if(angleToCompareSin > 0)
			        		{
				            	if(-(15 - (float)angleToCompare) != Float.NaN)
				            	{
				            		matrixTilt.postRotate(-(15 - (float)angleToCompare),imageWidthTilt / 2, imageHeightTilt / 2);
				            	}
			        		}else
			        		{
			            		if((15 - (float)angleToCompare) != Float.NaN)
			            		{
					        		matrixTilt.postRotate((15 - (float)angleToCompare),imageWidthTilt / 2, imageHeightTilt / 2);
			            		}
			        		}
			        		matrixTilt.getValues(arr); 
				            imageTilt.setImageMatrix(matrixTilt);
		        		}
		        	}else
		        	{
		        		isNinetyTilt = false;
		        	}
		        }
	            // The truncated, sign-corrected angle is scaled by 90/15 = 6, so ±15 degrees
	            // becomes ±90; 7 degrees gives 630/15 = 42.
	            tiltPosition = (int)((Math.asin(arr[1]) * 180 / Math.PI) );
	            tiltPosition = tiltPosition*(-1);
	            tiltPosition = tiltPosition*90/15;
	            tiltDegree.setText(String.valueOf(tiltPosition));
        	}	    	
    	}
    }
    
    /**
     * Toggles one LED cell chosen by horizontal position, then rebuilds the six per-cell digits
     * and the two three-digit totals from the six on/off flags.
     */
    private void touchLed(float ledx)
    {
    	int RGBL = 0;
    	int RGBR = 0;
    	
    	// The cell index is ledx divided by the first cell's width; positions at or past six
    	// widths, or negative, toggle nothing, but the digits are still rebuilt.
    	if (ledx >= 0 && ledx < ledlight1.getWidth())
    	{
    		if(LEDL1)
    		{
    			LEDL1 = false;
    			ledlight1.setImageResource(R.drawable.redinactive);
    		}else
    		{
    			LEDL1 = true;
    			ledlight1.setImageResource(R.drawable.redactive);
    		}
    	}else if (ledx >= ledlight1.getWidth() && ledx < ledlight1.getWidth() * 2)
    	{
    		if(LEDL2)
    		{
    			LEDL2 = false;
    			ledlight2.setImageResource(R.drawable.redinactive);
    		}else
    		{
    			LEDL2 = true;
    			ledlight2.setImageResource(R.drawable.redactive);
    		}
    	}else if (ledx >= ledlight1.getWidth() * 2 && ledx < ledlight1.getWidth() * 3)
    	{
    		if(LEDL3)
    		{
    			LEDL3 = false;
    			ledlight3.setImageResource(R.drawable.redinactive);
    		}else
    		{
    			LEDL3 = true;
    			ledlight3.setImageResource(R.drawable.redactive);
    		}
    	}else if (ledx >= ledlight1.getWidth() * 3 && ledx < ledlight1.getWidth() * 4)
    	{
    		if(LEDR1)
    		{
    			LEDR1 = false;
    			ledlight4.setImageResource(R.drawable.redinactive);
    		}else
    		{
    			LEDR1 = true;
    			ledlight4.setImageResource(R.drawable.redactive);
    		}
    	}else if (ledx >= ledlight1.getWidth() * 4 && ledx < ledlight1.getWidth() * 5)
    	{
    		if(LEDR2)
    		{
    			LEDR2 = false;
    			ledlight5.setImageResource(R.drawable.redinactive);
    		}else
    		{
    			LEDR2 = true;
    			ledlight5.setImageResource(R.drawable.redactive);
    		}
    	}else if (ledx >= ledlight1.getWidth() * 5 && ledx < ledlight1.getWidth() * 6)
    	{
    		if(LEDR3)
    		{
    			LEDR3 = false;
    			ledlight6.setImageResource(R.drawable.redinactive);
    		}else
    		{
    			LEDR3 = true;
    			ledlight6.setImageResource(R.drawable.redactive);
    		}
    	}
    	LEDLCommand1 = 0;
    	LEDLCommand2 = 0;
    	LEDLCommand3 = 0;

    	LEDRCommand1 = 0;
    	LEDRCommand2 = 0;
    	LEDRCommand3 = 0;
    	
    	// Each cell that is on contributes a 9 in its own digit place. Example: left cells on,
    	// off, on give 900+9 = 909 and left digits 9, 0, 9.
    	if(LEDL1)
    	{
    		RGBL += 900;
    		LEDLCommand1 = 9;
    	}
    	if(LEDL2)
    	{
    		RGBL += 90;
    		LEDLCommand2 = 9;
    	}
    	if(LEDL3)
    	{
    		RGBL += 9;
    		LEDLCommand3 = 9;
    	}
    	if(LEDR1)
    	{
    		RGBR += 900;
    		LEDRCommand1 = 9;
    	}
    	if(LEDR2)
    	{
    		RGBR += 90;
    		LEDRCommand2 = 9;
    	}
    	if(LEDR3)
    	{
    		RGBR += 9;
    		LEDRCommand3 = 9;
    	}
    	testText2.setText(String.valueOf(RGBL));
    	LEDLCommand = RGBL;
    	LEDRCommand = RGBR;

   
    }
    
    /**
     * Turns a touch relative to the view's top-left into an angle of 0–360 measured
     * counter-clockwise from the right, around the view center with y pointing up.
     */
    private double getAngle(double xTouch, double yTouch, String object)
    {
	  double x = 0;
	  double y = 0;
	  if(headControlEnable && object.equals("head"))
	  {
		  // Only the control whose enable flag is set gets coordinates; with no match x and y stay
		  // 0, and so does a touch at the exact center, which makes hypot 0 and the angle NaN.
		  x = xTouch - imageWidthHead / 2.0;
		  y = imageHeightHead - yTouch - imageHeightHead / 2.0;
	  }else if(tiltControlEnable && object.equals("tilt"))
	  {
		  x = xTouch - imageWidthTilt / 2.0;
		  y = imageHeightTilt - yTouch - imageHeightTilt / 2.0;
	  }else if(leftHandControlEnable && object.equals("leftHand"))
	  {
		  x = xTouch - imageWidthLeftHand / 2.0;
		  y = imageHeightLeftHand - yTouch - imageHeightLeftHand / 2.0;
	  }else if(rightHandControlEnable && object.equals("rightHand"))
	  {
		  x = xTouch - imageWidthRightHand / 2.0;
		  y = imageHeightRightHand - yTouch - imageHeightRightHand / 2.0;
	  }
	  double angle = 0;
	  // asin of y over the radius gives -90 to 90, and the quadrant extends it: (-1,-1) is
	  // quadrant 3, so 180-(-45) = 225, and (1,-1) is quadrant 4, so 360-45 = 315.
	  switch(getQuadrant(x, y))
	  {
		  	case 1:
		  		angle = Math.asin(y/Math.hypot(x, y)) * 180/Math.PI;
		  		break;
		  	case 2:
		  		angle = 180 - Math.asin(y/Math.hypot(x, y)) * 180/Math.PI; 
		  		break;
		  	case 3:
		  		angle = 180 - Math.asin(y/Math.hypot(x, y)) * 180/Math.PI; 
		  		break;
		  	case 4:
		  		angle = 360 + Math.asin(y/Math.hypot(x, y)) * 180/Math.PI;
		  		break;
	  }
	  return angle;
 }
    
    /**
     * Points on an axis go to the quadrant with the non-negative coordinate, so the origin is
     * quadrant 1.
     */
    private static int getQuadrant(double x, double y)
    {
	  if (x >= 0)
	  {
	      return y >= 0 ? 1 : 4;
	  }
	  else
	      return y >= 0 ? 2 : 3;
 }

    /**
     * Each pointer is tagged on down with the first control it lands in, drives that control on
     * move, and on up puts it back to its rest position and command value.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        float x = event.getX();
        float y = event.getY();
        double currentAngle = 0;
        int headCoordinates[] = new int[2];
        int tiltCoordinates[] = new int[2];
        int leftHandCoordinates[] = new int[2];
        int rightHandCoordinates[] = new int[2];
        int ledCoordinates[] = new int[2];
        int joyStickCoordinates[] = new int[2];
        int headX = 0;
        int headY = 0;
        int tiltX = 0;
        int tiltY = 0;
        int leftHandX = 0;
        int leftHandY = 0;
        int rightHandX = 0;
        int rightHandY = 0;
        int ledX = 0;
        int joyStickX = 0;
        int joyStickY = 0;
        int action = event.getAction();
        // The pointer index of the action sits above the low 8 bits
        int index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int id = event.getPointerId(index);
         /***
          * Here the below method is for getting the x,y postions of the views with respect to the main window 
          * and the location will be stored in the int array
          */
          imageHead.getLocationOnScreen(headCoordinates);
          headX = headCoordinates[0];
          headY = headCoordinates[1];
          imageTilt.getLocationOnScreen(tiltCoordinates);
          tiltX = tiltCoordinates[0];
          tiltY = tiltCoordinates[1];
          imageLeftHand.getLocationOnScreen(leftHandCoordinates);
          leftHandX = leftHandCoordinates[0];
          leftHandY = leftHandCoordinates[1];
          imageRightHand.getLocationOnScreen(rightHandCoordinates);
          rightHandX = rightHandCoordinates[0];
          rightHandY = rightHandCoordinates[1];
          imageLedLight.getLocationOnScreen(ledCoordinates);
          ledX = ledCoordinates[0];
          imageJoyStick.getLocationOnScreen(joyStickCoordinates);
          joyStickX = joyStickCoordinates[0];
          joyStickY = joyStickCoordinates[1];
          // Masking off the pointer index leaves the bare action, so a second finger's down or up
          // takes the same branches as the first.
          switch (event.getAction() & MotionEvent.ACTION_MASK) 
          {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                	
                	/***
                	 * this is just to identify the new tuch events 
                	 * and it will hash each fingure which ever touches by unique id's
                	 */
                    if(hashList.get(id) == null)
                    {
                    	// to find the coordinates of the touch evnet
                    	x = event.getX(id);
                        y = event.getY(id);
                        String objectTag = "";
                        // Hit-test order is head, tilt, left hand, right hand, LED strip and
                        // joystick, and the first match wins; each branch sets its enable flag
                        // before getAngle runs because getAngle only works on an enabled control.
                        if(isPointInsideView(x, y, imageHead))
                        {
                        	headControlEnable = true;
                        	objectTag = "head";
                        	headStartAngle = getAngle(x - headX, y - headY, objectTag);
                        }else if(isPointInsideView(x, y, imageTilt))
                        {
                        	tiltControlEnable = true;
                        	objectTag = "tilt";
                        	tiltStartAngle = getAngle(x - tiltX, y - tiltY, objectTag);
                        } else if(isPointInsideView(x, y, imageLeftHand))
                        {
                        	leftHandControlEnable = true;
                        	objectTag = "leftHand";
                        	leftHandStartAngle = getAngle(x - leftHandX, y - leftHandY, objectTag);
                        }else if(isPointInsideView(x, y, imageRightHand))
                        {
                        	rightHandControlEnable = true;
                        	objectTag = "rightHand";
                        	rightHandStartAngle = getAngle(x - rightHandX, y - rightHandY, objectTag);
                        }else if(isPointInsideView(x, y, imageLedLight))
                        {
                        	ledFlag = true;
                        	objectTag = "led";
                        	touchLed(x - ledX);
                        }
                        else if(isPointInsideView(x, y, imageJoyStick))
                        {
                        	joystickControlEnable = true;
                        	objectTag = "joyStick";
                        	this.x1 = x - joyStickX;
                        	this.y1 = y - joyStickY;
                        	this.x2 = this.x1;
                        	this.y2 = this.y1;
                        }
                        // A touch outside every control stores an empty tag, so its up event
                        // matches no reset branch and only removes the entry.
                        hashList.put(id, objectTag);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                	audioInputEnable = true;
                    // The reset branches restore each control's rest value: head and tilt 0, hands
                    // -90, joystick drive 0.
                    if(hashList.get(id) != null)
                    {
                        if(hashList.get(id).equals("head"))
                        {
                            // Rebuilds the same centering translation the layout listener applied,
                            // removing all rotation.
                            matrixHead.reset();
                            matrixHead.postTranslate(imageWidthHead / 2 - imageScaledHead.getWidth() / 2, imageHeightHead / 2 - imageScaledHead.getHeight() / 2);
                            imageHead.setImageMatrix(matrixHead);
                            headControlEnable = false;
                            headPosition = 0;
                        }else if(hashList.get(id).equals("tilt"))
                        {
                            matrixTilt.reset();
                            matrixTilt.postTranslate(imageWidthTilt / 2 - imageScaledTilt.getWidth() / 2, imageHeightTilt / 2 - imageScaledTilt.getHeight() / 2);
                            imageTilt.setImageMatrix(matrixTilt);
                            tiltControlEnable = false;
                            tiltPosition = 0;
                        }else if(hashList.get(id).equals("leftHand"))
                        {                        
                            matrixLeftHand.reset();
                            imageLeftHand.setImageMatrix(matrixLeftHand);
                            imageLeftHand.setImageResource(R.drawable.left1);
                            leftHandControlEnable = false;
                            // The hand drawable goes back to its first image, and the matching
                            // rest command of -90 is set.
                            leftHandPosition = -90;
                        }else if(hashList.get(id).equals("rightHand"))
                        {
                            matrixRightHand.reset();
                            imageRightHand.setImageMatrix(matrixRightHand);
                            imageRightHand.setImageResource(R.drawable.right1);
                            rightHandControlEnable = false;
                            rightHandPosition = -90;
                        }else if(hashList.get(id).equals("led"))
                        {
                        	ledFlag = false;
                        }else if(hashList.get(id).equals("joyStick"))
                        {
                        	// Releasing the joystick also sets both motion stop flags and zeroes
                        	// the drive commands and the recorded x2,y2.
                        	matrixJoyStick.reset();
                            float translateX = imageWidthJoyStick / 2 - imageOriginalJoyStick.getWidth() / 2;
                            float translateY = imageHeightJoyStick / 2  - imageOriginalJoyStick.getHeight() / 2;
                            matrixJoyStick.postTranslate(translateX, translateY);
                            imageJoyStick.setImageMatrix(matrixJoyStick);
                            joystickControlEnable = false;
            				forwardMotionEnable = true;
            				motionIsComplete = true;
            				joystickMotionIsComplete = true;
                            DRVLCommand = 0;
                            DRVRCommand = 0;
                            x2 = 0;
                            y2 = 0;
                        }
                        hashList.remove(id);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Every active pointer is checked against every control
                    for (int i = 0; i < pointerCount; i++)
                    {
                        x = (int)event.getX(i);
                        y = (int)event.getY(i);
                        // A finger keeps driving a control only while it stays inside that view;
                        // sliding out stops updates without releasing the control.
                        if(isPointInsideView(x, y, imageHead) && headControlEnable)
                        {
                        	// (x - headX) gives the touch position relative to the view, from which the angle is found
                            currentAngle = getAngle(x - headX, y - headY, "head");
                            rotateImage((float) (headStartAngle -  currentAngle), "head");            
                            headStartAngle = currentAngle;
                        }else if(isPointInsideView(x, y, imageTilt) && tiltControlEnable)
                        {
                            currentAngle = getAngle(x - tiltX, y - tiltY, "tilt");
                            rotateImage((float) (tiltStartAngle - currentAngle), "tilt");            
                            tiltStartAngle = currentAngle;
                        } else if(isPointInsideView(x, y, imageLeftHand) && leftHandControlEnable)
                        {
                        	currentAngle = getAngle(x - leftHandX, y - leftHandY, "leftHand");
                            rotateImage((float) (leftHandStartAngle - currentAngle), "leftHand");            
                        	leftHandStartAngle = currentAngle;
                        }else if(isPointInsideView(x, y, imageRightHand) && rightHandControlEnable)
                        {
                        	currentAngle = getAngle(x - rightHandX, y - rightHandY, "rightHand");
                            rotateImage((float) (rightHandStartAngle - currentAngle), "rightHand");            
                        	rightHandStartAngle = currentAngle;
                        }else if(isPointInsideView(x, y, imageLedLight) && ledFlag)
                        {
                        	// LED presses are handled on touch down only
                        } else if(isPointInsideView(x, y, imageJoyStick) && joystickControlEnable)
                        {
                        	// The knob moves by the change since the last sample, and x1,y1 then
                        	// become the current point for the next delta.
                        	float xJoy = x - joyStickX;
                        	float yJoy = y - joyStickY;
                        	this.x2 = xJoy;
                        	this.y2 = yJoy;
                            float dx = x2 - x1;
                            float dy = y2 - y1;
                            matrixJoyStick.postTranslate(dx, dy);
                            // Mapping an empty rect at the origin yields the knob's current
                            // offset, which is checked against the bounds below.
                            RectF r = new RectF();
                            matrixJoyStick.mapRect(r);
                            // Both axes are clamped to 0–70% of the view width. Example: a
                            // 200-pixel view gives 140, so an offset of 150 is pulled back by 10.
                            float maxRange = imageJoyStick.getWidth() * 70 /100;
                            if (r.left < 0) 
                            {
                              matrixJoyStick.postTranslate(0 - r.left, 0);
                            }
                            else if (r.left > maxRange)
                            {
                                matrixJoyStick.postTranslate(maxRange - r.left, 0);

                            }
                            if (r.top < 0) 
                            {
                                matrixJoyStick.postTranslate(0, 0 - r.top);
                            }
                            else if (r.top > maxRange)
                            {
                                matrixJoyStick.postTranslate(0, maxRange - r.top);

                            }
                            matrixJoyStick.mapRect(r);
                            imageJoyStick.setImageMatrix(matrixJoyStick);
                            this.x1 = x2;
                            this.y1 = y2;
                            // Angle and distance are measured from the view center in screen
                            // coordinates, while the knob drawing above uses view-relative deltas.
                            int joyStickCenterX = joyStickX + imageJoyStick.getWidth() / 2;
                            int joyStickCenterY = joyStickY + imageJoyStick.getHeight() / 2;
                            currentAngle = findAngle(joyStickCenterX, joyStickCenterY, (int)x, (int)y);
                            int distance = (int)findDistance(joyStickCenterX, joyStickCenterY, (int)x, (int)y);
                            // Doubling and then dividing by the width expresses the distance as a
                            // percentage of the view's half width: 50 pixels from the center of a
                            // 200-pixel view gives 100*100/200 = 50.
                            distance = distance * 2;
                            Log.d(TAG,"distance "+ distance +", cal "+(distance * 100 / imageJoyStick.getWidth()));
                            distance = (distance * 100 / imageJoyStick.getWidth());
                            // Capped at 85, so drive commands and whichMotion's period computation
                            // never see more than 85.
                            if (distance > 85)
                            {
                            	distance = 85;
                            }
                            // whichMotion sets previousJoystickDirection, so by the time the check
                            // below runs it already equals the sector just returned.
                            int drivingState = whichMotion((int)currentAngle, distance);
                            if (drivingState == 1 )
                            {
            					if (previousJoystickDirection != 1)
            					{
                                    setTimerMotionForForward(500);			
                                    previousJoystickDirection = 1;
            					}
                    		}
                            // convertAngle replaces the angle with sector code 1–4 and updates
                            // drivePercentage, which the branches below combine with distance.
                            currentAngle = convertAngle(4, (int)currentAngle);
                            joystickDegree.setText(String.valueOf((int)currentAngle));
                            // In sector 1 the left track runs at full distance and the right at
                            // the scaled share. Example: straight up at distance 85 gives 85 and
                            // 85, while up-right at -45 gives 85 and 0.
                            if (currentAngle == 1)
                            {
                            	
                            	DRVLCommand = distance;
                            	DRVRCommand = (drivePercentage * distance)/100;
                                testText2.setText(String.valueOf(DRVRCommand));
                            }
                            else if (currentAngle == 2)
                            {
                            	// Sectors 2 to 4 follow the same pattern with signs flipped: 2
                            	// gives scaled left and full reverse right, 3 full reverse left
                            	// and scaled reverse right, and 4 scaled reverse left and full
                            	// right.
                            	DRVLCommand = (drivePercentage * distance)/100;
                            	DRVRCommand = -distance;
                                testText2.setText(String.valueOf(DRVRCommand));
                            }
                            else if (currentAngle == 3)
                            {
                            	DRVLCommand = -distance;
                            	DRVRCommand = -(drivePercentage * distance)/100;
                                testText2.setText(String.valueOf(DRVRCommand));
                            }
                            else if (currentAngle == 4)
                            {
                            	DRVLCommand = -(drivePercentage * distance)/100;
                            	DRVRCommand = distance;
                                testText2.setText(String.valueOf(DRVRCommand));
                            }
                        }
                    }
                    break;
                // Cancel clears every enable flag and all tracked pointers but, unlike ACTION_UP,
                // leaves matrices and command values as they were.
                case MotionEvent.ACTION_CANCEL:
                	joystickControlEnable = false;
                	leftHandControlEnable = false;
                	tiltControlEnable = false;
                	rightHandControlEnable = false;
                	ledFlag = false;
                	headControlEnable = false;
                    hashList.clear();
                    break;
          }
          return true;
    }

private boolean isPointInsideView(float x, float y, View view){
    // Bounds are compared against the view's on-screen position with strict inequalities, so
    // points exactly on an edge count as outside.
    int location[] = new int[2];
    view.getLocationOnScreen(location);
    int viewX = location[0];
    int viewY = location[1];

    // point is inside view bounds
    if(( x > viewX && x < (viewX + view.getWidth())) &&
            ( y > viewY && y < (viewY + view.getHeight()))){
        return true;
    } else {
        return false;
    }
}    
    /**
     * Every button is first disabled, then only those named in the comma-separated list are
     * enabled; an empty string leaves all disabled.
     */
    private void enableButtons(String buttonTitles){
            playbutton.setBackgroundResource(R.drawable.disabledplay);
            playbutton.setEnabled(false);
            pausebutton.setBackgroundResource(R.drawable.disabledpause);
            pausebutton.setEnabled(false);
            stopbutton.setBackgroundResource(R.drawable.disabledstop);
            stopbutton.setEnabled(false);
            recbutton.setBackgroundResource(R.drawable.disabledrecord);
            recbutton.setEnabled(false);
            deletebutton.setBackgroundResource(R.drawable.disabledclose);
            deletebutton.setEnabled(false);
            loadButton.setBackgroundResource(R.drawable.disabledload);
            loadButton.setEnabled(false);
            storeButton.setBackgroundResource(R.drawable.disabledstore);
            storeButton.setEnabled(false);
	    // Names must match exactly with no spaces, so "pause, stop" would enable pause but not
	    // stop; unknown names are ignored.
	    String[] buttonArr = buttonTitles.split(",");
	    for(int i=0;i<buttonArr.length;i++){
		    if (buttonArr[i].equals("play")){
		    	// Enabling play also sets isComplete, which ends the setTimer send loop after its
		    	// next run.
		    	isComplete = true;
		            playbutton.setBackgroundResource(R.drawable.playbuttoncustom);
		            playbutton.setEnabled(true);
		    }else if (buttonArr[i].equals("pause")){
		            pausebutton.setBackgroundResource(R.drawable.pausebuttoncustom);
		            pausebutton.setEnabled(true);
		    }else if (buttonArr[i].equals("stop")){
		            stopbutton.setBackgroundResource(R.drawable.stopbuttoncustom);
		            stopbutton.setEnabled(true);
		    }else if (buttonArr[i].equals("record")){
		            recbutton.setBackgroundResource(R.drawable.recbuttoncustom);
		            recbutton.setEnabled(true);
		    }else if (buttonArr[i].equals("delete")){
		            deletebutton.setBackgroundResource(R.drawable.deletebuttoncustom);
		            deletebutton.setEnabled(true);
		    }else if (buttonArr[i].equals("load")){
		            loadButton.setBackgroundResource(R.drawable.lbuttoncustom);
		            loadButton.setEnabled(true);
		    }else if (buttonArr[i].equals("store")){
		            storeButton.setBackgroundResource(R.drawable.sbuttoncustom);
		            storeButton.setEnabled(true);
		    }
	    }
	    
    }
    /**
     * Puts the command fields in their rest pose: hands -85, head, tilt and drive 0, and every LED
     * digit 9; the six LED on/off flags used by touchLed are left as they are.
     */
    private void resetCommandValues(){
        leftHandPosition = -85;
        rightHandPosition = -85;
        headPosition = 0;
        LEDLCommand = 999;
        LEDLCommand1 = 9;
        LEDLCommand2 = 9;
        LEDLCommand3 = 9;
        LEDRCommand = 999;
        LEDRCommand1 = 9;
        LEDRCommand2 = 9;
        LEDRCommand3 = 9;
        tiltPosition = 0;
        DRVLCommand = 0;
        DRVRCommand = 0;

    	// Each previous value is chosen to differ from its reset value (0 against -85 and 9, -1
    	// against 0), so the next frame carries every field.
    	leftHandPositionPrevious = 0;
    	rightHandPositionPrevious = 0;
    	headPositionPrevious = -1;
    	LEDLCommand1Previous = 0;
    	LEDLCommand2Previous = 0;
    	LEDLCommand3Previous = 0;
    	LEDRCommand1Previous = 0;
    	LEDRCommand2Previous = 0;
    	LEDRCommand3Previous = 0;
    	tiltPositionPrevious = -1;
    	DRVLCommandPrevious = -1;
    	DRVRCommandPrevious = -1;    	
    }
}
