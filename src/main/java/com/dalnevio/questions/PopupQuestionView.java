/*
 * Builds a grid question in which each non-title label gets its own set of options, and validates
 * and saves the answers for each label. A boolean resource chooses between a horizontal table,
 * with a header row of option captions and PopupOptionView cells, and a vertical list of
 * OptionViews, each followed by its rowSuffix. When "GroupItems" is "1", each label gets a single
 * DropdownOptionView instead of its options. createQuestion fills the shared labels list and
 * restores saved values through dalneVioActivity.getValue. checkQuestion and the two listener
 * callbacks then walk that list to enforce exclusivity, record popup order, track completion and
 * call forwardListener.
 */
package com.dalnevio.questions;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.questions.options.DropdownOptionView;
import com.dalnevio.questions.options.OptionView;
import com.dalnevio.questions.options.PopupOptionView;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.Label;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Value;

import java.util.ArrayList;

/**
 * The question registers itself as the state listener of ordinary and dropdown cells and as the
 * none listener of the text and none cells, so all cell changes come back to this view.
 */
public class PopupQuestionView extends QuestionView implements OptionView.OptionStateListener, OptionView.NoneStateListener{
	/**
	 * Read from resources in createQuestion, and read again in checkQuestion to decide whether
	 * each label row can be given a border.
	 */
	public boolean horizontal_popup;

	/**
	 * Holds the per-label state that validation and the listener callbacks share.
	 */
	private class LabelItem
	{
		/**
		 * Set by the horizontal layouts only; the vertical layout leaves it null, which is why
		 * checkQuestion touches it only when horizontal_popup is set.
		 */
		TableRow row;
		/**
		 * Label number used to build the value keys formName_number and
		 * formName_number_optionNumber.
		 */
		String	number;
		/**
		 * Every cell for this label in display order, including any text and none cells; the
		 * callbacks search it to find which label a changed view belongs to.
		 */
		ArrayList<OptionView> optionViews;
		/**
		 * Non-null only for grouped items; checkQuestion saves its value directly and skips the
		 * answer-count rules.
		 */
		DropdownOptionView dropdownOptionView=null;
		/**
		 * Set to true by the callbacks when a non-text option is checked; values restored in
		 * createQuestion do not set it.
		 */
		boolean complete;
	}
	public PopupQuestionView(Context context) {
		super(context);
	}
	public PopupQuestionView(Context context, Form theForm) {
		super(context,theForm);
	}

