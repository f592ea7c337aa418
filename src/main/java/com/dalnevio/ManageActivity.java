/*
 * Lets the user unlock a list of remote questionnaires with a password and download a chosen one
 * to external storage. Outside forNebu mode it can also fetch a newer application package. The OK
 * button calls checkPass, whose CheckPassword task validates the password. On success,
 * passwordCorrect fetches and parses the list in the background, and addList replaces the password
 * form with a single-choice list. The download button passes the checked entry to
 * getRemoteQuestionnaire, which runs DownloadFile. quests, mProgressDialog and isLoading are
 * shared by these tasks and the UI thread.
 */
package com.dalnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.addons.ActivitySwitcher;
import com.dalnevio.addons.QuestionnaireAdapter;
import com.dalnevio.structures.Questionnaire;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Activity with the questionnaire management, enables user to download questionnaire from online server
 */
public class ManageActivity extends Activity implements View.OnClickListener
{
	private ListView questList	= null;
	private ProgressDialog mProgressDialog;
	private String downloadUrl;
	/**
	 * Filled by parseQuestionnaires on a background thread and read by the adapter and the
	 * download click; positions in the list view map one to one onto this list.
	 */
	private ArrayList<Questionnaire> quests = null;
	private LinearLayout contentLayout;
	private EditText passEditText;
	private Button ok, cancel, download, close;
	/**
	 * Guards checkPass so only one validation runs at a time; it is cleared on every failure path
	 * but stays true after a correct password, so later OK presses start nothing.
	 */
	private boolean isLoading = false;
	/**
	 * The version from the update server and the installed package version are both written by
	 * update's background task and compared there.
	 */
	private int newVersionCode;
	private int currentVersionCode;

	/**
	 * Creates the activity
	 * @param savedInstanceState Saved creation state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getSharedPreferences("dalneVio_settings", MODE_PRIVATE);
		// The stored preference wins in both modes; the forNebu branch only changes the fallback
		// used when no download_url has been saved.
		downloadUrl = settings.getString("download_url", "http://questionnaires.example");
		if(dalneVioActivity.forNebu)
			downloadUrl = settings.getString("download_url", "http://interviews.example");
		
		setContentView(R.layout.main_layout);
		contentLayout = (LinearLayout)findViewById(R.id.contentLayout);		
		TextView title = new TextView(this);
		title.setText(R.string.questionnaires);
		title.setTextAppearance(this, R.style.TitleStyle);
		// Bottom padding of one text height separates the title from the next view; the caption
		// below uses the same spacing.
		title.setPadding(0, 0, 0, (int) title.getTextSize());
		contentLayout.addView(title);
		
		TextView caption = new TextView(this);
		caption.setText(R.string.password);
		caption.setTextAppearance(this, R.style.CaptionStyle);
		caption.setPadding(0, 0, 0, (int) caption.getTextSize());
		contentLayout.addView(caption);
		
		passEditText = new EditText(this);
		// The transformation method masks the typed characters, and no suggestions are offered for
		// the password.
		passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		passEditText.setTransformationMethod(new PasswordTransformationMethod());
		contentLayout.addView(passEditText);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(ok);
		
		cancel = new Button(this);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(this);
		layout.addView(cancel);
		
		contentLayout.addView(layout);
	}


	/**
	 * Downloads questionnaire from remote server
	 * @param name Name of the remote questionnaire
	 * @param code dalneVio code of the remote questionnaire
	 */
	private void getRemoteQuestionnaire(String name, String code)
	{
		String path = downloadUrl;
		// The password is percent-encoded as a path segment, so password "a b" gives base +
		// "/manager/get/a%20b/" + name; with an empty password the path already ends in '/',
		// giving base + "/manager/get/" + name.
		path+= "/manager/get/" + Uri.encode(passEditText.getText().toString());
		if(path.charAt(path.length() - 1) != '/')
			path += "/";
		path += name;

		// The dialog is created before the task starts because DownloadFile sets its maximum and
		// progress and dismisses it through this field.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(this.getString(R.string.downloading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();

		DownloadFile downloadFile = new DownloadFile();
		// These arrive in doInBackground as sUrl[0..2]: the full address, the file name on disk
		// and the code compared with the loaded questionnaire.
		downloadFile.execute(path, name, code);	
	}

