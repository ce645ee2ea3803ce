/*
 * A background service that samples device-wide network traffic once per second from TrafficStats
 * byte totals. It shows the speed either in a draggable floating overlay with download and upload
 * text, or as an ongoing foreground notification whose small icon and text show the received
 * speed. onCreate builds the overlay views and the notification builder and seeds the byte
 * baselines. mRunnable then reposts itself every second, and the "type_monitor" preference picks
 * its output. onStartCommand reads a "screen_state" extra to pause sampling, or to restart it and
 * attach or detach the overlay.
 */
package com.lansatra.netlight;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatra.netlight.util.PreferenceUtility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MyService extends Service implements View.OnTouchListener{
	public static final int TEXTSIZE_VERY_SMALL = 10;
	public static final int TEXTSIZE_SMALL = 12;
	public static final int TEXTSIZE_MEDIUM = 14;
	public static final int TEXTSIZE_LARGE = 16;
	private static final int MY_NOTIFICATION_ID = 1001;
	/**
	 * Byte display uses decimal units (1000, 1000000), while bit display converts bytes with 1/128
	 * (×8/1024) and kilobits with 1/1024.
	 */
	private static final int EXPECTED_SIZE_KILO = 1000;
	private static final int EXPECTED_SIZE_MEGA = 1000000;
	private static final double KILOBIT_TO_MEGABIT = 1d/1024;
	private static final double BYTE_TO_KILOBIT = 1d/128;
	/**
	 * 131072 bytes equals 1024 kilobits, the point where bit mode switches from Kb to Mb.
	 */
	private static final int EXPECTED_SIZE_MEGA_BYTES = 1024*128;
	private Notification notification;
	private TextView tvDownload,tvUpload;
	private WindowManager.LayoutParams params;
	private WindowManager windowManager;
	private LinearLayout ll;
	private BroadcastReceiver mReceiver;
	private Handler mHandler=new Handler();
	/**
	 * Last sampled totals; each tick subtracts them from the new total and replaces them, so each
	 * delta covers roughly one second.
	 */
	private long mStartRX=0;
	private long mStartTX=0;
	private int initialX;
	private int initialY;
	private float initialTouchX;
	private float initialTouchY;
	private ViewGroup.LayoutParams laparams;
	/**
	 * kiloResArray is indexed by whole KB (0..999); megaResArray by tenths of MB (0..1000), and
	 * lookups are clamped to its last index.
	 */
	private int[] kiloResArray=new int[EXPECTED_SIZE_KILO];
	private int[] megaResArray=new int[EXPECTED_SIZE_KILO+1];
	private NotificationCompat.Builder note;

	@Override
	public void onCreate() {
		super.onCreate();
		
		//prepare to register broadcast receiver to catch incoming event
		IntentFilter i=new IntentFilter("android.intent.action.SCREEN_ON");
		i.addAction("android.intent.action.SCREEN_OFF");
		mReceiver=new ScreenReceiver();
		registerReceiver(mReceiver, i);
		
		windowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
		//prepare layout parameter
		params=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.TYPE_PHONE,//cover the whole apps, but not over notification bar
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
								PixelFormat.TRANSLUCENT);
		params.gravity=Gravity.TOP|Gravity.CLIP_HORIZONTAL;
		// Restores the position that onTouch saves while the overlay is dragged.
		params.x=PreferenceUtility.getInstance().getPreferenceInteger(MyService.this,"last_pos_x");
		params.y=PreferenceUtility.getInstance().getPreferenceInteger(MyService.this,"last_pos_y");
		
		LayoutInflater li=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v=li.inflate(R.layout.linearlayout_meter, null);

		ll=(LinearLayout)v.findViewById(R.id.llmeter);
		
		ll.setHapticFeedbackEnabled(true);
		ll.setOnTouchListener(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		tvDownload=(TextView)v.findViewById(R.id.tv_download);
		// setParamText reads tvDownload's layout params, so tvDownload must be assigned first; the
		// same params object is then set on both text views.
		setParamText(R.dimen.width_text_very_small_meter);
		
		tvDownload.setLayoutParams(laparams);
		
		tvUpload=(TextView)v.findViewById(R.id.tv_upload);
		
		tvUpload.setLayoutParams(laparams);

		//Image ressource checking
		setResourceImageNotification();

		// One builder is kept and reused; each notification tick changes only its icon and text
		// before rebuilding.
		note = new NotificationCompat.Builder(this)
				.setContentTitle("Net");
		note.setOnlyAlertOnce(true);
		note.setOngoing(true);
		note.setWhen(System.currentTimeMillis());
		
		mStartRX=TrafficStats.getTotalRxBytes();
		mStartTX=TrafficStats.getTotalTxBytes();
		// When totals are unsupported, zeros are shown and no sampling is posted from here.
		if(mStartRX==TrafficStats.UNSUPPORTED||mStartTX==TrafficStats.UNSUPPORTED){
			tvDownload.setText("0 Kb/ s");
			tvUpload.setText("0 Kb/ s");
		}else{
			// The first delta is measured one second after the baselines above.
			mHandler.postDelayed(mRunnable, 1000);
		}
		
	}
	

	private final Runnable mRunnable=new Runnable() {
		
		@Override
		public void run() {
			String resultString;
			String unit=PreferenceUtility.getInstance().getPreferenceString(MyService.this,"unit");
			String state=PreferenceUtility.getInstance().getPreferenceString(MyService.this,"type_monitor");
			//set text download and upload
			if(state.equals("SCREEN")){
				long currentRx=TrafficStats.getTotalRxBytes();
				// For example, a total going from 5,000,000 to 5,250,000 gives 250,000 bytes for
				// this tick.
				long rxBytes=currentRx-mStartRX;
				mStartRX=currentRx;
				long currentTx=TrafficStats.getTotalTxBytes();
				long txBytes=currentTx-mStartTX;
				mStartTX=currentTx;
				resultString=calculate(rxBytes,unit);
				tvDownload.setText(resultString);
	
				resultString=calculate(txBytes,unit);
				tvUpload.setText(resultString);
			}else{
				// Notification mode tracks only received bytes; the transmit baseline is not
				// advanced here.
				long currentRx=TrafficStats.getTotalRxBytes();
				long rxBytes=currentRx-mStartRX;
				mStartRX=currentRx;
				speedNotif(rxBytes);
				notification=note.build();
				// Calling startForeground with the same id each tick replaces the shown
				// notification with the updated content.
				startForeground(MY_NOTIFICATION_ID, notification);
			}
			//repost after one second
			mHandler.postDelayed(mRunnable, 1000);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the tick first keeps it from touching views after the service ends.
		mHandler.removeCallbacks(mRunnable);
		if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"type_monitor").equals("SCREEN")){
			// The overlay is attached only in SCREEN mode, so it is removed only then.
			if(ll!=null)windowManager.removeView(ll);	
		}
		unregisterReceiver(mReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean screenOff=false;
		
		// if intent is coming from screen receiver
		if(intent!=null){
			// A null intent, such as a sticky restart, leaves screenOff false and is handled like
			// screen on.
			screenOff=intent.getBooleanExtra("screen_state", false); 
		}
		if(screenOff){
			// With the screen off, sampling pauses; baselines are reset when it comes back on.
			mHandler.removeCallbacks(mRunnable);
		}else{
			// Removing before posting keeps repeated start commands from stacking several
			// runnables, and fresh baselines stop the first delta from including traffic from the
			// paused period.
			mHandler.removeCallbacks(mRunnable);
			mStartRX=TrafficStats.getTotalRxBytes();
			mStartTX=TrafficStats.getTotalTxBytes();
			mHandler.postDelayed(mRunnable, 1000);
			if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"type_monitor").equals("SCREEN")){
				// Leaves foreground notification mode when switching to the overlay.
				if(notification!=null)stopForeground(true);
				// WindowManager throws if ll is already attached, for example on a second start
				// command; the catch then detaches it, rebuilds the whole view tree and attaches
				// the new one.
				try{
					windowManager.addView(ll, params);
				}catch(Exception e){

					windowManager.removeView(ll);
					LayoutInflater li=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					View v=li.inflate(R.layout.linearlayout_meter, null);

					ll=(LinearLayout)v.findViewById(R.id.llmeter);

					ll.setHapticFeedbackEnabled(true);
					ll.setOnTouchListener(this);
					ll.setOrientation(LinearLayout.HORIZONTAL);

					tvDownload=(TextView)v.findViewById(R.id.tv_download);

					setParamText(R.dimen.width_text_very_small_meter);

					tvDownload.setLayoutParams(laparams);

					tvUpload=(TextView)v.findViewById(R.id.tv_upload);

					tvUpload.setLayoutParams(laparams);
					windowManager.addView(ll, params);
				}
				// Styling is applied after each attach, so preference changes show on the next
				// start command.
				setThemes();
				setOrientation();
				setTextSize();
			}else{
				try{
					// Removal errors, such as the overlay not being attached, are ignored.
					if(ll!=null)windowManager.removeView(ll);
				}catch(Exception e){}
			}
		}
		return Service.START_STICKY;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Dragging works only when the "move" preference is on; otherwise false is returned and
		// the touch is not consumed.
		if(PreferenceUtility.getInstance().getPreferenceBoolean(MyService.this,"move")){
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// The window position and raw finger position are recorded at press. A move then
				// adds the finger offset: x 100, press at rawX 300, move to 350 gives x 150.
				initialX=params.x;
				initialY=params.y;
				initialTouchX=event.getRawX();
				initialTouchY=event.getRawY();
				return true;
			case MotionEvent.ACTION_MOVE:
				params.x=initialX+(int)(event.getRawX()-initialTouchX);
				params.y=initialY+(int)(event.getRawY()-initialTouchY);
				windowManager.updateViewLayout(ll, params);
				// The position is saved on every move event, not only on release.
				PreferenceUtility.getInstance().savePreferenceInteger(MyService.this,"last_pos_x", params.x);
				PreferenceUtility.getInstance().savePreferenceInteger(MyService.this,"last_pos_y", params.y);
				return true;
			case MotionEvent.ACTION_UP:
				return true;
			}	
		}
		return false;
	}
	/**
	 * Formats a one-second byte delta. In BIT mode, under 128 bytes gives "0 Kb/ s", 12,800 gives
	 * "100 Kb/ s" (truncated), and 262,144 gives "2.00 Mb/ s". In byte mode, 999 gives "0 KB/ s",
	 * 1,500 gives "1 KB/ s" by integer division, and 2,500,000 gives "2.5 MB/ s". String.format
	 * uses the default locale, so the decimal mark may differ.
	 */
	private String calculate(long result, String unit){
		String value="";
		//Bit
		if(unit.equals("BIT")){
			if(result<128)value="0 Kb/ s";
			else if(result<EXPECTED_SIZE_MEGA_BYTES)value=(long)(result*BYTE_TO_KILOBIT)+" Kb/ s";
			else{
				double val=result*BYTE_TO_KILOBIT*KILOBIT_TO_MEGABIT;
				value=String.format("%.2f", val)+" Mb/ s";
			}
		}else{
			//Byte
			if(result<EXPECTED_SIZE_KILO)value="0 KB/ s";
			else if(result<EXPECTED_SIZE_MEGA)value=result/EXPECTED_SIZE_KILO+" KB/ s";
			else value=String.format("%.1f",(double)result/EXPECTED_SIZE_MEGA)+" MB/ s";
		}
		return value;
	}
	
	/**
	 * Chooses the notification icon and text from received bytes. Below 1000 bytes both branches
	 * end on index 0. Below 1,000,000 the whole KB count indexes kiloResArray, so at most index
	 * 999.
	 */
	private void speedNotif(long result){
		if(result<EXPECTED_SIZE_KILO){
			note.setSmallIcon(kiloResArray[0]);
			note.setContentText("Speed: 0 KB/ s");
		}
		if(result<EXPECTED_SIZE_MEGA){
			int res=(int)(result/EXPECTED_SIZE_KILO);
			note.setSmallIcon(kiloResArray[res]);
			note.setContentText("Speed: "+res+" KB/ s");
		}else{
			// The one-decimal MB string has its decimal and grouping separators stripped, giving
			// tenths of MB as an integer. For example, 2,345,678 bytes gives "2.3", then 23;
			// 150,000,000 gives 1500, which is clamped to index 1000.
			double resultdouble=(double)result/EXPECTED_SIZE_MEGA;
			DecimalFormat decFor=new DecimalFormat("#,##0.0");
			String resultString=decFor.format(resultdouble);
			DecimalFormatSymbols symbols=decFor.getDecimalFormatSymbols();
			String resultString2=resultString.replace(String.valueOf(symbols.getDecimalSeparator()), "");
			resultString2=resultString2.replace(String.valueOf(symbols.getGroupingSeparator()), "");
			note.setSmallIcon(megaResArray[Math.min(Integer.valueOf(resultString2), megaResArray.length-1)]);
			note.setContentText("Speed: "+resultString+" MB/ s");
		}
	}
	
	/**
	 * Converts the width dimension from pixels to truncated dp and back to pixels, rounded. For
	 * example, 75 px at density 1.5 gives 50 dp, then 75.5, then 75. It edits tvDownload's own
	 * params object in place.
	 */
	private void setParamText(int resourceText){
		laparams=tvDownload.getLayoutParams();
		int dp=(int)(getResources().getDimension(resourceText)/getResources().getDisplayMetrics().density);
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		laparams.width=(int)(dp*metrics.density+0.5);
	}

	private void setOrientation(){
		// Any value other than "HORIZONTAL" gives a vertical layout.
		if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"orientation").equals("HORIZONTAL")){
			ll.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			ll.setOrientation(LinearLayout.VERTICAL);
		}
	}

	/**
	 * Each size sets a matching width and text size (sp); an unmatched value leaves both
	 * unchanged.
	 */
	private void setTextSize(){
		if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"textsize").equals("VERY_SMALL")){
			setParamText(R.dimen.width_text_very_small_meter);
			tvDownload.setLayoutParams(laparams);
			tvUpload.setLayoutParams(laparams);
			tvDownload.setTextSize(TEXTSIZE_VERY_SMALL);
			tvUpload.setTextSize(TEXTSIZE_VERY_SMALL);
		}else{
			if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"textsize").equals("SMALL")){
				setParamText(R.dimen.width_text_small_meter);
				tvDownload.setLayoutParams(laparams);
				tvUpload.setLayoutParams(laparams);
				tvDownload.setTextSize(TEXTSIZE_SMALL);
				tvUpload.setTextSize(TEXTSIZE_SMALL);
			}else{
				if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"textsize").equals("MEDIUM")){
					setParamText(R.dimen.width_text_medium_meter);
					tvDownload.setLayoutParams(laparams);
					tvUpload.setLayoutParams(laparams);
					tvDownload.setTextSize(TEXTSIZE_MEDIUM);
					tvUpload.setTextSize(TEXTSIZE_MEDIUM);
				}else{
					if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"textsize").equals("LARGE")){
						setParamText(R.dimen.width_text_large_meter);
						tvDownload.setLayoutParams(laparams);
						tvUpload.setLayoutParams(laparams);
						tvDownload.setTextSize(TEXTSIZE_LARGE);
						tvUpload.setTextSize(TEXTSIZE_LARGE);
					}
				}
			}
		}
	}

	private void setThemes(){

		if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"themes").equals("THEMES_WHITE")){
			ll.setBackgroundResource(R.drawable.shape_rounded_corner);
			tvDownload.setTextColor(getResources().getColor(R.color.red));
			tvUpload.setTextColor(getResources().getColor(R.color.green));
			// A zero radius with a transparent colour clears any shadow left by an earlier theme.
			tvDownload.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			tvUpload.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		}else{
			if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"themes").equals("THEMES_HOMEBREW")){
				ll.setBackgroundResource(R.drawable.shape_rounded_corner_homebrew);
				tvDownload.setTextColor(getResources().getColor(R.color.red_light));
				tvUpload.setTextColor(getResources().getColor(R.color.green_light));
				tvDownload.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
				tvUpload.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
			}else{
				// An unmatched theme value leaves the previous background and colours in place.
				if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"themes").equals("THEMES_TRANSPERENT")){
					ll.setBackgroundResource(R.drawable.shape_rounded_corner_trans);
					tvDownload.setTextColor(getResources().getColor(R.color.red));
					tvUpload.setTextColor(getResources().getColor(R.color.green));
					tvDownload.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
					tvUpload.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
				}else{
					if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"themes").equals("THEMES_REDSAND")){
						ll.setBackgroundResource(R.drawable.shape_rounded_corner_redsands);
						tvDownload.setTextColor(getResources().getColor(R.color.red_light));
						tvUpload.setTextColor(getResources().getColor(R.color.green_light));
						tvDownload.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
						tvUpload.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
					}else{
						if(PreferenceUtility.getInstance().getPreferenceString(MyService.this,"themes").equals("THEMES_OCEAN")){
							ll.setBackgroundResource(R.drawable.shape_rounded_corner_ocean);
							tvDownload.setTextColor(getResources().getColor(R.color.red));
							tvUpload.setTextColor(getResources().getColor(R.color.green));
							tvDownload.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
							tvUpload.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
						}
					}
				}
			}
		}
	}

	/**
	 * getIdentifier returns 0 when a drawable name is missing, so such slots hold 0. kiloResArray
	 * maps KB count i to "kbyte"+i.
	 */
	private void setResourceImageNotification(){
		for(int i=0;i<EXPECTED_SIZE_KILO;i++){
			kiloResArray[i]=getResources().getIdentifier("kbyte"+i, "drawable",getPackageName());
		}
		//megabyte icons are indexed in tenths of MB; from 10.0 on, ten entries share one icon
		for(int i=0;i<EXPECTED_SIZE_KILO+1;i++){
			// Every value up to 1.0 MB (index 0..10) shares "mbyte10".
			if(i<=10){
				megaResArray[i]=getResources().getIdentifier("mbyte"+10, "drawable",getPackageName());
			}else{
				if(i<100){
					megaResArray[i]=getResources().getIdentifier("mbyte"+i, "drawable",getPackageName());
				}else{
					if(i<EXPECTED_SIZE_KILO){
						// Fills ten slots with the name of the block's first index, so indices
						// 100..109 use "mbyte100". The i-- undoes the extra step, because the
						// outer loop also increments. The 90 blocks end exactly at 999, leaving
						// 1000 its own icon.
						int j=i;
						for(int k=0;k<10;k++){
							megaResArray[i]=getResources().getIdentifier("mbyte"+j, "drawable",getPackageName());
							i++;
						}
						i--;
					}else{
						megaResArray[i]=getResources().getIdentifier("mbyte"+i, "drawable",getPackageName());
					}
				}
			}
		}
	}
}
