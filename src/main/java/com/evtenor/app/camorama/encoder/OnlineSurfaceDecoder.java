/*
 * Streams H.264 video from a player opened through libCamo into a MediaCodec that renders onto a
 * Surface, and passes the audio samples that arrive between video samples to an
 * OnlineAudioExtractor. prepare must succeed first: it opens the player, reads SPS/PPS, frame
 * size, time scale and audio settings, configures and starts the codec, then runs the player from
 * position 0. The caller then loops decode() until isEndOfStream(). seek restarts the player and
 * flushes the codec. Calls on the player handle are mostly wrapped in mutex, and release frees the
 * player, the codec and the extractor.
 */
package com.evtenor.app.camorama.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.wipet.jni.XW;

import java.nio.ByteBuffer;

public class OnlineSurfaceDecoder {
    private final static String TAG = "OnlineSurfaceDecoder";

    protected long duration = 0;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    /**
     * Wait of 10000 µs (10 ms) used by both the input and the output dequeue.
     */
    private final int TIMEOUT_USEC = 10000;
    public MediaCodec decoder = null;
    private long preview = 0;
    private long mDuration = 0;
    /**
     * Player ticks per unit of time; positions are computed as ticks divided by mScale / 1000.
     */
    private int mScale;

    /**
     * Output frames released while the last fed sample was still before mSeekPos; reset by prepare
     * and seek.
     */
    private int seekCount = 0;
    /**
     * Position of the most recent sample read from the player, in the same units as mSeekPos.
     */
    private long mCurrentPos = 0;
    /**
     * Restart position given to PlayerRun by seek; 0 until the first seek.
     */
    private long mSeekPos = 0;
    private final static int SEEK_MAX_COUNT = 3;

    private MediaCodec.BufferInfo info;
    private Mutex mutex = new Mutex();

    private XW libCamo = null;

    private ByteBuffer audioBuffer = null;
    private OnlineAudioExtractor mAudioExtractor = null;
    private boolean firstAudioSample = true;
    private long audioOffset = 0;

    /**
     * Set once an end-of-stream buffer is queued or comes out of the decoder; prepare clears it.
     */
    private boolean endOfStream =false;

    public OnlineSurfaceDecoder() {
        libCamo = XW.getInst();
    }

    /**
     * Returns false if no player handle comes back, or if SPS, PPS, width or height is missing;
     * codec creation errors are rethrown.
     */
    public boolean prepare(String address, Surface surface, String dst_pah) throws Exception {
        seekCount = 0;
        mutex.lock();
        preview = libCamo.CreatePlayer(Constants.IP, address, 1);
        if (preview == 0) {
            mutex.unlock();
            return false;
        }

        // Audio sample bytes are copied here one sample at a time, then cleared after each sample.
        audioBuffer = ByteBuffer.allocateDirect(2000000);

        long dura = libCamo.PlayerGetDuration(preview);
        int scale = libCamo.PlayerGetScale(preview);

        int num_channels = libCamo.PlayerGetAudioChannels(preview);
        int sample_rate = libCamo.PlayerGetAudioSampleRate(preview);
        byte[] AACConfig = libCamo.PlayerGetAACConfig(preview);

        mAudioExtractor = new OnlineAudioExtractor();
        mAudioExtractor.init(num_channels, sample_rate, AACConfig, dst_pah);

        byte[] sps = libCamo.PlayerGetSPS(preview);
        byte[] pps = libCamo.PlayerGetPPS(preview);

        int width = libCamo.PlayerGetWidth(preview);
        int height = libCamo.PlayerGetHeight(preview);
        mutex.unlock();

        if ((sps == null) || (pps == null) || (width == 0) || (height == 0))
            return false;

        videoWidth = width;
        videoHeight = height;

        mutex.lock();
        mScale = scale;
        // Example: dura 900000 and scale 90000 give 1000 * 900000 / 90000 = 10000.
        mDuration = (1000 * dura) / scale;
        mutex.unlock();

        mCurrentPos = 0;

        MediaFormat mFormat = MediaFormat.createVideoFormat("video/avc", width, height);

        ByteBuffer sps_buffer = ByteBuffer.wrap(sps);
        // SPS and PPS become csd-0 and csd-1, so the decoder is configured before any frame is
        // queued.
        mFormat.setByteBuffer("csd-0", sps_buffer);
        ByteBuffer pps_buffer = ByteBuffer.wrap(pps);
        mFormat.setByteBuffer("csd-1", pps_buffer);
        try {
            decoder = MediaCodec.createDecoderByType("video/avc");
        } catch (Exception e) {
            throw e;
        }
        decoder.configure(mFormat, surface, null, 0);
        decoder.start();
        info = new MediaCodec.BufferInfo();
        // The player starts from position 0; seek calls PlayerRun again with another position.
        libCamo.PlayerRun(preview, 0);

        firstAudioSample = true;
        endOfStream = false;

        return true;
    }