	/**
	 * Parses questionnaire list and creates a questionnaires array
	 * @param list Questionnairs list
	 * @return Array of questionnaires
	 */
	private ArrayList<Questionnaire> parseQuestionnaires(String[] list)
	{
		// Replaces the field as well as returning the list, so the caller's assignment and this
		// one hold the same object.
		quests = new ArrayList<Questionnaire>();
     	for (String line : list) 
     	{
     		// an empty reply is an empty list
     		if(line.length() == 0)
     			continue;
     		// Each line needs at least five '|'-separated fields with an integer fifth, so
     		// "a|b|c|d|3" becomes Questionnaire("c", "b", "d", "a", 3); fewer fields, a
     		// non-numeric fifth or a null list throw, and passwordCorrect turns that into the
     		// no-connection dialog.
     		String[] info = line.split("\\|");
     		quests.add(new Questionnaire(info[2], info[1], info[3], info[0], Integer.valueOf(info[4])));
     	}
     	return quests;
	}


	/**
	 * Returns the questionnaire list lines, as sent separated by \r\n
	 * @return Array with the questionnaire list, or null on failure
	 */
	private String[] getRemoteList()
	{
		String[] listLines = null;
		try
		{
			HttpClient httpclient = new DefaultHttpClient();

			String listPage = downloadUrl;
			// forNebu mode replaces the query-string form with the password as a path segment
			// under /manager/update/.
			listPage += "/manager/sync?pass=" + Uri.encode(passEditText.getText().toString());
			if(dalneVioActivity.forNebu)
				listPage = downloadUrl + "/manager/update/" + Uri.encode(passEditText.getText().toString());
			HttpPost httppost = new HttpPost(listPage);
			HttpResponse response = httpclient.execute(httppost);
			if (response != null)
			{
				// The body is read fully as UTF-8 before splitting; any non-null response is used
				// whatever its status code.
				InputStream is =  response.getEntity().getContent(); 
				String answer = convertStreamToString(is);
				is.close();
				
				Log.e("ManageActivity", answer);
				// Lines must be separated by CR LF; a body using bare LF comes back as a single
				// line.
				listLines = answer.split("\r\n");
			}
		} 
		catch (Exception e) 
		{
			// the caller runs in the background and tells the user on the UI thread
			e.printStackTrace();
		}
		
		return listLines;
	}


	@Override
	public void onBackPressed() 
	{
		// Back goes through the exit animation and finishes only when it completes.
		animatedFinish();
	}
	
