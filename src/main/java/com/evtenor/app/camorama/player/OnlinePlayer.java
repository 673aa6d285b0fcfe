/*
 * Plays a recorded stream through the native XW library. setURL creates a native player handle.
 * init reads the stream parameters and configures an H.264 MediaCodec on mSurface plus an AAC
 * player. run starts a thread that pulls samples, sends video to the decoder and audio to the AAC
 * player, and renders decoded frames paced to fps. A shared Mutex serialises decoder and
 * native-player calls between that thread and seek/getCurrentPos, so a seek's flush never lands
 * mid-step. The expected order is setURL, init, run, then pause/resume/seek, then stop or close;
 * close frees the native handle and the decoder.
 */
package com.evtenor.app.camorama.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.wipet.jni.XW;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OnlinePlayer extends BasePlayer {
    private static final String TAG = "OnlinePlayer";

    /**
     * Number of output rounds after which decoderOutput checks whether a seek has reached its
     * target.
     */
    private static final int SEEK_MAX_COUNT = 4;

    public OnlinePlayer() {
        preview = 0;
        libCamo = XW.getInst();
    }

    @Override
    public boolean setURL(String url) {
        mutex.lock();
        // A zero handle from the native library means creation failed, which setURL reports as
        // false.
        preview = libCamo.CreatePlayer(Constants.IP, url, 1);
        if (preview != 0) {
            mutex.unlock();
            return true;
        } else {
            mutex.unlock();
            return false;
        }
    }

    @Override
    public boolean init() throws IOException {
        boolean ret = false;
        mutex.lock();
        mState = 0;
        long duration = libCamo.PlayerGetDuration(preview);
        int scale = libCamo.PlayerGetScale(preview);
        int channel = libCamo.PlayerGetAudioChannels(preview);
        int sampleRate = libCamo.PlayerGetAudioSampleRate(preview);
        byte[] info = libCamo.PlayerGetAACConfig(preview);
        // The AAC player is set up before the video checks, so it is initialised even when init
        // later returns false.
        aacPlayer.init(channel, sampleRate, info, false);
        byte[] sps = libCamo.PlayerGetSPS(preview);
        byte[] pps = libCamo.PlayerGetPPS(preview);
        int width = libCamo.PlayerGetWidth(preview);
        int height = libCamo.PlayerGetHeight(preview);
        mutex.unlock();

        // The video decoder is built only when SPS, PPS and non-zero dimensions are all present;
        // otherwise init returns false and no decoder exists.
        if (sps != null && pps != null && width != 0 && height != 0) {
            mutex.lock();
            mScale = scale;
            // Converts duration from stream ticks to milliseconds; e.g. duration 900000 at scale
            // 90000 gives 900000*1000/90000 = 10000 ms.
            mDuration = (int) (duration * 1000 / scale);
            mutex.unlock();
            mCurrentPos = 0;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // csd-0 and csd-1 carry the SPS and PPS as the codec-specific data MediaCodec needs
            // before it can decode AVC.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            try {
                decoder.configure(format, mSurface, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                // If configure throws, init returns false with the decoder created but never
                // started.
                return ret;
            }
            decoder.start();
            ret = true;
        }
        return ret;
    }

    @Override
    public long getCurrentPos() {
        long ret;
        mutex.lock();
        // While a seek is pending the target is reported, so a position display doesn't fall back
        // to pre-seek frame times.
        if (mSeek == true) {
            ret = mSeekPos;
        } else {
            ret = mCurrentPos;
        }
        mutex.unlock();
        return ret;
    }

    @Override
    public long getCurrentPosUS() {
        // mCurrentPos is in milliseconds, so multiplying by 1000 gives microseconds.
        return mCurrentPos * 1000;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public void run() {
        stopThread = false;
        mPause = false;
        mSeek = false;
        // Native playback starts from position 0 before the decode thread begins pulling samples.
        libCamo.PlayerRun(preview, 0);
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                info = new MediaCodec.BufferInfo();
                while (!stopThread && !Thread.interrupted()) {
                    long cur = System.nanoTime();
                    // decoderOutput runs only after a successful input step, so while paused
                    // (input returns false) nothing is rendered.
                    if (decoderInput()) {
                        if (!decoderOutput()) {
                            Log.d(TAG, "decoderOutput failed!");
                        }
                    }
                    long delta = System.nanoTime() - cur;
                    // Paces each loop to one frame period: at fps 30 that is 33,333,333 ns, so a
                    // 10 ms iteration sleeps (33,333,333 - 10,000,000)/1,000,000 = 23 ms; slower
                    // iterations don't sleep.
                    if (delta < 1000000000 / fps) {
                        try {
                            Thread.sleep((1000000000 / fps - delta) / 1000000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        mPlayThread.start();
        mState = 1;
        sendEmptyMessage(9008);
    }

    @Override
    public void pause() {
        // Only flags change; the thread keeps looping and decoderInput idles in 10 ms sleeps.
        mPause = true;
        mState = 2;
        sendEmptyMessage(9009);
    }

    @Override
    public void resume() {
        mPause = false;
        // Clearing mSeek drops any pending seek check, so getCurrentPos returns the decoded
        // position again.
        mSeek = false;
        mState = 1;
        sendEmptyMessage(9008);
    }

    @Override
    public void seek(long pos) {
        mutex.lock();
        // Dividing by 1000 puts mSeekPos in the same units as mCurrentPos; e.g. 5,000,000 becomes
        // 5000.
        mSeekPos = pos / 1000;
        Log.d(TAG, "seek postion = " + mSeekPos);
        // Repositions the native player, then flushes the decoder so input queued before the seek
        // is discarded; the held mutex keeps the play thread from queueing or dequeuing in
        // between.
        libCamo.PlayerRun(preview, mSeekPos);
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            decoder.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mSeek lets decoderInput keep feeding while paused, so the target frame appears, until
        // decoderOutput sees the position arrive.
        mSeek = true;
        mutex.unlock();
    }

    private AACPlayer aacPlayer = new AACPlayer();
    private MediaCodec decoder;
    private MediaCodec.BufferInfo info;
    private Thread mPlayThread;
    private int fps = 30;
    private Mutex mutex = new Mutex();
    private boolean mSeek;
    private long mSeekPos;
    /**
     * Reusable direct buffer of 2,000,000 bytes into which each AAC sample is copied before
     * decoding.
     */
    private ByteBuffer audioBuffer = ByteBuffer.allocateDirect(2000 * 1000);
    private volatile boolean stopThread = false;
    /**
     * Counts output rounds during a seek; it resets after every SEEK_MAX_COUNT+1 rounds.
     */
    private int seekCount = 0;
    /**
     * Native player handle; 0 means none exists.
     */
    private long preview = 0;
    private XW libCamo;
    private int mScale;

    public boolean mPause;

    private void playAAC(int size, ByteBuffer buffer) {
        // Without bOriginalAudio, AAC samples are still read and released but not decoded.
        if (bOriginalAudio) {
            aacPlayer.decode(size, buffer);
        }
    }

    private boolean decoderInput() {
        // Paused with no pending seek: sleep briefly and return false so the play loop skips
        // output.
        if (mSeek == false && mPause == true) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        mutex.lock();
        int index;
        ByteBuffer buffer;
        try {
            // With no free input buffer within 10 µs the step still returns true, so decoderOutput
            // can free buffers.
            index = decoder.dequeueInputBuffer(10);
            if (index < 0) {
                Log.d(TAG, " decoder.dequeueInputBuffer < 0");
                mutex.unlock();
                return true;
            }
            buffer = decoder.getInputBuffer(index);
            buffer.clear();
        } catch (Exception e) {
            e.printStackTrace();
            mutex.unlock();
            return false;
        }

        long sample = 0;
        long time = -1;
        int track = -1;
        int size = 0;
        // Pulls native samples until one video packet fills the input buffer; audio and other
        // tracks are consumed along the way, while -1 or an end track queue end-of-stream instead.
        while (!stopThread) {
            sample = libCamo.PlayerGetNextSample(preview);
            // -1 means no more samples: end-of-stream is queued so the decoder drains and flags it
            // in decoderOutput.
            if (sample == -1) {
                try {
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } catch (Exception e) {
                    e.printStackTrace();
                    mutex.unlock();
                    return false;
                }
                mutex.unlock();
                return true;
            } else if (sample == 0) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            } else {
                time = libCamo.getSampleTime(sample);
                track = libCamo.getSampleType(sample);
                // Every branch releases both the sample and the player's sample before leaving or
                // looping.
                if (stopThread) {
                    libCamo.releaseSample(sample);
                    libCamo.PlayerReleaseSample(preview);
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mutex.unlock();
                    return true;
                } else if (track == 0) { // end of stream
                    libCamo.releaseSample(sample);
                    libCamo.PlayerReleaseSample(preview);
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mutex.unlock();
                    return true;
                } else if (track == -1) { // no valid sample, retry
                    libCamo.releaseSample(sample);
                    libCamo.PlayerReleaseSample(preview);
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (track == 4 || track == 3) { // video, 3 is a key frame
                    // The video payload is copied straight into the decoder's input buffer; a size
                    // of 0 is treated as failure below.
                    size = libCamo.getSampleData(sample, buffer);
                    libCamo.releaseSample(sample);
                    libCamo.PlayerReleaseSample(preview);
                    break; // got a video packet, break
                } else if (track == 5) { // AAC audio
                    int audioSize = libCamo.getSampleData(sample, audioBuffer);
                    playAAC(audioSize, audioBuffer);
                    libCamo.releaseSample(sample);
                    libCamo.PlayerReleaseSample(preview);
                    continue;
                } else {
                    libCamo.releaseSample(sample);
                    libCamo.PlayerReleaseSample(preview);
                    continue;
                }
            }
        }
        // Sample time becomes milliseconds: with mScale 90000 the divisor is 90, so time 180000
        // gives 2000 ms, which is queued as 2,000,000 µs.
        mCurrentPos = time / (mScale / 1000);
        if (size == 0) {
            Log.d(TAG, "getSampleData size = 0");
            mutex.unlock();
            return false;
        } else {
            try {
                decoder.queueInputBuffer(index, 0, size, mCurrentPos * 1000,
                        track == 3 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            } catch (Exception e) {
                e.printStackTrace();
                mutex.unlock();
                return false;
            }
        }
        mutex.unlock();
        return true;
    }

    private boolean decoderOutput() {
        mutex.lock();
        try {
            // Format changes and empty polls need no action, because output renders straight to
            // the surface.
            int index = decoder.dequeueOutputBuffer(info, 10);
            switch (index) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_TRY_AGAIN_LATER: {
                    break;
                }
                default: {
                    if (index >= 0) {
                        // Drains every ready output buffer, rendering each one to the surface.
                        while (index >= 0) {
                            decoder.releaseOutputBuffer(index, true);
                            index = decoder.dequeueOutputBuffer(info, 10);
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(TAG, "info.flags = BUFFER_FLAG_END_OF_STREAM");
                            // End of stream is announced only when the last position is within 200
                            // ms of the duration and playback wasn't stopped; e.g. duration 10000
                            // and position 9850 qualifies.
                            if (Math.abs(mDuration - mCurrentPos) <= 200 && !stopThread) {
                                sendEmptyMessage(9006);
                            }
                        }

                        // During a seek, every fifth output round (seekCount above 4) ends the
                        // seek if the position is within 500 ms of the target; e.g. target 5000
                        // with position 5300 clears mSeek, but 5600 doesn't.
                        if (mSeek) {
                            seekCount++;
                            if (seekCount > SEEK_MAX_COUNT) {
                                if (Math.abs(mCurrentPos - mSeekPos) <= 500) {
                                    mSeek = false;
                                }
                                seekCount = 0;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mutex.unlock();
            return false;
        }
        mutex.unlock();
        return true;
    }


    @Override
    public void stop() {
        // The thread is joined before the native player stops, so no sample call is in flight when
        // it does.
        stopThread = true;
        if (mPlayThread != null) {
            try {
                mPlayThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        libCamo.PlayerStop(preview);
        mState = 0;
    }

    @Override
    public void close() {
        stop();
        mPlayThread = null;
        if (preview != 0) {
            // Resetting the handle to 0 makes a repeated close skip freeing it.
            libCamo.FreePlayer(preview);
            preview = 0;
        }
        if (decoder != null) {
            try {
                // release sits in finally so the codec is released even if flush or stop throws.
                decoder.flush();
                decoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                decoder.release();
            }
            decoder = null;
        }
        info = null;
        aacPlayer.release();
    }

    private void sendEmptyMessage(int message) {
        // Events are dropped when no handler is set.
        if (mEvtHandler != null) {
            mEvtHandler.sendEmptyMessage(message);
        }
    }
}
