/*
 * Builds one answer row for a question: a radio button or check box chosen by question type, an
 * HTML caption with an optional image, an optional text or number field, a trailing suffix
 * caption, and a hidden error row. The constructor splits the option caption on "|" into prefix,
 * suffix and suffixExtra, creates the error row, then calls createOption, which subclasses may
 * override. A click toggles the button and notifies stateListener and then noneListener, and each
 * edit of the field notifies stateListener.onTextChanged. checkOption validates the entry against
 * limits read from question.others and then option.others, and reports failures through setError.
 * addNone and setNone add a "none" check box that disables the row when ticked.
 */
package com.dalnevio.questions.options;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Question;

public class OptionView extends TableRow implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * onStateChanged fires after an enabled click or when the none box becomes ticked;
	 * onTextChanged fires after every edit of the input field.
	 */
	public interface OptionStateListener {
		public void onStateChanged(View v, Option option);
		public void onTextChanged(View v, Option option);
	}
	/**
	 * Receives the button's checked state after each enabled click.
	 */
	public interface NoneStateListener{
		public void onNoneChanged(View v,boolean none);
	}
	public Option option;
	protected String prefix, suffix, suffixExtra;
	protected Question question;
	protected Context context;
	protected RadioButton rb;
	protected CheckBox cb,nonecb;
	protected TextView errorMsg,nonetv;
	protected EditText input;
	protected boolean complete;
	protected String mask, maskMessage;
	public LinearLayout rowSuffix;
	protected boolean enabled = true;
	/**
	 * Mirrors the radio button's state, because clicking a RadioButton only ever checks it;
	 * onClick uses this value to let a second click uncheck it, and isChecked reads it instead of
	 * rb.
	 */
	private boolean lastState = false;
	/**
	 * Set in createOption when questionType is above 4 and the option is exclusive; such rows get
	 * a check box and never an input field.
	 */
	public boolean isNoneOfThese;
	public OptionStateListener stateListener = null;
	public NoneStateListener noneListener = null;
	
	/**
	 * Builds a bare row: question and option stay null and createOption is not run.
	 */
	public OptionView(Context context){
		super(context);
	}

	public OptionView(Context context, Question question, Option option) {
		super(context);
		
		this.option = option;
		this.question = question;
		this.context = context;
		
		if(null!=option){
			// split takes a regex, so the pipe is escaped; "Age|years" gives prefix "Age" and
			// suffix "years", while "Age|" gives one part because trailing empty parts are
			// dropped, leaving suffix null.
			String[] captions= option.caption.split("\\|");
			
			prefix = captions[0];
			
			if(captions.length>1)
				suffix = captions[1];
			if(captions.length>2)
				suffixExtra = captions[2];
		}
		
		// The error row starts hidden and is not added to this row here; setError shows it and
		// clearError hides it again.
		rowSuffix = new LinearLayout(context);
		errorMsg = new TextView(context);
		errorMsg.setTextAppearance(context,R.style.ErrorStyle);
		rowSuffix.addView(errorMsg);
        rowSuffix.setVisibility(View.GONE);
		
		setGravity(android.view.Gravity.CENTER_VERTICAL);		
		
		// Runs after the caption has been split, since it reads prefix and suffix.
		createOption();
		
		// Existing layout params are reused with width and weight changed; otherwise new ones are
		// made, and weight 1 lets this cell share spare width.
		LayoutParams params = (LayoutParams) this.getLayoutParams();
				
		if(params==null){			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		}else{
			params.width = LayoutParams.WRAP_CONTENT;
			params.weight = 1;
		}
		
		this.setLayoutParams(params);
	}
	
	public void createOption() {
		LinearLayout ll = null;
		
		// When forNebu is false, button, caption and field are grouped in one horizontal layout
		// cell; otherwise each becomes its own TableRow cell. The suffix caption always goes
		// straight into the row.
		if(!dalneVioActivity.forNebu){		
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(ll);
		}
		
		isNoneOfThese = (question.questionType>4) && option.exclusive;

		// Single-choice types get a radio button, multi-choice types and none-of-these rows get a
		// check box, and other types get no button, so isChecked reports them as checked.
		if ((question.questionType == dalneVioActivity.csSINGLE) || (question.questionType == dalneVioActivity.csPOPUP) || (question.questionType == dalneVioActivity.csLANGUAGE) || (question.questionType == dalneVioActivity.csDATABASE)) {
			rb = new RadioButton(context);
			rb.setGravity(android.view.Gravity.CENTER_VERTICAL);
			rb.setOnClickListener(this);
			if(ll==null){
				this.addView(rb);
			}else{
				ll.addView(rb);
			}
		} else if ((question.questionType == dalneVioActivity.csMULTIPLE) || (question.questionType == dalneVioActivity.csMULTIPOPUP)
		|| isNoneOfThese) {
			cb = new CheckBox(context);
			cb.setGravity(android.view.Gravity.CENTER_VERTICAL);
			
			cb.setOnClickListener(this);
			
			if(ll==null){
				this.addView(cb);
			}else{
				ll.addView(cb);
			}
		}

		TextView tv = new TextView(context);
		tv.setText(Html.fromHtml(prefix));
		tv.setTextColor(Color.BLACK);
		// A click on the caption reaches onClick with a view other than the button, which toggles
		// the button.
		tv.setOnClickListener(this);
		tv.setTextAppearance(context,R.style.OptionStyle);
		
		if (question.formName.equals("V22"))
			Log.e("OptionView","option text: " + Html.fromHtml(prefix));
		
		// The image is loaded from external storage under dalneVio/<loadedId>/; position 1 puts it
		// above the caption, 2 right, 3 below, 4 left, and any other value above.
		if (null!=option.medium && !option.medium.fileName.equals("")) {
			String directory = Environment.getExternalStorageDirectory()
					+ "/dalneVio/" + dalneVioActivity.loadedId + "/";

			Drawable image = Drawable.createFromPath(directory
					+ option.medium.fileName);

			// Position of the image relative to the caption
			switch (option.medium.position) {
			case 1:
				tv.setCompoundDrawablesWithIntrinsicBounds(null, image, null,
						null);
				break;
			case 2:
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, image,
						null);
				break;
			case 3:
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						image);
				break;
			case 4:
				tv.setCompoundDrawablesWithIntrinsicBounds(image, null, null,
						null);
				if (image != null)
					tv.setPadding(0, 0, 0, image.getMinimumWidth());
				break;
			default:
				tv.setCompoundDrawablesWithIntrinsicBounds(null, image, null,
						null);
				break;
			}
		}

		if(ll==null){
			this.addView(tv);
		}else{
			ll.addView(tv);
		}		
		
		// A field is added only for rows that are not none-of-these and whose option or question
		// is text, number or open.
		if(!isNoneOfThese)
		if((option.text || option.isNumber || option.open) || question.questionType==dalneVioActivity.csTEXT || question.questionType==dalneVioActivity.csNUMBER || question.questionType==dalneVioActivity.csOPEN){
			input = new EditText(context);
			input.setFocusableInTouchMode(true);
			// 200 density-independent pixels in real pixels, e.g. 400 px at density 2.0.
			input.setWidth((int)(200f*this.getResources().getDisplayMetrics().density));
						
				input.addTextChangedListener(new TextWatcher(){
		
		            @Override
		            public void afterTextChanged(Editable s) {
		            	if(stateListener!=null)
		            		stateListener.onTextChanged(OptionView.this,option);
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
			
			// A mask set on the option replaces the question's mask; MaskMessage is taken from the
			// same source when present.
			if(question.others.containsKey("Mask")){
				mask = question.others.get("Mask");
				if(question.others.containsKey("MaskMessage"))
					maskMessage = question.others.get("MaskMessage");
				}

					if(option.others!=null)
						if(option.others.containsKey("Mask")){
							mask = option.others.get("Mask");
							if(option.others.containsKey("MaskMessage"))
								maskMessage = option.others.get("MaskMessage");
						}			
								
				// Width counts units of 20 px, so "10" gives 200 px; Integer.valueOf throws
				// NumberFormatException on non-numeric text, and an option Width set below
				// overrides this.
				if(question.others.containsKey("Width")){
					int width = Integer.valueOf(question.others.get("Width"));
					
					input.setWidth(width*20);
				}else if(question.questionType==dalneVioActivity.csOPEN){
					// Open questions without Width span the screen width less 100 px.
					input.setWidth(getResources().getDisplayMetrics().widthPixels-100);
				}
				
				if(option.open || question.questionType==dalneVioActivity.csOPEN){
					input.setGravity(android.view.Gravity.TOP);
					input.setSingleLine(false);
					// Open fields default to 4 lines unless the question sets Height; an option
					// Height below overrides both.
					int lines = 4;
					
					if(question.others.containsKey("Height"))
						lines = Integer.valueOf(question.others.get("Height"));

					input.setLines(lines);
				}
				
				if(option !=null && option.others!=null && option.others.containsKey("Width")){
					int width = Integer.valueOf(option.others.get("Width"));
					
					input.setWidth(width*20);
				}
				
				if(option !=null && option.others!=null && option.others.containsKey("Height")){
					input.setLines(Integer.valueOf(option.others.get("Height")));
				}

				if (option.isNumber || question.questionType==dalneVioActivity.csNUMBER) {
					// The option's decimals flag is used unless the question's Decimals is exactly
					// "1", which forces decimals on; any other value keeps the option's flag.
					boolean decimals = option.decimals;
					
					if(question.others.containsKey("Decimals")){
						if(question.others.get("Decimals").equals("1"))
								decimals = true;
					}
					if(decimals)
						input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					else
						input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

					if(question.others.containsKey("Mask")){
						mask = question.others.get("Mask");
						if(question.others.containsKey("MaskMessage"))
							maskMessage = question.others.get("MaskMessage");
						}

					if(option.others!=null)
						if(option.others.containsKey("Mask")){
							mask = option.others.get("Mask");
							if(option.others.containsKey("MaskMessage"))
								maskMessage = option.others.get("MaskMessage");
						}			

					// The password variation is OR'd onto the numeric input type set just above.
					if(option.isPassword)
						input.setInputType(input.getInputType() | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				}
					
				if(ll==null){
					this.addView(input);
				}else{
					ll.addView(input);
				}
			}
		
		// The suffix caption is added straight to the row, after the grouped cell.
		if(suffix!=null){
			tv = new TextView(context);
			tv.setText(Html.fromHtml(suffix));
			tv.setTextAppearance(context,R.style.OptionStyle);
			this.addView(tv);
		}	
	}

	@Override
	public void onClick(View v) {
		if (enabled) {
			if((rb!=null) && (!v.equals(rb))){	
				rb.setChecked(!rb.isChecked());
				
				this.lastState = rb.isChecked();	
			}else if((rb!=null) && (v.equals(rb))){
				rb.setChecked(!this.lastState);
				lastState = !this.lastState;
			}else if(cb!=null)
				if(!v.equals(cb))
			cb.toggle();
			
			if(stateListener!=null)
				stateListener.onStateChanged(this,option);
			
			if(noneListener!=null)
				if(rb!=null)
					noneListener.onNoneChanged(this, rb.isChecked());
				else if(cb!=null)	
					noneListener.onNoneChanged(this, cb.isChecked());
		}
	}

	/**
	 * Rows without a button count as checked, so text and number rows always pass the isChecked
	 * tests in checkOption.
	 */
	public boolean isChecked() {
		if (rb != null)
			return lastState;

		else if (cb != null)
			return cb.isChecked();

		return true;
	}
	
	public void setChecked(boolean checked) {
		if (rb != null){
			rb.setChecked(checked);
			lastState = checked;
		}else if (cb != null)
			cb.setChecked(checked);
	}

	/**
	 * Clears the previous error first and passes at once when there is no question or the none box
	 * is ticked. Limits default to 0, meaning no limit, and an option value replaces the question
	 * value. Checks run in order: emptiness, numeric range or text length, mask, email. Example:
	 * MaxValue "10" and entry "12" give the max_value error and false.
	 */
	public boolean checkOption() {
		
		boolean success = false,
				emptyAllowed = false;
		
		clearError();
		
		if (question == null) {
			success = true;
		} else {
			if (nonecb != null && nonecb.isChecked()){
				success=true;
			} else{
				int maxValue = 0;
				int minValue = 0;
				int maxLength = 0;
				int minLength = 0;				
				
				if (question.others.containsKey("MaxValue")){
					maxValue = dalneVioActivity.resolveIntFeature(question.others.get("MaxValue"));
				}
			
				if(option.others!=null)
					if(option.others.containsKey("MaxValue")){
						maxValue = dalneVioActivity.resolveIntFeature(option.others.get("MaxValue"));
				}			
				
				if (question.others.containsKey("MinValue")){
					minValue = dalneVioActivity.resolveIntFeature(question.others.get("MinValue"));
				}
			
				if(option.others!=null)
					if(option.others.containsKey("MinValue")){
						minValue = dalneVioActivity.resolveIntFeature(option.others.get("MinValue"));
				}			
				
				if (question.others.containsKey("MaxLength")){
					maxLength = dalneVioActivity.resolveIntFeature(question.others.get("MaxLength"));
				}
			
				if(option.others!=null)
					if(option.others.containsKey("MaxLength")){
						maxLength = dalneVioActivity.resolveIntFeature(option.others.get("MaxLength"));
				}			
				
				if (question.others.containsKey("MinLength")){
					minLength = dalneVioActivity.resolveIntFeature(question.others.get("MinLength"));
				}
			
				if(option.others!=null)
					if(option.others.containsKey("MinLength")){
						minLength = dalneVioActivity.resolveIntFeature(option.others.get("MinLength"));
				}			

				if (option.isNumber || option.open 
					|| option.text || question.questionType==dalneVioActivity.csNUMBER || question.questionType==dalneVioActivity.csTEXT || question.questionType==dalneVioActivity.csOPEN) {
						// Empty input is allowed when either the option or the question allows it.
						if(option.empty || question.empty)
							emptyAllowed = true;
							
						//If can`t be empty
						if(isChecked() && !emptyAllowed && this.getText().equals("")){
								setError(R.string.not_empty);
								return false;
						}
						
						if (option.isNumber || question.questionType==dalneVioActivity.csNUMBER) {
							// Empty text and a lone minus sign skip the range check, since neither
							// can be parsed as a number.
							if(!this.getText().equals("") && !this.getText().equals("-")){
								double value = Double.valueOf(this.getText());
														
								if (maxValue != 0)
									if (value > maxValue) {
										String error = String.format(getResources().getString(R.string.max_value),maxValue); 
										setError(error);
										return false;
									}
						
								if (minValue != 0)
									if (value < minValue) {
										String error = String.format(getResources().getString(R.string.min_value),minValue);
										setError(error);
									return false;
									}
							}
						} else {
							if (option.open || option.text || question.questionType==dalneVioActivity.csOPEN || question.questionType==dalneVioActivity.csTEXT) {
								
								// Counts the characters in the field directly rather than through
								// getText.
								int length = input.getText().length();
								
								if(maxLength!=0)
									if(length > maxLength){
									String error = String.format(getResources().getString(R.string.max_length),maxLength);

										setError(error);
										return false;
									}

								if(minLength!=0)
										if(length < minLength){
												String error = String.format(getResources().getString(R.string.min_length),minLength);
												setError(error);
											return false;

										}
							}
						}
				
				// Mask and email are checked only for checked rows; matches requires the whole
				// text to fit, so mask "[0-9]{4}" accepts "1234" but not "12345".
				if(isChecked()){	
				if(mask!=null){
					Log.e("OptionView",String.valueOf(maskMessage));
					if(!getText().matches(mask)){
						setError(maskMessage);
									return false;
							}
						}
				
				if (isChecked() && option.isEmail){
					if (!getText().matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")) {
						setError(R.string.invalid_email);
						return false;
					}
				}
				}
					}
				success = true;
			}
		}

		return success;
	}

	/**
	 * Ticking the box also runs onCheckedChanged, which disables the row and notifies
	 * stateListener.
	 */
	public void setNone(){
		if(nonecb!=null){
			nonecb.setChecked(true);
			this.Enable(false);
		}
	}
	/**
	 * A null or empty caption falls back to getNoneText; the box reports changes to this row's
	 * onCheckedChanged.
	 */
	public void addNone(String caption){
		if(caption==null || caption.equals(""))
			caption = dalneVioActivity.getNoneText();
		
		nonecb = new CheckBox(context);
		
		nonecb.setOnCheckedChangeListener(this);
		addView(nonecb);
		
		nonetv = new TextView(context);
		nonetv.setText(caption);
		nonetv.setTextAppearance(context,R.style.OptionStyle);
		addView(nonetv);
	}

	@Override
	public boolean isEnabled(){
		return enabled;
	}
	
	public void setText(String text){
		if(input!=null)
			input.setText(text);
	}
	
	/**
	 * Returns the full caption including any "|" parts, not just the prefix.
	 */
	public String getCaption(){
		if(nonecb!=null && nonecb.isChecked())
			return nonetv.getText().toString();
		else
			if(option!=null && option.caption!=null)
				return option.caption;
			else
				return "";
	}

	/**
	 * While the none box is ticked, a fixed code string is returned instead of the typed text.
	 */
	public String getText(){
		if(nonecb!=null && nonecb.isChecked())
			return "99999997";		
		else
			if(null!=input){
				return input.getText().toString();
			}else
				return "";
	}
	
	public String getNumber(){
		if(null!=option && null!=option.number)
			return option.number;
		else
			return "";
	}
	
	/**
	 * Affects only the none box, not the button or field.
	 */
	public void EnableNone(boolean enable){
		if(nonecb!=null){
			nonecb.setEnabled(enable);
		}
			
	}
	
	/**
	 * Besides the widgets, clears the flag that makes onClick ignore clicks, so caption clicks are
	 * ignored too.
	 */
	public void Enable(boolean enable) {
		enabled = enable;
		if (rb != null) {
			rb.setEnabled(enable);
		}

		if (cb != null)
			cb.setEnabled(enable);
		
		if (input != null)
			input.setEnabled(enable);
	}
	
	/**
	 * Marks the row with a border and shows the error row holding the message.
	 */
	protected void setError(int errorText){
		this.setBackgroundResource(R.drawable.row_border);			
		
		rowSuffix.setVisibility(View.VISIBLE);
		errorMsg.setText(errorText);	
	}
	protected void setError(String errorText){
		this.setBackgroundResource(R.drawable.row_border);			
		
        rowSuffix.setVisibility(View.VISIBLE);
		errorMsg.setText(errorText);	
	}

	protected void clearError(){
		this.setBackgroundColor(Color.TRANSPARENT);
		
        rowSuffix.setVisibility(View.GONE);
		errorMsg.setText("");	
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			this.Enable(!isChecked);
			
			if(isChecked){
				complete = true;
				
				if(stateListener!=null)
					stateListener.onStateChanged(this,option);
			}
	}
	
	public boolean isComplete(){
			return false;
	}
}
