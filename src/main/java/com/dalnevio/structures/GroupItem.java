/*
 * Refers to a form by name and stores a column count for it.
 */
package com.dalnevio.structures;

public class GroupItem {
    public String formName;
    public int columns;
}
