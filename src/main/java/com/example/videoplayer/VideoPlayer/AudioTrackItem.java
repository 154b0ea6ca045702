package com.example.videoplayer.VideoPlayer;

/**
 * One audio track offered by the audio-track dialog: its index in the player's TrackInfo array
 * and the label shown for it.
 */
public class AudioTrackItem {
    private int index;
    private String name;

    public AudioTrackItem() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
