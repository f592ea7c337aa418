/*
 * Builds an open text or number question as one text row, or one row per configured option, each
 * prefilled from stored answers, plus optional None and exclusive none-of-these controls. For
 * number questions every row's listener resums all rows on each text change and refreshes optional
 * remain and total labels. checkQuestion validates each row with checkOption, stores the answers
 * under the form name, and then tests the sum against the MaxTotal and MinTotal limits. A checked
 * none-of-these row, numbered 99999992, disables the other rows and is stored in place of all
 * other answers.
 */
package com.dalnevio.questions;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.questions.options.OptionView;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Value;

import java.text.DecimalFormat;

/**
 * OpenQuestionView class.
 * 
 * a View contains open questions.
 * 
 */
public class OpenQuestionView extends QuestionView {
	/**
	 * Limits read from MaxTotal and MinTotal for number questions; a value of 0 means
	 * checkQuestion does not test that limit.
	 */
	private int maxTotal;
	private int minTotal;
	/**
	 * Labels for the remaining amount and the running total; the listeners and createQuestion
	 * update them only when they are not null.
	 */
	private TextView remainView;
	private TextView totalView;
	// Totals of numbers with decimals keep their decimals; whole totals show as whole numbers.
	private static final DecimalFormat TOTAL_FORMAT = new DecimalFormat("0.######");

	public OpenQuestionView(Context context, Form form) {
		super(context, form);
	}

	public OpenQuestionView(Context context) {
		super(context);
	}

