/*
 * Popup version of an option row: the button and field sit in a horizontal layout inside a
 * vertical one, centered in the TableRow, so the error row can be stacked beneath them through
 * attachSuffix. Its createOption replaces the parent's completely, so no caption text, image,
 * suffix caption, width or height settings are added, and only popup and multi-popup types get a
 * button. A mask is read only for numeric fields, from the keys "Mask" and "MaskMsg". Click
 * handling, validation and error display are inherited from OptionView.
 */
package com.dalnevio.questions.options;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnevio.dalneVioActivity;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Question;

public class PopupOptionView extends OptionView{
	/**
	 * ll holds the button and field; vl stacks ll above the error row.
	 */
	LinearLayout ll, vl;

	public PopupOptionView(Context context) {
		super(context);
	}
	
	public PopupOptionView(Context context, Question question, Option option) {
		super(context,question,option);
	}
			
	@Override
	public void createOption() {
		// Called from OptionView's constructor before this class's constructor body runs; ll and
		// vl have no initializers, so the layouts assigned here are kept.
		ll = new LinearLayout(context);
		vl = new LinearLayout(context);
		
		ll.setOrientation(LinearLayout.HORIZONTAL);
		vl.setOrientation(LinearLayout.VERTICAL);
		
		ll.setGravity(android.view.Gravity.CENTER);
		vl.setGravity(android.view.Gravity.CENTER);

		this.setGravity(android.view.Gravity.CENTER);
		
		vl.addView(ll);
		this.addView(vl);
		
		if (question.questionType == dalneVioActivity.csPOPUP) {
			rb = new RadioButton(context);
			rb.setOnClickListener(this);

			if ((option.text || option.isNumber || option.open || question.questionType==dalneVioActivity.csTEXT || question.questionType==dalneVioActivity.csNUMBER || question.questionType==dalneVioActivity.csOPEN)) {
				// Rows with a field give the button CLIP_VERTICAL gravity.
				rb.setGravity(android.view.Gravity.CLIP_VERTICAL);
			}
			
			ll.addView(rb);
		} else if (question.questionType == dalneVioActivity.csMULTIPOPUP) {
			cb = new CheckBox(context);
			cb.setOnClickListener(this);

			if ((option.text || option.isNumber || option.open || question.questionType==dalneVioActivity.csTEXT || question.questionType==dalneVioActivity.csNUMBER || question.questionType==dalneVioActivity.csOPEN)) {
				cb.setGravity(android.view.Gravity.CLIP_VERTICAL);
			}

			ll.addView(cb);
		}

		if((option.text || option.isNumber || option.open) || question.questionType==dalneVioActivity.csTEXT || question.questionType==dalneVioActivity.csNUMBER || question.questionType==dalneVioActivity.csOPEN){
			input = new EditText(context);
			input.setWidth((int)(200f*this.getResources().getDisplayMetrics().density));
			
				input.addTextChangedListener(new TextWatcher(){
		
		            @Override
		            public void afterTextChanged(Editable s) {
		            	if(stateListener!=null)
		            		stateListener.onTextChanged(PopupOptionView.this,option);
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
		
				// Open fields get a fixed 4 lines; Height is not read here.
				if(option.open || question.questionType==dalneVioActivity.csOPEN){
					input.setSingleLine(false);
					input.setLines(4);
				}
				
				if (option.isNumber || question.questionType==dalneVioActivity.csNUMBER) {
					boolean decimals = option.decimals;
					
					// Decimals "1" forces decimal entry; other values keep the option's flag.
					if (question.others.containsKey("Decimals"))
						if (question.others.get("Decimals").equals("1"))
							decimals = true;

					if (decimals)
						input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					else
						input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

					if(question.others.containsKey("Mask")){
						mask = question.others.get("Mask");
						if(question.others.containsKey("MaskMsg"))
							maskMessage = question.others.get("MaskMsg");
						}

					if(option.others!=null)
						if(option.others.containsKey("Mask")){
							mask = option.others.get("Mask");
							if(option.others.containsKey("MaskMsg"))
								maskMessage = option.others.get("MaskMsg");
						}			
					
					if(option.isPassword)
						input.setInputType(input.getInputType() | InputType.TYPE_NUMBER_VARIATION_PASSWORD);				
				}

				ll.addView(input);
		}
	}
	
	/**
	 * Adds the error row under ll; call it once, and after setSuffixRow if that is used, since
	 * adding a view that already has a parent throws IllegalStateException.
	 */
	public void attachSuffix(){
		vl.addView(rowSuffix);
	}
	
	/**
	 * Replaces the error row and message view, so setError and clearError then act on the views
	 * passed in; the row made in the constructor is dropped.
	 */
	public void setSuffixRow(TableRow suffix, TextView msg) {
		this.rowSuffix = suffix;
		this.errorMsg = msg;
	}
}
