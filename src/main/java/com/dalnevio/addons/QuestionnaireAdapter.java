/*
 * Binds a list of Questionnaire objects to list rows, each showing the title and a line with the
 * code and version. getView inflates a row only when no recycled view is given and keeps its child
 * views in a holder stored as the view's tag, so lookups happen once per inflated row. The row
 * count comes from the same list the adapter was built with.
 */
package com.dalnevio.addons;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.dalnevio.R;
import com.dalnevio.structures.Questionnaire;

import java.util.ArrayList;

public class QuestionnaireAdapter extends ArrayAdapter<Questionnaire> {

	Context context; 
	int layoutResourceId;    
	public ArrayList<Questionnaire> questionnaires = null;
	
	public QuestionnaireAdapter(Context context, int layoutResourceId, ArrayList<Questionnaire> questionnaires) {
		super(context, layoutResourceId, questionnaires);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.questionnaires = questionnaires;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		QuestionnaireHolder holder = null;
	   
		if(row == null)
		{
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			// attachToRoot is false because the list view adds the returned row itself.
			row = inflater.inflate(layoutResourceId, parent, false);
	       
			holder = new QuestionnaireHolder();
			holder.title = (CheckedTextView)row.findViewById(R.id.title);
			holder.info = (TextView)row.findViewById(R.id.info);
	        
			row.setTag(holder);
		}
		else
		{
			// A recycled row already carries the holder set when it was first inflated.
			holder = (QuestionnaireHolder)row.getTag();
		}

		Questionnaire questionnaire = questionnaires.get(position);
		holder.title.setText(questionnaire.title);
		// For example, code A1 and version 2 give "code: A1 version: 2".
		holder.info.setText("code: " + questionnaire.code + " version: " + questionnaire.version);
	    
		return row;
	}

	static class QuestionnaireHolder
	{
		public CheckedTextView title;
		public TextView info;	        
	}

	@Override
	public int getCount() {
		// Reads the public list directly, so the count follows whatever that list holds.
		return questionnaires.size();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
}
