/*
 * Builds the settings menu at runtime inside the shared center layout. It holds a client-name
 * button, an online/offline toggle, a questionnaires entry that appears only when forNebu is
 * false, and a close button in the bottom bar. Every click goes through onClick, which matches the
 * clicked view against the stored widget fields. Preferences are written with commit only when the
 * user confirms a non-empty name or flips the toggle. Close and Back both play the
 * ActivitySwitcher out-animation and finish only in its callback, and onResume plays the
 * in-animation.
 */
package com.dalnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnevio.addons.ActivitySwitcher;

/**
 * Settings screen. It stores "clientname" and "online" in the "dalneVio_settings" preferences.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {
	/**
	 * Scrolling column from center_layout that gets the title, the name button, the toggle and the
	 * questionnaires button. Close goes to buttonLayout instead.
	 */
	private LinearLayout contentLayout;
	private Button clientname;
	private ToggleButton online;
	private Button questionnaires;
	private Button close;
	/**
	 * Opened once in onCreate and reused by both click handlers that write to it.
	 */
	private SharedPreferences settings;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.center_layout);
        
        this.contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        
        ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
        // The 50 here is raw pixels and is not scaled by screen density.
        sv.setPadding(0, 0, 0, 50);
        
        if (!dalneVioActivity.forNebu) {
        	TextView tv = new TextView(this);
        	
        	tv.setText(R.string.settings);
        	
            tv.setTextAppearance(this, R.style.TitleStyle);
            // The gap below the title equals its text size in pixels. For example, 24 px text
            // leaves a 24 px gap.
            tv.setPadding(0, 0, 0, (int)tv.getTextSize());
            
            contentLayout.addView(tv);
        }
        
	   	settings = getSharedPreferences("dalneVio_settings", MODE_PRIVATE);
	   	
	   	LayoutInflater li = getLayoutInflater();
	    // attachToRoot is false, so the parent only supplies layout params, and the button is
	    // added explicitly on the next lines.
	    clientname = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
	   	clientname.setText(R.string.set_clientname);
	   	clientname.setOnClickListener(this);
	   	contentLayout.addView(clientname);
	   
	   	li = getLayoutInflater();
	   	online = (ToggleButton)li.inflate(R.layout.menu_togglebutton, contentLayout, false);
	   	online.setTextOn(getResources().getString(R.string.online));
	   	online.setTextOff(getResources().getString(R.string.offline));
	   	// Starts from the saved "online" value and shows offline when nothing has been saved yet.
	   	online.setChecked(settings.getBoolean("online", false));
	   	online.setOnClickListener(this);
	   	contentLayout.addView(online);
	   
	   	// When forNebu is true, questionnaires stays null, and no view in onClick can match it.
	   	if (!dalneVioActivity.forNebu) {
		   	li = getLayoutInflater();
		    questionnaires = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
		   	questionnaires.setText(R.string.questionnaires);
		   	questionnaires.setOnClickListener(this);
		   	contentLayout.addView(questionnaires);
	   	}
	   	
	   	RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.buttonLayout);
	   		   	
	   	li = getLayoutInflater();
	    close = (Button)li.inflate(R.layout.menu_buttons, contentLayout, false);
	    close.setText(R.string.close);
	    close.setOnClickListener(this);
	    buttonLayout.addView(close);
	}
	
	public void onBackPressed() {
		animatedFinish();
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to this screen, including coming back from ManageActivity, before
		// super.onResume.
		ActivitySwitcher.animationIn(findViewById(R.id.mainLayout), getWindowManager());     
    	
    	super.onResume();
	}
	
	/**
	 * Opens com.dalnevio.<name> without finishing this screen, so Back returns here. The system
	 * transition is turned off because ActivitySwitcher has already animated the view out.
	 */
	private void animatedStartActivity(final String name) {
        final Intent intent = new Intent();
        intent.setClassName(getApplicationContext().getPackageName(), "com.dalnevio."+name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ActivitySwitcher.animationOut(findViewById(R.id.mainLayout), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			public void onAnimationFinished() {
				startActivity(intent);
			}
		});
   }
	
	private void animatedFinish() {		
        ActivitySwitcher.animationOut(findViewById(R.id.mainLayout), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			public void onAnimationFinished() {
				finish();
			}
		});
   }
   	
	public void onClick(View v) {
		// Each branch compares the clicked view with a field set in onCreate.
		if (v.equals(close))
			animatedFinish();
		else if (v.equals(clientname)) {
			// In the forNebu build the client name is locked while results exist under /dalneVio on
			// external storage. Only a notice is shown, and nothing is changed.
			if (dalneVioActivity.forNebu && dalneVioActivity.hasResults(Environment.getExternalStorageDirectory()+"/dalneVio")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
			   
				alert.setTitle(R.string.results_not_empty);
			   
				// Ok only dismisses the notice.
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			   
				alert.show();
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				 
			    alert.setTitle(R.string.set_clientname);
			    
			    final EditText input = new EditText(this);
			    
			    // Adds the no-suggestions flag and the filter variation to the EditText's default
			    // input type.
			    input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
			    
			    // The saved name appears only as a hint, so the field starts empty. "xxxxxx" is
			    // shown when no name has been saved.
			    input.setHint(settings.getString("clientname", "xxxxxx"));
			    
			    alert.setView(input);
			 
			    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		// An empty entry keeps the old name, but a blank of spaces would still be
			    		// saved. commit writes synchronously before the dialog closes.
			    		if (!input.getText().toString().equals("")) {
			    			SharedPreferences.Editor editor = settings.edit();
			    			
			    			editor.putString("clientname", input.getText().toString());
			    			
			    			editor.commit();
			    		}
			    	}
			    });
			 
			    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		// Canceled.
			    	}
			    });
			 
			    alert.show();
			}
		}
		else if (v.equals(online)) {
			SharedPreferences.Editor editor = settings.edit();
			
			// The toggle has already flipped by the time its click listener runs, so isChecked
			// gives the new state.
			editor.putBoolean("online", online.isChecked());
			
			editor.commit();
		}
		else if (v.equals(questionnaires)) {
			// This screen is not finished, so Back from ManageActivity returns to the settings.
			animatedStartActivity("ManageActivity");
		}
	}
}
