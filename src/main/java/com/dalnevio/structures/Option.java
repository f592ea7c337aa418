/*
 * Holds the settings of one answer option: caption, number, flags for input kinds and for
 * inclusion and exclusion rules, media, sort order, route and extra settings kept as text in
 * others.
 */
package com.dalnevio.structures;

import java.util.HashMap;

public class Option {
    public boolean text;
    /**
     * Caption and route start as empty strings rather than null, so equals can be called on them
     * without a null check.
     */
    public String caption = "";
    public boolean exclusive;
    public String number;
    public boolean open;
    public boolean isTitle;
    public boolean empty;
    public boolean isNumber;
    public boolean decimals;
    public boolean isPassword;
    public boolean isEmail;
    public boolean alwaysInExclusion;
    public boolean neverInExclusion;
    public boolean alwaysInInclusion;
    public boolean neverInInclusion;
    public Media medium;
    public int orderBy;
    public String route = "";
    public HashMap<String, String> others;
}
