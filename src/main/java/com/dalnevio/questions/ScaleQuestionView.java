/*
 * Builds a scale question from rows of ScaleOptionView, replacing the parent's option and
 * extra-option building, saving and state handling. The parent constructor calls createQuestion
 * and then createExtra, so the scale rows already sit in optionViews when the none-of-these option
 * is made and restored. checkQuestion stores one value per row, or only the none-of-these value
 * when that option is checked. Each row change or none toggle recomputes whether every row is
 * complete, and if so notifies forwardListener when the form forwards.
 */
package com.dalnevio.questions;

import android.content.Context;
import android.view.View;

import com.dalnevio.dalneVioActivity;
import com.dalnevio.questions.options.OptionView;
import com.dalnevio.questions.options.ScaleOptionView;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Value;

public class ScaleQuestionView extends QuestionView implements OptionView.OptionStateListener, OptionView.NoneStateListener
{
	public ScaleQuestionView(Context context)
	{
		super(context);
	}
	public ScaleQuestionView(Context context, Form form)
	{
		super(context, form);
	}
	
	/* CREATING THE QUESTIONVIEW ================================================================================ */
	@Override
	void createExtra() {
		//Create the noneofthese option
		if(form.question.others.containsKey("NoneOfThese") && form.question.others.get("NoneOfThese").equals("1")) {
			// Unlike the parent, the none-of-these option needs a caption key as well; an empty
			// caption still falls back to the default text.
			if(form.question.others.containsKey("NoneOfTheseCaption")) {
				Option option = new Option();
				option.caption = form.question.others.get("NoneOfTheseCaption");
				option.number = "99999992";
				option.exclusive = true;
				
				if(option.caption == null || option.caption.equals("")) {
					option.caption = dalneVioActivity.getNoneOfTheseText();
				}
				
				noneOfTheseOptionView = new OptionView(context, form.question, option);
				noneOfTheseOptionView.noneListener = this;
				
				// The restore reads the question's own value and matches the option number, which
				// is what checkQuestion saves for a single-item question.
				Value val = dalneVioActivity.getValue(form.formName);
				if(val != null) {
					if(val.value.equals("99999992")) {
						// Runs before the none view joins optionViews, so it disables every row
						// built by createQuestion and checks only those rows for completeness.
						EnableNoneOfThese(true);
						noneOfTheseOptionView.setChecked(true);
					}
				}
				
				optionsLayout.addView(noneOfTheseOptionView);
				optionsLayout.addView(noneOfTheseOptionView.rowSuffix);
				optionViews.add(noneOfTheseOptionView);
			}
		}
	}
	
	@Override
	void createQuestion() {
		// A single-item question gets one row with an empty caption and no row suffix, saved under
		// formName alone.
		if(form.question.isSingleItem) {
			Option option = new Option();
			option.caption = "";
			
			OptionView optionView = new ScaleOptionView(context, form.question, option);
			optionView.stateListener = this;
			if(form.question.others.containsKey("None") && form.question.others.get("None").equals("1")) {
				if(form.question.others.containsKey("NoneCaption")) {
					optionView.addNone(form.question.others.get("NoneCaption"));
				}
			}
			
			// The saved value feeds the one row, whose text holds its scale choice.
			Value val = dalneVioActivity.getValue(form.formName);
			if(val != null) {
				optionView.setText(val.value);
			}
			
			optionViews.add(optionView);
			optionsLayout.addView(optionView);
		} else {
			for(Option option : form.question.options) {
				OptionView optionView = new ScaleOptionView(context, form.question, option);
				optionView.stateListener = this;
				if(form.question.others.containsKey("None") && form.question.others.get("None").equals("1")) {
					if(form.question.others.containsKey("NoneCaption")) {
						optionView.addNone(form.question.others.get("NoneCaption"));
					}
				}
				
				optionViews.add(optionView);
				optionsLayout.addView(optionView);
				optionsLayout.addView(optionView.rowSuffix);
				
				// Each row of a multi-item question restores from formName plus its option number.
				Value val = dalneVioActivity.getValue(form.formName+"_"+option.number);
				if(val != null) {
					optionView.setText(val.value);
				}
			}
		}
		
		addView(optionsLayout);
	}
	/* ================================================================================ */
	
	
	
	/* GET AND CHECK THE QUESTION DATA ================================================================================ */
	@Override
	public String getRoute() {
		// Scale answers never change the route.
		return "";
	}
	
	@Override
	public boolean checkQuestion() {
		boolean passed = true;
		
		// Unlike the parent, no error text is cleared or set here; row checks report failure
		// themselves.
		dalneVioActivity.clearValue(form.formName);
		
		// If the noneofthese option has not been checked
		if(noneOfTheseOptionView == null || !noneOfTheseOptionView.isChecked()) {
			if(form.question.isSingleItem) {
				for(OptionView optView : optionViews) {
					if(optView != noneOfTheseOptionView) {
						if(optView.checkOption()) {
							dalneVioActivity.setValueSingleItem(form.formName, optView.getCaption(), optView.getText());
						} else {
							// Returns at the first row that fails, so rows checked earlier in this
							// call keep their stored values.
							return false;
						}
					}
				}
			} else {
				for(OptionView optView : optionViews) {
					if(optView == noneOfTheseOptionView) continue;
					if(optView.checkOption()) {
						dalneVioActivity.setValue(form.formName, optView.getCaption(), optView.getText(), Integer.valueOf(optView.getNumber()));
					} else {
						return false;
					}
				}
			}
		} else {
			if(form.question.isSingleItem) {
				// The option number is stored as the value, which createExtra later compares
				// against to restore the checked state.
				dalneVioActivity.setValueSingleItem(form.formName, noneOfTheseOptionView.getCaption(), noneOfTheseOptionView.getNumber());
			} else {
				dalneVioActivity.setValue(form.formName, noneOfTheseOptionView.getCaption(), noneOfTheseOptionView.getText(), Integer.valueOf(noneOfTheseOptionView.getNumber()));
			}
		}
		
		return passed;
	}
	/* ================================================================================ */
	
	
	
	/* LISTENING TO STATECHANGES ================================================================================ */
	void EnableNoneOfThese(boolean state) {
		for(OptionView optionView : optionViews) {
			if(optionView != noneOfTheseOptionView) {
				// Checking none-of-these disables each row and its own none choice; unchecking
				// enables them again.
				optionView.Enable(!state);
				optionView.EnableNone(!state);
			}
		}
		
		// The question completes only if every scale row reports complete.
		if(state) {
			// On uncheck, complete keeps its last value.
			complete = true;
			for(OptionView optView : optionViews) {
				if(optView != noneOfTheseOptionView && !optView.isComplete()) {
					complete = false;
				}
			}
			if(complete && forwardListener != null && form.forward) {
				forwardListener.onComplete(this);
			}
		}
	}
	
	@Override
	public void onNoneChanged(View view, boolean state) {
		// EnableNoneOfThese also completes the question and forwards it.
		EnableNoneOfThese(state);
	}
	
	@Override
	public void onStateChanged(View view, Option option) {
		//Check whether all scale rows are complete; the none-of-these view never reports complete
		complete = true;
		for(OptionView optView : optionViews) {
			if(optView != noneOfTheseOptionView && !optView.isComplete()) {
				complete = false;
			}
		}
		if(complete && forwardListener != null && form.forward) {
			forwardListener.onComplete(this);
		}
	}
	/* ================================================================================ */
}
