/*
 * Sends stored interview buffers to a server and shows the complete and break counts. onCreate
 * shows the two counts and enables the send button only when their sum is above zero. startSending
 * is static and keeps its context, views, record count and progress dialog in static fields, so it
 * can also be started elsewhere with silent set, which skips every UI step. It loads the buffers,
 * builds the base URL from the "clientname" setting and runs SendResults. That task posts one
 * buffer per request and passes each reply to dalneVioActivity.getNextBuffer to get the next one.
 * When the task ends or is cancelled, the counts are reread and the buffers closed.
 */
package com.dalnevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.addons.ActivitySwitcher;
import com.dalnevio.structures.Results;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendActivity extends Activity implements View.OnClickListener
{
	private LinearLayout contentLayout;
	/**
	 * These static fields are shared by the static startSending and the static SendResults task.
	 * They hold the views of the most recently created SendActivity.
	 */
	private static Button start = null;
	private static Button close = null;
	private static TextView completesView;
	private static TextView inCompletesView;
	/**
	 * The return value of loadBuffers, used only as the progress bar's maximum.
	 */
	private static int nRecords = 0;
	private static ProgressDialog mProgressDialog;
	private static Context sendContext;

	/**
	 * Set by each startSending call. When true, the task never touches the dialog, the button or
	 * the count views.
	 */
	private static boolean doSilent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
		
		if(!dalneVioActivity.forNebu)
		{
			TextView tv = new TextView(this);
			tv.setText(R.string.send);
			tv.setTextAppearance(this, R.style.TitleStyle);
			tv.setPadding(0, 0, 0, (int) tv.getTextSize());
			contentLayout.addView(tv);
		}

		Results results = dalneVioActivity.getResults();

		// The sum of completes and breaks. For example, 3 + 0 = 3 enables send, while 0 + 0 leaves
		// it disabled; with null results it stays 0.
		int total = 0;
	
		if (results != null)
		{
			completesView = new TextView(this);
			completesView.setTextAppearance(this, R.style.OptionStyle);
			completesView.setText("completes: "	+ String.valueOf(results.complete));
			total += results.complete;
			contentLayout.addView(completesView);

			inCompletesView = new TextView(this);
			inCompletesView.setTextAppearance(this, R.style.OptionStyle);
			inCompletesView.setText("breaks: " + String.valueOf(results.incomplete));
			total += results.incomplete;
			contentLayout.addView(inCompletesView);

		}
		else
		{
			Log.v("jkl", "kk");
		}		

		
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		
		start = new Button(this);
		start.setOnClickListener(this);
		start.setText(R.string.send);
		if(total == 0)
		{
			start.setEnabled(false);
		}
		buttons.addView(start);
		
		
		close = new Button(this);
		close.setText(R.string.close);
		close.setOnClickListener(this);
		buttons.addView(close);
		buttonLayout.addView(buttons);		
	}

	@Override
	public void onBackPressed()
	{
		animatedFinish();
	}

	@Override
	protected void onResume()
	{
		ActivitySwitcher.animationIn(findViewById(R.id.mainLayout), getWindowManager());
		super.onResume();
	}

	private void animatedFinish()
	{
		ActivitySwitcher.animationOut(findViewById(R.id.mainLayout), getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener()
				{
					@Override
					public void onAnimationFinished()
					{
						SendActivity.this.finish();
					}
				});
	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(start))
		{
			// Disabled while sending. The task re-enables it afterwards only when the reread
			// counts still sum above zero.
			start.setEnabled(false);
			startSending(this, false);
		}
		else
		{
			animatedFinish();	
		}
	}

	public static void startSending(final Context context, boolean silent)
	{
		String baseUrl;
		sendContext = context;
		doSilent = silent;

		// The device UUID string is passed to loadBuffers, and the returned count becomes the
		// progress maximum below.
		nRecords = dalneVioActivity.loadBuffers(dalneVioActivity.deviceUuidFactory.getDeviceUuid().toString());
	
		SharedPreferences settings = context.getSharedPreferences("dalneVio_settings", Context.MODE_PRIVATE);
		baseUrl = settings.getString("clientname", "xxxxxx");

		// The stored "clientname" value is turned into the base URL by SyncLayout.createUrl. The
		// service path is appended for each request in doInBackground.
		baseUrl = SyncLayout.createUrl(baseUrl);
		
		
		if (!doSilent)
		{
			mProgressDialog = new ProgressDialog(sendContext);
			mProgressDialog.setMessage(context.getString(R.string.send));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(nRecords);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}
				
		SendResults sendResults = new SendResults();
		sendResults.execute(baseUrl);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	private static class SendResults extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onCancelled()
		{
			// Restores the UI the same way as onPostExecute, but without the no-connection toast.
			if (!doSilent)
			{
				mProgressDialog.dismiss();
				Results results = dalneVioActivity.getResults();

				if (results != null)
				{
					int total = results.complete + results.incomplete;

					if (total != 0)
					{
						start.setEnabled(true);
					}

					completesView.setText("completes: " + String.valueOf(results.complete));
					inCompletesView.setText("breaks: " + String.valueOf(results.incomplete));
				}
			}
			dalneVioActivity.closeBuffers();
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if (!doSilent)
			{
				mProgressDialog.dismiss();
				// A non-null result is the exception text returned by doInBackground, so any
				// failure shows the no_connection message.
				if (result != null)
				{
					Toast.makeText(sendContext, R.string.no_connection, Toast.LENGTH_SHORT).show();
				}
				Results results = dalneVioActivity.getResults();
				
				if (results != null)
				{
					int total = results.complete + results.incomplete;

					if (total != 0)
					{
						start.setEnabled(true);
					}

					completesView.setText("completes: " + String.valueOf(results.complete));
					inCompletesView.setText("breaks: " + String.valueOf(results.incomplete));
				}
			}
			dalneVioActivity.closeBuffers();
		}

		@Override
		protected String doInBackground(String... urls)
		{
			// The first call passes false and an empty reply, since no buffer has been posted yet.
			boolean lastOk = false;
			String resp = "";

			String buffer = dalneVioActivity.getNextBuffer(lastOk, resp);

			try
			{
				int sendItems = 0;

				// post buffers one by one, each reply decides on the next buffer
				while (buffer != null)
				{
					HttpClient httpclient = new DefaultHttpClient();

					String url = urls[0];
					// The service path depends on forNebu and is appended to the base URL for
					// every buffer.
					if(dalneVioActivity.forNebu)
					{
						url += "/DubPlanner/do/DubInterViewerForCAPIAPP";						
					}
					else
					{
						url += "/DubServices/do/DubInterViewer";
					}
					
					HttpPost httpPost = new HttpPost(url);
					httpPost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
					httpPost.setHeader("Content-Language", "en-US");
					httpPost.setHeader("Authorization", "Basic temp:temp");

					StringEntity se = new StringEntity(buffer, "UTF-8");
					se.setContentType("text/xml");

					httpPost.setEntity(se);

					HttpResponse response = httpclient.execute(httpPost);

					// A buffer counts as accepted only on HTTP 200 with a Content-Length of
					// exactly 0. Any reply body, or an unknown length (-1), makes lastOk false.
					// getNextBuffer receives that flag together with the reply text and uses them
					// to choose what comes next.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
							&& response.getEntity().getContentLength() == 0)
					{
						lastOk = true;
					}
					else
					{
						lastOk = false;
					}

					InputStream contentStream = response.getEntity().getContent();
					resp = SyncLayout.convertStreamToString(contentStream);
					contentStream.close();

					sendItems++;
					if (!doSilent)
					{
						// sendItems counts each posted buffer whatever the reply, so the bar
						// tracks requests made, not buffers accepted.
						mProgressDialog.setProgress(sendItems);
					}

					Log.e("SendAcivity", resp);
					buffer = dalneVioActivity.getNextBuffer(lastOk, resp);

					// Each iteration creates its own DefaultHttpClient and shuts its connection
					// manager down after the reply has been read.
					httpclient.getConnectionManager().shutdown();
				}

				if (!doSilent)
				{
					mProgressDialog.dismiss();
				}

				dalneVioActivity.closeBuffers();
			}
			catch (ClientProtocolException e)
			{
				// Either way the loop stops, and onPostExecute tells the user unless silent.
				e.printStackTrace();
				return e.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return e.toString();
			}

			// null: sending ended without an error.
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... args)
		{
			mProgressDialog.setProgress(args[0]);
		}
	}
}