	/**
	 * Holds only non-title labels, so title rows take no part in validation or completion.
	 */
	ArrayList<LabelItem> labels;
	/**
	 * Must run before checkQuestion or the callbacks, because they all iterate labels.
	 */
	@Override
	void createQuestion() {
		boolean firstCaption=true;
		labels=new ArrayList<LabelItem>();

		horizontal_popup=getResources().getBoolean(R.bool.horizontal_popup);
		if(horizontal_popup)
		{
			// In the grouped horizontal layout each label becomes a caption plus a dropdown, with
			// no header row; the early return skips the whole table layout below.
			if(form.question.others.containsKey("GroupItems") && form.question.others.get("GroupItems").equals("1"))
			{
				for(Label label:form.question.labels)
				{
					LabelItem labelItem=new LabelItem();
					labelItem.row=new TableRow(context);
					labelItem.number=label.number;
					labelItem.optionViews=new ArrayList<OptionView>();
					TextView tv=new TextView(context);
					tv.setTextAppearance(context, R.style.OptionStyle);
					tv.setText(Html.fromHtml(label.caption));
					labelItem.row.addView(tv);

					if(label.isTitle)
					{
						TableRow.LayoutParams lp=(TableRow.LayoutParams) labelItem.row.getLayoutParams();
						if(lp==null)
							lp=new TableRow.LayoutParams();
						// A title row's span is set to the option count.
						lp.span=form.question.options.length;
						labelItem.row.setLayoutParams(lp);
						optionsLayout.addView(labelItem.row);
					}
					else
					{
						labelItem.dropdownOptionView=new DropdownOptionView(context, form.question, null);
						labelItem.dropdownOptionView.stateListener=this;
						labelItem.row.addView(labelItem.dropdownOptionView);
						labelItem.optionViews.add(labelItem.dropdownOptionView);

						// Grouped values are keyed by form name and label number only, the same
						// key checkQuestion writes to.
						Value val=dalneVioActivity.getValue(form.formName+"_"+label.number);
						if(val!=null)
							labelItem.dropdownOptionView.setText(val.value);

						optionsLayout.addView(labelItem.row);
						optionsLayout.addView(labelItem.dropdownOptionView.rowSuffix);
						labels.add(labelItem);
					}
				}
				addView(optionsLayout);
				return;

			}

			// The caption column's weight against a weight of 1.0 per option column. Example: with
			// no ColWidth and three options whose captions total 60 characters, the weight becomes
			// 2.0, so the caption column gets 2/5 of the spare width.
			float colWeight=1.5f;
			int colWidth=0;
			if(form.question.others.containsKey("ColWidth"))
				colWidth=dalneVioActivity.resolveIntFeature(form.question.others.get("ColWidth"));
			if(colWidth==0)
			{
				int totalLength=0;
				for(Option option:form.question.options)
				{
					totalLength+=option.caption.length();
				}


				if(totalLength<100)
					colWeight=2.0f;

			}
			optionsLayout.setLayoutParams(new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.MATCH_PARENT));
			// Column 0 is allowed to shrink only when the widths come from weights.
			if(colWidth==0)
				optionsLayout.setColumnShrinkable(0, true);

			// The header row has an empty cell above the captions, then one cell per option, then
			// the Text and None headers. This matches the order in which each label row adds its
			// cells, so the columns line up.
			TableRow row=new TableRow(context);
			TextView tvCaption=new TextView(context);
			row.addView(tvCaption, new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,colWeight));
			for(Option option:form.question.options)
			{
				TextView tv=new TextView(context);
				tv.setText(Html.fromHtml(option.caption));
				tv.setTextAppearance(context, R.style.OptionStyle);
				tv.setGravity(Gravity.CENTER);
				row.addView(tv, new TableRow.LayoutParams(colWidth,TableRow.LayoutParams.WRAP_CONTENT,1.0f));
			}
			if (form.question.others.containsKey("Text"))
			{
				if(form.question.others.get("Text").equals("1") && form.question.others.containsKey("TextCaption") )
				{
					TextView tv=new TextView(context);
					String caption=form.question.others.get("TextCaption");
					// Both a null and an empty TextCaption fall back to the activity's default
					// open-text caption.
					if(caption==null || caption.equals(""))
						caption=dalneVioActivity.getOpenText();
					tv.setText(Html.fromHtml(caption));
					tv.setTextAppearance(context, R.style.OptionStyle);
					tv.setGravity(Gravity.CENTER);

					row.addView(tv, new TableRow.LayoutParams(colWidth,TableRow.LayoutParams.WRAP_CONTENT,1.0f));
				}
			}
			if (form.question.others.containsKey("None"))
			{
				if(form.question.others.get("None").equals("1") && form.question.others.containsKey("NoneCaption") )
				{
					TextView tv=new TextView(context);
					String caption=form.question.others.get("NoneCaption");
					if(caption==null || caption.equals(""))
						caption=dalneVioActivity.getNoneText();
					tv.setText(Html.fromHtml(caption));
					tv.setTextAppearance(context, R.style.OptionStyle);
					tv.setGravity(Gravity.CENTER);

					row.addView(tv, new TableRow.LayoutParams(colWidth,TableRow.LayoutParams.WRAP_CONTENT,1.0f));
				}
			}
			optionsLayout.addView(row);

