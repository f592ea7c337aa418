/*
 * Runs one device-to-server synchronisation pass inside a table view, optionally after a login
 * form, and reports the outcome through FinishListener. The steps chain through AsyncTask
 * callbacks in a fixed order. Queued interview buffers are posted first, then media files are
 * uploaded. Next, interviewer data is fetched, which also checks the credentials, and the
 * questionnaire list is fetched and compared with local questionnaires. Finally, needed files are
 * downloaded and local records are updated or removed. Each step starts the next from its
 * onPostExecute, every failure path ends in endLogin, and the token, nonce and typed credentials
 * are static, so all instances and tasks share the latest login.
 */
package com.dalnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.structures.MediaBuffer;
import com.dalnevio.structures.Questionnaire;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Its children change with the phase: login rows first, then a status text and progress bar that
 * the tasks update while they run.
 */
public class SyncLayout extends TableLayout {
	Context context;
	Activity activity;
	public SharedPreferences settings;
	boolean withLogin;
	EditText username;
	EditText password;
	/**
	 * Server root URL. It holds the raw client name from settings only until createUrl in
	 * startSync turns it into a full http address, and every request path is appended to it.
	 */
	String base;
	/**
	 * Token sent in the auth header of each REST request. createAuth builds it from user, password
	 * and nonce, and it is saved to settings once the server accepts it, so it can be compared
	 * again offline.
	 */
	static String auth;
	/**
	 * Current time in milliseconds at login, kept as text. It is mixed into auth, so each login
	 * gives a different token.
	 */
	static String nonce;
	/**
	 * Credentials as typed at the OK button. SyncInterviewerData uses them to rebuild the token
	 * against the stored nonce when the server gives no valid reply.
	 */
	static String uname;
	static String pword;
	private ProgressBar progress;
	private TextView action;
	/**
	 * Filled by onSyncQuestionnaires: remote projects from the server, local questionnaires from
	 * storage, and the three lists that DownloadQuestionnaire and update then act on.
	 */
	ArrayList<Questionnaire> remoteInfos;
	ArrayList<Questionnaire> localInfos;
	ArrayList<Questionnaire> downloads;
	ArrayList<Questionnaire> removes;
	ArrayList<UpdateInfo> updates;
	/**
	 * Receives the outcome of the pass through endLogin; while it is null the outcome is dropped.
	 */
	public FinishListener finishListener = null;
	
	public interface FinishListener{
		void onFinished(boolean success);
	}
	
	
	/**
	 * Sets no fields, so context, activity and settings stay null and none of the sync steps can
	 * run from an instance made this way.
	 */
	public SyncLayout(){
		super(null);
	}
	/**
	 * With login true, the form is shown and sync waits for OK. With false, sync starts at once
	 * and keeps the static token and nonce left by an earlier login.
	 */
	public SyncLayout(Context context, boolean login) {
		super(context);
		this.context = context;
		activity = (Activity) context;
		settings = this.context.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
		this.withLogin = login;
		if(login)
			showLogin();
		else
			startSync();
	}
	
	public SyncLayout(Context context) {
		super(context);
		this.context = context;
		activity = (Activity) context;
		settings = this.context.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
		showLogin();
	}
	
