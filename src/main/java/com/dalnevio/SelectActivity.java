/*
 * Builds a questionnaire picker at runtime. When dalneVioActivity.forNebu is set it shows a title;
 * otherwise it shows an interviewer id field whose hint is the stored "_interviewerId_" setting.
 * The questionnaires returned by dalneVioActivity.getQuestionnaires fill a single-choice ListView,
 * and OK stays disabled until a row is checked. OK then stores the interviewer id when the field
 * is shown and asks dalneVioActivity.loadQuestionnaire to load the checked file. On success it
 * records that file's fileName and code before leaving through the out animation.
 */
package com.dalnevio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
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

import java.util.ArrayList;

/**
 * Lists the questionnaires under "/dalneVio" on external storage. OK loads the checked one into
 * dalneVioActivity and finishes.
 */
public class SelectActivity extends Activity implements View.OnClickListener
{
	LinearLayout contentLayout;
	/**
	 * Stays null when forNebu is set. onClick touches it only when forNebu is false, the same case
	 * in which it is created.
	 */
	private EditText interviewerIdEdit = null;
	private ListView questList;
	/**
	 * Never null after onCreate: a null result from getQuestionnaires becomes an empty list, which
	 * shows no rows and so leaves OK disabled.
	 */
	public ArrayList<Questionnaire> quests;
	private Button ok, close;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);

		// contentLayout is emptied and left unused here; every view on this screen goes into
		// listLayout.
		contentLayout.removeAllViews();
		
		if(dalneVioActivity.forNebu)
		{
			TextView tv = new TextView(this);
			tv.setText(R.string.select);
			tv.setTextAppearance(this, R.style.TitleStyle);
			tv.setPadding(0, 0, 0, (int)tv.getTextSize());
			listLayout.addView(tv);	
		}
		if(!dalneVioActivity.forNebu)
		{
			LinearLayout interviewerLayout = new LinearLayout(this);
			interviewerLayout.setOrientation(LinearLayout.HORIZONTAL);
	
			TextView interviewerIdLabel = new TextView(this);
			interviewerIdLabel.setText(R.string.interviewerId);
			interviewerIdLabel.setPadding(0, 0, 20, 0);
			interviewerLayout.addView(interviewerIdLabel);
			interviewerIdEdit = new EditText(this);
			settings = getSharedPreferences("dalneVio_settings", MODE_PRIVATE);
			// The hint shows the stored id, or "999" when none is stored; the field itself starts
			// empty.
			interviewerIdEdit.setHint(settings.getString("_interviewerId_", "999"));
			interviewerIdEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			interviewerIdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			interviewerLayout.addView(interviewerIdEdit);
			
			listLayout.addView(interviewerLayout);		
		}
				
		quests = dalneVioActivity.getQuestionnaires(Environment.getExternalStorageDirectory() + "/dalneVio");

		if (quests == null)
		{
			quests = new ArrayList<Questionnaire>();
		}

		questList = new ListView(this);

		questList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		questList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		questList.setAdapter(new QuestionnaireAdapter(this, R.layout.questionnaire_item, quests));
		questList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In single-choice mode a tap checks the row, so OK becomes enabled as soon as any
				// questionnaire is picked.
				ok.setEnabled((questList.getCheckedItemPosition() != ListView.INVALID_POSITION));
			}

		});
		questList.setBackgroundColor(getResources().getColor(android.R.color.white));
		questList.setCacheColorHint(getResources().getColor(R.color.BACKGROUND_COLOR));
		listLayout.addView(questList);

		LinearLayout buttonLayout = new LinearLayout(this);
		
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);		
		
		ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(this);
		// Starts disabled, so onClick cannot run with INVALID_POSITION (-1) as the checked
		// position and index quests with it.
		ok.setEnabled(false);
		buttonLayout.addView(ok);

		close = new Button(this);
		close.setText(R.string.close);
		close.setOnClickListener(this);
		buttonLayout.addView(close);
		
		listLayout.addView(buttonLayout);
	}

	// the back button leaves with the out animation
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
						SelectActivity.this.finish();
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(close))
		{
			animatedFinish();
		}
		
		else if (v.equals(ok))
		{
			// The id is saved only when the field was shown. Empty input keeps the stored id shown as
			// the hint, or stores "999", the same value the hint falls back to.
			if(!dalneVioActivity.forNebu)
			{
				settings = this.getSharedPreferences("dalneVio_settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
	
				if (interviewerIdEdit.getText().toString().equals(""))
				{
					editor.putString("_interviewerId_", settings.getString("_interviewerId_", "999"));
				}
				else
				{
					editor.putString("_interviewerId_", interviewerIdEdit.getText().toString());
				}
	
				editor.commit();	
			}
			
			// The checked position is read again for each use. On success, both the fileName and
			// the code of that questionnaire are recorded on dalneVioActivity before the animated
			// finish.
			if (dalneVioActivity.loadQuestionnaire(quests.get(questList.getCheckedItemPosition()).fileName))
			{
				dalneVioActivity.currentQuestionnaire = quests.get(questList.getCheckedItemPosition()).fileName;
				dalneVioActivity.loadedId = quests.get(questList.getCheckedItemPosition()).code;
				animatedFinish();
			}
			else
			{
				Toast.makeText(this, "Questionnaire could not be loaded", Toast.LENGTH_LONG).show();
				// On failure the screen stays open so another file can be picked, and loadedId is
				// cleared to the empty string.
				dalneVioActivity.loadedId = "";
			}


		}
	}

}
