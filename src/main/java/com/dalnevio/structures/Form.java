/*
 * Describes one form: its name, caption, question or group, media, column count, progress values,
 * type, navigation flags and extra settings kept as text in others.
 */
package com.dalnevio.structures;

import java.util.HashMap;

public class Form {
    public String formName;
    public String caption;
    public Question question;
    public Group group;
    public int columns;
    public Media[] media;
    public int progress;
    public int formType;
    public boolean forward;
    public boolean progressStep;
    public HashMap<String, String> others;
}
