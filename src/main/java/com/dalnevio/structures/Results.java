/*
 * Holds six integer counts, one for each result category.
 */
package com.dalnevio.structures;

public class Results {
    public int full;
    public int incomplete;
    public int nonTarget;
    public int saved;
    public int crashed;
    public int complete;
}
