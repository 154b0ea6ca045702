/*
 * Holds a name and five band levels as plain fields with getters and setters, and does no checking
 * of its own.
 */
package com.example.videoplayer.com.example.equilizer;

/**
 * A named set of five equalizer band levels, in millibels.
 */
public class Preset {
    private String name;
    /**
     * Levels are numbered from 1; with no array, each band has its own pair of accessors.
     */
    private int band1Level;
    private int band2Level;
    private int band3Level;
    private int band4Level;
    private int band5Level;

    /**
     * A new preset has a null name and all five levels at 0 until the setters fill them.
     */
    public Preset() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBand1Level() {
        return band1Level;
    }

    public void setBand1Level(int band1Level) {
        this.band1Level = band1Level;
    }

    public int getBand2Level() {
        return band2Level;
    }

    public void setBand2Level(int band2Level) {
        this.band2Level = band2Level;
    }

    public int getBand3Level() {
        return band3Level;
    }

    public void setBand3Level(int band3Level) {
        this.band3Level = band3Level;
    }

    public int getBand4Level() {
        return band4Level;
    }

    public void setBand4Level(int band4Level) {
        this.band4Level = band4Level;
    }

    public int getBand5Level() {
        return band5Level;
    }

    public void setBand5Level(int band5Level) {
        this.band5Level = band5Level;
    }
}