	@Override
	void createExtra() {
		// Unlike the date/time view, only a null caption falls back to the default text here; an
		// empty caption stays empty.
		if (form.question.others.containsKey("NoneOfThese")
				&& form.question.others.get("NoneOfThese").equals("1")
				&& form.question.others.containsKey("NoneOfTheseCaption")) {
			Option option = new Option();

			option.caption = form.question.others.get("NoneOfTheseCaption");
			option.number = "99999992";
			option.exclusive = true;

			if (option.caption == null)
				option.caption = dalneVioActivity.getNoneOfTheseText();

			Log.i("OpenQuestionView", option.caption);
			noneOfTheseOptionView = new OptionView(context, form.question,
					option);
			noneOfTheseOptionView.noneListener = new OptionView.NoneStateListener() {

						@Override
						public void onNoneChanged(View view,
								boolean noneOfTheseChecked) {
							EnableNoneOfThese(noneOfTheseChecked);
						}
					};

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
		// The limits are read only for number questions, so for other types they keep their
		// previous or default values and are never tested.
		if (form.question.questionType == dalneVioActivity.csNUMBER) {
			if (form.question.others.containsKey("MaxTotal"))
				maxTotal = dalneVioActivity.resolveIntFeature(form.question.others
						.get("MaxTotal"));
			else
				maxTotal = 0;

			if (form.question.others.containsKey("MinTotal"))
				minTotal = dalneVioActivity.resolveIntFeature(form.question.others
						.get("MinTotal"));
			else
				minTotal = 0;
		}

		// Single-item and open-type questions get one row with an empty caption and are stored
		// under the bare form name; other questions get one row per configured option.
		if ((form.question.isSingleItem)
				|| (form.question.questionType == dalneVioActivity.csOPEN)) {
			Option option = new Option();

			option.caption = "";
			OptionView optionView = new OptionView(context, form.question,
					option);
			optionView.stateListener = new OptionView.OptionStateListener() {
				@Override
				public void onStateChanged(View view, Option option) {
				}

				@Override
				public void onTextChanged(View view, Option option) {
					if (form.question.questionType == dalneVioActivity.csNUMBER) {
						double total = 0;
						for (OptionView optionView : optionViews) {
							// The running total skips empty text, a lone "-" and the 99999997
							// option. Any other non-numeric text would make Double.valueOf throw.
							// For example, maxTotal 100 with entries 30 and 45 shows remain 25 and
							// total 75.
							if (!optionView.getText().equals("")
									&& !optionView.getText().equals("-")
									&& !optionView.getNumber().equals(
											"99999997")) {
								total = total + Double.valueOf(optionView.getText());
							}
						}
						// Remain is maxTotal minus the running total and can go negative: maxTotal
						// 100 with entries 60 and 50 shows -10.
						if (remainView != null)
							remainView.setText(String.format(getResources().getString(R.string.remain), TOTAL_FORMAT.format(maxTotal - total)));
						
						if (totalView != null)
							totalView.setText(String.format(getResources().getString(R.string.total), TOTAL_FORMAT.format(total)));
					}
				}
			};

			if (form.question.others.containsKey("None")
					&& form.question.others.get("None").equals("1")
					&& form.question.others.containsKey("NoneCaption")) {
				optionView.addNone(form.question.others.get("NoneCaption"));
			}

			// A stored 99999997 means the None control was chosen earlier, so it is restored with
			// setNone instead of being typed in as text.
			Value val = dalneVioActivity.getValue(form.formName);
			if (val != null) {
				if (val.value.equals("99999997")) {
					optionView.setNone();
				} else {
					optionView.setText(val.value);
				}
			}

			optionViews.add(optionView);
			optionsLayout.addView(optionView);
			optionsLayout.addView(optionView.rowSuffix);
		} else {
			for (Option option : form.question.options) {
				OptionView optionView = new OptionView(context, form.question, option);
				optionView.stateListener = new OptionView.OptionStateListener() {
					@Override
					public void onStateChanged(View view, Option option) {
					}

					@Override
					public void onTextChanged(View view, Option option) {
						if (form.question.questionType == dalneVioActivity.csNUMBER) {
							double total = 0;
							for (OptionView optionView : optionViews) {
								// This listener also leaves the None and none-of-these rows out of
								// the sum, which the single-row listener does not test.
								if (optionView != noneOptionView
									&&optionView != noneOfTheseOptionView
									&& !optionView.getText().equals("")
									&& !optionView.getText().equals("-")
									&& !optionView.getNumber().equals("99999997")) {
									total = total + Double.valueOf(optionView.getText());
								}
							}
							if (remainView != null)
								remainView.setText(String.format(getResources().getString(R.string.remain), TOTAL_FORMAT.format(maxTotal - total)));
							
							if (totalView != null)
								totalView.setText(String.format(getResources().getString(R.string.total), TOTAL_FORMAT.format(total)));
						}
					}
				};

				if (form.question.others.containsKey("None")
						&& form.question.others.get("None").equals("1")
						&& form.question.others.containsKey("NoneCaption")) {
					optionView.addNone(form.question.others.get("NoneCaption"));
				}

				// Each option's answer is keyed by form name, an underscore and the option number.
				Value val = dalneVioActivity.getValue(form.formName + "_"
						+ option.number);
				if (val != null) {
					if (val.value.equals("99999997")) {
						optionView.setNone();
					} else {
						optionView.setText(val.value);
					}
				}

				optionViews.add(optionView);
				optionsLayout.addView(optionView);
				optionsLayout.addView(optionView.rowSuffix);
			}
		}

		// The labels are added after all rows, so they appear below the options in the same table.
		if (form.question.questionType == dalneVioActivity.csNUMBER) {
			if (form.question.others.containsKey("Remain")) {
				if (form.question.others.get("Remain").equals("1")) {
					TableRow remainRow = new TableRow(context);
	
					remainView = new TextView(context);
					// The starting texts show maxTotal and a total of 0; both are replaced below
					// once the restored entries are summed.
					remainView.setText(String.format(getResources().getString(R.string.remain), maxTotal));
					TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
					// A span of 2 lets the label stretch over two columns of the options table.
					layoutParams.span = 2;
					remainView.setLayoutParams(layoutParams);
					remainRow.addView(remainView);
	
					optionsLayout.addView(remainRow);
				}
			} else
				remainView = null;

			if (form.question.others.containsKey("Total")) {
				if (form.question.others.get("Total").equals("1")) {
					TableRow totalRow = new TableRow(context);
	
					totalView = new TextView(context);
					totalView.setText(String.format(getResources().getString(R.string.total), 0));
					TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
					layoutParams.span = 2;
					totalView.setLayoutParams(layoutParams);
					totalRow.addView(totalView);
	
					optionsLayout.addView(totalRow);
				}
			} else
				totalView = null;
	
			// The sum is recomputed from the restored entries so that both labels are correct
			// before the user types anything.
			double total = 0;
			for (OptionView optionView : optionViews) {
				if (!optionView.getText().equals("")
						&& !optionView.getText().equals("-")
						&& !optionView.getNumber().equals("99999997")) {
					total = total + Double.valueOf(optionView.getText());
				}
			}
			if (remainView != null)
				remainView.setText(String.format(getResources().getString(R.string.remain), TOTAL_FORMAT.format(maxTotal - total)));
			
			if (totalView != null)
				totalView.setText(String.format(getResources().getString(R.string.total), TOTAL_FORMAT.format(total)));
		}

		addView(optionsLayout);
	}

	/**
	 * Check if user answered the question.
	 * 
	 * @return Return true if user answered the question, otherwise return false.
	 */
	@Override
	public boolean checkQuestion() {
		// result reports the total limits and passed reports the per-row checks; either one
		// failing makes the method return false.
		boolean result = true;
		boolean passed = true;

		clearError();
		
		dalneVioActivity.clearValue(form.formName);
		if ((noneOfTheseOptionView != null)
				&& (noneOfTheseOptionView.isChecked())) {
			// The none-of-these row's caption and number are stored in place of any typed answers.
			if ((form.question.isSingleItem)
					|| (form.question.questionType == dalneVioActivity.csOPEN)) {
				dalneVioActivity.setValueSingleItem(form.formName,
						noneOfTheseOptionView.getCaption(),
						noneOfTheseOptionView.getNumber());
			} else {
				// For multi-row questions the none-of-these number is stored both as the value
				// text and, parsed as an int, as the numeric key.
				dalneVioActivity
						.setValue(form.formName, noneOfTheseOptionView
								.getCaption(), noneOfTheseOptionView
								.getNumber(), Integer
								.valueOf(noneOfTheseOptionView.getNumber()));
			}
		} else {
			double total = 0;
			
			for (OptionView optionView : optionViews) {
				if (optionView != noneOfTheseOptionView) {
					// The first row that fails checkOption makes the method return false at once,
					// and the answers of earlier rows stay stored because clearValue ran before
					// the loop.
					passed = passed & optionView.checkOption();
					if (passed) {
						if ((form.question.questionType == dalneVioActivity.csNUMBER)
								&& (optionView!=noneOptionView)
								&& (optionView!=noneOfTheseOptionView)
								&& !optionView.getText().equals("")
								&& !optionView.getNumber().equals("99999997")) {
							// Empty rows and the 99999997 row add nothing to the total.
							total = total + Double.valueOf(optionView.getText());
						}
						// Multi-row number questions store each row with its option number parsed
						// as an int, which needs the number to be numeric.
						if ((!form.question.isSingleItem)
								&& (form.question.questionType != dalneVioActivity.csOPEN)) {
							dalneVioActivity.setValue(form.formName, optionView
									.getCaption(), optionView.getText(), Integer
									.valueOf(optionView.getNumber()));
						} else {
							dalneVioActivity.setValueSingleItem(form.formName,
									optionView.getCaption(), optionView
											.getText());
						}
					}

					if (!passed)
						return false;
				}
			}

			if (form.question.questionType == dalneVioActivity.csNUMBER) {
				// A limit of 0 is skipped, and max is tested before min, so at most one error
				// shows. With maxTotal 100 and minTotal 20, entries 60 and 50 give 110 and the
				// max_total error, while 5 and 10 give 15 and the min_total error; the answers
				// stay stored either way.
				if (total > maxTotal && maxTotal!=0) {
					setError(String.format(getResources().getString(
							R.string.max_total), maxTotal));
					result = false;
				} else if (total < minTotal  && minTotal!=0) {
					setError(String.format(getResources().getString(
							R.string.min_total), minTotal));
					result = false;
				}
			}
		}

		return result;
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