			for(Label label:form.question.labels)
			{
				TableRow labelRow=new TableRow(context);
				setGravity(Gravity.CENTER);
				TextView labelCaption=new TextView(context);
				labelCaption.setText(Html.fromHtml(label.caption));
				if(!label.isTitle)
				{
					labelCaption.setTextAppearance(context, R.style.OptionStyle);
					labelRow.addView(labelCaption, new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,colWeight));
					LabelItem labelItem=new LabelItem();
					labelItem.row=labelRow;
					labelItem.number=label.number;
					labelItem.optionViews=new ArrayList<OptionView>();
					for(Option option:form.question.options)
					{



						PopupOptionView optionView=new PopupOptionView(context, form.question,option);
						optionView.setGravity(Gravity.CENTER);
						optionView.stateListener=this;
						// The key is formName_label_option; any stored value marks the cell
						// checked and restores its text.
						Value val=dalneVioActivity.getValue(form.formName+"_"+label.number+"_"+option.number);
						if(val!=null)
						{
							optionView.setChecked(true);
							optionView.setText(val.value);
						}

						labelItem.optionViews.add(optionView);
						// Adds 20dp under each row: for example, a density of 2 with zero bottom
						// padding gives 40 pixels. It is set again on every pass through the loop,
						// always with the same result.
						labelItem.row.setPadding(getPaddingLeft(),getPaddingTop(),getPaddingRight(), (int)(getPaddingBottom()+20*getResources().getDisplayMetrics().density));

						labelItem.row.setGravity(Gravity.CENTER);
						labelRow.addView(optionView, new TableRow.LayoutParams(colWidth,TableRow.LayoutParams.WRAP_CONTENT,1.0f));


					}
					if (form.question.others.containsKey("Text"))
					{
						if(form.question.others.get("Text").equals("1") && form.question.others.containsKey("TextCaption") )
						{
							// The text cell is built from a made-up option with the fixed number
							// 99999996 and the text flag set, so its restore key and saved number
							// line up.
							Option option=new Option();
							option.caption=form.question.others.get("TextCaption");
							option.number="99999996";
							option.text=true;
							if(option.caption==null)
								option.caption=dalneVioActivity.getOpenText();
							PopupOptionView popupTextView = new PopupOptionView(context, form.question,option);
							popupTextView.setGravity(Gravity.CENTER);
							// textOptionView is reassigned for every label, so after the loop it
							// refers to the last label's text cell.
							textOptionView = popupTextView;
							// Setting noneListener sends this cell's changes to onNoneChanged
							// rather than onStateChanged.
							textOptionView.noneListener=this;
							Value val=dalneVioActivity.getValue(form.formName+"_"+label.number+"_99999996");
							if(val!=null)
							{
								textOptionView.setChecked(true);
								textOptionView.setText(val.value);
							}
							popupTextView.attachSuffix();
							labelItem.optionViews.add(textOptionView);
							labelRow.addView(textOptionView, new TableRow.LayoutParams(colWidth,TableRow.LayoutParams.WRAP_CONTENT,1.0f));
						}
					}
					if (form.question.others.containsKey("None"))
					{
						if(form.question.others.get("None").equals("1") && form.question.others.containsKey("NoneCaption") )
						{
							// The none cell is made exclusive, so the callbacks uncheck its
							// siblings, and it carries NoneRoute when one is given.
							Option  option=new Option();
							option.caption=form.question.others.get("NoneCaption");
							option.number="99999997";
							option.exclusive=true;
							if(form.question.others.containsKey("NoneRoute"))
								option.route=form.question.others.get("NoneRoute");
							if(option.caption==null || option.caption.equals(""))
								option.caption=dalneVioActivity.getNoneText();
							noneOptionView = new PopupOptionView(context, form.question,option);
							noneOptionView.setGravity(Gravity.CENTER);
							noneOptionView.noneListener=this;
							Value val=dalneVioActivity.getValue(form.formName+"_"+label.number+"_99999997");
							if(val!=null)
							{
								noneOptionView.setChecked(true);
								noneOptionView.setText(val.value);
								// A restored none answer unchecks and disables every cell added so
								// far for this label. The none cell is not yet in the list, so it
								// stays checked.
								for(OptionView labelOptionView:labelItem.optionViews)
								{
									labelOptionView.setChecked(false);
									labelOptionView.Enable(false);
								}
							}
							labelItem.optionViews.add(noneOptionView);
							labelRow.addView(noneOptionView, new TableRow.LayoutParams(colWidth,TableRow.LayoutParams.WRAP_CONTENT,1.0f));
						}
					}
					optionsLayout.addView(labelRow);
					labels.add(labelItem);
				}
				else
				{
					// Title rows get the caption style and only a caption cell, and are not added
					// to labels.
					labelCaption.setTextAppearance(context, R.style.CaptionStyle);
					labelRow.addView(labelCaption, new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,colWeight));

