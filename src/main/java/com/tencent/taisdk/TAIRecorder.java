/*
 * Captures 16 kHz mono 16-bit microphone audio with AudioRecord, encodes it to MP3 through
 * TAISimpleLame and hands the bytes to a TAIRecorderListener. startRecord starts the recorder and
 * a worker thread running outputAudio, while stopRecord clears the volatile flag so the worker's
 * loop ends, stops the recorder and optionally delivers the leftover bytes. A new start first
 * joins the previous worker, so the old loop finishes before new state is set.
 */
package com.tencent.taisdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class TAIRecorder {

    /**
     * Size in bytes of each encoded MP3 fragment sent in fragment mode.
     */
    private static final int TAIRecorder_FragSize       = 10240;

    private static final int TAIRecorder_SampleRate     = 16000;
    private static final int TAIRecorder_Channels       = AudioFormat.CHANNEL_IN_MONO;

    private static final int TAIRecorder_Input          = MediaRecorder.AudioSource.MIC;
    private static final int TAIRecorder_Encoding       = AudioFormat.ENCODING_PCM_16BIT;

    private volatile boolean bRecording = false;
    private boolean bFrag = false;
    private boolean bFlush = false;

    private int bufferSize = AudioRecord.getMinBufferSize(TAIRecorder_SampleRate, TAIRecorder_Channels, TAIRecorder_Encoding);
    private AudioRecord audioRecord = new AudioRecord(TAIRecorder_Input, TAIRecorder_SampleRate, TAIRecorder_Channels, TAIRecorder_Encoding, bufferSize);
    private Thread worker = new Thread();

    public TAIRecorder() {
        TAISimpleLame.init(TAIRecorder_SampleRate, TAIRecorder_Channels,TAIRecorder_SampleRate,32,7);

    }

    static {
        System.loadLibrary("lamemp3");
    }

    public void startRecord(final boolean bFrag, final TAIRecorderListener listener) {
        if (!bRecording) {
            // the last worker ends its read and flush first
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
            this.bFrag = bFrag;
            this.bFlush = false;

            bRecording = true;
            audioRecord.startRecording();

            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    outputAudio(listener);
                }
            });
            worker.start();
        }
    }

    public void stopRecord(boolean bFlush) {
        // bFlush is written before the volatile bRecording, so a worker that sees the cleared flag
        // also sees this value.
        this.bFlush = bFlush;
        bRecording = false;
    }

    public boolean isbRecording() {
        return bRecording;
    }

    private void outputAudio(final TAIRecorderListener listener) {
        try {
            short[] buffer = new short[bufferSize];

            // Room for LAME's worst-case output of 1.25 times the input plus 7200 bytes; with
            // bufferSize 1280 this is 7200 + 3200 = 10400.
            byte[] mp3_buffer = new byte[(int)(7200 + (bufferSize*2*1.25))];
            byte[] fragment = new byte[TAIRecorder_FragSize];

            // Holds encoded bytes not yet sent; filling it ends recording.
            int maxSize = 1024000;
            byte[] outputData = new byte[maxSize];
            int total = 0;
            while (bRecording) {
                int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                // A negative result is an error code, so nothing is encoded and the loop reads
                // again.
                if (bufferReadResult < 0) {
                    continue;
                }

                //编码
                int encodeSize = TAISimpleLame.encode(buffer, buffer, bufferReadResult, mp3_buffer);
                // The chunk that would reach maxSize is not copied, so it is dropped.
                if (total + encodeSize >= maxSize) {
                    bRecording = false;
                    break;
                }
                System.arraycopy(mp3_buffer, 0, outputData, total, encodeSize);
                total += encodeSize;

                // At most one fragment is sent per read: with total 12000, 10240 bytes go out and
                // the remaining 1760 move to the front.
                if (bFrag && total >= TAIRecorder_FragSize) {
                    System.arraycopy(outputData, 0, fragment, 0, TAIRecorder_FragSize);

                    listener.didOutputAudio(fragment, TAIRecorder_FragSize);

                    total -= TAIRecorder_FragSize;

                    // move the data not yet sent to the front of the buffer
                    System.arraycopy(outputData, TAIRecorder_FragSize, outputData, 0, total);
                }
            }

            audioRecord.stop();
            if (bFlush) {
                // Sends every unsent byte, which may be less than a fragment or zero bytes.
                listener.didOutputAudio(outputData, total);
            }
        } catch (Exception e) {
            bRecording = false;
        }
    }
}
