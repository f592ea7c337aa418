/*
 * Builds a date/time question, either as one DateTimeOptionView for a single-item question or as
 * one per configured option. Each view is prefilled from the value stored under the form name, or
 * under the form name plus the option number, and checkQuestion writes the entries back. An
 * optional exclusive none-of-these row, numbered 99999992, disables the other rows and their None
 * controls while it is checked, and when checked it is stored alone. The date/time rows get empty
 * state listeners, so their entries reach storage only through checkQuestion.
 */
package com.dalnevio.questions;

import android.content.Context;
import android.view.View;

import com.dalnevio.dalneVioActivity;
import com.dalnevio.questions.options.DateTimeOptionView;
import com.dalnevio.questions.options.OptionView;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Value;

/**
 * DateTimeQuestionView class.
 * 
 * a View contains a date and/or time question.
 * 
 */
public class DateTimeQuestionView extends QuestionView {

	public DateTimeQuestionView(Context context, Form form) {
		super(context, form);
	}

	public DateTimeQuestionView(Context context) {
		super(context);
	}

	@Override
	void createExtra() {
		// The row is added only when NoneOfThese is "1" and a NoneOfTheseCaption key exists; a
		// null or empty caption then falls back to the app's default none-of-these text.
		if (form.question.others.containsKey("NoneOfThese")
				&& form.question.others.get("NoneOfThese").equals("1")
				&& form.question.others.containsKey("NoneOfTheseCaption")) {
			Option option = new Option();
			option.caption = form.question.others.get("NoneOfTheseCaption");
			option.number = "99999992";
			option.exclusive = true;

			if ((option.caption == null) || (option.caption.equals(""))) {
				option.caption = dalneVioActivity.getNoneOfTheseText();
			}

			noneOfTheseOptionView = new OptionView(context, form.question,
					option);
			noneOfTheseOptionView.noneListener = new OptionView.NoneStateListener() {

						@Override
						public void onNoneChanged(View view,
								boolean noneOfTheseChecked) {
							EnableNoneOfThese(noneOfTheseChecked);
						}
					};

			// A stored answer equal to 99999992 means the row was checked before, so it is checked
			// again and the other rows in optionViews are disabled again.
			Value val = dalneVioActivity.getValue(form.formName);
			if (val != null)
				if (val.value.equals("99999992")) {
					EnableNoneOfThese(true);
					noneOfTheseOptionView.setChecked(true);
				}

			optionsLayout.addView(noneOfTheseOptionView);
			optionsLayout.addView(noneOfTheseOptionView.rowSuffix);
			optionViews.add(noneOfTheseOptionView);
		}
	}

	@Override
	void createQuestion() {
		OptionView optionView;

		if (form.question.isSingleItem) {
			// A single-item question has no option, so the view is given null and its answer is
			// kept under the bare form name.
			optionView = new DateTimeOptionView(context, form.question, null);
			optionView.stateListener = new OptionView.OptionStateListener() {
				@Override
				public void onStateChanged(View view, Option option) {
				}

				@Override
				public void onTextChanged(View view, Option option) {
				}
			};

			if (form.question.others.containsKey("None")
					&& form.question.others.get("None").equals("1")
					&& form.question.others.containsKey("NoneCaption")) {
				optionView.addNone(form.question.others.get("NoneCaption"));
			}

			Value val = dalneVioActivity.getValue(form.formName);
			if (val != null)
				optionView.setText(val.value);

			optionViews.add(optionView);
			optionsLayout.addView(optionView);
			optionsLayout.addView(optionView.rowSuffix);
		} else {
			// Each option's answer is keyed by form name, an underscore and the option number, for
			// example "Q5_2" for option 2 of form Q5.
			for (Option option : form.question.options) {
				optionView = new DateTimeOptionView(context, form.question, option);
				optionView.stateListener = new OptionView.OptionStateListener() {
					@Override
					public void onStateChanged(View view, Option option) {
					}

					@Override
					public void onTextChanged(View view, Option option) {
					}
				};

				if (form.question.others.containsKey("None")
						&& form.question.others.get("None").equals("1")
						&& form.question.others.containsKey("NoneCaption")) {
					optionView.addNone(form.question.others.get("NoneCaption"));
				}

				Value val = dalneVioActivity.getValue(form.formName + "_"
						+ option.number);
				if (val != null)
					optionView.setText(val.value);

				optionViews.add(optionView);
				optionsLayout.addView(optionView);
				optionsLayout.addView(optionView.rowSuffix);
			}
		}

		addView(optionsLayout);
	}

	/**
	 * Store the answers of the question.
	 * 
	 * @return Always true.
	 */
	@Override
	public boolean checkQuestion() {
		// Earlier answers are cleared first, so only what is written below remains; a checked
		// none-of-these row replaces every other answer.
		dalneVioActivity.clearValue(form.formName);
		if ((noneOfTheseOptionView != null)
				&& (noneOfTheseOptionView.isChecked())) {
			if (form.question.isSingleItem) {
				dalneVioActivity.setValueSingleItem(form.formName,
						noneOfTheseOptionView.getCaption(),
						noneOfTheseOptionView.getNumber());
			} else {
				// Integer.valueOf needs the option number to parse as an int, which 99999992 does.
				dalneVioActivity
						.setValue(form.formName, noneOfTheseOptionView
								.getCaption(), noneOfTheseOptionView.getText(),
								Integer.valueOf(noneOfTheseOptionView
										.getNumber()));
			}
		} else {
			// Here the third argument is the entered date/time text, whereas in the none-of-these
			// branch above it is the number 99999992.
			if (form.question.isSingleItem) {
				for (OptionView optionView : optionViews) {
					if (optionView != noneOfTheseOptionView)
						dalneVioActivity.setValueSingleItem(form.formName,
								optionView.getCaption(), optionView.getText());
				}
			} else {
				for (OptionView optionView : optionViews) {
					if (optionView != noneOfTheseOptionView)
						dalneVioActivity.setValue(form.formName, optionView
								.getCaption(), optionView.getText(), Integer
								.valueOf(optionView.getNumber()));
				}
			}
		}

		return true;
	}

	@Override
	public String getRoute() {
		return "";
	}

	/**
	 * Disable/Enable the other options when NoneOfThese is toggled.
	 */
	void EnableNoneOfThese(boolean noneOfTheseChecked) {
		// Each other row and its own None control is disabled while none-of-these is checked and
		// enabled again when it is cleared.
		for (OptionView optionView : optionViews) {
			if (optionView != noneOfTheseOptionView) {
				optionView.Enable(!noneOfTheseChecked);
				optionView.EnableNone(!noneOfTheseChecked);
			}
		}
	}
}
