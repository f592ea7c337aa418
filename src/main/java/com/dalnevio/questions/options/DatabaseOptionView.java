/*
 * Builds one selectable answer row: a radio button, a caption rendered from HTML, and, only for
 * open or text options, an input box. Every edit to that box is reported to the state listener
 * along with this option.
 */
package com.dalnevio.questions.options;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Question;

/**
 * Panel with database option on it
 */
public class DatabaseOptionView extends OptionView
{
    public DatabaseOptionView(Context context, Question question, Option option)
    {
        super(context, question, option);
    }


    public DatabaseOptionView(Context context) {
        super(context);
    }

    @Override
	public void createOption() {
		rb=new RadioButton(context);
		// The radio button and the whole row (set at the end) share this view as their click
		// handler, so a tap on either goes to the same place.
		rb.setOnClickListener(this);
		addView(rb);
		
	    TextView tv=new TextView(context);
	    tv.setText(Html.fromHtml(prefix));

        tv.setTextAppearance(context, R.style.OptionStyle);
	    addView(tv);	
	    if((option.open)||(option.text))
	    {
            //input - edittext за отговора - ако е отворен или текстов
	    	input = new EditText(context);
            input.setFocusableInTouchMode(true);
            // Scales 200 by screen density to get a pixel width, so the box is about the same
            // physical size on every screen. For example, density 2.0 gives 400 px.
            final float scale = getResources().getDisplayMetrics().density;
            input.setWidth((int)(200*scale));
	    	input.addTextChangedListener(new TextWatcher()
            {
				@Override
				public void afterTextChanged(Editable s) {
					// Fires once per edit, after the text has changed; edits are silently dropped
					// while no listener is set.
					if(stateListener!=null)
						stateListener.onTextChanged(DatabaseOptionView.this, option);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) { 
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
	    	});
	    // open options and question type 6 get a multi-line input
	    if ((option.open)||(question.questionType==dalneVioActivity.csOPEN))
	    {
	        input.setSingleLine(false);
	        input.setLines(4);
	    }

	    addView(input);	    
	    }
	    setOnClickListener(this);
	}

	@Override
	public boolean checkOption() {
		// Always passes; this row adds no validation of its own.
		return true;
	}
}
