/*
 * Holds a questionnaire's title, code, version, file name, state, result strings and three
 * optional calendar dates. Both constructors that take arguments parse Version with
 * Integer.valueOf, so a non-numeric version throws NumberFormatException. Only the six-argument
 * constructor sets results, which otherwise stays null. setDates fills the dates from text.
 */
package com.dalnevio.structures;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class Questionnaire {
    public String title;
    public String code;
    public String fileName;
    public String[] results = null;
    public int version;
    public int state;
    public String id;
    public GregorianCalendar startDate;
    public GregorianCalendar endDate;
    public GregorianCalendar modificationDate;

    public Questionnaire(String Title, String Code, String Version, String FileName, int State, String[] Results) {
        this.title = Title;
        this.code = Code;
        this.version = Integer.valueOf(Version);
        this.fileName = FileName;
        this.results = Results;
        this.state = State;
    }

    public Questionnaire(String Title, String Code, String Version, String FileName, int State) {
        this.title = Title;
        this.code = Code;
        this.version = Integer.valueOf(Version);
        this.fileName = FileName;
        this.state = State;
    }

    public Questionnaire() {
    }

    public void setDates(String start, String end, String modification){
        Date date;
        // Each parsed date becomes midnight of that day in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd");
        try {
            // An empty string leaves the matching field unchanged, so it stays null if never set,
            // while a null argument throws NullPointerException.
            if (!start.equals("")) {
                date = formatter.parse(start);
                this.startDate = new GregorianCalendar();
                this.startDate.setTime(date);
            }

            if(!end.equals("")) {
                date = formatter.parse(end);
                this.endDate = new GregorianCalendar();
                this.endDate.setTime(date);
            }

            if(!modification.equals("")) {
                date = formatter.parse(modification);
                this.modificationDate = new GregorianCalendar();
                this.modificationDate.setTime(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
