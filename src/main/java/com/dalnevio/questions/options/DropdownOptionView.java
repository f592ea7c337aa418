/*
 * Shows the question's options in a spinner, optionally followed by a "none" entry numbered
 * "99999997". Three parallel arrays, indexed by spinner position, hold each entry's number, route
 * and caption. getNumber and getRoute read them at the current selection, and setText selects an
 * entry by its number. A selection is reported to the state listener only when it differs from the
 * position already shown.
 */
package com.dalnevio.questions.options;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Question;

public class DropdownOptionView extends OptionView implements AdapterView.OnItemSelectedListener {
    public DropdownOptionView(Context context) {
        super(context);
    }


    public DropdownOptionView(Context context, Question question, Option option)
    {
        super(context, question, option);
    }

    private Spinner spinner;
    private String [] spinner_numbers;
    private String [] spinner_routes;
    private String [] spinner_captions;
    // The entry shown without a pick: the first one, or the answer restored by setText.
    private int shownPosition;

	@Override
	public void createOption() {
		spinner = new Spinner(context);
        int none=0;
        // The none entry is added only when None is "1" and a NoneCaption key exists. An empty or
        // null caption falls back to the shared none text.
        if (question.others.containsKey("None")&&question.others.get("None").equals("1")&&question.others.containsKey("NoneCaption")) none=1;
		// All three arrays have the same length, so one position indexes each of them.
		spinner_numbers=new String[question.options.length+none];
		spinner_routes=new String[question.options.length+none];
		spinner_captions=new String[question.options.length+none];
		int pos=0;
		for(Option spin_option:question.options)
		{
			spinner_numbers[pos]=spin_option.number;
			spinner_routes[pos]=spin_option.route;
			spinner_captions[pos]=spin_option.caption;
			pos++;
		}
        if (none==1)
        {
        	spinner_numbers[pos]="99999997";
        	// Without NoneRoute, the none entry's route is the empty string.
        	if (question.others.containsKey("NoneRoute"))
        		spinner_routes[pos]=question.others.get("NoneRoute");
        	else spinner_routes[pos]="";
        	String caption=question.others.get("NoneCaption");
        	if ((caption==null)||(caption.equals("")))
        		caption=dalneVioActivity.getNoneText();
        	spinner_captions[pos]=caption;
        }
		ArrayAdapter<CharSequence> adapter =  new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, spinner_captions);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		addView(spinner);
	}

	@Override
    public boolean checkOption()
	{
		clearError();
		int n=spinner.getSelectedItemPosition();
		// A position below 0 means nothing is selected. The error is shown, but the check still
		// returns true.
		if (n<0) setError(R.string.not_answered);
		return true;
	}

	
	public String getRoute()
	{
		return  spinner_routes[spinner.getSelectedItemPosition()];
	}
	
	@Override
	public String getText()
	{
		// The answer is carried by getNumber; this view has no free text.
		return "";
	}

	@Override
	public String getNumber() {
		return spinner_numbers[spinner.getSelectedItemPosition()]; 
	}
	
	@Override
	public void setText(String text) {
		int pos=0;
		// The first entry whose number matches is selected. With no match, both the selection and
		// shownPosition stay as they were.
		for(String number:spinner_numbers)
		{
			if(number.equals(text)) {
				spinner.setSelection(pos);
				shownPosition = pos;
				break;
			}
			pos++;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Skips the callback for the entry already shown, such as the first entry on creation or
		// the one setText just restored. Only a real change reaches the listener.
		if(position == shownPosition) return;
		shownPosition = position;
		if(stateListener!=null)
			stateListener.onStateChanged(this, null);
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean isComplete() {
		// Returns the inherited complete flag; this class never sets it.
		return complete;
	}
}
