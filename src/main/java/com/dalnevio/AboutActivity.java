package com.dalnevio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnevio.addons.ActivitySwitcher;

public class AboutActivity extends Activity implements View.OnClickListener {
	private LinearLayout contentLayout;
	
	private Button close;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		((ScrollView) findViewById(R.id.scrollView1)).setPadding(0, 0, 0, 50);

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		TextView tv = new TextView(this);
		tv.setText(R.string.about);
		tv.setTextAppearance(this,R.style.TitleStyle);
		// Bottom padding equal to the title's text size leaves about one line of space under it.
		tv.setPadding(0, 0, 0, (int) tv.getTextSize());
		contentLayout.addView(tv);
		
		tv = new TextView(this);
		tv.setTextSize(20);
		tv.setTextColor(0xff1180ae);

		String appVersion = getString(R.string.app_name);
		try {
			// If the package lookup fails, the label shows only the app name without a version.
			appVersion = appVersion + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tv.setText(appVersion);

		contentLayout.addView(tv);
		
		tv = new TextView(this);
		tv.setTextSize(14);
		tv.setTextColor(0xff1180ae);

		tv.setText(R.string.app_copyright);

		contentLayout.addView(tv);
		
		tv = new TextView(this);
		
		String serversText = "Servers: \nhttp://";

		SharedPreferences sp = this.getSharedPreferences("dalneVio_settings",
				MODE_PRIVATE);
		String clientname = sp.getString("clientname", "xxxxxx");
		serversText += clientname;
		if (clientname.contains(".")) {
			serversText += "\nhttp://main.survey-server.example";
		} else {
			serversText += ".survey-server.example";
		}
		
		serversText +="\n\nDiviceId:\n"+ dalneVioActivity.deviceUuidFactory.getDeviceUuid();
		
		tv.setText(serversText);
		contentLayout.addView(tv);

		
		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
		// contentLayout is passed only to supply layout params, since attachToRoot is false. The
		// button is then added to buttonLayout.
		close = (Button) getLayoutInflater().inflate(
				R.layout.menu_buttons, contentLayout, false);
		close.setText(R.string.close);
		close.setOnClickListener(this);
		buttonLayout.addView(close);

	}



	@Override
	public void onClick(View v) {
		animatedFinish();
	}

	@Override
	public void onBackPressed() {
		animatedFinish();
	}

	@Override
	protected void onResume() {
		// The entry animation starts before super.onResume, on the root view.
		ActivitySwitcher.animationIn(findViewById(R.id.mainLayout),
				getWindowManager());
		super.onResume();
	}

	private void animatedFinish() {
		// finish() waits for the animation listener, so the screen stays visible until the exit
		// animation has run.
		ActivitySwitcher.animationOut(findViewById(R.id.mainLayout),
				getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {
						finish();
					}
				});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}
