/*
 * Measures microphone loudness by recording PCM audio on a background thread and keeping the peak
 * sample of the latest buffer. start() creates an AudioRecord sized to the platform minimum buffer
 * and launches a thread that reads until stop() sets a volatile flag. stop() joins that thread
 * before stopping and releasing the recorder. getVolume() can be polled meanwhile and divides the
 * last peak by the full-scale value, so a 16-bit peak of 16384 gives 0.5.
 */
package com.jalladex.android.lib.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecordingVolumeMeter {
    private AudioRecord audioRecord     = null;
    private Thread      audioRecordThread = null;
    private volatile boolean isStopRequested = false;

    private int sourceBufferSizeByte;  //  Buffer size in Bytes

    /**
     * Full-scale divisor for getVolume(); it starts at 1 and the constructor sets 32768 or 128, so
     * it is never zero.
     */
    private int volumeLevelMax = 1;
    /**
     * Written by the recording thread and read by getVolume() callers, hence volatile.
     */
    private volatile int volumeLevel = 0;

    private Runnable audioRecordRunnable = new Runnable() {
        //  Runnable used by the audio recording thread
        //  Calls processBuffer() for every buffer received
        public void run() {
            // Converts bytes to 16-bit samples: for example a 4096-byte buffer holds 2048 shorts.
            short[] buffer = new short[sourceBufferSizeByte / 2];
            while (!isStopRequested) {
                // Negative results are error codes and zero means no data; both are skipped and
                // the loop keeps reading until stop is requested.
                int nreaded = audioRecord.read(buffer, 0, buffer.length);
                if (nreaded > 0) {
                    //  Process the current buffer
                    processBuffer(buffer, nreaded);
                }
            }
        }
    };

    //  Audio recording parameters
    private int recAudioSource   = MediaRecorder.AudioSource.DEFAULT;
    private int recSampleFreq    = DEFAULT_SAMPLE_FREQ;
    private int recAudioChannels = DEFAULT_CHANNELS;
    private int recBitPerSample  = DEFAULT_BIT_PER_SAMPLE;

    //  Audio recording default parameters
    private static final int DEFAULT_SAMPLE_FREQ    = 44100;
    private static final int DEFAULT_CHANNELS       = 1;
    private static final int DEFAULT_BIT_PER_SAMPLE = 16;


    //==============================================================================================
    // PUBLIC
    //==============================================================================================
    public RecordingVolumeMeter() {
        //  Use default record parameters
        this.volumeLevelMax = (this.recBitPerSample == 16) ? 32768 : 128;
    }

    /**
     * On an initialization failure the recorder is released and the field reset to null, so
     * start() can be called again.
     */
    public boolean start() {
        //  Start the recording thread
        if (this.audioRecord != null) return false;

        //  Init audio recording
        int audioSource  = this.recAudioSource;
        int sampleFreq   = this.recSampleFreq;
        int channelInCfg = getChannelInConfig(this.recAudioChannels);
        int format       = getAudioFormat(this.recBitPerSample);

        this.sourceBufferSizeByte =
            AudioRecord.getMinBufferSize(sampleFreq, channelInCfg, format);

        //  Allocate the AudioRecord object
        this.audioRecord =
            new AudioRecord(audioSource, sampleFreq, channelInCfg, format, this.sourceBufferSizeByte);

        //  Check if AudioRecord creation succeeds
        if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            this.audioRecord.release();
            this.audioRecord = null;
            return false;
        }

        //  Start the audio recording thread
        this.isStopRequested = false;
        // stop() leaves the stop flag true, so it must be cleared first or the new thread would
        // exit immediately.
        this.audioRecord.startRecording();
        this.audioRecordThread = new Thread(this.audioRecordRunnable);
        this.audioRecordThread.start();
        return true;
    }

    public void stop() {
        //  Stop recording
        //  Stop the recording thread
        if (this.audioRecordThread != null) {
            this.isStopRequested = true;
            try {
                // Waits for the read loop to end so the recorder is not stopped and released while
                // read() is still using it.
                this.audioRecordThread.join();
                this.audioRecordThread = null;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    public float getVolume() {
        //  Return the current volume level
        return 1.0f * this.volumeLevel / this.volumeLevelMax;
    }

    //==============================================================================================
    // PRIVATE
    //==============================================================================================
    private void processBuffer(short[] buffer, int nreaded) {
        //  Audio processing for the current processed buffer
        int max = 0;
        // Only positive samples raise the peak because max starts at 0, so an all-negative buffer
        // reports 0.
        int len = Math.min(buffer.length, nreaded);
        if (len > 0) {
            for (int i=0; i<len; ++i) {
                max = Math.max(buffer[i], max);
            }
            this.volumeLevel = max;
        }
    }

    private static int getChannelInConfig(int nChannels) {
        int config;
        // On API level DONUT or earlier, literal config values are used instead of the CHANNEL_IN
        // constants.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.DONUT)
        {
            config = (nChannels == 2) ? 3 : 2;
        }
        else {
            config = (nChannels == 2) ?
                AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        }
        return config;
    }

    private static int getAudioFormat(int nBitsPerSample) {
        // Every width other than 8 maps to 16-bit PCM, matching the short[] buffer used for
        // reading.
        return (nBitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }
}
