package com.example.videoplayer.visualizer;

/**
 * One waveform capture (8-bit unsigned samples) for the renderers. Keeps the array it is given
 * without copying, like FftData.
 */
public class WaveformData {
    public byte[] bytes;

    public WaveformData(byte[] bytes) {
        this.bytes = bytes;
    }
}
