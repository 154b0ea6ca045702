/*
 * Holds one sound's name, URL, byte size and local download state. hidden starts false and has no
 * setter here. parseSounds sets downloaded to false in place of the default true.
 */
package com.example.ringtone.model;

public class Sound {

    private boolean hidden = false;

    public boolean downloaded = true;
    public boolean downloading = false;
    public long sizeBytes;
    public String name;
    public String url = "";
    public String localPath;
    public float progress = 0;
    public String fallbackName = "def";


    public boolean isHidden() {
        return hidden;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getName() {
        return name;
    }


}
