package com.dalnevio.questions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.questions.options.DatabaseOptionView;
import com.dalnevio.questions.options.OptionView;
import com.dalnevio.structures.DatabaseOption;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.Option;

/**
 * DatabaseQuestionView class.
 * 
 * a View contains a question whose options come from a database query,
 * filtered by the text the user enters.
 * 
 */
public class DatabaseQuestionView extends QuestionView {
	private EditText editFilter;

	public DatabaseQuestionView(Context context, Form form) {
		super(context, form);
	}

	public DatabaseQuestionView(Context context) {
		super(context);
	}

	@Override
	void createQuestion() {
		setOrientation(VERTICAL);

		editFilter = new EditText(context);
		ViewGroup.LayoutParams layoutParams = editFilter.getLayoutParams();
	
		if(layoutParams==null)
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		else
			layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;

		layoutParams.width = 400;
		editFilter.setLayoutParams(layoutParams);
		editFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				createSelection(editFilter.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		addView(editFilter);

		// The first fill uses an empty filter, so the fallback option cannot appear before the
		// user types.
		createSelection("");
		
		addView(optionsLayout);
	}

	private void createSelection(String filter) {
		// The option list is rebuilt on every filter change, so earlier option views are removed
		// from the layout and from the question's options first.
		optionsLayout.removeAllViews();
		optionViews.clear();
		DatabaseOption[] options = dalneVioActivity.getDatabaseOptions(form.question.databaseQuery, filter);
		// A fallback 99999997 option appears only when the query returns nothing and the filter is
		// longer than 4 characters. For example, "abcde" with no matches gets the fallback, but
		// "abcd" does not.
		if ((options.length==0) && (!filter.equals("")) && (filter.length()>4)){
			Option option = new Option();
			option.number = "99999997";
			option.caption = "Don't know \\ Freewrite";
			createDatabaseOptionView(option);						
		}
		
		for(DatabaseOption databaseOption : options) {
			Option option = new Option();
			option.number = databaseOption.code;
			option.caption = databaseOption.name;
			createDatabaseOptionView(option);
		}

		if (form.question.others.containsKey("Text")
				&& form.question.others.get("Text").equals("1")
				&& form.question.others.containsKey("TextCaption")) {
			Option option = new Option();

			option.number = "99999996";
			option.text = true;
			option.caption = form.question.others.get("TextCaption");
			if ((option.caption == null) || (option.caption.equals(""))) {
				option.caption = dalneVioActivity.getOpenText();
			}

			createDatabaseOptionView(option);
		}

		if (form.question.others.containsKey("Open")
				&& form.question.others.get("Open").equals("1")
				&& form.question.others.containsKey("OpenCaption")) {
			Option option = new Option();

			option.number = "99999996";
			option.open = true;
			option.caption = form.question.others.get("OpenCaption");
			if ((option.caption == null) || (option.caption.equals(""))) {
				option.caption = dalneVioActivity.getOpenText();
			}

			createDatabaseOptionView(option);
		}

		if (form.question.others.containsKey("None")
				&& form.question.others.get("None").equals("1")
				&& form.question.others.containsKey("NoneCaption")) {
			Option option = new Option();

			option.number = "99999997";
			option.exclusive = true;
			option.caption = form.question.others.get("NoneCaption");
			if ((option.caption == null) || (option.caption.equals(""))) {
				option.caption = dalneVioActivity.getNoneText();
			}

			createDatabaseOptionView(option);
		}
	}

	private DatabaseOptionView createDatabaseOptionView(Option option) {
		DatabaseOptionView optionView;
		
		optionView = new DatabaseOptionView(context, form.question, option);
		// This view listens to every option, so each change reaches onStateChanged below.
		optionView.stateListener = this;
		optionViews.add(optionView);
		optionsLayout.addView(optionView);
		// Each option adds two children to the layout: its view and its rowSuffix.
		optionsLayout.addView(optionView.rowSuffix);
		
		return optionView;
	}

	@Override
	public String getRoute() {
		return "";
	}

	/**
	 * Check if user answered the question.
	 * 
	 * If user not answered the question, an error message shows below the question.
	 * 
	 * @return Return true if user answered the question, otherwise return false.
	 */
	@Override
	public boolean checkQuestion() {
		boolean result = false;

		// Stored values are cleared first, so only options checked now are saved.
		clearError();
		
		dalneVioActivity.clearValue(form.formName);
		for (OptionView optionView : optionViews) {
			if (optionView.isChecked()) {
				// For the fallback 99999997 option, the stored answer is the text typed in the filter
				// box, not the option's caption. None shares its number but is exclusive.
				if (optionView.getNumber().equals("99999997") && !optionView.option.exclusive) {
					dalneVioActivity.setValueSingleItem(form.formName, editFilter.getText().toString(), optionView.getNumber());					
				}	else dalneVioActivity.setValueSingleItem(form.formName, optionView.getCaption(), optionView.getNumber());
				result = true;
			}
		}

		if (result == false)
			setError(R.string.not_answered);

		return result;
	}

	/**
	 * Uncheck other options when receive onStateChanged signal.
	 */
	@Override
	public void onStateChanged(View view, Option option) {
		// Only one option can be chosen at a time: checking one unchecks every other option. The
		// question then counts as complete and moves forward only if the form allows it.
		for (OptionView optionView : optionViews) {
			if (optionView != view) {
				optionView.setChecked(false);
			}
		}

		complete = true;

		if(form.forward && forwardListener!=null)
			forwardListener.onComplete(this);
	}

}
