/*
 * Records audio into the path taken from the launching intent's "filename" extra, plays it back,
 * and closes with OK or Cancel. onClick is the single dispatcher for all four buttons. The record
 * and play buttons toggle on whether recorder or player is null, and those null fields are the
 * only record of whether recording or playback is running. Play becomes usable only after a
 * recording has stopped, and OK only after the first recording. Closing stops both before the
 * intent goes back, so the recorder is stopped before the caller sees the result.
 */
package com.dalnevio.addons;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnevio.R;

import java.io.IOException;

/**
 * Records sound into the file named by the "filename" extra. OK hands the launching intent back
 * with RESULT_OK; Cancel hands it back with RESULT_CANCELED, so the caller deletes the file.
 */
public class AudioActivity extends Activity implements View.OnClickListener {

	protected String _path;
	protected Button _button;
	protected Button _play;
	protected Button _ok;
	protected Button _cancel;

	private MediaRecorder recorder;
	private MediaPlayer player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionnaire_layout);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.buttonLayout);
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentLayout);
		// OK and Cancel sit in their own horizontal row inside buttonLayout, while the record and
		// play buttons go into contentLayout above it.
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		rl.addView(buttons);

		_button = (Button)getLayoutInflater().inflate(R.layout.menu_buttons, rl, false);
		_button.setText(R.string.record_start);
		_button.setOnClickListener(this);
		ll.addView(_button);

		_play = (Button)getLayoutInflater().inflate(R.layout.menu_buttons, rl, false);
		_play.setText(R.string.play);
		_play.setOnClickListener(this);
		_play.setEnabled(false);
		ll.addView(_play);

		_ok = new Button(this);
		_ok.setOnClickListener(this);
		_ok.setText(R.string.ok);
		_ok.setEnabled(false);
		buttons.addView(_ok);

		_cancel = new Button(this);
		_cancel.setOnClickListener(this);
		_cancel.setText(R.string.cancel);
		buttons.addView(_cancel);

		// The extras are read with no null check, so this activity must be launched with an intent
		// that carries extras.
		_path = getIntent().getExtras().getString("filename");
	}

	@Override
	public void onClick(View v) {
		if (v == _button) {
			if (recorder == null)
				startRecording();
			else
				stopRecording();
		} else if (v == _play) {
			if (player == null)
				startPlaying();
			else
				stopPlaying();
		} else {
			// Both stop methods return at once when their field is null, so a close with nothing
			// running is harmless.
			stopRecording();
			stopPlaying();
			setResult(v == _ok ? RESULT_OK : RESULT_CANCELED, getIntent());
			finish();
		}
	}

	private void startRecording() {
		// Any playback is stopped first, so the player and recorder never run at the same time.
		stopPlaying();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(_path);
		try {
			recorder.prepare();
			recorder.start();
			_button.setText(R.string.record_stop);
			_play.setEnabled(false);
		} catch (IOException e) {
			Log.e("AudioActivity", "prepare() failed", e);
			recorder.release();
			recorder = null;
		}
	}

	private void stopRecording() {
		if (recorder == null)
			return;
		recorder.stop();
		recorder.release();
		recorder = null;
		_button.setText(R.string.record_start);
		_play.setEnabled(true);
		// OK is enabled here, once a recording has ended, and nothing in this class disables it
		// again.
		_ok.setEnabled(true);
	}

	private void startPlaying() {
		player = new MediaPlayer();
		try {
			player.setDataSource(_path);
			player.prepare();
			player.start();
			_play.setText(R.string.stop);
		} catch (IOException e) {
			Log.e("AudioActivity", "prepare() failed", e);
			player.release();
			player = null;
		}
	}

	private void stopPlaying() {
		if (player == null)
			return;
		player.release();
		player = null;
		_play.setText(R.string.play);
	}
}