	@Override
	protected void onResume()
	{
		// The entry animation on the root mainLayout view starts before super.onResume.
		ActivitySwitcher.animationIn(findViewById(R.id.mainLayout), getWindowManager());
		super.onResume();
	}
	
	
	/**
	 * Animates views exiting the screen
	 */
	private void animatedFinish()
	{
		// finish is deferred to the listener so the views finish animating out first.
		ActivitySwitcher.animationOut(findViewById(R.id.mainLayout), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener(){
			@Override
			public void onAnimationFinished() 
			{
				finish();	
			}});
	}
	
	
	/**
	 * Handles clicks of buttons in the screen
	 * @param v View
	 */
	@Override
	public void onClick(View v) 
	{
		// Buttons are matched against the fields; close and download stay null until addList
		// creates them, so before then only ok and cancel can match.
		if(v.equals(ok))
		{
			checkPass(passEditText.getText().toString());
		}
		else if(v.equals(cancel))
		{
			animatedFinish();
		}
		else if(v.equals(close))
		{
			animatedFinish();
		}
		else if(v.equals(download))
		{
			// The download button is enabled only while a row is checked, so the position is valid
			// here and indexes quests directly.
			getRemoteQuestionnaire(quests.get(questList.getCheckedItemPosition()).fileName, quests.get(questList.getCheckedItemPosition()).code);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	private void update()
	{
		// Runs in the background alongside the list fetch; only a larger remote version code
		// triggers performUpdate.
		Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show();
		 new AsyncTask<Void, Integer, Boolean>()
	     {
			@Override
			protected Boolean doInBackground(Void... params)
			{	
				try
				{
					// Reset so a null response compares 0 against the installed code instead of a
					// result from an earlier call.
					newVersionCode = 0;
					HttpClient httpclient = new DefaultHttpClient();

					String listPage = "http://www.survey-panel.example/version.php";
					
					HttpPost httppost = new HttpPost(listPage);
					HttpResponse response = httpclient.execute(httppost);
					if (response != null)
					{
						InputStream is =  response.getEntity().getContent(); 
						// The body must be a bare integer: "12" against an installed versionCode
						// of 11 returns true, while any extra text throws NumberFormatException
						// and the task returns false.
						newVersionCode = Integer.parseInt(convertStreamToString(is));
						currentVersionCode = getApplicationContext().getPackageManager().getPackageInfo("com.dalnevio", 0 ).versionCode;
						
						is.close();
					}					
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return false;
				}
				return newVersionCode > currentVersionCode;
			}

			@Override
          	protected void onPostExecute(Boolean result)
          	{
				// false also covers failures; the user is told nothing in either case.
				if(result)
				{
					performUpdate();
				}
          	}
	     }.execute((Void)null);
	}
	
	/**
	 * Reads the whole stream into memory as UTF-8 in 1024-char chunks through an 8 KB buffered
	 * reader, and closes the stream even when reading throws; a null stream yields an empty
	 * string.
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
		String result = "";
		if (is != null)
		{
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try
			{
				final int bufferMax = 1024 * 8;
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), bufferMax);
				int n;
				while ((n = reader.read(buffer)) != -1)
					writer.write(buffer, 0, n);
			}
			finally
			{
				is.close();
			}
			result = writer.toString();
		}

		return result;
	}

	public void performUpdate() 
	{
		String fileName = "dalneVio.apk";
		
		// The file name is sent as the get parameter of the version endpoint; DownloadUpdateFile
		// then verifies the package and offers it for install.
		String path = "http://www.survey-panel.example/version.php?get=";
		path += fileName;

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(this.getString(R.string.downloading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();

		DownloadUpdateFile downloadFile = new DownloadUpdateFile();
		downloadFile.execute(path, fileName);
}

	/**
	 * Checks that a downloaded package is this application signed with the same certificates as the installed one
	 * @param apk Downloaded package file
	 * @return true if package name and signatures match the installed application
	 */
	private boolean isSignedLikeInstalled(File apk)
	{
		try
		{
			PackageManager pm = getPackageManager();
			// Package name and signatures are read straight from the downloaded file; null means
			// the file could not be parsed as a package.
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || !"com.dalnevio".equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo("com.dalnevio", PackageManager.GET_SIGNATURES);
			// An archive without signatures fails; otherwise its signature array must equal the
			// installed one element by element, in order.
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// The installed package could not be found by name, which is treated as a mismatch.
			return false;
		}
	}
	
	private void passwordCorrect()
	{
		// The update check runs concurrently with the list fetch below and is skipped in forNebu
		// mode.
		if(!dalneVioActivity.forNebu)
			update();
		
		new AsyncTask<Void, Integer, Boolean>()
		{	
			@Override
			protected Boolean doInBackground(Void... params)
			{	
				try
				{
					// A null list from getRemoteList or a malformed line throws inside
					// parseQuestionnaires and lands in this catch, so every failure shows the same
					// dialog.
					quests = parseQuestionnaires(getRemoteList());
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
           	protected void onPostExecute(Boolean result)
           	{
				if(result) addList();
				else
				{
					// OK may be pressed again
					isLoading = false;
					AlertDialog.Builder dialog = new AlertDialog.Builder(ManageActivity.this);
					dialog.setMessage("No connection");
					dialog.setPositiveButton(R.string.ok, null);
			  		dialog.show();
				}
           	}
		}.execute((Void)null);
	}


	/**
	 * Adds list of online questionnaires on screen
	 */
	private void addList()
	{

		LinearLayout listLayout = (LinearLayout)findViewById(R.id.listLayout);
		// Removes the title, password field and OK/Cancel row; the list and its buttons go into
		// listLayout, a separate container.
		contentLayout.removeAllViews();
		questList = new ListView(this);
		// Weight 1 lets the list take the space left above the button row.
		questList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		questList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		questList.setAdapter(new QuestionnaireAdapter(this, R.layout.questionnaire_item,quests));
		questList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// In single choice mode a tap checks the row, so download becomes enabled as soon
				// as any row is tapped.
				download.setEnabled(questList.getCheckedItemPosition() != ListView.INVALID_POSITION);
			}
		});
	
		questList.setBackgroundColor(this.getResources().getColor(android.R.color.white));
		questList.setCacheColorHint(this.getResources().getColor(R.color.BACKGROUND_COLOR));
		listLayout.addView(questList);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		download = new Button(this);
		download.setText(R.string.download);
		download.setOnClickListener(this);
		// Stays disabled until a row is checked, which keeps onClick from reading
		// INVALID_POSITION.
		download.setEnabled(false);
		layout.addView(download);
		
		close = new Button(this);
		close.setText(R.string.close);
		close.setOnClickListener(this);
		layout.addView(close);
		
		listLayout.addView(layout);
	}
	
	/**
	 * Starts checking the given password on the remote server
	 * @param pass Password to check
	 * @return Always false, the result is handled asynchronously
	 */
	private boolean checkPass(String pass)
	{
		// Ignores presses while a check or list load is in progress.
		if(!isLoading)
		{
			isLoading = true;
			// Normal mode sends the password as a pass query parameter; forNebu puts it in the
			// path under /manager/validate/.
			String addr = downloadUrl + "/manager/validate?pass=" + Uri.encode(pass);
			if(dalneVioActivity.forNebu)
				addr = downloadUrl + "/manager/validate/" + Uri.encode(pass);
			CheckPassword c = new CheckPassword();
			c.execute(addr);
		}
		// The return value carries nothing; the outcome arrives through
		// CheckPassword.onPostExecute.
		return false;
	}
	
	
	/**
	 * Checks if password is correct in a seperate thread
	 */
	private class CheckPassword extends AsyncTask<String, Integer, String>
	{

		/**
		* Begins password check
		* @param url String containing the validation address
		* @return Error string or "pass" if correct
		*/
		@Override
		protected String doInBackground(String... url) 
		{
			String error = "";
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url[0]);
				HttpResponse response = httpclient.execute(httppost);
				// Only HTTP 200 counts as correct; any other status reports an incorrect password,
				// and a thrown exception reports no connection.
				if(response == null)
				{
					error = "No connection";
					isLoading = false;
				}
				else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					// The literal "pass" is the success marker tested in onPostExecute; every
					// other string becomes the dialog text.
					error = "pass";
				}
				else
				{
					isLoading = false;
					error = "Password incorrect";
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				isLoading = false;
				error = "No connection";
			}
			return error;
		}


