/*
 * Describes one media file with its type, position, size and autostart flag.
 */
package com.dalnevio.structures;

public class Media {
    public boolean autoStart;
    public int type;
    public int position;
    public String fileName;
    public int width;
    public int height;
}
