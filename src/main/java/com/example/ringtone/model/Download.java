/*
 * Plain holder of one download's path, ready and active flags, percent and byte count.
 */
package com.example.ringtone.model;

public class Download {
    public String path;
    public boolean ready = false;
    public boolean active = false;
    public float percent = 0;
    public long bytes = 0;
}