		/**
		 * Updates UI on password check finished
		 * @param error Response from password check
		 */
		@Override
		protected void onPostExecute(String error)
		{
			// Success leaves isLoading true and moves on to loading the list.
			if(error.equals("pass"))
			{
				passwordCorrect();
			}
			else
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(ManageActivity.this);
				dialog.setMessage(error);
				dialog.setPositiveButton(R.string.close, null);
		  		dialog.show();
			}
		}
	}

	/**
	 * Downloads the questionnaire in a different thread
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> 
	{
		/**
		 * Begins download
		 * @param sUrl Questionnaire download url (first), filename (second) and code (third)
		 * @return null, or the error message when the download failed
		 */
		@Override
		protected String doInBackground(String... sUrl) 
		{
			try 
			{
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// getContentLength returns -1 when the server sends no length, and that value
				// becomes the dialog maximum.
				int lengthOfFile = connection.getContentLength();
	
				mProgressDialog.setMax(lengthOfFile);
				InputStream input = new BufferedInputStream(url.openStream(),8192);
				File folder = new File(Environment.getExternalStorageDirectory(), "dalneVio");
				// Creates the dalneVio folder on external storage before writing; an existing file
				// with the same name is overwritten.
				if(!folder.exists()) folder.mkdirs();
				
				File questionnaireFile = new File(Environment.getExternalStorageDirectory(), "dalneVio/" + sUrl[1]);
				OutputStream output = new FileOutputStream(questionnaireFile.getAbsolutePath());
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) 
				{
		        	total += count;
		        	// Progress is the running byte total, matching the maximum taken from the
		        	// content length, cast to int for publishing.
		        	publishProgress((int)total);
		        	output.write(data, 0, count);
				}
	
					output.flush();
					output.close();
					input.close();
								
					// install the questionnaire and reload it if it is the loaded one
					dalneVioActivity.installQuestionnaire(Environment.getExternalStorageDirectory() + "/dalneVio/" + sUrl[1]);
					// Reloads only when the downloaded code equals loadedId; if loading reports
					// failure, loadedId and currentQuestionnaire are cleared so nothing stays
					// marked as loaded.
					if(dalneVioActivity.loadedId.equals(sUrl[2]))
					{
						if(!dalneVioActivity.loadQuestionnaire(Environment.getExternalStorageDirectory() + "/dalneVio/" + sUrl[1]))
						{
							dalneVioActivity.loadedId = "";
							dalneVioActivity.currentQuestionnaire = null;
						}
					}
				mProgressDialog.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				mProgressDialog.dismiss();
				// Any failure while downloading, writing or installing is reported to the user as
				// a connection error.
				return "No connection";
			}
			return null;
		}
	
		/**
		 * Updates UI on download progress
		 * @param progress Download progress in time
		 */
		@Override
		public void onProgressUpdate(Integer... progress) 
		{
			// Runs on the UI thread with the cumulative byte count passed to publishProgress.
			mProgressDialog.setProgress(progress[0]);
		}

		/**
		 * Tells the user when the download failed
		 * @param error Error message, or null
		 */
		@Override
		protected void onPostExecute(String error)
		{
			// null means success; the dialog was already dismissed in doInBackground on both
			// paths.
			if(error != null)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(ManageActivity.this);
				dialog.setMessage(error);
				dialog.setPositiveButton(R.string.close, null);
		  		dialog.show();
			}
		}
	}

	
	
	/**
	 * Downloads the update package with the shared progress dialog, checks it against the
	 * installed signatures and then starts the installer; it always returns null.
	 */
	private class DownloadUpdateFile extends AsyncTask<String, Integer, String> 
	{		
		/**
		 * Begins download
		 * @param sUrl Update download url (first) and filename (second)
		 * @return null
		 */
		@Override
		protected String doInBackground(String... sUrl) 
		{
			try 
			{
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int lengthOfFile = connection.getContentLength();
	
				mProgressDialog.setMax(lengthOfFile);
				InputStream input = new BufferedInputStream(url.openStream(),8192);
				
				// The package is written to the root of external storage, not to the dalneVio
				// folder.
				File apkFile = new File(Environment.getExternalStorageDirectory(), sUrl[1]);
				OutputStream output = new FileOutputStream(apkFile.getAbsolutePath());
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) 
				{
		        	total += count;
		        	publishProgress((int)total);
		        	output.write(data, 0, count);
				}
	
					output.flush();
					output.close();
					input.close();
								
					mProgressDialog.dismiss();
					
					// A package with another name or other signatures is deleted and never offered
					// for install.
					if(!isSignedLikeInstalled(apkFile))
					{
						apkFile.delete();
						return null;
					}
					
    		        // ACTION_VIEW with the package archive MIME type hands the file to the system
    		        // installer; the intent is started from the background thread.
    		        Intent intent = new Intent(Intent.ACTION_VIEW);
    		        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					startActivity(intent);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// Failures are only logged, so no dialog appears when an update download fails.
				mProgressDialog.dismiss();
			}
			return null;
		}
	
		/**
		 * Updates UI on download progress
		 * @param progress Download progress in time
		 */
		@Override
		public void onProgressUpdate(Integer ... progress) 
		{
			// Receives the cumulative byte count; the maximum was set from the content length
			// before the loop.
			mProgressDialog.setProgress(progress[0]);
		}
	}
}
