/*
 * Pairs a stored value string with the caption shown for it.
 */
package com.dalnevio.structures;

public class Value {
    public String value;
    public String caption;
}
