/*
 * Builds a time picker, a date picker, or both, as chosen by the question's settings map. Both
 * pickers keep their values inside optional minimum and maximum bounds, and the time picker snaps
 * minutes to a step. The change listeners read the shared bound, step and shownMinute fields, so
 * those fields must be set before the listeners are attached. getText writes the pickers out as
 * date digits, a "T" and a time, or returns "99999997" when the none box is checked. setText reads
 * the same shape back.
 */
package com.dalnevio.questions.options;

import android.content.Context;
import android.text.Html;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalnevio.R;
import com.dalnevio.structures.Option;
import com.dalnevio.structures.Question;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Panel with datetime option on it
 */
public class DateTimeOptionView extends OptionView
{
    public DateTimeOptionView(Context context)
    {
        super(context);
    }

    DatePicker datePicker;
    TimePicker timePicker;
    GregorianCalendar minTime;
    GregorianCalendar maxTime;
    GregorianCalendar minDate;
    GregorianCalendar maxDate;
    /**
     * Minute step for the time picker; 0 means free minutes. No initializer: createOption() sets it
     * during OptionView's constructor, before field initializers would run.
     */
    int timeInterval;
    /**
     * The minute the time picker showed before its latest change, so a step of one minute up can
     * be told from one down.
     */
    int shownMinute;

    public DateTimeOptionView(Context context, Question question, Option option)
    {
        super(context, question, option);
    }

