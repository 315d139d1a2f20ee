/*
 * Builds a landscape screen in code and turns touches on it into text commands for a robot,
 * written over the shared BluetoothChatService. The screen holds a stretched background, eleven
 * blinking icons, and shuffle, back and stop buttons. Touching an icon sends a command carrying
 * that icon's view id, from 1 to 11. Shuffle sends a random id every five seconds until it is
 * switched off. Stop and back send a stop frame and then, 200 ms later, a reset frame. Blinking
 * and shuffling run as self-reposting Runnables on Handlers: onResume starts or resumes them and
 * onPause cancels them, so onCreate must fill blinkIcon before onResume starts the blink loop.
 */
package com.zenbelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class XmasDance extends Activity
{
    // Debugging
    private static final String TAG = "XmasDance";
    private static final boolean D = true;
    private final boolean CAN_MULTI_ICON_BLINK = true; 

	// Name of the connected device
	public String mConnectedDeviceName = null;

	// Local Bluetooth adapter
	public BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	public BluetoothChatService mChatService = null;
	// String buffer for outgoing messages
	public StringBuffer mOutStringBuffer;

	/**
	 * Carries the delayed reset frame. onPause does not clear this handler, so a reset posted by
	 * onBackPressed still runs after the activity leaves the screen.
	 */
	private Handler	messageDelayHandler = new Handler();
	private final int MESSAGE_DELAY_TIME_MS = 200;

	/**
	 * Drives shuffleRunnable. Its callbacks are removed when shuffle is switched off, when stop is
	 * pressed and in onPause.
	 */
	private Handler	shuffleHandler = new Handler();
	private final int SHUFFLE_RESEND_TIME_MS = 5000;
	
	private ImageView shuffleOnImage, shuffleOffImage, stopImage;

	/**
	 * Each entry holds the on and off drawables plus left, top, width and height in base units
	 * that onCreate scales. Index i becomes view id i+1, the number in the XMas command, so
	 * reordering entries changes which command an icon sends.
	 */
	private final BlinkingObjectInfo blinkIconInfo[] = {
		new BlinkingObjectInfo(R.drawable.xmasdance_snow5on, R.drawable.xmasdance_snow5off, 10, 30, 53, 53),
		new BlinkingObjectInfo(R.drawable.xmasdance_snow6on, R.drawable.xmasdance_snow6off, 60, 80, 55, 51),
		new BlinkingObjectInfo(R.drawable.xmasdance_snow1on, R.drawable.xmasdance_snow1off, 35, 180, 68, 66),
		new BlinkingObjectInfo(R.drawable.xmasdance_snow4on, R.drawable.xmasdance_snow4off, 130, 70, 58, 64),
		new BlinkingObjectInfo(R.drawable.xmasdance_snow3on, R.drawable.xmasdance_snow3off, 250, 25, 60, 60),
		new BlinkingObjectInfo(R.drawable.xmasdance_snow2on, R.drawable.xmasdance_snow2off, 310, 70, 69, 78),
		new BlinkingObjectInfo(R.drawable.xmasdance_snow1on, R.drawable.xmasdance_snow1off, 400, 20, 68, 66),
		new BlinkingObjectInfo(R.drawable.xmasdance_treestaron, R.drawable.xmasdance_treestaroff, 90, 5, 65, 65),
		new BlinkingObjectInfo(R.drawable.xmasdance_giftson, R.drawable.xmasdance_giftsoff, 310, 200, 63, 72),
		new BlinkingObjectInfo(R.drawable.xmasdance_giftson, R.drawable.xmasdance_giftsoff, 367, 225, 42, 48),
			// A special image object
			new BlinkingObjectInfo(R.drawable.xmasdance_berowithhaton, R.drawable.xmasdance_berowithhatoff,  180, 140, 111, 142)
	};
	/**
	 * Must equal blinkIconInfo.length. onCreate fills blinkIcon by the info array's length,
	 * initBlinking and blinkingRunnable walk this count, and shuffleRunnable picks ids from 1 up
	 * to this value.
	 */
	private final int BLINKING_ICON_TOTAL = 11;
	/**
	 * Ten ticks of 100 ms give one second before the set of blinking icons is picked again. The
	 * count is even, so a blinking icon flips an even number of times and ends each period in the
	 * state it started in.
	 */
	private final int BLINK_COUNT_VAL = 10;
	private final int BLINK_FLIP_TIME_MS = 100;

	/**
	 * Ticks left in the current blink period. At 0 the next run picks a new set.
	 */
	private int blinkCount = 0;
	private BlinkingObject blinkIcon[];

	/**
	 * blinkingRunnable checks this, so a run already queued when onPause clears it ends the chain
	 * instead of reposting.
	 */
	private boolean isActivityRunning;
	/**
	 * While true, icon touches are ignored and shuffleRunnable keeps reposting itself.
	 */
	private boolean	isShuffle = false;
	private boolean isStopInProgress;

	private Handler blinkingHandler = new Handler();

	/**
	 * The reset frame that stopAction posts after its stop frame. The format arguments are fixed
	 * literals, and the frame ends in CRLF.
	 */
	private Runnable resetBeroPosition = new Runnable() {
		public void run() {
			sendMessage(String.format("BERO1.0ACT,0,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,0,0\r\n",
					"STOP", "-90", "-90", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"));
		}
	};

	/**
	 * Pairs an on image and an off image at the same spot and shows exactly one of them. isIconOn
	 * records which one is showing.
	 */
	private class BlinkingObject
	{
		private ImageView onImage, offImage;
		private boolean isIconOn, isBlinking;

		public BlinkingObject(int onImgId, int offImgId, int iconId)
		{
			onImage = (ImageView) findViewById(onImgId);
			onImage.setVisibility(View.INVISIBLE);
			onImage.setId(iconId);
			onImage.setOnTouchListener(iconOnTouchListener);

			offImage = (ImageView) findViewById(offImgId);
			offImage.setVisibility(View.VISIBLE);
			offImage.setId(iconId);
			offImage.setOnTouchListener(iconOnTouchListener);

			isIconOn = false;
			isBlinking = false;
		}

		/**
		 * Both images get the same id, so a touch on whichever is visible reports the same icon
		 * number. The off image is shown first.
		 */
		public BlinkingObject(ImageView onImg, ImageView offImg, int iconId)
		{
			onImage = onImg;
			onImage.setVisibility(View.INVISIBLE);
			onImage.setId(iconId);
			onImage.setOnTouchListener(iconOnTouchListener);

			offImage = offImg;
			offImage.setVisibility(View.VISIBLE);
			offImage.setId(iconId);
			offImage.setOnTouchListener(iconOnTouchListener);

			isIconOn = false;
			isBlinking = false;
		}

		/**
		 * Switching blinking off forces the off image at once. Switching it on changes no
		 * visibility; the flips begin at the next updateBlinking.
		 */
		public void setBlinking(boolean isBlinking)
		{
			if (!isBlinking) {
				onImage.setVisibility(View.INVISIBLE);
				offImage.setVisibility(View.VISIBLE);
				isIconOn = false;
			}

			this.isBlinking = isBlinking;
		}

		/**
		 * Each call flips a blinking icon once. Icons that are not blinking are left as they are.
		 */
		public void updateBlinking()
		{
			if (isBlinking) {
				isIconOn = !isIconOn;
				if (isIconOn) {
					onImage.setVisibility(View.VISIBLE);
					offImage.setVisibility(View.INVISIBLE);
				} else {
					onImage.setVisibility(View.INVISIBLE);
					offImage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private class BlinkingObjectInfo
	{
		int onResId, offResId, left, top, width, height;
		public BlinkingObjectInfo(int onResId, int offResId, int left, int top, int width, int height)
		{
			this.onResId = onResId;
			this.offResId = offResId;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Acts on ACTION_UP only. Returning true also consumes ACTION_DOWN; returning false there
	 * would stop the view from receiving the rest of the gesture, including ACTION_UP.
	 */
	private View.OnTouchListener iconOnTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if(!isShuffle && !isStopInProgress) {
					sendXmasCommandToBero(v.getId());
				}
			}
			return true;
		}
	};

	/**
	 * Both shuffle images share this toggle. Turning shuffle on runs shuffleRunnable directly, so
	 * the first command goes out now and the next follows 5 s later.
	 */
	private View.OnTouchListener shuffleOnTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP) 
				if(!isStopInProgress) {
					isShuffle = !isShuffle;
					if(!isShuffle) {
						shuffleOnImage.setVisibility(View.INVISIBLE);
						shuffleOffImage.setVisibility(View.VISIBLE);
						stopAction();
						shuffleHandler.removeCallbacks(shuffleRunnable);
					} else {
						shuffleOnImage.setVisibility(View.VISIBLE);
						shuffleOffImage.setVisibility(View.INVISIBLE);
						shuffleRunnable.run();
					}
				}
			return true;
		}
	};

	private View.OnTouchListener backOnTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_UP) {
				onBackPressed();
			}
			return true;
		}
	};

	/**
	 * Not gated on isStopInProgress. It forces shuffle off whatever its state.
	 */
	private View.OnTouchListener stopOnTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP) {
					isShuffle = false;
					shuffleOnImage.setVisibility(View.INVISIBLE);
					shuffleOffImage.setVisibility(View.VISIBLE);
					stopAction();	
					shuffleHandler.removeCallbacks(shuffleRunnable);
			}
			return true;
		}
	};

	// Stop robot action and reset to initial position.
	private void stopAction()
	{
		// Clearing the flag makes a shuffleRunnable that is already queued do nothing when it
		// fires.
		isShuffle = false;
		sendMessage("BERO1.0CST");
		messageDelayHandler.postDelayed(resetBeroPosition, MESSAGE_DELAY_TIME_MS);
	}

	/**
	 * For example, view id 3 yields "BERO1.0CSV, 0,XMas3#\r\n".
	 */
	@SuppressLint("DefaultLocale")
	private void sendXmasCommandToBero(int motion)
	{
		String action = String.format("BERO1.0CSV, 0,XMas%d#\r\n", motion);
		sendMessage(action);
	}

	/********************************************************************************
	 * Util functions
	 ********************************************************************************/
	private ImageView insertNewImageView(ViewGroup parentGroup, int resId, int width, int height)
	{
		// The view gets a fixed pixel size and no placement rules, so it sits at the parent's
		// top-left corner.
		ImageView imgView = new ImageView(this);
		imgView.setImageResource(resId);

		RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(width, height);
		imgView.setLayoutParams(imgParam);

		parentGroup.addView(imgView);

		return imgView;
	}

	private BlinkingObject insertNewBlinkingObject(ViewGroup parentGroup, int onResId, int offResId, 
													int left, int top, int width, int height, int iconId)
	{
		// A full-size wrapper offset by top and left margins, so both images stack at (left, top)
		// inside it.
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParam.setMargins(left, top, 0, 0);
		layout.setLayoutParams(layoutParam);

		ImageView onImageView = insertNewImageView(layout, onResId, width, height);
		ImageView offImageView = insertNewImageView(layout, offResId, width, height);

		BlinkingObject bObject = new BlinkingObject(onImageView, offImageView, iconId);
		parentGroup.addView(layout);

		return bObject;
	}

	/*
	 ******************************************************************************
	 ******************************************************************************
	 * Initialization
	 ******************************************************************************
	 ******************************************************************************
	 */
	@Override
		public void onCreate(Bundle savedInstanceState)
		{
			try {

				super.onCreate(savedInstanceState);
				// The adapter, chat service, out buffer and device name come from the shared
				// GlobalData instance rather than being created here.
				GlobalData gData = GlobalData.getInstance(this);
				mBluetoothAdapter = gData.getBluetoothAdapter();
				mChatService = gData.getChatService();
				mOutStringBuffer = gData.getOutStringBuffer();
				mConnectedDeviceName = gData.getConnectedDeviceName();

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				// Calculating screen scale ratio
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// The base design is 852×480. scaleRatio takes the smaller axis ratio so sizes
				// stay proportional; for example, 1280×720 gives 1.502 and 1.5, so scaleRatio is
				// 1.5.
				float widthRatio = dm.widthPixels / 852.0f;
				float heightRatio = dm.heightPixels / 480.0f;
				float scaleRatio;
				if (widthRatio > heightRatio) scaleRatio = heightRatio;
				else scaleRatio = widthRatio;

				/*
				 ******************************************************************************
				 * Create UI
				 ******************************************************************************
				 */
				// Create new relative layout
				RelativeLayout baseLayout = new RelativeLayout(this);
				RelativeLayout.LayoutParams baseLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				baseLayout.setLayoutParams(baseLayoutParam);

				// ****************************************
				// Background image
				ImageView bg = insertNewImageView(baseLayout, R.drawable.xmasdance_bg, dm.widthPixels , dm.heightPixels);
				// FIT_XY stretches the background to the full screen and ignores its aspect ratio.
				bg.setScaleType(ImageView.ScaleType.FIT_XY);

				// * Blinking object
				blinkIcon = new BlinkingObject[BLINKING_ICON_TOTAL];

				// Positions scale per axis and sizes by scaleRatio. On 1280×720 the first icon
				// gets left 10×1.502×1.75≈26, top 30×1.5×1.57≈70 and width 53×1.5×1.75≈139.
				for (int i = 0; i < blinkIconInfo.length; i++) {
					blinkIcon[i] = insertNewBlinkingObject(
							baseLayout, blinkIconInfo[i].onResId, blinkIconInfo[i].offResId, 
							(int)(blinkIconInfo[i].left * widthRatio * 1.75), (int)(blinkIconInfo[i].top * heightRatio * 1.57), 
							(int)(blinkIconInfo[i].width * scaleRatio * 1.75), (int)(blinkIconInfo[i].height * scaleRatio * 1.75),
							i + 1);
				}

				// ****************************************
				// Shuffle button
				// on
				RelativeLayout.LayoutParams shuffleImgParam = new RelativeLayout.LayoutParams((int)(112 * scaleRatio), (int)(112 * scaleRatio));
				// Both shuffle images share this params object, so they occupy the same
				// bottom-left square and only visibility decides which one shows.
				shuffleImgParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				shuffleOnImage = new ImageView(this);     
				shuffleOnImage.setOnTouchListener(shuffleOnTouchListener);
				shuffleOnImage.setVisibility(View.INVISIBLE);
				shuffleOnImage.setImageResource(R.drawable.xmasdance_shuffleon);    
				shuffleOnImage.setLayoutParams(shuffleImgParam);  
				baseLayout.addView(shuffleOnImage);  
				// off
				shuffleOffImage = new ImageView(this);     
				shuffleOffImage.setImageResource(R.drawable.xmasdance_shuffleoff);    
				shuffleOffImage.setOnTouchListener(shuffleOnTouchListener);
				shuffleOffImage.setVisibility(View.VISIBLE);                
				shuffleOffImage.setLayoutParams(shuffleImgParam);  
				baseLayout.addView(shuffleOffImage);  
				isShuffle = false;

				// ****************************************
				// Back button
				ImageView backImage = insertNewImageView(baseLayout, R.drawable.xmasdance_back, 
						(int)(34 * scaleRatio), (int)(66 * scaleRatio));
				backImage.setOnTouchListener(backOnTouchListener);

				// ****************************************
				// Stop button
				RelativeLayout.LayoutParams stopImgParam = new RelativeLayout.LayoutParams((int)(112 * scaleRatio), (int)(112 * scaleRatio));
				stopImgParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				stopImgParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Local variable, so the touch listener is the only thing tied to this view after
				// setup.
				ImageView stopImage = new ImageView(this);     
				stopImage.setOnTouchListener(stopOnTouchListener);
				stopImage.setImageResource(R.drawable.xmasdance_stop);    
				stopImage.setLayoutParams(stopImgParam);  
				baseLayout.addView(stopImage);  
				isStopInProgress = false;

				// Children draw in the order they were added, so the buttons sit above the icons
				// and the icons above the background.
				setContentView(baseLayout);
			} catch (Exception e) {
			}
		}

	@Override
		public void onStart() {
			super.onStart();
			if (D) Log.e(TAG, "++ ON START ++");
		}

	@Override
		public synchronized void onResume() {
			super.onResume();
			isActivityRunning = true;
			initBlinking();
			// Shuffle goes on where onPause left it.
			if (isShuffle) {
				// Shuffle resumes after the 5 s delay rather than sending a command at once.
				shuffleHandler.postDelayed(shuffleRunnable, SHUFFLE_RESEND_TIME_MS);
			}
		}

	@Override
		public synchronized void onPause() {
			super.onPause();
			if (D) Log.e(TAG, "- ON PAUSE -");
			isActivityRunning = false;
			// Removing the callbacks empties the queue, and the cleared isActivityRunning flag
			// stops any run already under way from reposting.
			blinkingHandler.removeCallbacks(blinkingRunnable);
			shuffleHandler.removeCallbacks(shuffleRunnable);
		}

	@Override
		public void onStop() {
			super.onStop();
			if (D) Log.e(TAG, "-- ON STOP --");
		}

	@Override
		public void onDestroy() {
			super.onDestroy();
			if (D) Log.e(TAG, "--- ON DESTROY ---");
		}

	@Override
		public void onBackPressed()
		{
			// stop the action running first
			stopAction();
			// The stop frame is sent before the activity finishes, and the reset frame follows 200
			// ms later through messageDelayHandler.
			super.onBackPressed();
		}

    private void initBlinking()
    {
    	// Every icon is forced to its off image, so each resume starts from a known state.
    	for (int i = 0; i < BLINKING_ICON_TOTAL; i++) {
			blinkIcon[i].setBlinking(false);
    	}
    	// With blinkCount at 0, the run below picks a new blinking set immediately and starts the
    	// 100 ms chain.
    	blinkCount = 0;
    	blinkingRunnable.run();
    }

    private Runnable blinkingRunnable = new Runnable() {
    	public void run() {       
    		if (isActivityRunning) {

    			if (blinkCount == 0) {
    				blinkCount = BLINK_COUNT_VAL;

    				for (int i = 0; i < BLINKING_ICON_TOTAL; i++) {
    					// 11 in 70 chance for each icon to blink
    					// The bound is (BLINKING_ICON_TOTAL - 1) * 7 = 70 for 11 icons, so
    					// changing the icon count also changes each icon's odds, not just the
    					// number of icons.
    					boolean isBlinking = Math.random() * ((BLINKING_ICON_TOTAL - 1) * 7) < 11;
    					
						blinkIcon[i].setBlinking(isBlinking);
    				}
    			}
    			
				// Runs on every tick, including a picking tick, so newly chosen icons flip on in
				// the same run.
				for (int i = 0; i < BLINKING_ICON_TOTAL; i++) {
					blinkIcon[i].updateBlinking();
				}
				
				blinkCount--;
    			
    			// Reposting only inside the isActivityRunning check lets a paused activity end the
    			// chain on its next tick.
    			blinkingHandler.postDelayed(this, BLINK_FLIP_TIME_MS);
    		}
    	}
    };

    private Runnable shuffleRunnable = new Runnable() {
    	public void run() {       
    		if (isShuffle) {
    			// Math.random() lies in [0,1), so the expression lies in [1,12) and casts to an id
    			// from 1 to 11, matching the icon ids.
    			sendXmasCommandToBero((int)(Math.random()*BLINKING_ICON_TOTAL +1));
    			shuffleHandler.postDelayed(this, SHUFFLE_RESEND_TIME_MS);
    		}
    	}
    };

	// Send a message.
	private void sendMessage(String message)
	{
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			// Messages are dropped silently while not connected; nothing is queued for later.
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			// The bytes come from String.getBytes with the platform default charset.
			mChatService.write(send);
			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}
}
