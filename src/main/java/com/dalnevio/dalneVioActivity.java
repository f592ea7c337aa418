/*
 * Main menu activity and a static bridge to the native "quest" library, which loads when the class
 * initializes. onCreate copies the bundled data.sqlite into /dalneVio on external storage and
 * calls init on that directory. It then starts GPS updates into the static posLat/posLon, shows a
 * dialog, and builds either the SyncLayout login (when forNebu is true) or the menu buttons. Menu
 * clicks go through animatedStartActivity, which disables every button, plays the out-animation
 * and then launches the target, and onResume enables the buttons again. When a screen needs a
 * questionnaire but currentQuestionnaire is null, resumeTo records that screen and SelectActivity
 * opens first. onResume continues to the recorded screen once currentQuestionnaire is set.
 */
package com.dalnevio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalnevio.addons.ActivitySwitcher;
import com.dalnevio.addons.DeviceUuidFactory;
import com.dalnevio.structures.DatabaseOption;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.MediaBuffer;
import com.dalnevio.structures.Questionnaire;
import com.dalnevio.structures.RestorePoint;
import com.dalnevio.structures.Results;
import com.dalnevio.structures.Value;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class dalneVioActivity extends Activity implements View.OnClickListener {
	static {
	  // Runs in the static initializer, so the library is present before any native method below
	  // can be called.
	  System.loadLibrary("quest");
	}
	
	/**
	 * Several values repeat (1, 2, 3, 5, 6, 7, 8), so these codes form separate sets and a number
	 * alone does not tell which constant is meant.
	 */
	public static final int csBLOCK = 7;
	public static final int csDATABASE = 8;
	public static final int csDATETIME = 10;
	public static final int csEND = 99;
	public static final int csEXPRESSION = 3;
	public static final int csFORM = 2;
	public static final int csGROUP = 6;
	public static final int csLANGUAGE = 9;
	public static final int csMULTIPLE = 2;
	public static final int csMULTIPOPUP = 4;
	public static final int csNONE = 0;
	public static final int csNUMBER = 5;
	public static final int csOPEN = 6;
	public static final int csPOPUP = 3;
	public static final int csPOSTALCODE = 12;
	public static final int csSCALE = 13;
	public static final int csSINGLE = 1;
	public static final int csSKIP = 5;
	public static final int csSTART = 1;
	public static final int csTEXT = 7;
	public static final int csTIME = 8;
	public static final int csTREE = 11;
	public static final int csXPOINTSCALE = 14;
	
	private Button start;
	private Button select;
	private Button results;
	private Button send;
	private Button settings;
	private Button about;
	private Button exit;
	
	/**
	 * Holds the SyncLayout currently shown, whether it was built by createLogin or by createSync.
	 */
	private SyncLayout loginLayout;
	private LinearLayout contentLayout;
	
	/**
	 * Set from the forNebu boolean resource in onCreate and false until then. SettingsActivity
	 * reads it too.
	 */
	public static boolean forNebu = false;
	
	/**
	 * "-1000" is outside any valid latitude or longitude. It is the value before the first fix and
	 * after the GPS provider is disabled.
	 */
	public static String posLat = "-1000";
	public static String posLon = "-1000";
	
	public static String loadedId = "";
	
	/**
	 * True while only the login layout exists. onResume skips the button re-enabling then, because
	 * the button fields are still null.
	 */
	private boolean atLogin;
	
	/**
	 * 0 means nothing is pending. 1, 2 and 3 name QuestionnaireActivity, ResultsActivity and
	 * SendActivity, to be opened after SelectActivity returns with a questionnaire.
	 */
	private int resumeTo;
	
	// request code used when starting ResultsActivity
	static final int RESTORE_REQUEST = 1;
	
	public static String currentQuestionnaire = null;
	
	static DeviceUuidFactory deviceUuidFactory;
	
	/**
	 * Writes each fix into the static position strings as text and resets both strings when the
	 * provider is switched off.
	 */
	public class MyLocationListener implements LocationListener{

	    public void onLocationChanged(Location loc){
	        posLat = String.valueOf(loc.getLatitude());
	        posLon = String.valueOf(loc.getLongitude());
	    }

	    public void onProviderDisabled(String provider){
	    	posLat = "-1000";
	        posLon = "-1000";
	    }


	    public void onProviderEnabled(String provider){ }


	    public void onStatusChanged(String provider, int status, Bundle extras){ }

	}
	
	private LocationManager mlocManager;
	private LocationListener mlocListener;
	
	/**
	 * Start, Results and Send first check currentQuestionnaire and take the SelectActivity detour
	 * through resumeTo when it is null. Select, Settings and About open their screens directly.
	 */
	public void onClick(View v) {
		if (v.equals(start)) {
			if (currentQuestionnaire == null) {
				resumeTo = 1;
				animatedStartActivity("SelectActivity");
			}
			else
				animatedStartActivity("QuestionnaireActivity");
		}
		else if (v.equals(this.select)) {
			animatedStartActivity("SelectActivity");
		}
		else if (v.equals(this.results)) {
			if (currentQuestionnaire == null) {
				resumeTo = 2;
				animatedStartActivity("SelectActivity");
			}
			else			
				animatedStartActivity("ResultsActivity");
		}
		else if (v.equals(this.send)) {
			// When forNebu is true, Send runs synchronization in place and does not need a
			// selected questionnaire.
			if (forNebu)
				createSync();
			else {
				if (currentQuestionnaire == null) {
					resumeTo = 3;
					animatedStartActivity("SelectActivity");
				}
				else			
					animatedStartActivity("SendActivity");
			}
		}
		else if (v.equals(this.settings)) {
			animatedStartActivity("SettingsActivity");
		}
		else if (v.equals(this.about)) {
			animatedStartActivity("AboutActivity");
		}
	}
	
	/**
	 * The native entry points below are implemented in the quest library. onCreate calls init with
	 * the /dalneVio directory before any menu action can reach the others.
	 */
	public static native void init(String dir);
	
	public static native boolean installQuestionnaire(String path);
	
	public static native Questionnaire getQuestionnaire(String id);
	
	public static native boolean loadQuestionnaire(String path);
	
	public static native boolean updateQuestionnaireInfo(String path, String startDate, String endDate, String modificationDate, int state, int questionCount);
	
	public static native boolean removeQuestionnaire(String path);
	
	public static native ArrayList<Questionnaire> getQuestionnaires(String dir);
	
	public static native Form getForm(String formName);
	
	public static native boolean canSave();
	
	public static native boolean canBack();
	
	public static native void clearValue(String id);
	
	public static native int getBufferId();
	
	public static native void setValue(String id, String caption, String text, int number);
	
	public static native Value getValue(String id);
	
	public static native void setOrder(int number, boolean checked);
	
	public static native void setOrderPopup(int number, boolean checked, int label);
	
	public static native Results getResults();
	
	public static native void setRespondent(String dir, int respondent);
	
	public static native void breakInterview(String name);
	
	public static native DatabaseOption[] getDatabaseOptions(String query, String filter);
	
	public static native void startQuestionnaire(String interviewerId, String deviceId, String date, String lat, String lon, String time);
	
	public static native boolean onNext(String time, String route);
	
	public static native boolean onPrevious();
	
	public static native MediaBuffer[] getMediaBuffers(String dir);
	
	public static native void setValueSingleItem(String id, String caption, String text);
	
	public static native void addMedia(String mediaFile, String formName);
	
	public static native void updateMediaBuffer(String dir, int id);
	
	public static native void closeQuestionnaire();
	
	public static native int resolveIntFeature(String feature);
	
	public static native RestorePoint[] enumRestorePoints();
	
	public static native boolean removeRestorePoint(String id);
	
	public static native boolean restoreRestorePoint(String id);
	
	public static native int getRestoreFromCrashId();
	
	public static native void closeAllBuffers(String dir);
	
	public static native void closeBuffers();
	
	public static native int loadAllBuffers(String dir, String deviceId);
	
	public static native int loadBuffers(String deviceId);
	
	public static native boolean hasResults(String dir);
	
	public static native String getNextBuffer(boolean lastOk, String lastReply);
	
	public static native String getNoneOfTheseText();
	
	public static native String getNoneText();
	
	public static native String getOpenText();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Runs before init, so data.sqlite is in /dalneVio when the native side starts. It overwrites
		// any existing copy on every creation. An IOException is only printed and onCreate continues.
		copyAssets();
		
        // Read before createLogin or createMenu is chosen at the end of onCreate.
        forNebu = getResources().getBoolean(R.bool.forNebu);
        
        resumeTo = 0;
        
		// Kept in a static field so it outlives this instance.
		dalneVioActivity.deviceUuidFactory = new DeviceUuidFactory(this);
        
        init(Environment.getExternalStorageDirectory()+"/dalneVio");
        
        // Instance fields are null in a new activity, so this registers a listener on every
        // creation. A minimum time and distance of 0 request every update.
        if(mlocManager == null){
	        mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        mlocListener = new MyLocationListener();
	        mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        }
        
        setContentView(R.layout.center_layout);
        
        // The dialog is shown on every creation. show does not block, so the menu or login below
        // is built while the dialog is open.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
 
        alertDialog.setTitle(R.string.discon);
        alertDialog.setMessage(R.string.discontxt);
       
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.app")); 
                startActivity(intent);
            }
        });
        
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            }
        });

        alertDialog.show();
        
        contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        
        // 50 dip in pixels, truncated: 100 px at 2.0, 75 px at 1.5, 50 px at 1.0.
        int pixelsFromDip = (int) (50 * getApplicationContext().getResources().getDisplayMetrics().density);
        
        contentLayout.setPadding(0, pixelsFromDip, 0, 0);
        
        if (forNebu)
        	createLogin();
        else
        	createMenu();
    }
    
    /**
     * Removes everything from contentLayout, including the menu buttons. The callback rebuilds the
     * menu whether or not synchronization succeeded.
     */
    private void createSync () {
    	contentLayout.removeAllViews();
    	loginLayout = new SyncLayout(this, false);
    	loginLayout.finishListener = new SyncLayout.FinishListener() {
    		public void onFinished(boolean success) {
    			createMenu();
    		};
    	};
         
    	contentLayout.addView(loginLayout);
    }
    
    /**
     * On failure the layout is removed and a fresh SyncLayout is built, so the login repeats until
     * it succeeds.
     */
    private void createLogin () {
    	atLogin = true;
    	loginLayout = new SyncLayout(this);
	   	loginLayout.finishListener = new SyncLayout.FinishListener() {
			public void onFinished(boolean success) {
				if (success) {
					atLogin = false;
					createMenu();
				}
				else {
					if (loginLayout != null)
						contentLayout.removeView(loginLayout);
					createLogin();
				}
			};
		};
         
	   	contentLayout.addView(loginLayout);
    }
    
    private void createMenu () {
	   	atLogin = false;
	    // Only the SyncLayout is removed here. The sync path has already cleared the old buttons
	    // with removeAllViews.
	    if (loginLayout != null)
	    	contentLayout.removeView(loginLayout);
    	
        LayoutInflater li = getLayoutInflater();
        start = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
        start.setText(R.string.start);
        start.setOnClickListener(this);
        contentLayout.addView(start);
        
        li = getLayoutInflater();
        select = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
        select.setText(R.string.select);
        select.setOnClickListener(this);
        contentLayout.addView(select);
        
        li = getLayoutInflater();
        results = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
	   	
        results.setText(R.string.results);
	   	results.setOnClickListener(this);
	   	contentLayout.addView(results);
	   	
	   	li = getLayoutInflater();
	    send = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
	   	if (forNebu)
	   		send.setText(R.string.synchronize);
	   	else
	   		send.setText(R.string.send);
	   	send.setOnClickListener(this);
	   	contentLayout.addView(send);
	   	
	   	li = getLayoutInflater();
	    settings = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
	   	settings.setText(R.string.settings);
	   	settings.setOnClickListener(this);
	   	contentLayout.addView(settings);
	   	
	   	li = getLayoutInflater();
	    about = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
	    about.setText(R.string.about);
	    about.setOnClickListener(this);
	    contentLayout.addView(about);
	    
	    li = getLayoutInflater();
	    exit = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
	    exit.setText(R.string.exit);
	    // Exit has its own listener instead of onClick. Like Back, it closes the native
	    // questionnaire and clears currentQuestionnaire before finishing.
	    exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeQuestionnaire();
				currentQuestionnaire = null;
				finish();
			}
		});
	    
	    contentLayout.addView(exit);
    }
    
    @Override
    protected void onResume() {
    	// The in-animation is skipped when a pending resumeTo is about to launch another screen
    	// straight away.
    	if (resumeTo == 0 || currentQuestionnaire == null) {
	    	ActivitySwitcher.animationIn(findViewById(R.id.mainLayout), getWindowManager());
    	}
    	
        super.onResume();
        
        if (!atLogin) {
        	this.start.setEnabled(true);
	        this.select.setEnabled(true);
	        this.send.setEnabled(true);
	        this.results.setEnabled(true);
	        this.settings.setEnabled(true);
	        this.about.setEnabled(true);
	        this.exit.setEnabled(true);
        }
        
        // Trace: Start with no questionnaire sets resumeTo to 1 and opens SelectActivity.
        // Returning with a questionnaire set resets resumeTo to 0 and opens QuestionnaireActivity.
        if (resumeTo != 0 && currentQuestionnaire != null) {
	    	if (resumeTo == 1) {
	    		resumeTo = 0;
	    		animatedStartActivity("QuestionnaireActivity");
	    	}
	    	else if (resumeTo == 2) {
	    		resumeTo = 0;
	    		animatedStartActivity("ResultsActivity");
	    	}
	    	else if (resumeTo == 3) {
	    		resumeTo = 0;
	    		animatedStartActivity("SendActivity");
	    	}
	    	else
	    		resumeTo = 0;
        }
        else if (resumeTo != 0) {
        	resumeTo = 0;
        }
    }
    
    private void animatedStartActivity(final String name) {
        // Disabled buttons ignore taps while the animation runs, so a second launch cannot start.
        // onResume enables them again.
        this.start.setEnabled(false);
        this.select.setEnabled(false);
        this.results.setEnabled(false);
        this.send.setEnabled(false);
        this.settings.setEnabled(false);
        this.about.setEnabled(false);
        this.exit.setEnabled(false);
       
        final Intent intent = new Intent();
        // Only ResultsActivity is started for a result, under RESTORE_REQUEST, so onActivityResult
        // can pick up a restore id.
        final boolean isResult = name.equals("ResultsActivity");
        
        intent.setClassName(getApplicationContext().getPackageName(), "com.dalnevio."+name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        ActivitySwitcher.animationOut(findViewById(R.id.mainLayout), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			public void onAnimationFinished() {
				if (isResult)
					startActivityForResult(intent, RESTORE_REQUEST);
				else
					startActivity(intent);
			}
		});
   }
    
    public static String getDate() {
    	// Eight digits, year then month then day, in the default time zone. A new formatter is
    	// built on each call.
    	DateFormat df = new SimpleDateFormat("yyyyMMdd");
	    Calendar now = Calendar.getInstance();
	    return df.format(now.getTime());
    }
    
    public static String getTimeDate() {
    	// Same date digits, then 'T' and the 24-hour time with seconds.
    	DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
	    Calendar now = Calendar.getInstance();
	    return df.format(now.getTime());
    }
    
    public static String getTime() {
    	 // 24-hour time down to milliseconds, with every part separated by colons.
    	 DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
	     Calendar now = Calendar.getInstance();
	     return df.format(now.getTime());
    }
    
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        // The result of mkdirs is ignored. If the directory cannot be made, the FileOutputStream
        // constructor throws and the catch below handles it.
        new java.io.File(Environment.getExternalStorageDirectory()+"/dalneVio").mkdirs();

        // try-with-resources closes both streams, even when the copy fails partway.
        try (InputStream in = assetManager.open("data.sqlite");
            OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()+"/dalneVio/data.sqlite")) {
            copyFile(in, out);
            out.flush();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    private void copyFile(InputStream in, OutputStream out) throws IOException {
    	// Copies in 1024-byte chunks and writes only the count actually read. For example, a
    	// 2500-byte file goes as 1024, 1024 and 452 bytes, then read returns -1.
    	byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
    }
    
	public void onBackPressed() {
		// Back leaves the app from the menu, so the native questionnaire is closed and the
		// selection is cleared first.
		closeQuestionnaire();
		currentQuestionnaire = null;
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The GPS listener registered in onCreate goes with this activity.
		mlocManager.removeUpdates(mlocListener);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean hasPermanentMenuKey(Context context) {

	    // Below Honeycomb this returns true, from Ice Cream Sandwich on it asks ViewConfiguration,
	    // and the Honeycomb releases between return false.
	    final int sdk = android.os.Build.VERSION.SDK_INT;
	    if(sdk < Build.VERSION_CODES.HONEYCOMB) {
	         return true;
	    } else if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	         return ViewConfiguration.get(context).hasPermanentMenuKey();
	    } else {
	         return false;
	    }

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     // Any other result code or request is ignored. On a match, the restoreId extra from
     // ResultsActivity is passed straight to a new QuestionnaireActivity.
     if (resultCode == RESULT_OK && requestCode == RESTORE_REQUEST) {
    	 Log.i("dalneVioActivity", "found");
    	 
    	 // The buttons are disabled as in animatedStartActivity, but no out-animation plays here.
    	 // onResume enables them again on return.
    	 this.start.setEnabled(false);
	     this.select.setEnabled(false);
	     this.results.setEnabled(false);
	     this.send.setEnabled(false);
	     this.settings.setEnabled(false);
	     this.about.setEnabled(false);
	     this.exit.setEnabled(false);
	     
		 Intent intent = new Intent();
	        
	     intent.setClassName(getApplicationContext().getPackageName(), "com.dalnevio.QuestionnaireActivity");
	     intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	     
	     Log.e("dalneVioActivity", data.getStringExtra("restoreId"));
	     
	     intent.putExtra("restoreId", data.getStringExtra("restoreId"));
	     
	     startActivity(intent);
     }
    }
}
