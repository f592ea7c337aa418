package com.dalnevio.questions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.questions.options.DropdownOptionView;
import com.dalnevio.questions.options.OptionView;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Value;

import java.util.ArrayList;

/**
 * A question shown as a table of option rows, with an error line above it. It listens to its
 * options so it can uncheck conflicting answers, track completion and move on automatically.
 */
public class QuestionView extends LinearLayout implements OptionView.OptionStateListener, OptionView.NoneStateListener
{
	protected Context context;
	protected Form form;
	
	protected TextView errorMsg;
	protected TableLayout optionsLayout;
	
	private DropdownOptionView dropdownOptionView = null;
	
	public static interface ForwardListener {
		public void onComplete(View view);
	}
	public ForwardListener forwardListener = null;
	
	protected ArrayList<OptionView> optionViews;
	
	protected OptionView openOptionView;
	protected OptionView textOptionView;
	protected OptionView noneOptionView;
	protected OptionView noneOfTheseOptionView;
	
	protected boolean complete;
	
	/**
	 * Leaves form and the option lists null, and every other method dereferences them, so only the
	 * two-argument constructor yields a usable view.
	 */
	public QuestionView(Context context)
	{
		super(context);
	}
	/**
	 * errorMsg is added before createQuestion adds the table, so errors show above the options.
	 * createQuestion must run before createExtra, because createExtra tests the dropdownOptionView
	 * that createQuestion sets. Subclass overrides run here, before any subclass constructor body.
	 */
	public QuestionView(Context context, Form form)
	{
		super(context);
		this.context = context;
		this.form = form;
		
		this.setOrientation(VERTICAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		optionViews = new ArrayList<OptionView>();
		
		optionsLayout = new TableLayout(context);
		optionsLayout.setShrinkAllColumns(false);
		optionsLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		errorMsg = new TextView(context);
		errorMsg.setTextAppearance(context, R.style.ErrorStyle);
		errorMsg.setVisibility(GONE);
		addView(errorMsg);
		
		createQuestion();
		createExtra();
	}
	
	/* CREATING THE QUESTIONVIEW ================================================= */
	/**
	 * This method creates an open, text, none and/or noneofthese option if they are enabled for the question
	 */
	void createExtra() {
		// A grouped (dropdown) question gets no extra options.
		if(dropdownOptionView == null)
		{
			// Create the text option
			if(form.question.others.containsKey("Text") && form.question.others.get("Text").equals("1")) {
				Option option = new Option();
				option.caption = form.question.others.get("TextCaption");
				// The text option shares number 99999996 and the value key with the open option
				// below. If both are enabled, both are restored from the same stored value.
				option.number = "99999996";
				option.text = true;
				
				if(option.caption == null || option.caption.equals("")) {
					option.caption = dalneVioActivity.getOpenText();
				}
				
				textOptionView = new OptionView(context, form.question, option);
				textOptionView.stateListener = this;
				
				// Stored answers are keyed as formName + "_" + option number. A stored value means
				// the option was checked.
				Value val = dalneVioActivity.getValue(form.formName+"_99999996");
				if(val != null) {
					textOptionView.setChecked(true);
					textOptionView.setText(val.value);
				}
				
				// Every option adds two table rows: the view itself and its rowSuffix.
				optionsLayout.addView(textOptionView);
				optionsLayout.addView(textOptionView.rowSuffix);
				optionViews.add(textOptionView);
			}
			
			// Create the open option
			if(form.question.others.containsKey("Open") && form.question.others.get("Open").equals("1")) {
				Option option = new Option();
				option.caption = form.question.others.get("OpenCaption");
				option.number = "99999996";
				option.open = true;
				
				if(option.caption == null || option.caption.equals("")) {
					option.caption = dalneVioActivity.getOpenText();
				}
				
				openOptionView = new OptionView(context, form.question, option);
				openOptionView.stateListener = this;
				
				Value val = dalneVioActivity.getValue(form.formName+"_99999996");
				if(val != null) {
					openOptionView.setChecked(true);
					openOptionView.setText(val.value);
				}
				
				optionsLayout.addView(openOptionView);
				optionsLayout.addView(openOptionView.rowSuffix);
				optionViews.add(openOptionView);
			}
			
			// Create the none option
			if(form.question.others.containsKey("None") && form.question.others.get("None").equals("1")) {
				Option option = new Option();
				option.caption = form.question.others.get("NoneCaption");
				// Exclusive, and wired to noneListener instead of stateListener, so checking it
				// goes through onNoneChanged.
				option.number = "99999997";
				option.exclusive = true;
				
				if(form.question.others.containsKey("NoneRoute")) {
					option.route = form.question.others.get("NoneRoute");
				}
				
				if(option.caption == null || option.caption.equals("")) {
					option.caption = dalneVioActivity.getNoneText();
				}
				
				noneOptionView = new OptionView(context, form.question, option);
				noneOptionView.noneListener = this;
				
				Value val = dalneVioActivity.getValue(form.formName+"_99999997");
				if(val != null) {
					noneOptionView.setChecked(true);
					noneOptionView.setText(val.value);
				}
				
				optionsLayout.addView(noneOptionView);
				optionsLayout.addView(noneOptionView.rowSuffix);
				optionViews.add(noneOptionView);
			}
			
			// Create the noneofthese option
			if(form.question.others.containsKey("NoneOfThese") && form.question.others.get("NoneOfThese").equals("1")) {
				Option option = new Option();
				option.caption = form.question.others.get("NoneOfTheseCaption");
				option.number = "99999992";
				option.exclusive = true;
				
				if(option.caption == null || option.caption.equals("")) {
					option.caption = dalneVioActivity.getNoneOfTheseText();
				}
				
				noneOfTheseOptionView = new OptionView(context, form.question, option);
				noneOfTheseOptionView.noneListener = this;
				
				Value val = dalneVioActivity.getValue(form.formName+"_99999992");
				if(val != null) {
					noneOfTheseOptionView.setChecked(true);
					noneOfTheseOptionView.setText(val.value);
				}
				
				optionsLayout.addView(noneOfTheseOptionView);
				optionsLayout.addView(noneOfTheseOptionView.rowSuffix);
				optionViews.add(noneOfTheseOptionView);
			}
		}
	}
	
	/**
	 * This method creates all answer options (which have captions)
	 * if it is a dropdown, it will add a DropdownOptionView, otherwise it adds all option Views
	 */
	void createQuestion() {
		// Lets the caption column shrink so long captions wrap instead of widening the table.
		optionsLayout.setColumnShrinkable(1, true);
		
		// GroupItems "1" turns the whole question into one dropdown, whose answer is stored under
		// formName with no suffix.
		if(form.question.others.containsKey("GroupItems") && form.question.others.get("GroupItems").equals("1")) {
			dropdownOptionView = new DropdownOptionView(context, form.question, null);
			dropdownOptionView.stateListener = this;
			optionsLayout.addView(dropdownOptionView);
			optionsLayout.addView(dropdownOptionView.rowSuffix);
			
			Value val = dalneVioActivity.getValue(form.formName);
			if(val != null) {
				dropdownOptionView.setText(val.value);
			}
		} else {
			// For all options create an optionview
			for(Option option : form.question.options) {
				// Title rows are never added to optionViews, so they are not counted, checked or
				// routed.
				if(option.isTitle) {
					TextView title = new TextView(context);
					
					title.setText(option.caption);
					
					title.setTextAppearance(context, R.style.CaptionStyle);
					
					if(option.medium != null) {
						String path = Environment.getExternalStorageDirectory()+"/dalneVio/"+dalneVioActivity.loadedId+"/";
						// createFromPath returns null when the file can't be decoded, and then no
						// image is shown.
						Drawable medium = Drawable.createFromPath(path+option.medium.fileName);
						title.setCompoundDrawablesWithIntrinsicBounds(medium, null, null, null);
					}
					
					optionsLayout.addView(title);
				} else {
					OptionView optionView = new OptionView(context, form.question, option);
					optionView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					optionView.stateListener = this;
					
					Value val = dalneVioActivity.getValue(form.formName+"_"+option.number);
					if(val != null) {
						optionView.setChecked(true);
						optionView.setText(val.value);
					}
					
					optionViews.add(optionView);
					optionsLayout.addView(optionView);
					optionsLayout.addView(optionView.rowSuffix);
				}
			}
		}
		
		addView(optionsLayout);
	}
	/* ================================================================================ */
	
	
	
	/* GET AND CHECK THE QUESTION DATA ================================================== */
	/**
	 * This method checks if the question was successfully filled in and stores a value for every given answer.
	 * @return true if the information is filled in correctly, false if not
	 */
	public boolean checkQuestion() {
		// Earlier answers for this form are cleared first, so options that are no longer checked
		// leave no value behind.
		clearError();
		dalneVioActivity.clearValue(form.formName);
		
		// If a none option has been checked
		if(noneOfTheseOptionView != null && noneOfTheseOptionView.isChecked()) {
			dalneVioActivity.setValue(form.formName, noneOfTheseOptionView.getCaption(), noneOfTheseOptionView.getText(), Integer.valueOf(noneOfTheseOptionView.getNumber()));
			return true;
		} else if(noneOptionView != null && noneOptionView.isChecked()) {
			dalneVioActivity.setValue(form.formName, noneOptionView.getCaption(), noneOptionView.getText(), Integer.valueOf(noneOptionView.getNumber()));
			return true;
		}
		
		boolean passed = true;
		
		if(dropdownOptionView == null) {
			// A limit of 0, or a missing key, means no limit. A non-numeric value makes
			// Integer.valueOf throw.
			int maxAnswers = 0;
			int minAnswers = 0;
			
			boolean exclusiveOption = false;
			
			if(form.question.others.containsKey("MaxAnswers")) {
				maxAnswers = Integer.valueOf(form.question.others.get("MaxAnswers"));
			}
			if(form.question.others.containsKey("MinAnswers")) {
				minAnswers = Integer.valueOf(form.question.others.get("MinAnswers"));
			}
			
			int itemsSelected = 0;
			for(OptionView optionView : optionViews) {
				// Disabled options are ignored even when they are checked.
				if(optionView.isEnabled() && optionView.isChecked()) {
					if(optionView.option.exclusive) {
						exclusiveOption = true;
					}
					itemsSelected++;
					// A failing option clears passed but the loop goes on, so the other valid
					// answers are still stored.
					if(optionView.checkOption()) {
						dalneVioActivity.setValue(form.formName, optionView.getCaption(), optionView.getText(), Integer.valueOf(optionView.getNumber()));
					} else {
						passed = false;
					}
				}
			}
			
			// form.question.empty allows the question to be left unanswered.
			if(itemsSelected == 0 && !form.question.empty) {
				setError(R.string.not_answered);
				passed = false;
			}
			
			// Answer counts are enforced only for questionType 2. If several checks fail, the last
			// setError wins. For example, MinAnswers=2 with one ordinary option checked gives the
			// min_answers error.
			if(form.question.questionType == dalneVioActivity.csMULTIPLE) {
				if(maxAnswers != 0 && itemsSelected > maxAnswers) {
					String msg = String.format(getResources().getString(R.string.max_answers), maxAnswers);
					setError(msg);
					passed = false;
				}
				// The minimum is waived once an exclusive option is among the checked ones.
				if(minAnswers != 0 && itemsSelected < minAnswers && !exclusiveOption) {
					String msg = String.format(getResources().getString(R.string.min_answers), minAnswers);
					setError(msg);
					passed = false;
				}
			}
		} else {
			// A dropdown answer is stored without being checked.
			dalneVioActivity.setValue(form.formName, dropdownOptionView.getCaption(), dropdownOptionView.getText(), Integer.valueOf(dropdownOptionView.getNumber()));
		}
		
		return passed;
	}
	
	
	/**
	 * This method finds out which route should be followed due to the user selecting an answer option with a route included.
	 * @return The route the user wants to follow as String object 
	 */
	public String getRoute() {
		// The first checked option with a non-empty route wins, in optionViews order. The extras
		// come after the regular options.
		if(dropdownOptionView == null) {
			for(OptionView optionView : optionViews) {
				// If optionview is checked and has a route
				if(optionView.isChecked() && !optionView.option.route.equals("")) {
					return optionView.option.route;
				}
			}
		} else {
			return dropdownOptionView.getRoute();
		}
		
		return "";
	}
	
	/**
	 * This method displays the error text.
	 * @param errorText The String id on the strings.xml page of the error message to display
	 */
	protected void setError(int errorText) {
		errorMsg.setText(errorText);
		errorMsg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * This method displays the error text.
	 * @param errorText The error message to display
	 */
	protected void setError(String errorText) {
		errorMsg.setText(errorText);
		errorMsg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * This method clears and hides the error text display
	 */
	protected void clearError() {
		errorMsg.setText("");
		errorMsg.setVisibility(GONE);
	}
	/* ================================================================================ */
	
	
	
	/* LISTENING TO STATECHANGES ================================================================================ */
	/**
	 * This method checks whether a none option is checked or unchecked and takes the appropriate actions.
	 * @param view The option view which none was checked or unchecked in
	 * @param state A boolean which, if true, indicates that none was checked, and false if not<br />
	 */
	@Override
	public void onNoneChanged(View view, boolean state) {
		// Type 1: checking none unchecks every other option and completes the question. Unchecking
		// it changes nothing.
		if(form.question.questionType == dalneVioActivity.csSINGLE) {
			for(OptionView optionView : optionViews) {
				if(optionView != view) {
					if(state) {
						optionView.setChecked(false);
					}
				}
			}
			if(state) {
				complete = true;
				
				if(form.forward && forwardListener != null) {
					forwardListener.onComplete(this);
				}
			}
		} else {
			for(OptionView optionView : optionViews) {
				if(optionView != view) {
					if(state) {
						// Other types also drop the unchecked options from the answer order kept
						// by setOrder.
						dalneVioActivity.setOrder(Integer.valueOf(optionView.option.number), false);
						optionView.setChecked(false);
					}
				} else {
					// The none view's own order entry follows its checked state.
					dalneVioActivity.setOrder(Integer.valueOf(optionView.option.number), optionView.isChecked());
					
					if(state && optionView.option.exclusive) {
						complete = true;
						
						if(form.forward && forwardListener != null) {
							forwardListener.onComplete(this);
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method unchecks the options that conflict with the clicked option and checks whether the question is complete
	 * @param view The OptionView which has been clicked on
	 * @param option The option of the clicked view
	 */
	@Override
	public void onStateChanged(View view, Option option) {
		// A null option counts as a finished answer and forwards at once.
		if(option == null) {
			complete = true;
			
			if(form.forward && forwardListener != null) {
				forwardListener.onComplete(this);
			}
			return;
		}
		// Any change resets completion until the branches below decide otherwise.
		complete = false;
		// In a multi-answer question, a regular answer only clears exclusive options. Other
		// checked answers stay.
		if(form.question.questionType == dalneVioActivity.csMULTIPLE && !option.exclusive) {
			for(OptionView optionView : optionViews) {
				if(optionView != view) {
					if(optionView.option.exclusive) {
						dalneVioActivity.setOrder(Integer.valueOf(optionView.option.number), false);
						optionView.setChecked(false);
					}
				} else {
					if(optionView == view) {
						dalneVioActivity.setOrder(Integer.valueOf(optionView.option.number), optionView.isChecked());
					}
				}
			}
		} else {
			// A single-choice question, or an exclusive option in a multi-answer question, clears
			// every other option. Order is tracked only for type 2.
			for(OptionView optionView : optionViews) {
				if(optionView != view) {
					if(form.question.questionType == dalneVioActivity.csMULTIPLE) {
						dalneVioActivity.setOrder(Integer.valueOf(optionView.option.number), false);
					}
					optionView.setChecked(false);
				} else {
					if(form.question.questionType == dalneVioActivity.csMULTIPLE) {
						dalneVioActivity.setOrder(Integer.valueOf(optionView.option.number), optionView.isChecked());
					}
				}
			}
			
			OptionView clickedView = ((OptionView) view);
			// Text and open options never auto-complete, because the answer still has to be typed.
			// Unchecking never completes.
			if(!option.text && !option.open && clickedView.isChecked()) {
				complete = true;
				
				if(form.forward && forwardListener != null) {
					forwardListener.onComplete(this);
				}
			}
		}
	}
	
	/**
	 * Text edits do not affect completion or order.
	 */
	@Override
	public void onTextChanged(View view, Option option) {
	}
	/* ================================================================================ */
	
	
	
	/* GETTERS AND SETTERS ================================================================================ */
	public boolean isComplete() {
		return complete;
	}
	/* ================================================================================ */
}