    public MediaFormat getAudioMediaFormat() {
        return null;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public long getCurrentPostion() {
        // Scales the stored position by 1000: a position of 2000 is reported as 2000000.
        return mCurrentPos * 1000;
    }

    public void seek(long timestamp) {
        mutex.lock();

        // Example: seek(5000000) gives 5000, minus 60 leaves mSeekPos 4940; any result below 0 is
        // clamped to 0.
        mSeekPos = timestamp / 1000;
        mSeekPos -= 60;
        if (mSeekPos < 0)
            mSeekPos = 0;

        libCamo.PlayerRun(preview, mSeekPos);
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        seekCount = 0;
        // Drops frames still queued from the old position, so output resumes only with samples
        // read after the restart.
        decoder.flush();
        mutex.unlock();
    }

    /**
     * True only when an output frame was released at or past the seek target. Output is drained on
     * every step, also when no input buffer came free, so pending frames never block the input.
     */
    public boolean decode() {
        decoderInput();
        return decoderOutput();
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    /**
     * The player is stopped and freed under the lock, then the codec is flushed and stopped, with
     * release in finally so it runs even if stop fails.
     */
    public void release() {
        mutex.lock();
        if (preview != 0) {
            libCamo.PlayerStop(preview);
            libCamo.FreePlayer(preview);
            preview = 0;
        }
        mutex.unlock();
        if (decoder != null) {
            try {
                decoder.flush();
                decoder.stop();
           } catch (Exception e) {
                e.printStackTrace();
            } finally {
                decoder.release();
            }
            decoder = null;
        }
        if (mAudioExtractor != null) {
            mAudioExtractor.realse();
        }
    }

    /**
     * Fills one codec input buffer. Returns true when video data or an end-of-stream buffer was
     * queued; false when no buffer was free, the data was empty or audio writing failed.
     */
    private boolean decoderInput() {
        int index;
        try {
            index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // No input buffer came free within 10 ms. Pending input and output are kept, and no
        // progress is reported.
        if (index < 0) {
            Log.d(TAG, " decoder.dequeueInputBuffer < 0");
            return false;
        }
        // The lock is held across the sample loop and released only while waiting for a sample or
        // on return.
        mutex.lock();
        ByteBuffer inputBuffer = decoder.getInputBuffer(index);
        inputBuffer.clear();
        boolean rtn = false;
        int sz = 0;
        int type;
        while (true) {
            long sample =libCamo.PlayerGetNextSample(preview);
            // -1 from PlayerGetNextSample ends the stream: an empty end-of-stream buffer is
            // queued.
            if (sample == -1) {
                Log.d(TAG, " PlayerGetNextSample = " + sample);
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                endOfStream = true;
                mutex.unlock();
                return true;
            } else if (sample == 0) {
                mutex.unlock();
                try {
                    Thread.sleep(1);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                mutex.lock();
                continue;
            }

            long timestamp = libCamo.getSampleTime(sample);
            type = libCamo.getSampleType(sample);

            // Example: mScale 90000 and timestamp 180000 give 180000 / 90 = 2000.
            mCurrentPos = (timestamp / (mScale / 1000));

            // Sample type 0 also ends the stream, after the sample is released.
            if (type == 0) {
                libCamo.releaseSample(sample);
                libCamo.PlayerReleaseSample(preview);
                mutex.unlock();
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                endOfStream = true;
                return true;
            } else if (type == -1) {
                libCamo.releaseSample(sample);
                libCamo.PlayerReleaseSample(preview);
                try {
                    Thread.sleep(1);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                continue;
            } else if (type == 3 || type == 4) {
                sz = libCamo.getSampleData(sample, inputBuffer);
                libCamo.releaseSample(sample);
                libCamo.PlayerReleaseSample(preview);
                break;
            } else if (type == 5) {
                int asz = libCamo.getSampleData(sample, audioBuffer);
                // Audio is written only once the position has passed the seek target; earlier
                // audio is read and cleared.
                if(mCurrentPos > mSeekPos) {
                    // Example: mScale 90000, timestamp 450000 and mSeekPos 4940 give 5000000,
                    // minus 4940000 and audioOffset = 60000 µs.
                    long int_timestamp = (long) ((float) timestamp / (mScale / 1000) *1000);
                    long audioTime = int_timestamp - mSeekPos * 1000 - audioOffset;
                    if(!extractAAC(asz, audioBuffer, audioTime)) {
                        mutex.unlock();
                        Log.d(TAG, "extractAAC failed");
                        libCamo.releaseSample(sample);
                        libCamo.PlayerReleaseSample(preview);
                        // The dequeued input buffer is handed back empty, so its index is not held
                        // by this method.
                        decoder.queueInputBuffer(index, 0, 0, 0, 0);
                        return false;
                    }
                }
                audioBuffer.clear();
            }
            // any other sample is dropped
            libCamo.releaseSample(sample);
            libCamo.PlayerReleaseSample(preview);
        }
        mutex.unlock();
        // An empty sample is still queued with size 0 so the input buffer returns to the codec.
        if (sz == 0) {
            Log.d(TAG, " getSampleData sz = 0");
            decoder.queueInputBuffer(index, 0, sz, 0, type == 3 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            rtn = false;
        } else {
            // Presentation time is relative to the seek point: mCurrentPos 5000, mSeekPos 4940
            // give 60000 µs.
            long timestamp = (mCurrentPos - mSeekPos) * 1000;
            try {
                decoder.queueInputBuffer(index, 0, sz, timestamp, 0);
                rtn = true;
            }catch(Exception e) {
                e.printStackTrace();
                rtn = false;
            }
        }
        return rtn;
    }

    /**
     * Drains at most one output buffer. Returns true only for a released frame at or past the seek
     * target, or for a near-target frame once the count is exceeded.
     */
    private boolean decoderOutput() {
        int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);

        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
            Log.d(TAG, "no output from decoder available");
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat oformat = decoder.getOutputFormat();
            Log.d(TAG, "decoder output format changed: " + oformat);
        }

        if (outputIndex >= 0) {
            // Empty output buffers are released without rendering.
            boolean doRender = (info.size != 0);
            decoder.releaseOutputBuffer(outputIndex, doRender);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "info.flags = BUFFER_FLAG_END_OF_STREAM");
                endOfStream = true;
                return false;
            }
            // While behind the target, false is returned until more than SEEK_MAX_COUNT frames
            // pass; then a gap of at most 500 returns true, e.g. 4940 - 4700 = 240, while a larger
            // gap restarts the count.
            if (mCurrentPos < mSeekPos) {
                seekCount++;
                if (seekCount > SEEK_MAX_COUNT) {
                    long dt = Math.abs(mCurrentPos - mSeekPos);
                    if (dt > 500) {
                        seekCount = 0;
                    } else {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean extractAAC(int sz, ByteBuffer buffer, long int_timestamp) {
        return mAudioExtractor.writeSampleData(sz, buffer, int_timestamp);
    }
}
