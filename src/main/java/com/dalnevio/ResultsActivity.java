/*
 * Builds a results screen at runtime. onCreate adds a title, adds six count rows when
 * dalneVioActivity.getResults() returns non-null, then adds a button that opens the
 * saved-interview list and a close button. Every exit goes through animatedFinish, which plays the
 * out animation and only then finishes, attaching a restore point id when one was picked. A click
 * on the resume button builds a dialog whose ListView is fed by CustomListAdapter from the
 * restorePoints array fetched in onCreate. Picking a row dismisses the dialog and passes that
 * row's id to animatedFinish.
 */
package com.dalnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnevio.addons.ActivitySwitcher;
import com.dalnevio.structures.RestorePoint;
import com.dalnevio.structures.Results;

/**
 * Shows the counts from dalneVioActivity.getResults() and lets the user pick a saved interview. The
 * chosen id goes back to the caller as the "restoreId" extra.
 */
public class ResultsActivity extends Activity implements View.OnClickListener
{
	LinearLayout contentLayout;
	/**
	 * Fetched once in onCreate and read by both the dialog's adapter and the row click handler, so
	 * a list position maps straight onto an index of this array.
	 */
	private RestorePoint[] restorePoints;
	private Button resume, close = null;
	/**
	 * Kept as a field so the row click handler, created before the dialog exists, can reach it
	 * once builder.create() has assigned it.
	 */
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		TextView tv = new TextView(this);
		tv.setText(R.string.results);
		tv.setTextAppearance(this, R.style.TitleStyle);
		// Bottom padding equal to the text size leaves a gap of about one line of text under the
		// title.
		tv.setPadding(0, 0, 0, (int) tv.getTextSize());
		contentLayout.addView(tv);

		Results results = dalneVioActivity.getResults();

		// With no results the count rows are left out, and only the title, the resume button and
		// close remain.
		if (results != null)
		{
			tv = new TextView(this);
			tv.setTextAppearance(this, R.style.OptionStyle);
			tv.setText("completes: " + String.valueOf(results.complete));
			contentLayout.addView(tv);

			tv = new TextView(this);
			tv.setTextAppearance(this, R.style.OptionStyle);
			tv.setText("breaks: " + String.valueOf(results.incomplete));
			contentLayout.addView(tv);

			tv = new TextView(this);
			tv.setTextAppearance(this, R.style.OptionStyle);
			tv.setText("quota full: " + String.valueOf(results.full));
			contentLayout.addView(tv);
			
			tv = new TextView(this);
			tv.setTextAppearance(this, R.style.OptionStyle);
			tv.setText("off target: " + String.valueOf(results.nonTarget));
			contentLayout.addView(tv);
			
			tv = new TextView(this);
			tv.setTextAppearance(this, R.style.OptionStyle);
			tv.setText("saved: " + String.valueOf(results.saved));
			contentLayout.addView(tv);
			
			tv = new TextView(this);
			tv.setTextAppearance(this, R.style.OptionStyle);
			tv.setText("crashed: " + String.valueOf(results.crashed));
			contentLayout.addView(tv);
		}

		restorePoints = dalneVioActivity.enumRestorePoints();
		resume = new Button(this);

		resume.setText(R.string.saved_interviews);

		// A disabled button receives no clicks, so onClick never builds the list from a null or
		// empty array.
		if (restorePoints == null || restorePoints.length == 0)
		{
			resume.setEnabled(false);
		}
		resume.setOnClickListener(this);
		contentLayout.addView(resume);

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
		
		close = new Button(this);
		close.setText(R.string.close);
		close.setTextAppearance(this, R.style.ButtonStyle);
		close.setOnClickListener(this);
		buttonLayout.addView(close);

	}

	// the back button leaves with the out animation
	@Override
	public void onBackPressed()
	{
		animatedFinish("");
	}

	@Override
	protected void onResume()
	{
		ActivitySwitcher.animationIn(findViewById(R.id.mainLayout), getWindowManager());
		super.onResume();
	}

	/**
	 * An empty restoreId means leaving without a choice: setResult is skipped, so the caller gets
	 * Activity's default RESULT_CANCELED. Any other value, such as a picked point's id, is sent
	 * back with RESULT_OK. finish() runs inside the animation listener, so the screen stays open
	 * until the out animation ends.
	 */
	private void animatedFinish(final String restoreId)
	{
		ActivitySwitcher.animationOut(findViewById(R.id.mainLayout), getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener()
				{
					@Override
					public void onAnimationFinished()
					{
						if (!restoreId.equals(""))
						{
							Intent output = new Intent();
							output.putExtra("restoreId", restoreId);
							setResult(RESULT_OK, output);
						}
						ResultsActivity.this.finish();
					}
				});
	}

	@Override
	public void onClick(View v)
	{
		// Only resume and close register this listener, so any view that is not resume is treated
		// as close and leaves without an id.
		if (v == resume)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.saved_interviews);

			ListView list = new ListView(this);

			list.setAdapter(new CustomListAdapter(this, restorePoints));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (dialog.isShowing())
					{
						dialog.dismiss();		
					}
					// The position indexes restorePoints directly because the adapter shows that
					// same array in the same order.
					ResultsActivity.this.animatedFinish(restorePoints[position].id);

				}
			});

			builder.setView(list);
			dialog = builder.create();
			dialog.show();
		}
		else
		{
			animatedFinish("");
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Binds RestorePoint entries to rows of the restore_item layout, showing each point's name and
	 * timeStamp.
	 */
	public class CustomListAdapter extends BaseAdapter
	{

		private RestorePoint[] restorePoints;
		private LayoutInflater inflater;
		private Context mContext;

		public CustomListAdapter(Context context, RestorePoint[] points)
		{
			this.restorePoints = points;
			this.mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return restorePoints.length;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position, not the RestorePoint; the click handler reads the array by
			// position instead.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		class MainListHolder
		{
			private TextView name;
			private TextView stamp;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View v = convertView;

			MainListHolder mHolder = null;

			// A new row is inflated only when no recycled view is offered. The holder stored as
			// its tag lets recycled rows skip the findViewById lookups.
			if (convertView == null)
			{

				mHolder = new MainListHolder();
				v = inflater.inflate(R.layout.restore_item, null);

				mHolder.name = (TextView) v.findViewById(R.id.restoreName);
				mHolder.stamp = (TextView) v.findViewById(R.id.restoreStamp);

				v.setTag(mHolder);
			}
			else
			{
				mHolder = (MainListHolder) v.getTag();
			}

			mHolder.name.setText(restorePoints[position].name);
			// Padding is in raw pixels and is set again on every bind, for new and recycled rows
			// alike.
			mHolder.name.setPadding(20, 20, 20, 20);
			mHolder.stamp.setText(restorePoints[position].timeStamp);

			return v;
		}

	}

}