	/**
	 * Sets withLogin, so that startSync later derives a fresh token from these fields and then
	 * clears the form.
	 */
	private void showLogin() {
		withLogin = true;
		TableRow upRow = new TableRow(context);
		TextView tv = new TextView(context);
		tv.setText(R.string.username);
		upRow.addView(tv);
		username = new EditText(context);
		username.setWidth(350);
		// The last user name is set as a hint rather than as text, so an empty field falls back to
		// it both at OK and in startSync.
		username.setHint(settings.getString("lastUser", ""));
		username.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		upRow.addView(username);
		addView(upRow);
		
		upRow = new TableRow(context);
		tv = new TextView(context);
		tv.setText(R.string.password);
		upRow.addView(tv);
		password = new EditText(context);
		password.setWidth(350);
		password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		upRow.addView(password);
		addView(upRow);

		upRow = new TableRow(context);
		Button okButton = new Button(context);
		okButton.setText(R.string.ok);
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences settings = activity.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The statics are filled before startSync because the offline check in
				// SyncInterviewerData needs the raw password, not just the token.
				uname = username.getText().toString();
				pword = password.getText().toString();
				if(uname.equals("")){
					uname = username.getHint().toString();
				}
				editor.putString("lastUser", uname);
				editor.commit();
				startSync();
			}
		});
		upRow.addView(okButton);
		Button clientNameButton = new Button(context);
		clientNameButton.setText(R.string.set_clientname);
		clientNameButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The client name cannot be changed while results are still stored locally; only a
				// notice is shown and the saved name stays.
				if(dalneVioActivity.hasResults(Environment.getExternalStorageDirectory()+ "/dalneVio")){
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.results_not_empty);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
 
				  	      }
				  	    });
					alert.show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
	
					alert.setTitle(R.string.set_clientname);
					final EditText input = new EditText(context);
					input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
					// The hint shows the saved client name, or the default text when none was ever
					// saved.
					input.setHint(settings.getString("clientname", "xxxxxx"));
					alert.setView(input);
	
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  // A blank entry keeps the previous client name.
					  if(!input.getText().toString().equals("")){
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
		});
		upRow.addView(clientNameButton);
		addView(upRow);
	}
	
	
	public void startSync(){
		if(withLogin){
			// The nonce has to be set before createAuth because the token hashes it. The pair is
			// later saved together so the token can be recomputed.
			nonce=String.valueOf(System.currentTimeMillis());
			String uname = username.getText().toString();
			if(uname.equals("")){
				uname = username.getHint().toString();
			}
			auth = createAuth(uname, password.getText().toString(), nonce);
			if(activity.getCurrentFocus()!=null){
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
			// Clears the login rows so that only the status text and progress bar added below
			// remain.
			removeAllViews();
		}
		action = new TextView(context);
		action.setText(R.string.connect);
		addView(action);
		progress = new ProgressBar(context);
		addView(progress);
		remoteInfos = new ArrayList<Questionnaire>();
		base = settings.getString("clientname", "xxxxxx");
		// The default means no client name was ever saved, so the pass ends as failed without
		// touching the network.
		if(base.equals("xxxxxx")){
			Toast.makeText(context, "no accountname is given", Toast.LENGTH_SHORT).show();
			endLogin(false);
		} else {
			base = createUrl(base);
			action.setText(R.string.send);
			SendBuffers sendBuffers = new SendBuffers();
			// The loadAllBuffers result is passed as the only Integer argument, and SendBuffers
			// reads it as the progress maximum.
			sendBuffers.execute(dalneVioActivity.loadAllBuffers(Environment.getExternalStorageDirectory()+ "/dalneVio", dalneVioActivity.deviceUuidFactory.getDeviceUuid().toString()));
		}
	}
	
	/**
	 * Parses the questionnaire list and fills three lists. updates pairs a local questionnaire
	 * with its remote match, removes holds local ones that are gone or closed remotely, and
	 * downloads holds remote ones to fetch. A parse failure ends the pass as failed.
	 */
	void onSyncQuestionnaires(String xml){
		downloads = new ArrayList<Questionnaire>();
		removes = new ArrayList<Questionnaire>();
		updates = new ArrayList<SyncLayout.UpdateInfo>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is); 
			// A result element means the server sent a status message instead of projects, so the
			// pass ends after the dialog without downloading anything. Children are read at
			// positions 1 to 3 as code, short and long description; position 0 is never read.
			NodeList nl = doc.getElementsByTagName("result");
			if(nl.getLength()>0){
				Node n = nl.item(0);
				nl= n.getChildNodes();
				String code = nl.item(1).getTextContent();
				String shortDesc = nl.item(2).getTextContent();
				String longDesc = nl.item(3).getTextContent();
				// Only code -1 counts as failure here. Any other code saves the token and nonce
				// and reports success.
				if(code.equals("-1")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(longDesc+" (errorcode: "+code+")")
						.setTitle(shortDesc)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							endLogin(false);
						}});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				} else {
					SharedPreferences settings = activity.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("auth", auth);
					editor.putString("nonce", nonce);
					editor.commit();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(longDesc+" (errorcode: "+code+")")
						.setTitle(shortDesc)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							endLogin(true);
						}});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
			}
			
			NodeList projectNodes = doc.getElementsByTagName("project");
			for(int i=0; i<projectNodes.getLength(); i++){
				Node n = projectNodes.item(i);
				NamedNodeMap attributes = n.getAttributes();
				String id = "";
				String code = "";
				String version = "";
				String status = "";
				String name = "";
				String startDate = "";
				String endDate = "";
				String modificationDate = "";
				// the "ID" attribute is used as the local code, the "code" attribute as the download id
	            Node idAttribute = attributes.getNamedItem("ID");
				if(idAttribute!=null)
					code = idAttribute.getNodeValue();
				Node x = attributes.getNamedItem("code");
				if(x!=null){
					id = x.getNodeValue();
				}
				x = attributes.getNamedItem("version");
				if(x!=null){
					version = x.getNodeValue();					
				}
				x = attributes.getNamedItem("status");
				if(x!=null){
					status = x.getNodeValue();
				}
				x=n.getFirstChild();
				while(x != null) {
					if(x.getNodeName().equals("name")) {
						name = x.getTextContent();
					} else if(x.getNodeName().equals("startdate")) {
						startDate = x.getTextContent();
					} else if(x.getNodeName().equals("enddate")) {
						endDate = x.getTextContent();
					} else if(x.getNodeName().equals("lastmodificationdate")) {
						modificationDate = x.getTextContent();
					}
					x=x.getNextSibling();
				}
				// Skips any project whose ID would make the file name resolve outside the dalneVio
				// folder, for example an ID of ../x.
				if(!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "dalneVio"), code+".sqlite")) {
					continue;
				}
				Questionnaire info = new Questionnaire();
				info.code = code;
				info.fileName = code+".sqlite";
				info.title = name;
				info.version = Integer.valueOf(version);
				// Status text maps to state: Test gives 1, Active 2, Closed 9 and anything else 0.
				// The removal test below treats a state above 4 as closed.
				info.state = 0;
				if(status.equals("Test")) {
					info.state = 1;
				} else if(status.equals("Active")) {
					info.state = 2;
				} else if(status.equals("Closed")) {
					info.state = 9;
				}
				info.id = id;
				info.setDates(startDate, endDate, modificationDate);
				remoteInfos.add(info);
			}
		} catch (ParserConfigurationException e) {
			endLogin(false);
			return;
		} catch (SAXException e) {
			endLogin(false);
			return;
		} catch (IOException e) {
			endLogin(false);
			return;
		}
		// A null list from storage is treated as having no local questionnaires.
		localInfos = dalneVioActivity.getQuestionnaires(Environment.getExternalStorageDirectory()+ "/dalneVio");
		GregorianCalendar dateNow = new GregorianCalendar();
		if(localInfos == null){
			localInfos = new ArrayList<Questionnaire>();
		}
		// Matching is by code. Each local questionnaire goes either to updates (found remotely) or
		// to removes (not found).
		for(Questionnaire localQuest: localInfos) {
			Questionnaire ref = null;
			for(Questionnaire remoteQuest: remoteInfos) {
				if(remoteQuest.code.equals(localQuest.code)) {
					ref = remoteQuest;
					break;
				}
			}
			if(ref!=null){
				UpdateInfo update = new UpdateInfo();
				update.local = localQuest;
				update.remote = ref;
				updates.add(update);
			}
			if(ref == null) {
				removes.add(localQuest);
			}
		}
		for(Questionnaire remoteQuest: remoteInfos) {
			Questionnaire ref = null;
			for(Questionnaire localQuest: localInfos) {
				if(remoteQuest.code.equals(localQuest.code)) {
					ref = localQuest;
					break;
				}
			}
			// First download rule: questionnaires that are new, or a newer version that has not
			// ended yet. Example: local version 3 and remote version 4 ending next month is
			// downloaded; if it ended yesterday, it is not.
			if(ref == null || (ref.version<remoteQuest.version && remoteQuest.endDate.after(dateNow))) {
				downloads.add(remoteQuest);
			}
			// Second rule: a later remote modification date where the first rule did not apply,
			// meaning the version is the same or older, or the questionnaire has ended. Its
			// version test is the opposite of the first rule's, so no entry is added twice.
			// Example: both at version 4 with the remote modified later, so it is downloaded.
			if(ref != null && remoteQuest != null && remoteQuest.modificationDate.after(ref.modificationDate) && (ref.version>=remoteQuest.version || !remoteQuest.endDate.after(dateNow))) {
				downloads.add(remoteQuest);
			}
			// Closed or ended questionnaires are also queued for removal, so one can be both
			// downloaded and removed; update deletes it after all downloads have run.
			if(ref != null && (remoteQuest.state>4 || remoteQuest.endDate.before(dateNow))) {
				removes.add(ref);
			}
		}
		// Runs even with an empty array, so the download task's completion still reaches update.
		downloadQuestionnaires(downloads.toArray(new Questionnaire[0]));
	}
	
	private void downloadQuestionnaires(Questionnaire[] quests){
		// The status text changes only when there is something to fetch.
		if(quests.length>0){
			action.setText(R.string.downloading);
		}
		DownloadQuestionnaire downloadQuestionnaire = new DownloadQuestionnaire();
		downloadQuestionnaire.execute(quests);
	}
	
	/**
	 * Last step after successful downloads. It copies remote dates and state onto each matched
	 * local questionnaire, then deletes the removals and reports success. Updates come first, so a
	 * questionnaire in both lists is updated before it is deleted.
	 */
	private void update(){
		for(UpdateInfo info : updates) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
			dalneVioActivity.updateQuestionnaireInfo(info.local.fileName, sdf.format(info.remote.startDate.getTime()), sdf.format(info.remote.endDate.getTime()), sdf.format(info.remote.modificationDate.getTime()), info.remote.state, 15);
		}
		for(Questionnaire quest: removes){
			dalneVioActivity.removeQuestionnaire(quest.fileName);
		}
		endLogin(true);
	}
	
	/**
	 * Sends media files queued in storage. It runs whatever the outcome of buffer sending was.
	 */
	private void onSyncMediaData(){
		action.setText(R.string.send_media);
		SyncMediaData syncMediaData = new SyncMediaData();
		syncMediaData.execute(dalneVioActivity.getMediaBuffers(Environment.getExternalStorageDirectory()+ "/dalneVio"));
	}
	
	/**
	 * Starts the interviewer-data request, which also tests the current token against the server.
	 */
	private void onSyncInterviewData(){
		final SyncInterviewerData syncInterviewerData = new SyncInterviewerData();
		final String request=base+"/DubPlanner/rest/capi/v1/InterviewerData";
		syncInterviewerData.execute(request);
	}
	
	/**
	 * Fetches each questionnaire file in order, installs it and records its remote dates and
	 * state. The first IOException stops the loop and returns 1, so later files are not fetched;
	 * otherwise it returns 0. Buffers are closed on completion and on cancel.
	 */
	private class DownloadQuestionnaire extends AsyncTask<Questionnaire, Integer, Integer> {

		protected void onCancelled() {
		   dalneVioActivity.closeAllBuffers(Environment.getExternalStorageDirectory()+ "/dalneVio");
		}
		protected Integer doInBackground(Questionnaire... quests) {
			for(Questionnaire quest : quests) {
				try{
					File dalneVioDir = new File(Environment.getExternalStorageDirectory(), "dalneVio");
					if(!dalneVioDir.exists())
						dalneVioDir.mkdirs();

					File file = new File(Environment.getExternalStorageDirectory(),
							"dalneVio/"+quest.fileName);
					HttpClient httpclient = new DefaultHttpClient();

					// The download id (the project's code attribute) goes in the path, while the
					// local file name comes from the project's ID.
					HttpGet request=new HttpGet(base+"/DubPlanner/rest/capi/v1/QuestionnaireDataFile/"+quest.id+"/NIKE");
					request.setHeader("auth", auth);
					request.setHeader("authType", "interviewer");
					request.setHeader("nonce", nonce);
					request.setHeader("Accept", "application/x-file-download;charset=UTF-8");

					HttpResponse response = httpclient.execute(request);
					// Any status other than 200 becomes an IOException, so it takes the same
					// failure path as network errors.
					if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
						throw new IOException(response.getStatusLine().toString());
					HttpEntity entity = response.getEntity();
					Header[] lengthHeaders = response.getHeaders("Content-Length");
					// Without a Content-Length header the maximum is 0, so the bar cannot show
					// real progress for that file.
					int totalSize = lengthHeaders.length>0 ? Integer.parseInt(lengthHeaders[0].getValue()) : 0;
					int downloadedSize = 0;
					progress.setMax(totalSize);
					publishProgress(downloadedSize);
					if (entity != null) {
						InputStream stream = entity.getContent();

						int numBytesRead = 0;
						// Reads in 1 MiB chunks; the loop stops when read returns 0 or -1 at end
						// of stream.
						byte[] buf = new byte[1048576];
						BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
						do {
							numBytesRead = stream.read(buf);
							if (numBytesRead > 0) {
								fos.write(buf, 0, numBytesRead);

								downloadedSize += numBytesRead;
								publishProgress(downloadedSize);
							}
						} while (numBytesRead > 0);

						fos.flush();
						fos.close();
						stream.close();
						httpclient.getConnectionManager().shutdown();
						// Installed only after the file is fully written and closed.
						dalneVioActivity.installQuestionnaire(Environment.getExternalStorageDirectory()+ "/dalneVio/"+quest.fileName);
						// If this questionnaire is the one currently loaded, it is reloaded from
						// the new file. When that fails, the loaded ids are cleared so nothing
						// refers to the old copy.
						if(dalneVioActivity.loadedId.equals(quest.code)) {
							if(!dalneVioActivity.loadQuestionnaire(Environment.getExternalStorageDirectory()+ "/dalneVio/"+quest.fileName)) {
								dalneVioActivity.loadedId="";
								dalneVioActivity.currentQuestionnaire="";
							}
						}
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
					// Runs even when the response had no body, recording the remote dates and
					// state against the file path.
					dalneVioActivity.updateQuestionnaireInfo(Environment.getExternalStorageDirectory()+ "/dalneVio/"+quest.fileName, sdf.format(quest.startDate.getTime()), sdf.format(quest.endDate.getTime()), sdf.format(quest.modificationDate.getTime()), quest.state, 15);
				} catch (IOException e) {
					e.printStackTrace();
					return 1; //failed
				}
			}
			return 0;
		}		


		/**
		 * Success moves on to update; failure ends the pass without updating or removing anything.
		 */
		protected void onPostExecute(Integer result) { 
			dalneVioActivity.closeAllBuffers(Environment.getExternalStorageDirectory()+ "/dalneVio");
			if(result==0)
				update();
			else
				endLogin(false);
		}
		
		public void onProgressUpdate(Integer... args) {
			progress.setProgress(args[0]);
	    }

	}
	
	/**
	 * Fetches interviewer data with the current token. The result is the body on status 200,
	 * invalid on any other status, and null when the request threw.
	 */
	private class SyncInterviewerData extends AsyncTask<String, Integer, String> {

		protected void onCancelled() {
		}
		protected String doInBackground(String... urls) {
			String result = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(urls[0]));
				request.setHeader("auth", auth);
				request.setHeader("authType", "interviewer");
				request.setHeader("nonce", nonce);
				HttpResponse response = client.execute(request);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
					result=EntityUtils.toString(response.getEntity());
				else
					result="invalid";
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// With no valid reply, the pass can still succeed offline. It does so if the token
			// rebuilt from the typed credentials and the stored nonce equals the stored token,
			// which is saved only after a server accepted it. Otherwise null is shown as no
			// connection and invalid as a wrong password.
			if(result==null || result.equals("invalid")){
				SharedPreferences settings = context.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
        		String xauth = createAuth(uname, pword, settings.getString("nonce", "xxxxxx"));
				if(!xauth.equals(settings.getString("auth", "xxxxxx"))){
					if(result == null) {
						Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.wrong_password, Toast.LENGTH_SHORT).show();
					}
					endLogin(false);
				} else { 
					endLogin(true);
				}
			} else {
				String xml = result;
				// Used when no numeric interviewer id is found, and sent as the Interviewer query
				// value.
				String interviewer = "999";
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(xml));
					Document doc = db.parse(is); 
					NodeList nl = doc.getElementsByTagName("result");
					if(nl.getLength()>0){
						Node n = nl.item(0);
						nl= n.getChildNodes();
						String code = nl.item(1).getTextContent();
						int codeInt = Integer.valueOf(code);
						String shortDesc = nl.item(2).getTextContent();
						String longDesc = nl.item(3).getTextContent();
						// Any nonzero code ends the pass with the server's message.
						if(codeInt != 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(longDesc+" (errorcode: "+code+")")
								.setTitle(shortDesc)
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									endLogin(false);
								}});
							AlertDialog alert = builder.create();
							alert.show();
							return;
						}
					}
					NodeList interviewerNodes = doc.getElementsByTagName("interviewer");
					String id ="";
					Node idAttribute;
					// When several interviewer elements are present, the last ID read wins.
					for(int i=0; i<interviewerNodes.getLength(); i++){
						Node n = interviewerNodes.item(i);
						NamedNodeMap attributes = n.getAttributes();
			            idAttribute = attributes.getNamedItem("ID");
						if(idAttribute!=null)
							id = idAttribute.getNodeValue();
						Log.e("Interviewer", id);
					}
					// isNumeric rejects an empty id, so only a parsable id replaces the default
					// and is saved for later media uploads.
					if(isNumeric(id))
						interviewer=id;
					SharedPreferences.Editor editor = settings.edit();
					// These are saved under separate underscored keys; the offline check reads
					// only the plain auth and nonce keys.
					editor.putString("_auth_", auth);
					editor.putString("_nonce_", nonce);
					if(!id.equals("") && isNumeric(id))
						editor.putString("_interviewerId_", interviewer);
					editor.commit();
				} catch (ParserConfigurationException e) {
				} catch (SAXException e) {
				} catch (IOException e) {
				}
				// Reached even after a parse error, which leaves interviewer at its default. The
				// token is saved under the keys the offline check reads.
				SharedPreferences prefs = context.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("auth", auth);
				editor.putString("nonce", nonce);
				editor.commit();
				SyncQuestionnaires syncQuestionnaires = new SyncQuestionnaires();
				// The list request names the interviewer and this device.
				String request=base+"/DubPlanner/rest/capi/v1/QuestionnaireList?Interviewer="+interviewer+"&Workstation="+dalneVioActivity.deviceUuidFactory.getDeviceUuid();
				syncQuestionnaires.execute(request);
			}
		}
		
		public void onProgressUpdate(Integer... args) {
	    }

	}

	/**
	 * Uploads each media buffer as a multipart POST and returns the ids of buffers the server
	 * confirmed with result code 200. A network or URI exception stops the loop, but the ids
	 * collected so far are still returned.
	 */
	private class SyncMediaData extends AsyncTask<MediaBuffer, Integer, ArrayList<Integer>> {

		protected void onCancelled() {
		}
		protected ArrayList<Integer> doInBackground(MediaBuffer... buffers) {
			// Uses the interviewer id saved by an earlier interviewer-data check, since that check
			// runs after this step. The value is 0 if none was ever saved.
			String interviewer = settings.getString("_interviewerId_", "0");
			ArrayList<Integer> results = new ArrayList<Integer>();
			String url=base+"/DubPlanner/rest/capi/v1/FileUpload/";
			try {
				for(MediaBuffer buffer: buffers){
					// The path is project, interviewer and respondent, plus the question code when
					// it is not empty.
					String uri = url + buffer.projectId+"/" + interviewer+"/"+buffer.respondentId;
					if(!"".equals(buffer.questionCode))
						uri += "/" + buffer.questionCode;
					HttpClient client = new DefaultHttpClient();
					HttpPost request = new HttpPost();
					MultipartEntity entity = new MultipartEntity();
					File f = new File(buffer.filename);
					// The upload name puts the respondent id before the file's own name.
					entity.addPart("uploadFileName", new StringBody(buffer.respondentId + "_" + f.getName()));
					Log.i("SyncLayout", f.getName());
					entity.addPart("uploadFileData", new FileBody(f));
					request.setEntity(entity);
					Log.e("syncLayout", uri);
					request.setURI(new URI(uri));
					request.setHeader("auth", auth);
					request.setHeader("authType", "interviewer");
					request.setHeader("nonce", nonce);
					HttpResponse response = client.execute(request);
					String xml = EntityUtils.toString(response.getEntity());
					client.getConnectionManager().shutdown();
					Log.i("SyncLayout", xml);
					// Status 200 alone is not enough: the body's result code must also be 200 for
					// the buffer to count as sent.
					if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						try {
							DocumentBuilder db = dbf.newDocumentBuilder();
							InputSource is = new InputSource();
							is.setCharacterStream(new StringReader(xml));
							Document doc = db.parse(is); 
							NodeList nl = doc.getElementsByTagName("result");
							if(nl.getLength()>0){
								Node n = nl.item(0);
								nl= n.getChildNodes();
								String code = nl.item(1).getTextContent();
								if(code.equals("200")){
									results.add(buffer.id);
								}
							}
						} catch (ParserConfigurationException e) {
						} catch (SAXException e) {
						} catch (IOException e) {
						}
					} else {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						try {
							DocumentBuilder db = dbf.newDocumentBuilder();
							InputSource is = new InputSource();
							is.setCharacterStream(new StringReader(xml));
							Document doc = db.parse(is); 
							NodeList nl = doc.getElementsByTagName("result");
							if(nl.getLength()>0){
								Node n = nl.item(0);
								nl= n.getChildNodes();
								String code = nl.item(1).getTextContent();
								String shortDesc = nl.item(2).getTextContent();
								String longDesc = nl.item(3).getTextContent();
								// The error dialog is built on the UI thread because this code
								// runs in doInBackground; the loop goes on with the next buffer.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setMessage(longDesc+" (errorcode: "+code+")")
											.setTitle(shortDesc)
											.setCancelable(false)
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
											}});
										AlertDialog alert = builder.create();
										alert.show();
									}
								});
							}
						} catch (ParserConfigurationException e) {
						} catch (SAXException e) {
						} catch (IOException e) {
						}
					}
				}
				return results;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
			return results;
		}

		/**
		 * Marks each confirmed buffer in storage, then starts the interviewer-data step whether or
		 * not any upload succeeded.
		 */
		protected void onPostExecute(ArrayList<Integer> results) {
			for(int id: results){
				Log.i("updateMediaBuffer", String.valueOf(id));
				dalneVioActivity.updateMediaBuffer(Environment.getExternalStorageDirectory()+ "/dalneVio", id);
			}
			onSyncInterviewData();
			action.setText(R.string.updates);
		}

	}
   
	/**
	 * Posts queued interview buffers one at a time as SOAP messages. getNextBuffer is told whether
	 * the previous post succeeded and is given the server's reply, and it returns the next message
	 * or null when done. Any exception returns 1; otherwise 0.
	 */
	private class SendBuffers extends AsyncTask<Integer, Integer, Integer> {

		protected void onCancelled() {
		}
		protected Integer doInBackground(Integer... items) {
			progress.setMax(items[0]);
			// Starts as false with an empty message, since no post has been made before the first
			// buffer is requested.
			boolean lastOk = false;
			int sendItems = 0;
			String lastMsg = "";
			int respondent = generateId();
			try {
				String msg = dalneVioActivity.getNextBuffer(lastOk, lastMsg);
				while(msg!= null) {
					// Only the first Respondent parameter set to 0 is replaced with a random id,
					// and the same id is recorded in storage. A new id is drawn for each buffer.
					msg = msg.replaceFirst("<param name=\"Respondent\" value=\"0\"/>", "<param name=\"Respondent\" value=\""+String.valueOf(respondent)+"\"/>");
					dalneVioActivity.setRespondent(Environment.getExternalStorageDirectory()+ "/dalneVio", respondent);
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(base+"/DubPlanner/do/DubInterViewerForCAPIAPP");
					httpPost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
					httpPost.setHeader("Content-Language", "en-US");
					httpPost.setHeader("Authorization", "Basic temp:temp");
					
					StringEntity se=new StringEntity(msg, HTTP.UTF_8);
					se.setContentType("text/xml");
					httpPost.setEntity(se);
					HttpResponse response = httpclient.execute(httpPost);
					// A post counts as accepted only with status 200 and an empty body; a body of
					// unknown length reports -1 and counts as not accepted.
					if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK && response.getEntity().getContentLength()==0){												
						lastOk = true;
					} else {												
						lastOk = false;
					}
					InputStream in = response.getEntity().getContent();
					// The reply text is passed back to getNextBuffer on the next call.
					lastMsg = convertStreamToString(in);
					publishProgress(++sendItems);
					msg = dalneVioActivity.getNextBuffer(lastOk, lastMsg);
					httpclient.getConnectionManager().shutdown();
					respondent = generateId();
				}
				dalneVioActivity.closeAllBuffers(Environment.getExternalStorageDirectory()+ "/dalneVio/");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return 1;
			} catch (Exception  e) {
				e.printStackTrace();
				return 1;
			}
			return 0;
		}

		/**
		 * A failure only shows a toast; media upload still follows.
		 */
		protected void onPostExecute(Integer result) {
			if(result==1)
				Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
			onSyncMediaData();
		}
		
		public void onProgressUpdate(Integer... args) {
			progress.setProgress(args[0]);
	    }

	}
	
	/**
	 * Fetches the questionnaire list. It yields the body on status 200, invalid on another status
	 * and null on an exception.
	 */
	private class SyncQuestionnaires extends AsyncTask<String, Integer, String> {

		protected void onCancelled() {
		}
		protected String doInBackground(String... urls) {
			String result = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(urls[0]));
				request.setHeader("auth", auth);
				request.setHeader("authType", "interviewer");
				request.setHeader("nonce", nonce);
				HttpResponse response = client.execute(request);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
					result=EntityUtils.toString(response.getEntity());
				} else {
					result="invalid";
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// There is no offline fallback here: any failure is reported as a wrong password and
			// ends the pass.
			if(result==null || result.equals("invalid")){
				Toast.makeText(context, R.string.wrong_password, Toast.LENGTH_SHORT).show();
				endLogin(false);
			} else {
				SharedPreferences settings = context.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("auth", auth);
				editor.putString("nonce", nonce);
				editor.commit();
				onSyncQuestionnaires(result);
			}
		}
		
		public void onProgressUpdate(Integer... args) {
	    }

	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	/**
	 * Builds the token in three stages. First, the uppercase hex MD5 of the password is
	 * Base64-encoded (URL-safe, no line breaks). Next, the nonce is prefixed to that text and
	 * hashed again, and the hex result is Base64-encoded. Last, un, a colon and that text are
	 * Base64-encoded together. Each 32-character hex digest encodes to 44 characters ending in one
	 * =. Equal inputs always give an equal token, which the offline check relies on.
	 */
	public String createAuth(String un, String pw, String nonce){
		byte[] data = null;
		try {
			data = MD5Hash(pw).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String PasswordMD5 = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
		String s = MD5Hash(nonce+PasswordMD5);
		  try {
			  data = s.getBytes("UTF-8");
		  } catch (UnsupportedEncodingException e) {
			  e.printStackTrace();
		  }
		  s = un+":"+Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
		  try {
			  data = s.getBytes("UTF-8");
		  } catch (UnsupportedEncodingException e) {
			  e.printStackTrace();
		  }
		  return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	
	/**
	 * Returns the 32-character uppercase hex digest of the text's bytes in the platform default
	 * charset, or null if MD5 is unavailable.
	 */
	public static String MD5Hash(String text) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; ++i) {
				// OR-ing 0x100 forces three hex digits, so substring(1,3) keeps a zero-padded
				// pair: byte 0x0A gives 10a, then 0a.
				sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1,3));
			 }
	  		return sb.toString().toUpperCase(Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}
	
	/**
	 * Single exit for the pass; every success and failure path reports here.
	 */
	void endLogin(boolean success){
		if(finishListener != null){
			finishListener.onFinished(success);
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 and closes it even when reading fails; a null stream yields
	 * an empty string.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"), 8192);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}
	public static String createUrl(String base){
		if(!base.contains(".")){
			base = "http://" +base +".capi-server.example";
		}
		if(!base.contains("http")){
			base = "http://" +base;
		}
		return base;
	}
		
		/**
		 * True only for text that parses as an int, so empty text and values beyond int range give
		 * false.
		 */
		private static boolean isNumeric(String str){
		try{
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException nfe){
		}
		return false;
	}
		/**
		 * Compares canonical paths, which resolve .. and links. The trailing separator makes a
		 * sibling such as dalneVio2 fail the prefix test, and any IOException counts as outside.
		 */
		private static boolean isInsideFolder(File dir, String name){
		try{
			String dirPath = dir.getCanonicalPath();
			String filePath = new File(dir, name).getCanonicalPath();
			return filePath.startsWith(dirPath + File.separator);
		} catch (IOException e){
		}
		return false;
	}
		/**
		 * Makes a new Random on each call; ids run from 0 to 999999999.
		 */
		private int generateId(){
	        Random rand = new Random();
	        return rand.nextInt(1000000000);
	    }
		
		/**
		 * Pairs a local questionnaire with the remote entry of the same code, so update can copy
		 * remote dates and state onto it.
		 */
		private class UpdateInfo {
			public Questionnaire local;
			public Questionnaire remote;
		}
}
