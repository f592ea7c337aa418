/*
 * Builds the answer control for a scale question and converts its state to and from a stored
 * string. If questionType equals csSCALE it shows a seek bar, and otherwise a horizontal row of
 * numbered radio buttons. createOption reads "Amount" and "Interval" from question.others and lays
 * out prefix, suffix and suffixExtra captions around the control. addNone must run after
 * createOption, because the radio layout appends the none checkbox to scaleRow. getText, setText,
 * checkOption and Enable also branch on questionType, and "99999997" stands for a ticked none
 * checkbox. The listeners set complete, which isComplete reports together with the disabled state.
 */
package com.dalnevio.questions.options;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Question;

import java.util.ArrayList;

public class ScaleOptionView extends OptionView implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set only by the radio-button layout in createOption, in order of increasing value, so it
     * stays null for the seek-bar layout.
     */
    public ArrayList<RadioButton> buttons;
    /**
     * Set only by the seek-bar layout in createOption, so it stays null for the radio-button
     * layout.
     */
    public SeekBar seekbar;
    /**
     * Horizontal row holding the suffix caption, the radio group and the optional extra caption;
     * addNone appends the none checkbox here in the radio layout.
     */
    private LinearLayout scaleRow;
    /**
     * Upper end of the scale; 0 means not configured and becomes 10 in createOption.
     */
    private int points = 0;
    /**
     * Step between radio-button values; 0 becomes 1 in createOption.
     */
    private int interval = 1;

    public ScaleOptionView(Context context) {
        super(context);
    }

    public ScaleOptionView(Context context, Question question, Option option) {
        super(context, question, option);
    }

    @Override
    public void createOption() {

        // Integer.valueOf throws NumberFormatException if Amount is not an integer, which aborts
        // createOption before anything is added.
        if (question.others.containsKey("Amount"))
            points = Integer.valueOf(question.others.get("Amount"));
        // A missing or zero Amount falls back to a 10-point scale.
        if (points == 0)
            points = 10;

        if (question.others.containsKey("Interval"))
            interval = Integer.valueOf(question.others.get("Interval"));
        // A zero interval would keep the button loop from advancing, so it is forced to 1.
        if (interval == 0)
            interval = 1;

        if (question.questionType == dalneVioActivity.csSCALE) { // Analogue scale with a seek bar
            TextView caption = new TextView(context);

            // A missing or empty prefix still adds an empty caption, so the cell layout keeps the
            // same number of cells.
            if (prefix != null && !prefix.equals(""))
                caption.setText(Html.fromHtml(prefix));
            else
                caption.setText("");

            caption.setTextAppearance(context, R.style.OptionStyle);
            this.addView(caption, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1));

            caption = new TextView(context);

            if (suffix != null && !suffix.equals(""))
                caption.setText(Html.fromHtml(suffix));
            else
                caption.setText("");

            caption.setGravity(Gravity.RIGHT);
            // The extra 10 pixels of right padding separate the right-aligned suffix from the seek
            // bar.
            caption.setPadding(caption.getPaddingLeft(), caption.getPaddingTop(), caption.getPaddingRight() + 10, caption.getPaddingBottom());
            caption.setTextAppearance(context, R.style.OptionStyle);
            this.addView(caption, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1));

            seekbar = new SeekBar(context);
            seekbar.setOnSeekBarChangeListener(this);
            // Progress runs from 0 to points, so the default of 10 gives 11 positions, unlike the
            // radio layout, which starts at 1.
            seekbar.setMax(points);
            // Width is 400 divided by scaledDensity and truncated, e.g. 200 pixels at a
            // scaledDensity of 2.0. Weight 7 against weight 1 for each caption gives the bar most
            // of the spare width.
            this.addView(seekbar, new TableRow.LayoutParams((int) (400 / getResources().getDisplayMetrics().scaledDensity), TableRow.LayoutParams.WRAP_CONTENT, 7));

            caption = new TextView(context);
            if (suffixExtra != null && !suffixExtra.equals(""))
                caption.setText(Html.fromHtml(suffixExtra));
            else
                caption.setText("");

            caption.setTextAppearance(context, R.style.OptionStyle);
            caption.setPadding(caption.getPaddingLeft() + 10, caption.getPaddingTop(), caption.getPaddingRight() + 10, caption.getPaddingBottom());
            this.addView(caption, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
        } else {
            // Scale made of a row of radio buttons
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView caption = new TextView(context);
            caption.setGravity(Gravity.CENTER_VERTICAL);
            caption.setTextAppearance(context, R.style.OptionStyle);

            // Without a prefix the empty caption gets zero width, so it takes no horizontal space
            // above the scale row.
            if (prefix != null && !prefix.equals("")) {
                caption.setText(Html.fromHtml(prefix));
                ll.addView(caption, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            } else {
                caption.setText("");
                ll.addView(caption, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT));
            }

            scaleRow = new LinearLayout(context);
            scaleRow.setOrientation(LinearLayout.HORIZONTAL);

            // This caption sits to the left of the buttons in scaleRow and is added even when
            // empty, so the buttons keep the same starting position.
            caption = new TextView(context);
            caption.setGravity(Gravity.CENTER_VERTICAL);
            caption.setPadding(caption.getPaddingLeft() + 10, caption.getPaddingTop(), caption.getPaddingRight() + 10, caption.getPaddingBottom());
            caption.setTextAppearance(context, R.style.OptionStyle);

            if (suffix != null && !suffix.equals("")) {
                caption.setText(Html.fromHtml(suffix));
                scaleRow.addView(caption, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            } else {
                caption.setText("");
                scaleRow.addView(caption, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            }

            buttons = new ArrayList<RadioButton>();
            LinearLayout buttonHolder = new LinearLayout(this.getContext());
            RadioGroup rg = new RadioGroup(this.getContext());
            rg.setOrientation(LinearLayout.HORIZONTAL);
            rg.setOnCheckedChangeListener(this);

            // Values run 1, 1+interval, and so on while not above points. Amount 10 with Interval
            // 3 gives buttons 1, 4, 7 and 10, and Interval 4 gives 1, 5 and 9. Each button's text
            // is also the value getText returns.
            for (int n = 1; n <= points; n += interval) {
                RadioButton bt = new RadioButton(this.getContext());
                bt.setTextAppearance(context, R.style.OptionStyle);
                bt.setText(String.valueOf(n));
                buttons.add(bt);
                // One shared RadioGroup makes the buttons mutually exclusive and sends every check
                // to onCheckedChanged.
                rg.addView(bt);
            }

            buttonHolder.setGravity(Gravity.LEFT);
            buttonHolder.addView(rg);

            scaleRow.addView(buttonHolder, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            // The extra caption is added to the right of the buttons only when there is text for
            // it.
            if (suffixExtra != null && !suffixExtra.equals("")) {
                TextView subCaption = new TextView(context);
                subCaption.setText(Html.fromHtml(suffixExtra));
                subCaption.setTextAppearance(context, R.style.OptionStyle);
                subCaption.setGravity(Gravity.LEFT);
                scaleRow.addView(subCaption, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            }

            ll.addView(scaleRow, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            this.addView(ll, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void addNone(String caption) {
        // In the seek-bar layout the checkbox and its text are added to this view, while in the
        // radio layout they go into scaleRow on the same line as the buttons.
        if (question.questionType == dalneVioActivity.csSCALE) {
            String s = caption;
            // A null or empty caption uses the default text from getNoneText.
            if (caption == null || caption.equals(""))
                s = dalneVioActivity.getNoneText();
            nonecb = new CheckBox(context);
            nonecb.setOnCheckedChangeListener(this);
            this.addView(nonecb);
            nonetv = new TextView(context);
            nonetv.setText(s);
            nonetv.setTextAppearance(context, R.style.OptionStyle);
            this.addView(nonetv);
        } else {
            String s = caption;
            if (caption == null || caption.equals(""))
                s = dalneVioActivity.getNoneText();
            nonecb = new CheckBox(context);
            nonecb.setOnCheckedChangeListener(this);
            scaleRow.addView(nonecb);
            nonetv = new TextView(context);
            nonetv.setText(s);
            nonetv.setTextAppearance(context, R.style.OptionStyle);
            scaleRow.addView(nonetv);
        }
    }

    @Override
    public String getText() {

        // A ticked none checkbox wins over any scale value, and setText recognises the same
        // "99999997" value.
        if (nonecb != null && nonecb.isChecked())
            return "99999997";
        else if (question.questionType == dalneVioActivity.csXPOINTSCALE) {
            // Returns the checked button's text, e.g. "4", or "" when no button is checked. Any
            // type other than csXPOINTSCALE reads the seek bar, e.g. "0" if it was never moved.
            for (RadioButton rb : buttons)
                if (rb.isChecked())
                    return rb.getText().toString();
            return "";
        } else
            return String.valueOf(seekbar.getProgress());
    }

    /**
     * The text must be non-null. For the seek bar the text must parse as an integer, and a
     * setProgress call made from code reaches onProgressChanged with fromUser false, so it does
     * not mark the view complete.
     */
    @Override
    public void setText(String text) {
        // The scale is disabled before the checkbox is ticked, and nonecb must already exist
        // through addNone.
        if (text.equals("99999997")) {
            Enable(false);
            nonecb.setChecked(true);
        } else if (question.questionType == dalneVioActivity.csXPOINTSCALE) {
            // Every button is compared, so at most the matching one ends up checked, and text that
            // matches no button leaves them all unchecked.
            for (RadioButton rb : buttons)
                if (rb.getText().equals(text))
                    rb.setChecked(true);
                else
                    rb.setChecked(false);
        } else
            seekbar.setProgress(Integer.valueOf(text));

    }

    /**
     * The seek-bar layout always passes, since its progress always holds a value.
     */
    @Override
    public boolean checkOption() {
        // Any earlier error is cleared before the answer is checked again.
        clearError();

        if (nonecb != null && nonecb.isChecked())
            return true;
        else if (question.questionType == dalneVioActivity.csXPOINTSCALE) {
            for (RadioButton rb : buttons)
                if (rb.isChecked())
                    return true;

            // With no button checked, the answer passes only if the question or the option allows
            // empty answers; otherwise the not_answered error is shown and false is returned.
            if (question.empty || option.empty)
                return true;
            else {
                setError(R.string.not_answered);
                return false;
            }
        } else
            return true;
    }

    @Override
    public void Enable(boolean enable) {
        // The flag is kept so isComplete treats a disabled scale as complete.
        enabled = enable;
        if (question.questionType == dalneVioActivity.csXPOINTSCALE) {
            for (RadioButton rb : buttons)
                rb.setEnabled(enable);
        } else {
            seekbar.setEnabled(enable);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any check marks the view complete and notifies stateListener with this view and its
        // option, including checks made through setText.
        complete = true;
        if (stateListener != null)
            stateListener.onStateChanged(this, option);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count, so progress set from code does not complete the answer.
        if (fromUser)
            complete = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean isComplete() {
        // A disabled scale, such as one locked by setText for a none answer, counts as complete
        // even if never answered.
        return complete || !enabled;
    }

}
