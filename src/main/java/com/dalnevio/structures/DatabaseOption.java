/*
 * Pairs a code with a display name, holding data only.
 */
package com.dalnevio.structures;

public class DatabaseOption {
    public String code;
    public String name;
}
