/*
 * Runs one questionnaire interview page by page. onCreate restores an interview or starts a new
 * one through the static dalneVioActivity helpers, then createForm shows the current form in a
 * FormView with a Next button. doNext checks the page and lets dalneVioActivity.onNext choose
 * between a new page and finishing; the back key and the back menu item both go through
 * onPrevious. The options menu records media into a folder for the loaded interview, and
 * onActivityResult attaches or deletes the result; it also closes or saves the interview. Focus
 * and configuration changes push the container width into FormView and the static currentWidth.
 */
package com.dalnevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dalnevio.addons.ActivitySwitcher;
import com.dalnevio.addons.AudioActivity;
import com.dalnevio.addons.PhotoActivity;
import com.dalnevio.addons.TwoDScrollView;
import com.dalnevio.addons.VideoActivity;
import com.dalnevio.questions.QuestionView;
import com.dalnevio.structures.Form;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

public class QuestionnaireActivity extends Activity implements View.OnClickListener, QuestionView.ForwardListener {
	/**
	 * Holds the container width in pixels, written on window focus and after configuration
	 * changes, and stays 0 until the first of these.
	 */
	public static int currentWidth = 0;
	private LinearLayout contentLayout;
	private RelativeLayout container;
	/**
	 * Only one of the two scroll views is assigned, chosen by dalneVioActivity.forNebu, so every
	 * use must branch on that same flag.
	 */
	private ScrollView plainScrollView;
	private TwoDScrollView scrollView;
	/**
	 * Replaced on each page change: the old view is removed from contentLayout before createForm
	 * adds the new one.
	 */
	private FormView fv;
	private Button next;
	/**
	 * Kept so onActivityResult can tag recorded media with the form name of the page that was
	 * showing.
	 */
	private Form form;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionnaire_layout);

		// the container is used to know the layout width
		container = (RelativeLayout) findViewById(R.id.container);
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		// The same view id is cast to TwoDScrollView or ScrollView, so the layout's view must
		// match the flag or the cast throws ClassCastException.
		if(dalneVioActivity.forNebu){
			scrollView = (TwoDScrollView)findViewById(R.id.twoDScrollView1);
			scrollView.scrollTo(0, 0);
		}else{
			plainScrollView = (ScrollView)findViewById(R.id.twoDScrollView1);
			plainScrollView.scrollTo(0, 0);
		}

		// Only a value above zero opens the crash-restore dialog below.
		int id=dalneVioActivity.getRestoreFromCrashId();
		Bundle extras = getIntent().getExtras();
		// An explicit non-empty restoreId extra takes precedence over the crash restore point.
		if (extras!=null && !"".equals(extras.getString("restoreId", ""))) {	// if an restoreId was requested
			getIntent().getExtras().getString("filename");
			// If the restore fails, a fresh interview starts with the stored interviewer id
			// (default "999"), the device UUID, date, position and time.
			if (!dalneVioActivity.restoreRestorePoint(extras.getString("restoreId")))	// and it doesn't go
				// starts a new interview instead
				dalneVioActivity.startQuestionnaire(getSharedPreferences("dalneVio_settings",MODE_PRIVATE).getString("_interviewerId_","999"),dalneVioActivity.deviceUuidFactory.getDeviceUuid().toString(), dalneVioActivity.getDate(),dalneVioActivity.posLat,dalneVioActivity.posLon,dalneVioActivity.getTimeDate());
			
			createForm();
		}
		else if(id>0) { // asks the user if wants to restore a crashed questionnaire
			final int restoreId=id;	
			// In this branch createForm runs only once the user picks a button, so fv stays null
			// until then.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(R.string.do_restore)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int code) {
							if (!dalneVioActivity.restoreRestorePoint(String.valueOf(restoreId)))	// starts a new interview if the restore fails
								dalneVioActivity.startQuestionnaire(getSharedPreferences("dalneVio_settings",MODE_PRIVATE).getString("_interviewerId_","999"),dalneVioActivity.deviceUuidFactory.getDeviceUuid().toString(), dalneVioActivity.getDate(), dalneVioActivity.posLat,dalneVioActivity.posLon,dalneVioActivity.getTimeDate());
							createForm();
						}
					});
			alertBuilder.setNegativeButton(R.string.delete,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int code) {
							dalneVioActivity.removeRestorePoint(String.valueOf(restoreId));
							dalneVioActivity.startQuestionnaire(getSharedPreferences("dalneVio_settings",MODE_PRIVATE).getString("_interviewerId_","999"),dalneVioActivity.deviceUuidFactory.getDeviceUuid().toString(), dalneVioActivity.getDate(), dalneVioActivity.posLat,dalneVioActivity.posLon,dalneVioActivity.getTimeDate());
							createForm();
						}
					});
			alertBuilder.show();
		}else{ // normal case, starts a new interview
			dalneVioActivity.startQuestionnaire(getSharedPreferences("dalneVio_settings",MODE_PRIVATE).getString("_interviewerId_","999"),dalneVioActivity.deviceUuidFactory.getDeviceUuid().toString(), dalneVioActivity.getDate(), dalneVioActivity.posLat,dalneVioActivity.posLon,dalneVioActivity.getTimeDate());
			createForm();
		}
	}

	/**
	 * Reads the current form from dalneVioActivity, wraps it in a FormView and registers this
	 * activity as its forward listener so onComplete can advance automatically. It also inflates a
	 * Next button, and next then refers to that newest button, which onClick compares against.
	 */
	public void createForm() {
		form=dalneVioActivity.getForm("");
		fv = new FormView(this, form);
		fv.forwardListener = this;

		if(dalneVioActivity.forNebu){
			scrollView.scrollTo(0, 0);
		}else{	
			plainScrollView.scrollTo(0, 0);
		}

		contentLayout.addView(fv);

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);     
		// Inflated with attachToRoot false so the layout params come from buttonLayout while the
		// button is added explicitly below.
		next = (Button) getLayoutInflater().inflate(R.layout.menu_buttons,buttonLayout, false);
		next.setText(R.string.next);
		next.setOnClickListener(this);
		next.setEnabled(true);
		buttonLayout.addView(next);
	}

	@Override
	public void onBackPressed () {
		// The back key moves to the previous page rather than leaving the activity; when
		// onPrevious reports no earlier page nothing happens.
		onPrevious();
	}

	// Inflates the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	// gets called before the menu is shown
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The back item is shown only while a previous page exists, and the media item only when
		// forNebu is set.
		menu.findItem(R.id.item2).setVisible(dalneVioActivity.canBack());
		if(dalneVioActivity.forNebu==false)
			menu.findItem(R.id.item4).setVisible(false);
		return true;
	}

	@Override
	protected void onResume() {
		ActivitySwitcher.animationIn(findViewById(R.id.mainLayout),getWindowManager());
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		// Handle item selection
		if(i.getItemId()==R.id.item4){// create a record sound/video/image options
			// The item order here matches switch cases 0 (audio), 1 (photo) and 2 (video).
			final CharSequence[] mediaTypes = {getResources().getString(R.string.audio), getResources().getString(R.string.photo), getResources().getString(R.string.video)};    

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.create_media);
			builder.setItems(mediaTypes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// mkdir creates only the last path element, so the mediaData folder appears
					// only if the interview folder already exists.
					String mPath= Environment.getExternalStorageDirectory()+"/dalneVio/"+dalneVioActivity.loadedId+"/mediaData/";
					File f=new File(mPath);
					f.mkdir();
					Intent intent;

					// Probes numbered names from zero upward and stops at the first free one: with
					// 000.3gp and 001.3gp present, the loop yields 002.3gp.
					int i=0;
					File mediaFile;
					String filename;
					
					switch (item) {
					case 0:
						intent = new Intent(QuestionnaireActivity.this, AudioActivity.class);
						i=0;
						filename=mPath+intToString(i,3)+".3gp";
						mediaFile=new File(filename);
						while(mediaFile.exists()){// find a non existing name
							i=i+1;
							filename=mPath+intToString(i,3)+".3gp";
							mediaFile=new File(filename);
						}
						intent.putExtra("filename",filename);
						// The recorder activity receives the target filename, and its result
						// returns to onActivityResult under CREATE_MEDIA_REQUEST.
						startActivityForResult(intent, CREATE_MEDIA_REQUEST);					
						break;
					case 1:
						intent = new Intent(QuestionnaireActivity.this, PhotoActivity.class);
						i=0;
						filename=mPath+intToString(i,3)+".jpg";
						mediaFile=new File(filename);
						while(mediaFile.exists()){// find a non existing name
							i=i+1;
							filename=mPath+intToString(i,3)+".jpg";
							mediaFile=new File(filename);
						}
						intent.putExtra("filename",filename);
						startActivityForResult(intent, CREATE_MEDIA_REQUEST);		
						break;
					case 2:
						intent = new Intent(QuestionnaireActivity.this, VideoActivity.class);
						i=0;
						filename=mPath+intToString(i,3)+".mp4";
						mediaFile=new File(filename);
						while(mediaFile.exists()){// find a non existing name
							i=i+1;
							filename=mPath+intToString(i,3)+".mp4";
							mediaFile=new File(filename);
						}
						intent.putExtra("filename",filename);
						startActivityForResult(intent, CREATE_MEDIA_REQUEST);	
						break;
					}

				}
			});
			builder.show();
		}
		// OK breaks off the interview with an empty name and finishes, and Cancel leaves
		// everything as it is. Save appears only when canSave allows it and first asks for a name.
		if(i.getItemId()==R.id.item3){ // close button. will close the questionnaire, ask for saving if possible
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(
					R.string.do_close).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg,int code) {		
					dalneVioActivity.breakInterview("");
					doFinish();
				}
			});
			alertBuilder.setNegativeButton(R.string.cancel, null); // do nothing
			
			if(dalneVioActivity.canSave()) 
				alertBuilder.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {	
					public void onClick(DialogInterface dlg,int code) {
						AlertDialog.Builder builder = new AlertDialog.Builder(QuestionnaireActivity.this);
						builder.setTitle(R.string.save);
						final EditText input = new EditText(QuestionnaireActivity.this);
						input.setInputType(InputType.TYPE_CLASS_TEXT);
						builder.setView(input);
						
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String value = input.getText().toString();
								// An empty name is replaced by the localized untitled string
								// before saving.
								if(value.equals(""))
									value=getResources().getString(R.string.untitled);
								dalneVioActivity.breakInterview(value);
								doFinish();
							}	
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();	 // do nothing
							}
						});
						builder.show();
					}
				});

			alertBuilder.show();
		}
		else if(i.getItemId()==R.id.item2){ // back button
			onPrevious();
		}
		return true;
	}

	/**
	 * Finishes only after the out animation completes, so the view stays visible while it plays.
	 */
	private void animatedFinish() {
		ActivitySwitcher.animationOut(findViewById(R.id.mainLayout),getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				QuestionnaireActivity.this.finish();
			}
		});
	}

	public void onClick(View v) {// next button listener
		if (v.equals(next))
			doNext();
	}

	private void doNext() {
		// Disabling Next blocks double taps while the page is checked; it is re-enabled only when
		// the check fails, since on success the page and button are rebuilt or the activity
		// finishes.
		next.setEnabled(false);	
		if (fv.checkQuestions()) {

			// hides the soft keyboard
			InputMethodManager imm;
			// getCurrentFocus can be null when no view holds focus, and then there is no keyboard
			// to hide.
			if(getCurrentFocus()!=null){
				imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			// onNext receives a timestamp and the route picked on this page; false means there is
			// no further page, so the interview ends.
			if (!dalneVioActivity.onNext(dalneVioActivity.getTimeDate(), fv.getRoute())) {
				doFinish();
			} else {
				contentLayout.removeView(fv);
				createForm();
			}
		} else
			next.setEnabled(true);

	}

	public void onPrevious() {
		// A true result means the interview stepped back a page, which is rebuilt from the form
		// now current.
		if(dalneVioActivity.onPrevious()){
			contentLayout.removeView(fv);
			createForm();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new width is known only after the next layout pass. The listener removes itself
		// after its first call, so it runs once per change, using the method name that fits the
		// SDK level.
		final ViewTreeObserver observer= container.getViewTreeObserver(); 
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override 
			public void onGlobalLayout() {
				currentWidth = container.getWidth(); 				
				fv.setMinWidth(container.getWidth());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

	}

	@Override 
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);
		// The width is read directly here because the layout is already measured once the window
		// gains focus.
		currentWidth = container.getWidth(); 
		fv.setMinWidth(container.getWidth());
	} 

	void doFinish() {
		// With the online preference set, sending starts before the closing animation runs.
		if (getSharedPreferences("dalneVio_settings", MODE_PRIVATE).getBoolean("online", false)) // if the interviewer goes online..
			SendActivity.startSending(this,true); // starts sending
		animatedFinish();	
	}

	@Override
	public void onComplete(View view) {
		// Advances automatically only once the whole page is complete, and only for the page shown
		// while the interview is open: a timeout of a page left behind does nothing.
		if(view == fv && !isFinishing() && fv.isComplete())
			doNext();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CREATE_MEDIA_REQUEST) {
			// An accepted recording is attached only if its file really exists; any other result
			// deletes the file named in the returned data.
			if (resultCode == RESULT_OK) {
				String mediaFilename=data.getStringExtra("filename");
				if(mediaFilename!=null){
					File file=new File(mediaFilename);
					if(file.exists()){
						dalneVioActivity.addMedia(mediaFilename, form.formName);
					}
				}
			}else if(data!=null){// not accepted: deletes the recorded file
				String mediaFilename=data.getStringExtra("filename");
				if(mediaFilename!=null){
					File file=new File(mediaFilename);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Request code that marks results from the audio, photo and video recorders.
	 */
	static final int CREATE_MEDIA_REQUEST = 1;

	/**
	 * Builds a DecimalFormat pattern of digits zeros to pad with leading zeros: intToString(7,3)
	 * gives "007", while 1234 gives "1234" because the pattern sets only a minimum width.
	 */
	static String intToString(int num, int digits){
		char[] zeros = new char[digits];
		Arrays.fill(zeros,'0');
		DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
		return df.format(num);
	}
}