    @Override
    public void createOption() {
        LinearLayout optionLayout = new LinearLayout(context);
        optionLayout.setOrientation(LinearLayout.VERTICAL);
        TextView tv=new TextView(context);
        if(prefix!=null)
        {
        tv.setText(Html.fromHtml(prefix));

        tv.setTextAppearance(context, R.style.OptionStyle);
        addView(tv);
        }
        // The time picker exists only when TimeType is present and is neither "" nor "0"; the
        // other methods check timePicker for null.
        if (question.others.containsKey("TimeType")&&(!question.others.get("TimeType").equals(""))&&(!question.others.get("TimeType").equals("0")))
        {
            // With no TimeInterval key, timeInterval stays 0 and minutes are free.
            if (question.others.containsKey("TimeInterval"))
            {
                if (!question.others.get("TimeInterval").equals(""))
                {
                    timeInterval = Integer.valueOf(question.others.get("TimeInterval"));
                }
                else
                    timeInterval = 0;

                // Only 0 and divisors of 60 are kept. Any other step, such as 7, falls back to 1,
                // so the steps always line up with the top of the hour.
                if ((timeInterval != 0) && (timeInterval != 1) && (timeInterval != 2) && (timeInterval != 3)&& (timeInterval != 4) && (timeInterval != 5) && (timeInterval != 6) && (timeInterval != 10)&& (timeInterval != 12) && (timeInterval != 15) && (timeInterval != 20) && (timeInterval != 30))
                    timeInterval = 1;
            }
            timePicker = new TimePicker(context);
            // Only the value "1" switches on the 24-hour view; any other value leaves the picker's
            // default.
            if (question.others.containsKey("AMPM"))
                if (question.others.get("AMPM").equals("1"))
                    timePicker.setIs24HourView(true);
            if (question.others.containsKey("MinTime"))
            {
                minTime = new GregorianCalendar();
                // Only the hour and minute are read from this calendar later, so the date part
                // parsing leaves behind does not matter. If parsing fails, the calendar keeps the
                // current time and still acts as the bound.
                SimpleDateFormat formatter = new SimpleDateFormat ( "HH:mm");
                try{
                    minTime.setTime(formatter.parse(question.others.get("MinTime")));
                }catch (ParseException e){
                    e.printStackTrace();
                }

            }
            if (question.others.containsKey("MaxTime"))
            {
                maxTime = new GregorianCalendar();
                SimpleDateFormat formatter = new SimpleDateFormat ( "HH:mm");
                try{
                    maxTime.setTime(formatter.parse(question.others.get("MaxTime")));
                }catch (ParseException e){
                    e.printStackTrace();
                }

            }
            // The start value is set before the listener is attached, so these setters do not run
            // the clamping below. The minute is snapped to the step first.
            if (minTime != null)
            {
                 timePicker.setCurrentMinute(getCalculatedInterval(minTime.get(GregorianCalendar.MINUTE)));
                 timePicker.setCurrentHour(minTime.get(GregorianCalendar.HOUR_OF_DAY));
            }
            // Seeds the previous minute so the first change can be told apart as up or down.
            shownMinute = timePicker.getCurrentMinute();
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Snapping comes first, and the range checks run only when the minute is
                        // already on a step. For example, with step 15 and 0 shown, a tap up to 1
                        // matches shownMinute + 1 and snaps to 15.
                        int calculatedMinute = getCalculatedInterval(minute);
                        // Records the raw minute before any correction, so the next change is
                        // compared with what the picker really showed.
                        shownMinute = minute;
                        if (calculatedMinute != minute)
                        {
                            minute = calculatedMinute;
                            view.setCurrentMinute(minute);
                        }
                        else
                        {
                            if (minTime != null)
                            {
                                int minHour = minTime.get(GregorianCalendar.HOUR_OF_DAY);
                                int minMinute = minTime.get(GregorianCalendar.MINUTE);

                                // An hour below the minimum raises only the hour. A minute below
                                // the minimum counts only in the minimum hour: with a minimum of
                                // 08:30 and step 15, 08:10 becomes 08:30.
                                if (hourOfDay < minHour)
                                    view.setCurrentHour(minHour);
                                if ((hourOfDay == minHour) && (minute < minMinute))
                                {
                                    minute = getCalculatedInterval(minMinute);
                                    view.setCurrentMinute(minute);
                                }
                            }
                            if (maxTime != null)
                            {
                                int maxHour = maxTime.get(GregorianCalendar.HOUR_OF_DAY);
                                int maxMinute = maxTime.get(GregorianCalendar.MINUTE);

                                // Mirrors the minimum check. An hour past the maximum lowers only
                                // the hour, and a minute past the maximum in the maximum hour is
                                // set to the snapped maximum minute.
                                if ((hourOfDay > maxHour) || ((hourOfDay == maxHour) && (minute > maxMinute)))
                                {
                                    if (hourOfDay > maxHour)
                                        view.setCurrentHour(maxHour);
                                    if ((hourOfDay == maxHour) && (minute > maxMinute))
                                        view.setCurrentMinute(getCalculatedInterval(maxMinute));
                                }
                            }
                        }
                    }
            });
            optionLayout.addView(timePicker);
        }
        // The date picker follows the same rule as the time picker, keyed on DateType.
        if (question.others.containsKey("DateType")&&(!question.others.get("DateType").equals(""))&&(!question.others.get("DateType").equals("0")))
        {
            if (question.others.containsKey("MinDate"))
            {
                minDate = new GregorianCalendar();
                SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMdd");
                try{
                    minDate.setTime(formatter.parse(question.others.get("MinDate")));
                }catch (ParseException e){
                    e.printStackTrace();
                }
            }

            if (question.others.containsKey("MaxDate"))
            {
                SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMdd");
                maxDate = new GregorianCalendar();
                try{
                    maxDate.setTime(formatter.parse(question.others.get("MaxDate")));
                }catch (ParseException e){
                    e.printStackTrace();
                }
            }
            // Swaps reversed bounds so that minDate is never after maxDate.
            if ((maxDate != null) && (minDate != null) && (maxDate.before(minDate)))
            {
                GregorianCalendar temp = maxDate;
                maxDate = minDate;
                minDate = temp;
             }

            datePicker = new DatePicker(context);

            // The picker opens on today's date, or on the minimum date when one is set.
            GregorianCalendar currentDate = new GregorianCalendar();
            if (minDate != null)
                currentDate = minDate;

            datePicker.init(currentDate.get(GregorianCalendar.YEAR), currentDate.get(GregorianCalendar.MONTH), currentDate.get(GregorianCalendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Checks run from coarse to fine, and only one fires per change. A year below
                    // the minimum moves to the minimum year with the month and day kept. An
                    // earlier month in the minimum year moves to the minimum month and day. An
                    // earlier day in the minimum month moves to the minimum day.
                    if (minDate != null)
                    {
                        int minYear  = minDate.get(GregorianCalendar.YEAR);
                        int minMonth = minDate.get(GregorianCalendar.MONTH);
                        int minDay   = minDate.get(GregorianCalendar.DAY_OF_MONTH);

                        if (year < minYear)      view.updateDate(minYear,  monthOfYear, dayOfMonth);
                        else
                        if ((monthOfYear < minMonth) && (year == minYear))    view.updateDate(year,  minMonth, minDay);
                        else
                        if ((dayOfMonth < minDay) && (year == minYear) && (monthOfYear == minMonth))    view.updateDate(minYear,  minMonth, minDay);
                    }

                    if (maxDate != null)
                    {
                        int maxYear  = maxDate.get(GregorianCalendar.YEAR);
                        int maxMonth = maxDate.get(GregorianCalendar.MONTH);
                        int maxDay   = maxDate.get(GregorianCalendar.DAY_OF_MONTH);

                        // Mirrors the minimum checks against the maximum date.
                        if (year > maxYear)      view.updateDate(maxYear,  monthOfYear, dayOfMonth);
                        else
                        if ((monthOfYear > maxMonth) && (year == maxYear))    view.updateDate(year,  maxMonth, maxDay);
                        else
                        if ((dayOfMonth > maxDay) && (year == maxYear) && (monthOfYear == maxMonth))    view.updateDate(year,  monthOfYear, maxDay);

                    }
                }
            });

            optionLayout.addView(datePicker);
        }
    addView(optionLayout);
    }

    @Override
    public void Enable(boolean enabled)
    {
        // Keeps the flag and toggles only the pickers that were built.
        this.enabled = enabled;
        if (datePicker!=null)
            datePicker.setEnabled(enabled);
        if (timePicker!=null)
            timePicker.setEnabled(enabled);
    }

    @Override
    public String getText()
    {
        String answer = "";
        // The none box may not exist; when it is absent or unchecked, the picker values are
        // written out.
        if ((nonecb==null) || (!nonecb.isChecked()))
        {
			 if (datePicker != null)
             {
					// DatePicker and GregorianCalendar both count months from zero, so the values
					// pass straight through.
					GregorianCalendar pickedDate = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

					answer += sdf.format(pickedDate.getTime());
             }
             if ((timePicker != null)&&(datePicker != null))
                             answer += "T";
             if (timePicker != null)
             {
                 // The hour is not padded, the minute is padded to two digits and the seconds are
                 // always "00". For example, 9 and 5 give "9:05:00".
                 answer +=String.valueOf(timePicker.getCurrentHour())+":";
                 if (timePicker.getCurrentMinute()<10)
                    answer +="0";
                 answer +=String.valueOf(timePicker.getCurrentMinute())+":00";
             }
        }
        else
            answer = "99999997";
        return answer;
    }

    @Override
    public void setText(String value)
    {
        // The none sentinel disables both pickers and ticks the none box instead of parsing.
        if (value.equals("99999997"))
        {
            Enable(false);
            nonecb.setChecked(true);
        }
        else
        {
            // Builds the same layout getText writes. The lone "HH" still reads a one-digit hour
            // such as "9", because a colon follows it.
            String format="";
            if (datePicker!=null)        format+="yyyyMMdd";
            if ((datePicker != null)&&(timePicker != null)) format+="'T'";
            if (timePicker!=null)        format+="HH:mm:ss";
            SimpleDateFormat formatter = new SimpleDateFormat ( format);
            try{
                Date date = formatter.parse(value);

                Calendar cal = new GregorianCalendar();
                cal.setTime(date);

                if (datePicker!=null)        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                if (timePicker!=null)
                {
                    timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                }
            }catch (ParseException e){
                // On a parse failure, the pickers keep their current values.
                e.printStackTrace();
            }
        }
    }
    /**
     * Rounds a minute to the step. The result is a multiple of timeInterval, and a product of 60
     * or more becomes 0 with the hour left unchanged. For example, step 20 and minute 45 give 3 *
     * 20 = 60, so the result is 0. A minute just above a step, or one above the minute shown
     * before, goes to the next step up; with a step of 2 or 3 only the latter tells up from down.
     */
    public int getCalculatedInterval(int minute)
    {
        // an interval of 0 means no stepping
        if (timeInterval == 0) return minute;
        int i = minute / timeInterval; // целочислено деление
        // Worked example with step 15 and 0 shown: a move down to 59 gives 59 / 15 = 3, with
        // remainder 14. That is not below 7, and 59 is not 0 + 1, so the result is 45.
        if ((minute % timeInterval) != 0 && (((minute % timeInterval) < (timeInterval / 2)) || (minute == shownMinute + 1))) i++;
        i = i * timeInterval;
        if (i>=60) i = 0;
        return i;
    }

}
