/*
 * Shows a screen with a take-video button and a cancel button, asks the system recorder to save a
 * clip to a file path given by the launching intent, and tells the caller when recording
 * succeeded. onCreate stores the "filename" extra in _path before any click, and
 * startCameraActivity builds the output URI from it. When the recorder returns, a cancel closes
 * the screen without a result, and success sets RESULT_OK with the original intent before closing.
 */
package com.dalnevio.addons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnevio.R;

import java.io.File;

public class VideoActivity extends Activity implements View.OnClickListener {

	protected static final String VIDEO_TAKEN = "video_taken";
	
	protected String _path;
	protected Button _button;
	protected Button _cancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.questionnaire_layout);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.buttonLayout);
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentLayout);
        LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		rl.addView(buttons);
        
        // The layout is inflated against rl for its parameters only, then added to ll.
        _button = (Button)getLayoutInflater().inflate(R.layout.menu_buttons, rl, false);
        _button.setText(R.string.take_video);
		_button.setOnClickListener(new ButtonClickHandler());
        _button.setEnabled(true);
		ll.addView(_button);
        
        _cancel = new Button(this);
		_cancel.setOnClickListener(this);
		_cancel.setText(R.string.cancel);
		buttons.addView(_cancel);
        
		// Throws if the launching intent has no extras at all.
		_path = getIntent().getExtras().getString("filename");
	}

	public class ButtonClickHandler implements View.OnClickListener 
	{
		public void onClick( View view ){
			Log.i("MakeMachine", "ButtonClickHandler.onClick()" );
			startCameraActivity();
		}
	}
	
	protected void startCameraActivity()
	{
		Log.i("MakeMachine", "startCameraActivity()" );
		
		File file = new File(_path);
		Uri outputFileUri = Uri.fromFile(file);
		
		// The recorder saves the clip to the file named in EXTRA_OUTPUT, so the data intent is
		// never needed.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri );
			startActivityForResult( intent, 0 );
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.i("MakeMachine", "resultCode: " + resultCode);

		// The request code is not checked because only request 0 is ever started. Any other code leaves this screen open.
		switch( resultCode )
		{
			case RESULT_CANCELED:
				Log.i( "MakeMachine", "User cancelled" );
				finish();
				break;

			case RESULT_OK:
				onVideoTaken();
				break;
		}
	}

	protected void onVideoTaken(){
		// Sending back getIntent() gives the caller its own extras again, so it can find the
		// recorded file.
		setResult(RESULT_OK, getIntent());
		finish();
	}
	@Override
	public void onClick(View v) {
		// The video button is served by ButtonClickHandler, so only the cancel button reaches this
		// check.
		if (v == _cancel){
			finish();
		}
	}

}
