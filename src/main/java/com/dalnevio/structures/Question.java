/*
 * Holds a question's type code, labels, options, database lookup strings, none-answer settings and
 * extra settings kept as text in others; ScaleOptionView reads questionType, empty and others.
 */
package com.dalnevio.structures;

import java.util.HashMap;

public class Question {
    public int questionType;
    public boolean empty;
    public Label[] labels;
    public Option[] options;
    public String database;
    public String databaseQuery;
    public String formName;
    public boolean none;
    public String noneCaption;
    public boolean isSingleItem;
    public HashMap<String, String> others;
}
