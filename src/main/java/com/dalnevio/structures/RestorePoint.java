/*
 * Names a restore point and keeps its id and time stamp as text.
 */
package com.dalnevio.structures;

public class RestorePoint {
    public String name;
    public String id;
    public String timeStamp;
}
