/*
 * Tests the recorder against a synthetic microphone by installing itself as the Robolectric audio
 * source, so every audio read lands in readInShortArray. That method records the reading thread,
 * fills a tone, and can fail or stop on chosen reads. The record helper starts the recorder with a
 * listener copying each output into got, then waits for the first read; tests join that thread to
 * await the end.
 */
package com.tencent.taisdk;

import static org.junit.Assert.*;

import android.media.AudioRecord;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TAIRecorderTest implements ShadowAudioRecord.AudioRecordSource {

    private final TAIRecorder recorder = new TAIRecorder();
    private final List<byte[]> got = new ArrayList<>();
    private volatile Thread worker;
    /**
     * reads counts calls and is incremented before comparison, so a failAt or stopAt of 0 never
     * matches.
     */
    private int reads, failAt, stopAt = 20, slow;

    // The microphone: a 440 Hz tone, slow ms a read; read failAt fails, read stopAt stops with flush
    @Override
    public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
        worker = Thread.currentThread();
        try {
            Thread.sleep(slow);
        } catch (InterruptedException e) {
        }
        if (++reads == failAt) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        for (int i = 0; i < size; i++) {
            // Sample index reads*size+i keeps the tone continuous across reads; amplitude 8000
            // stays within short range.
            audio[offset + i] = (short) (8000 * Math.sin(Math.PI * 440 * (reads * size + i) / 8000));
        }
        if (reads == stopAt) {
            // The stop runs on the recorder's own reading thread, mid-read.
            recorder.stopRecord(true);
        }
        return size;
    }

    private void record(boolean bFrag) {
        ShadowAudioRecord.setSource(this);
        recorder.startRecord(bFrag, (data, size) -> got.add(Arrays.copyOf(data, size)));
        // worker is volatile so this spin sees the first read's write.
        while (worker == null) {
            Thread.onSpinWait();
        }
    }

    @Test
    public void fragmentedRecordingSendsFragmentsThenTheRestOnFlush() throws Exception {
        record(true);
        worker.join(10000);
        assertTrue(got.size() > 2);
        // an MPEG-2 layer III frame header: 32 kbit/s, 16 kHz, mono
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF3, 0x48, (byte) 0xC4}, Arrays.copyOf(got.get(0), 4));
        // Every output except the last must be a full 10240-byte fragment.
        for (byte[] fragment : got.subList(0, got.size() - 1)) {
            assertEquals(10240, fragment.length);
        }
        int rest = got.get(got.size() - 1).length;
        assertTrue(rest > 0 && rest < 10240);
    }

    @Test
    public void wholeRecordingArrivesInOneCallOnFlush() throws Exception {
        record(false);
        worker.join(10000);
        assertEquals(1, got.size());
        assertTrue(got.get(0).length > 10240);
    }

    @Test
    public void stopWithoutFlushOrMaxSizeEndsAndDropsWhatIsHeld() throws Exception {
        stopAt = 0;
        record(false);
        recorder.stopRecord(false);
        assertFalse(recorder.isbRecording());
        worker.join(10000);
        // Cleared so the next record waits for the new thread's first read.
        worker = null;
        record(false);
        worker.join(60000);
        assertFalse(recorder.isbRecording());
        assertTrue(got.isEmpty());
    }

    @Test
    public void startIsIgnoredWhileRecordingAndWaitsForTheLastFlushAfterStop() throws Exception {
        stopAt = 3;
        // 500 ms per read keeps the first recording busy while the next start and stop arrive.
        slow = 500;
        record(false);
        recorder.startRecord(false, (data, size) -> got.add(data));
        recorder.stopRecord(true);
        worker = null;
        record(false);
        // The first read of the new recording happens only after the old flush delivered its
        // single output.
        assertEquals(1, got.size());
        worker.join(10000);
    }

    @Test
    public void invalidReadIsSkipped() throws Exception {
        // The first read returns an error; flush on read 20 still yields one output.
        failAt = 1;
        record(false);
        worker.join(10000);
        assertEquals(1, got.size());
    }
}
