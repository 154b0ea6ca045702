/*
 * Wraps one FFT capture's byte array as a value handed to renderers.
 */
package com.example.videoplayer.visualizer;

public class FftData {
    public byte[] bytes;

    public FftData(byte[] bytes) {
        this.bytes = bytes;
    }
}
