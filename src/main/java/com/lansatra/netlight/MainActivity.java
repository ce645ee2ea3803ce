/*
 * Settings screen for a network monitor. Each toggle and radio group is restored from saved
 * preferences, and each user change is written back under a string key. Where monitoring is
 * switched on, most changes are pushed to MyService by sending it a start request, and the on/off
 * toggle starts or stops MyService directly. The choice between the SCREEN and BAR monitor types
 * enables or disables the other setting groups. Radio listeners are attached only after the saved
 * choices are restored, so restoring does not itself trigger saves or service starts.
 */
package com.lansatra.netlight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.lansatra.netlight.util.PreferenceUtility;
import com.google.analytics.tracking.android.EasyTracker;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "MainActivity";
	/**
	 * There is one radio group per stored string setting; each is looked up in onCreate before its
	 * initial* method runs, since those methods call check on it.
	 */
	private RadioGroup rgTypeMonitor;
	private RadioGroup rgOrientation;
	private RadioGroup rgUnit;
	private RadioGroup rgTextsize;
	private RadioGroup rgThemes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fabric with Answers and Crashlytics is started before the layout is set, so reporting is
		// active for the rest of onCreate.
		Fabric.with(this, new Answers(), new Crashlytics());
		setContentView(R.layout.activity_main);
		ToggleButton tgNetworkON = (ToggleButton) findViewById(R.id.tbNetworkOnOff);
		// The listener is attached before the saved state is applied, so setChecked below runs
		// onCheckedChanged whenever it changes the button's state, which saves "monitor" again and
		// starts or stops MyService to match.
		tgNetworkON.setOnCheckedChangeListener(this);
		if (PreferenceUtility.getInstance().getPreferenceBoolean(MainActivity.this, "monitor")) {
			tgNetworkON.setChecked(true);
		} else {
			tgNetworkON.setChecked(false);
		}
		rgTypeMonitor = (RadioGroup) findViewById(R.id.rgTypeMonitor);
		// Checks the saved type and, through setLayoutMonitorType, enables or disables the
		// dependent groups; it must follow the rgTypeMonitor lookup.
		initialTypeMonitorLayout();
		ToggleButton tgDynamicPos = (ToggleButton) findViewById(R.id.tbDynamicPos);
		// The dynamic-position toggle is restored before its listener is attached further down, so
		// restoring does not re-save "move".
		if (PreferenceUtility.getInstance().getPreferenceBoolean(MainActivity.this, "move")) {
			tgDynamicPos.setChecked(true);
		}
		rgOrientation = (RadioGroup) findViewById(R.id.rgOrientation);
		initialTextOrientationLayout();
		rgUnit = (RadioGroup) findViewById(R.id.rgUnit);
		initialUnitNetLayout();
		rgTextsize = (RadioGroup) findViewById(R.id.rgTextSize);
		initialTextSizeLayout();
		rgThemes = (RadioGroup) findViewById(R.id.rgThemes);
		initialThemesLayout();
		// All remaining listeners are attached only here, after every initial* call, so the
		// check() calls made while restoring do not reach onCheckedChanged.
		tgDynamicPos.setOnCheckedChangeListener(this);
		rgTypeMonitor.setOnCheckedChangeListener(this);
		rgOrientation.setOnCheckedChangeListener(this);
		rgUnit.setOnCheckedChangeListener(this);
		rgTextsize.setOnCheckedChangeListener(this);
		rgThemes.setOnCheckedChangeListener(this);
		// First run only: stores a random UUID and the flag that stops this block from running
		// again. Listeners are attached by now, so the default states below go through
		// onCheckedChanged: turning the network toggle on saves "monitor" true and starts
		// MyService, and turning the position toggle off saves "move" false, each only if the call
		// changes the button's state.
		if(!PreferenceUtility.getInstance().getPreferenceBoolean(MainActivity.this, "SP_KEY_NOT_FIRSTTIME")){
			String id =UUID.randomUUID().toString();
			PreferenceUtility.getInstance().savePreferenceBoolean(MainActivity.this, "SP_KEY_NOT_FIRSTTIME",true);
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "SP_KEY_UUID", id);
			
			// default value
			tgNetworkON.setChecked(true);
			tgDynamicPos.setChecked(false);
		}
		
		// Show version
		TextView version = (TextView) findViewById(R.id.tv_version);
		version.setText("v1.2.3 (9)");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

	    // Analytics start and stop calls are paired across onStart and onStop so each visible
	    // period of the activity is reported.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is only logged; nothing else is done with it.
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
	}
	/**
	 * Shared by both toggle buttons, with the view id picking which preference is written. Turning
	 * the network toggle on saves "monitor" true and starts MyService; turning it off saves false
	 * and stops the service. The position toggle only saves "move".
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (isChecked) {
			if (id == R.id.tbNetworkOnOff) {
				PreferenceUtility.getInstance().savePreferenceBoolean(MainActivity.this, "monitor", true);
				Intent i = new Intent(this, MyService.class);
				startService(i);
			}
			if (id == R.id.tbDynamicPos) {
				PreferenceUtility.getInstance().savePreferenceBoolean(MainActivity.this, "move", true);
			}
		} else {
			if (id == R.id.tbNetworkOnOff) {
				PreferenceUtility.getInstance().savePreferenceBoolean(MainActivity.this, "monitor", false);
				Intent i = new Intent(this, MyService.class);
				stopService(i);
			}
			if (id == R.id.tbDynamicPos) {
				PreferenceUtility.getInstance().savePreferenceBoolean(MainActivity.this, "move", false);
			}
		}
	}
	/**
	 * Shared by all five radio groups and dispatched on checkedId alone, so every radio button id
	 * must be distinct across groups. Each case saves its group's key with a fixed string that the
	 * initial* methods read back. "monitor" is read once up front; when it is true, startService
	 * sends the already running service a fresh start request rather than creating a second
	 * instance.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean isNetOn = PreferenceUtility.getInstance().getPreferenceBoolean(MainActivity.this, "monitor");
		Intent i;
		switch (checkedId) {
		case R.id.radioBar:
			// Changing the monitor type also re-evaluates which setting groups are enabled.
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "type_monitor","BAR");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			setLayoutMonitorType();
			break;
		case R.id.radioTopScreen:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "type_monitor","SCREEN");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			setLayoutMonitorType();
			break;
		case R.id.radioHorizontal:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "orientation","HORIZONTAL");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			break;
		case R.id.radioVertical:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "orientation","VERTICAL");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			break;
		// Unit changes only save the preference; no start request is sent to MyService here.
		case R.id.radioKbs:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "unit","BIT");
			break;
		case R.id.radioKBs:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "unit","BYTE");
			break;
		case R.id.radioTextVerySmall:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "textsize","VERY_SMALL");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}		
			break;
		case R.id.radioTextSmall:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "textsize","SMALL");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
		case R.id.radioTextMedium:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "textsize","MEDIUM");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
		case R.id.radioTextLarge:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "textsize","LARGE");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
			//Themes
		case R.id.radioThemeWhite:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "themes","THEMES_WHITE");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
		case R.id.radioThemeHomeBrew:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "themes","THEMES_HOMEBREW");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
		case R.id.radioThemeTransparent:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "themes","THEMES_TRANSPERENT");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
		case R.id.radioThemeRedSand:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "themes","THEMES_REDSAND");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
		case R.id.radioThemeBlueOcean:
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "themes","THEMES_OCEAN");
			if (isNetOn) {
				i = new Intent(this, MyService.class);
				startService(i);
			}
			
			break;
		}

	}

	/**
	 * All initial* methods follow this pattern: a null saved value means no choice yet, so the
	 * default button is checked and the default string saved. A known string checks its button,
	 * and any other string leaves the group as the layout set it.
	 */
	private void initialTypeMonitorLayout() {
		if (PreferenceUtility.getInstance().getPreferenceString(MainActivity.this, "type_monitor") == null) {
			rgTypeMonitor.check(R.id.radioTopScreen);
			PreferenceUtility.getInstance().savePreference(MainActivity.this, "type_monitor", "SCREEN");
		} else if (PreferenceUtility.getInstance().getPreferenceString(MainActivity.this, "type_monitor").equals("SCREEN")) {
			rgTypeMonitor.check(R.id.radioTopScreen);
		} else if (PreferenceUtility.getInstance().getPreferenceString(MainActivity.this, "type_monitor").equals("BAR")) {
			rgTypeMonitor.check(R.id.radioBar);
		}
		// This runs after the null case has saved SCREEN, so setLayoutMonitorType finds a value
		// even when no type was stored. Example: on first launch SCREEN is saved and every setting
		// group is enabled.
		setLayoutMonitorType();
	}

	private void initialTextOrientationLayout() {
		if (PreferenceUtility.getInstance().getPreferenceString(this,"orientation") == null) {
			rgOrientation.check(R.id.radioHorizontal);
			PreferenceUtility.getInstance().savePreference(MainActivity.this,"orientation","HORIZONTAL");
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"orientation").equals("HORIZONTAL")) {
			rgOrientation.check(R.id.radioHorizontal);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"orientation").equals("VERTICAL")) {
			rgOrientation.check(R.id.radioVertical);
		}
	}

	private void initialUnitNetLayout() {
		if (PreferenceUtility.getInstance().getPreferenceString(this,"unit") == null) {
			rgUnit.check(R.id.radioKbs);
			PreferenceUtility.getInstance().savePreference(MainActivity.this,"unit", "BIT");
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"unit").equals("BIT")) {
			rgUnit.check(R.id.radioKbs);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"unit").equals("BYTE")) {
			rgUnit.check(R.id.radioKBs);
		}
	}

	/**
	 * The default text size is VERY_SMALL; four saved strings map to four buttons.
	 */
	private void initialTextSizeLayout() {
		if (PreferenceUtility.getInstance().getPreferenceString(this,"textsize") == null) {
			rgTextsize.check(R.id.radioTextVerySmall);
			PreferenceUtility.getInstance().savePreference(MainActivity.this,"textsize", "VERY_SMALL");
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"textsize").equals("VERY_SMALL")) {
			rgTextsize.check(R.id.radioTextVerySmall);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"textsize").equals("SMALL")) {
			rgTextsize.check(R.id.radioTextSmall);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"textsize").equals("MEDIUM")) {
			rgTextsize.check(R.id.radioTextMedium);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"textsize").equals("LARGE")) {
			rgTextsize.check(R.id.radioTextLarge);
		}
	}

	/**
	 * The default theme is THEMES_WHITE; the strings matched here are the same ones
	 * onCheckedChanged writes, including THEMES_TRANSPERENT and THEMES_OCEAN.
	 */
	private void initialThemesLayout() {
		if (PreferenceUtility.getInstance().getPreferenceString(this,"themes") == null) {
			rgThemes.check(R.id.radioThemeWhite);
			PreferenceUtility.getInstance().savePreference(MainActivity.this,"themes", "THEMES_WHITE");
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"themes").equals("THEMES_WHITE")) {
			rgThemes.check(R.id.radioThemeWhite);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"themes").equals("THEMES_OCEAN")) {
			rgThemes.check(R.id.radioThemeBlueOcean);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"themes").equals("THEMES_TRANSPERENT")) {
			rgThemes.check(R.id.radioThemeTransparent);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"themes").equals("THEMES_REDSAND")) {
			rgThemes.check(R.id.radioThemeRedSand);
		} else if (PreferenceUtility.getInstance().getPreferenceString(this,"themes").equals("THEMES_HOMEBREW")) {
			rgThemes.check(R.id.radioThemeHomeBrew);
		} 
	}

	/**
	 * Enables every control inside the dynamic-position, unit, orientation, text size and theme
	 * groups when the saved type is SCREEN, and disables them for any other value such as BAR. It
	 * reads the saved preference rather than the radio group, so callers must save the type first,
	 * as both callers do.
	 */
	private void setLayoutMonitorType() {
		LinearLayout llDynamicPos = (LinearLayout) findViewById(R.id.llgroupDynamicPos);
		LinearLayout llUnitMonitor = (LinearLayout) findViewById(R.id.llgroupUnit);
		LinearLayout llOrientation = (LinearLayout) findViewById(R.id.llgrouporientation);
		LinearLayout llTextSize = (LinearLayout) findViewById(R.id.llgroupTextSize);
		LinearLayout llThemes = (LinearLayout) findViewById(R.id.llgroupThemes);
				
		if (PreferenceUtility.getInstance().getPreferenceString(MainActivity.this, "type_monitor").equals("SCREEN")) {
			disableEnableControls(true, llDynamicPos);
			disableEnableControls(true, llUnitMonitor);
			disableEnableControls(true, llOrientation);
			disableEnableControls(true, llTextSize);
			disableEnableControls(true, llThemes);
		} else {
			disableEnableControls(false, llDynamicPos);
			disableEnableControls(false, llUnitMonitor);
			disableEnableControls(false, llOrientation);
			disableEnableControls(false, llTextSize);
			disableEnableControls(false, llThemes);
		}
	}

	/**
	 * Walks vg depth first: nested ViewGroups are recursed into and only leaf views have
	 * setEnabled called, so the containers themselves keep their state. Example: a group holding a
	 * label and a RadioGroup with two buttons disables the label and both buttons.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			if (child instanceof ViewGroup) {
				disableEnableControls(enable, (ViewGroup) child);
			} else {
				child.setEnabled(enable);
			}
		}
	}
}