					optionsLayout.addView(labelRow);
				}

			}
			addView(optionsLayout,new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			setLayoutParams(new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			// In the vertical layout every view is stacked directly in optionsLayout.
			for(Label label:form.question.labels)
			{
				if(label.isTitle)
				{
					TextView tv=new TextView(context);
					tv.setText(Html.fromHtml(label.caption));

					TableRow.LayoutParams lp=(TableRow.LayoutParams) tv.getLayoutParams();
					if(lp==null)
						lp=new TableRow.LayoutParams();
					lp.span=form.question.options.length;
					tv.setLayoutParams(lp);
					optionsLayout.addView(tv);
				}
				else
				{
					LabelItem labelItem=new LabelItem();
					labelItem.number=label.number;
					labelItem.optionViews=new ArrayList<OptionView>();
					TextView tv=new TextView(context);


					// only the first item caption gets extra top padding
					if(firstCaption)
					{
						// Only the first non-title caption gets top padding of half its text size
						// times the density; for example, a 32-pixel text at density 2 gives 32
						// pixels.
						tv.setPadding(tv.getPaddingLeft(),
								(int)((tv.getTextSize()/2)*getResources().getDisplayMetrics().density),
								tv.getPaddingRight(),
								tv.getPaddingBottom());
						firstCaption=false;
					}

					tv.setText(Html.fromHtml(label.caption));
					optionsLayout.addView(tv);
					// When items are not grouped, each option is followed by its rowSuffix view.
					if(!form.question.others.containsKey("GroupItems") || !form.question.others.get("GroupItems").equals("1"))
					{
						for(Option option:form.question.options)
						{
							OptionView optionView=new OptionView(context, form.question,option);
							optionView.stateListener=this;

							Value val=dalneVioActivity.getValue(form.formName+"_"+label.number+"_"+option.number);
							if(val!=null)
							{
								optionView.setChecked(true);
								optionView.setText(val.value);
							}

							labelItem.optionViews.add(optionView);
							optionsLayout.addView(optionView);
							// The width is forced to wrap content whether or not the view already
							// had layout params.
							ViewGroup.LayoutParams p=optionView.getLayoutParams();
							if(p==null)
								p=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							else
								p.width=LinearLayout.LayoutParams.WRAP_CONTENT;
							optionView.setLayoutParams(p);
							optionsLayout.addView(optionView.rowSuffix);
						}
						if (form.question.others.containsKey("Text"))
						{
							if(form.question.others.get("Text").equals("1") && form.question.others.containsKey("TextCaption") )
							{
								Option option=new Option();
								option.caption=form.question.others.get("TextCaption");
								option.number="99999996";
								option.text=true;
								// Unlike the horizontal layout, the vertical fallback captions are
								// fixed strings rather than activity texts, and only null triggers
								// them.
								if(option.caption==null)
									option.caption="other namely...";
								textOptionView = new OptionView(context, form.question,option);
								textOptionView.noneListener=this;
								Value val=dalneVioActivity.getValue(form.formName+"_"+label.number+"_99999996");
								if(val!=null)
								{
									textOptionView.setChecked(true);
									textOptionView.setText(val.value);
								}
								labelItem.optionViews.add(textOptionView);
								optionsLayout.addView(textOptionView);
								optionsLayout.addView(textOptionView.rowSuffix);
							}
						}
						if (form.question.others.containsKey("None"))
						{
							if(form.question.others.get("None").equals("1") && form.question.others.containsKey("NoneCaption") )
							{
								Option  option=new Option();
								option.caption=form.question.others.get("NoneCaption");
								option.number="99999997";
								option.exclusive=true;
								if(form.question.others.containsKey("NoneRoute"))
									option.route=form.question.others.get("NoneRoute");
								if(option.caption==null)
									option.caption="no answer/ don't know";
								noneOptionView = new OptionView(context, form.question,option);
								noneOptionView.noneListener=this;
								Value val=dalneVioActivity.getValue(form.formName+"_"+label.number+"_99999997");
								if(val!=null)
								{
									noneOptionView.setChecked(true);
									noneOptionView.setText(val.value);
									for(OptionView labelOptionView:labelItem.optionViews)
									{
										labelOptionView.setChecked(false);
										labelOptionView.Enable(false);
									}
								}
								labelItem.optionViews.add(noneOptionView);
								optionsLayout.addView(noneOptionView);
								optionsLayout.addView(noneOptionView.rowSuffix);
							}
						}
					}
					else //GROUP ITEMS
					{
						// With grouped items, a single dropdown stands in for all of the label's
						// options.
						labelItem.dropdownOptionView=new DropdownOptionView(context, form.question, null);
						labelItem.dropdownOptionView.stateListener=this;
						optionsLayout.addView(labelItem.dropdownOptionView);
						optionsLayout.addView(labelItem.dropdownOptionView.rowSuffix);

						labelItem.optionViews.add(labelItem.dropdownOptionView);

						Value val=dalneVioActivity.getValue(form.formName+"_"+label.number);
						if(val!=null)
							labelItem.dropdownOptionView.setText(val.value);

					}
					labels.add(labelItem);
				}

			}
			addView(optionsLayout);
		}

	}

	/**
	 * First every cell runs checkOption, with the result ignored. Then each label's stored value
	 * is cleared and rewritten from its dropdown or its checked cells. The result is false if any
	 * checked cell fails checkOption, if a required label has no selection, or if a multi-popup
	 * count rule fails.
	 */
	@Override
	public boolean checkQuestion() {
		boolean passed=true;

		clearError();

		for(LabelItem labelItem:labels)
		{
			for(OptionView optionView:labelItem.optionViews)
			{
				optionView.checkOption();
			}
		}
		for(LabelItem labelItem:labels)
		{
			// Horizontal rows lose any border from an earlier failed check before they are checked
			// again.
			if(horizontal_popup)
			{
				// Clears the border from an earlier failed check.
				labelItem.row.setBackgroundColor(Color.TRANSPARENT);
			}
			// The key is cleared before anything is written, so options unchecked since the last
			// check leave no stale value behind.
			dalneVioActivity.clearValue(form.formName+"_"+labelItem.number);
			if(labelItem.dropdownOptionView!=null)
			{
				// getNumber must be a decimal integer string, or Integer.valueOf throws
				// NumberFormatException.
				dalneVioActivity.setValue(form.formName+"_"+labelItem.number, labelItem.dropdownOptionView.getCaption(),labelItem.dropdownOptionView.getText(), Integer.valueOf(labelItem.dropdownOptionView.getNumber()));
				continue;
			}

			int maxAnswers=0;
			int minAnswers=0;
			boolean exclusiveOption=false;
			// A value of 0, or a missing key, means no limit; the keys are parsed again for every
			// label.
			if(form.question.others.containsKey("MaxAnswers"))
			{
				maxAnswers=Integer.valueOf(form.question.others.get("MaxAnswers"));
			}
			if(form.question.others.containsKey("MinAnswers"))
			{
				minAnswers=Integer.valueOf(form.question.others.get("MinAnswers"));
			}
			int itemsSelected=0;
			for(OptionView optionView:labelItem.optionViews)
			{

				if (optionView.isChecked()) {

					if(optionView.option.exclusive)
						exclusiveOption=true;
					itemsSelected+=1;
					// A checked cell that fails checkOption is not saved and makes the whole check
					// fail.
					if(optionView.checkOption())
					{
						dalneVioActivity.setValue(form.formName+"_"+labelItem.number, optionView.getCaption(),optionView.getText(),Integer.valueOf(optionView.getNumber()));
					}
					else
					{
						passed=false;
					}
				}
			}
			// form.question.empty allows a label to be left unanswered.
			if(itemsSelected==0 && !form.question.empty)
			{
				if(horizontal_popup)
				{
					labelItem.row.setBackgroundResource(R.drawable.row_border);
				}
				setError(R.string.not_answered);
				passed=false;
			}
			// question type 4: ordered multiple answers
			if(form.question.questionType==dalneVioActivity.csMULTIPOPUP && passed)
			{
				// The count rules run only while passed is still true, and passed carries over
				// between labels, so a failure in an earlier label skips these checks for later
				// labels.
				if(maxAnswers!=0)
				{
					if(itemsSelected>maxAnswers)
					{
						String msg=String.format(getResources().getString(R.string.max_answers), maxAnswers);
						setError(msg);
						passed=false;
					}
				}
				if(minAnswers!=0)
				{
					// A checked exclusive option waives the minimum. For example, with MinAnswers
					// 2 and only the none cell checked, itemsSelected is 1 but no error is raised.
					if(itemsSelected<minAnswers && !exclusiveOption)
					{
						String msg=String.format(getResources().getString(R.string.min_answers), minAnswers);
						setError(msg);
						passed=false;
					}
				}
			}
		}
		return passed;
	}

	@Override
	void createExtra() {
	}

	/**
	 * Returns an empty route whatever is checked, including a NoneRoute on the none option.
	 */
	@Override
	public String getRoute() {
		return "";
	}
	//OPTION STATE LISTENER

	@Override
	public void onStateChanged(View v, Option option) {
		// Handles changes to option and dropdown cells. A non-null option means an ordinary cell
		// changed; the null path handles dropdowns.
		if(option!=null)
		{
			complete=false;
			ArrayList<OptionView> labelOptionViews = null;
			LabelItem theLabel = null;
			// Finds the label whose cell list contains v, and stops the outer loop as soon as it
			// is found.
			for(LabelItem labelItem : labels)
			{
				if(labelOptionViews!=null)
					break;
				for(OptionView optionView:labelItem.optionViews)
				{
					if(optionView.equals(v))
					{
						theLabel = labelItem;
						labelOptionViews= labelItem.optionViews;
						break;
					}
				}
			}

			// For single-choice questions, or when an exclusive option changed, every other cell
			// in the label is unchecked. In a multi popup, the order is cleared for those cells
			// and set for v according to whether it is checked.
			if(form.question.questionType!=dalneVioActivity.csMULTIPOPUP || option.exclusive)
			{
				for(OptionView optionView : labelOptionViews)
				{
					if(optionView!=v)
					{
						if(form.question.questionType==dalneVioActivity.csMULTIPOPUP)
							dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), false, Integer.valueOf(theLabel.number));
						optionView.setChecked(false);
					}
					else
					{
						if(form.question.questionType==dalneVioActivity.csMULTIPOPUP)
							dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), optionView.isChecked(), Integer.valueOf(theLabel.number));
					}
				}
				OptionView ov=(OptionView) v;
				// Text and open options do not mark the label complete, since their text still has
				// to be entered.
				if(!option.text && !option.open)
				{
					if(ov.isChecked())
						theLabel.complete=true;
				}
			}
			else
			{
				// A non-exclusive change in a multi popup marks the label incomplete and unchecks
				// only its exclusive siblings, keeping the other answers.
				theLabel.complete=false;
				for(OptionView optionView : labelOptionViews)
				{
					if(optionView!=v && optionView.option.exclusive)
					{
						dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), false, Integer.valueOf(theLabel.number));
						optionView.setChecked(false);
					}
					else
					{
						if(optionView==v)
							dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), optionView.isChecked(), Integer.valueOf(theLabel.number));
					}
				}
			}
			// Completion is worked out again over all labels; forwarding happens only when every
			// label is complete and the form allows forward.
			complete=true;
			for(LabelItem labelItem : labels)
			{
				if(!labelItem.complete)
					complete=false;
			}

			if(complete)
				if(form.forward)
					if(forwardListener!=null)
						forwardListener.onComplete(this);
		}
		else //SINGLE (DROPDOWN)
		{
			// On the dropdown path, completion comes from each label's dropdown isComplete instead
			// of the complete flags.
			complete=true;
			if(form.forward)
			{
				for(LabelItem item:labels)
				{
					if(!item.dropdownOptionView.isComplete())
						complete=false;
				}
				if(complete)
				{
					if(forwardListener!=null)
						forwardListener.onComplete(this);
				}
			}
		}

	}


	@Override
	public void onTextChanged(View v, Option option) {
	}

	/**
	 * Mirrors the ordinary path of onStateChanged for text and none cells. The differences are
	 * that a checked text cell also marks its label complete, and label flags are never reset to
	 * false here.
	 */
	@Override
	public void onNoneChanged(View v, boolean none) {
		OptionView changedView = (OptionView)v;
		ArrayList<OptionView> labelOptionViews = null;
		LabelItem theLabel = null;
		for(LabelItem labelItem : labels)
		{
			if(labelOptionViews!=null)
				break;
			for(OptionView optionView:labelItem.optionViews)
			{
				if(optionView.equals(v))
				{
					theLabel = labelItem;
					labelOptionViews= labelItem.optionViews;
					break;
				}
			}
		}
		// A none cell is exclusive, so checking it clears every sibling and, in a multi popup,
		// their order entries.
		if(form.question.questionType!=dalneVioActivity.csMULTIPOPUP || changedView.option.exclusive)
		{
			for(OptionView optionView : labelOptionViews)
			{
				if(optionView!=v)
				{
					if(form.question.questionType==dalneVioActivity.csMULTIPOPUP)
						dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), false, Integer.valueOf(theLabel.number));
					optionView.setChecked(false);
				}
				else
				{
					if(form.question.questionType==dalneVioActivity.csMULTIPOPUP)
						dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), optionView.isChecked(),  Integer.valueOf(theLabel.number));
				}
			}
			if(changedView.isChecked())
				theLabel.complete=true;
		}
		else
		{
			// A text cell in a multi popup unchecks only exclusive siblings, such as the none
			// cell.
			for(OptionView optionView : labelOptionViews)
			{
				if(optionView!=v && optionView.option.exclusive)
				{
					dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), false, Integer.valueOf(theLabel.number));
					optionView.setChecked(false);
				}
				else
				{
					if(optionView==v)
						dalneVioActivity.setOrderPopup(Integer.valueOf(optionView.option.number), optionView.isChecked(), Integer.valueOf(theLabel.number));
				}
			}
		}
		// Same forward rule as onStateChanged: every label must be complete and form.forward must
		// be set.
		complete=true;
		for(LabelItem labelItem : labels)
		{
			if(!labelItem.complete)
				complete=false;
		}
		if(complete)
			if(form.forward)
				if(forwardListener!=null)
					forwardListener.onComplete(this);
	}
}
