/*
 * Stores a label caption, its number text and a title flag.
 */
package com.dalnevio.structures;

public class Label {
    public String caption;
    public String number;
    public boolean isTitle;
}
