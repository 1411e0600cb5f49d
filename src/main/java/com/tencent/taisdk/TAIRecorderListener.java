package com.tencent.taisdk;

/**
 * Receives MP3 output from TAIRecorder.startRecord.
 */
public interface TAIRecorderListener {
    // MP3 bytes: data[0..size), reused after the call returns
    void didOutputAudio(byte[] data, int size);
}
