/*
 * Gathers form items under a shared column count, holding data only.
 */
package com.dalnevio.structures;

public class Group {
    public int columns;
    public GroupItem[] groupItems;
}
