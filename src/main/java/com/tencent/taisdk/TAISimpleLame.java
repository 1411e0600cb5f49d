package com.tencent.taisdk;

// LAME MP3 encoder, in liblamemp3 (src/main/c)
public class TAISimpleLame {
    /**
     * No handle is passed, so encode uses whatever init last set.
     */
    public static native void init(int inSampleRate, int channels, int outSampleRate, int outBitrate, int quality);

    public static native int encode(short[] left, short[] right, int samples, byte[] mp3buf);
}
