/*
 * Receives a live H.264 stream over RTSP through the native XW library and renders it to a Surface
 * with MediaCodec. connect opens the session. play sets up track 0, builds the decoder from that
 * track's SPS/PPS, starts a worker thread that alternately feeds and drains the decoder, and then
 * starts native streaming. When the stream ends, stalls for 5 s or fails without a deliberate
 * stop, message 9001 goes to liveHandler. The volatile stopThread flag is shared with the worker;
 * pause and close join the threads, and close also releases the native handles and the decoder.
 */
package com.evtenor.app.camorama.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.wipet.jni.XW;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RtspSession {
    private XW libCamo;
    private long rtspHandle;
    private long rtpHandle;
    private Handler liveHandler;
    private Surface renderSurface;
    private final String TAG = "RtspSession";
    private MediaCodec decoder;
    private MediaCodec.BufferInfo info;
    private Thread threadInput;
    private Thread threadOutput;
    private volatile boolean stopThread = false;
    private Runnable inputTask;
    /**
     * Wall-clock ms of the last received sample; 0 means nothing received yet, and connect resets
     * it.
     */
    long lastRecvTimestamp = 0;

    public RtspSession(Handler liveHandler, Surface renderSurface) {
        this.liveHandler = liveHandler;
        this.renderSurface = renderSurface;
        rtspHandle = 0;
        libCamo = XW.getInst();
    }

    public boolean connect() {
        lastRecvTimestamp = 0;
        // The URL is built from the fixed device address; a zero handle means the connection
        // failed.
        String url = "rtsp://" + Constants.IP + "/stream0";
        rtspHandle = libCamo.rtspConnect(url);
        return rtspHandle == 0 ? false : true;
    }

    private boolean initTrack(int track) throws IOException {
        long track_info = libCamo.rtspGetTrackInfo(rtspHandle, track);
        libCamo.rtspGetTrackInfoValue(track_info, "__media");
        // The format-specific attribute is parsed for SPS/PPS; the parsed object is freed right
        // after its fields are copied, before the null checks.
        String info = libCamo.rtspGetTrackInfoValue(track_info, "__formatspecific");
        long mrtpsps = libCamo.rtspDecodeSpsPps(info);
        // If no SPS/PPS can be parsed from the track's format info, no decoder is created and
        // false is returned.
        if (mrtpsps != 0) {
            byte[] sps = libCamo.rtspGetSPS(mrtpsps);
            byte[] pps = libCamo.rtspGetPPS(mrtpsps);
            int width = libCamo.rtspGetWidth(mrtpsps);
            int height = libCamo.rtspGetHeight(mrtpsps);
            libCamo.rtspFree(mrtpsps);
            if (sps == null || pps == null) {
                Log.e(TAG, "sps or pps is null");
                return false;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            try {
                decoder.configure(format, renderSurface, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            decoder.start();
        } else {
            return false;
        }
        return true;
    }

    public boolean play() throws IOException {
        stopThread = false;
        // Only track 0 is set up; with no tracks, play returns false and starts nothing.
        if (libCamo.rtspGetTrackCount(rtspHandle) > 0) {
            rtpHandle = libCamo.rtspSetup(rtspHandle, 0);
            if (rtpHandle == 0) {
                return false;
            }
            if (!initTrack(0)) return false;
            // The Runnable is kept in inputTask so run() can wrap it in a fresh Thread, since a
            // Thread can't be started twice.
            threadInput = new Thread(inputTask = new Runnable() {
                @Override
                public void run() {
                    info = new MediaCodec.BufferInfo();
                    while (!stopThread && !Thread.interrupted()) {
                        // Each pass queues one input and drains one output; if either fails, the
                        // loop ends.
                        if (!decoderInput() || !decoderOutput()) {
                            break;
                        }
                    }
                    // 9001 is sent here only when the loop ended by itself rather than through
                    // stopPlayer.
                    if (stopThread == false) {
                        liveHandler.sendEmptyMessage(9001);
                    }
                }
            });
            threadOutput = new Thread(new Runnable() {
                @Override
                public void run() {
                    info = new MediaCodec.BufferInfo();
                    while (!stopThread && !Thread.interrupted()) {
                        if (!decoderOutput()) {
                            break;
                        }
                    }
                }
            });
            threadInput.start();
            // Native streaming starts after the worker thread, and its result is play's result.
            return libCamo.rtspRun(rtspHandle);
        }
        return false;
    }

    boolean decoderInput() {
        // No free input buffer within 10 µs is not a failure; returning true lets output still
        // drain.
        int index = decoder.dequeueInputBuffer(10);
        if (index >= 0) {
            long sample;
            // Polls until a sample arrives, the stream ends, a stop is requested, or 5 s pass with
            // no data.
            while (true) {
                sample = libCamo.getNextSample(rtpHandle);
                if (stopThread) {
                    /*stopThread has been set*/
                    return false;
                }
                if (sample == -1) { /*RTP end*/
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // Setting stopThread also ends the worker loop, whose own check then skips
                    // 9001, so the message is sent here directly.
                    stopThread = true;
                    liveHandler.sendEmptyMessage(9001);
                    return false;
                }
                if (sample != 0) { /*Get A NALU Slice*/
                    lastRecvTimestamp = System.currentTimeMillis();
                    break;
                }

                // If nothing was ever received, the 5 s timer starts at the first empty poll; e.g.
                // with the last sample at 10,000 ms, polling continues until just past 15,000 ms
                // and then end-of-stream is queued.
                if (lastRecvTimestamp == 0) lastRecvTimestamp = System.currentTimeMillis();
                if (lastRecvTimestamp + 5000 >= System.currentTimeMillis()) {
                    continue; /*keep waiting while the last data is less than 5s old*/
                }
                //do not receive data within last 5s, stop now
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                stopThread = true;
                liveHandler.sendEmptyMessage(9001);
                return false;
            }
            // Sample type 1 marks a key frame here.
            boolean isKeyFrame = libCamo.getSampleType(sample) == 1 ? true : false;
            try {
                ByteBuffer buffer = decoder.getInputBuffer(index);
                int size = libCamo.getSampleData(sample, buffer);

                // Every frame is queued with presentation time 0; the sample is released whether
                // queueing succeeds or throws.
                buffer.limit(size);
                decoder.queueInputBuffer(index, 0, size, 0, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                libCamo.releaseSample(sample);
            } catch (Exception e) {
                e.printStackTrace();
                libCamo.releaseSample(sample);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    public boolean decoderOutput() {
        // Waits up to 100 µs; the status codes need no action, only real buffers do.
        int index = decoder.dequeueOutputBuffer(info, 100);
        switch (index) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                break;
            }
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                break;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                break;
            }
            default: {
                if (index >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // An end-of-stream buffer returns false without being released, which ends
                        // the worker loop.
                        return false;
                    }
                    decoder.releaseOutputBuffer(index, true);
                }
            }
        }
        return true;
    }

    private void stopPlayer() {
        // Sets the shared flag and waits for each started thread to leave its loop.
        stopThread = true;
        if(threadInput != null) {
            try {
                threadInput.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(threadOutput != null) {
            try {
                threadOutput.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        stopPlayer();
        threadInput = null;
        threadOutput = null;

        if(rtspHandle != 0) {
            // Handles are zeroed after closing so a repeated close skips them.
            libCamo.rtspClose(rtspHandle);
            rtspHandle = 0;
        }

        if(rtpHandle != 0) {
            libCamo.rtpClose(rtpHandle);
            rtpHandle = 0;
        }

        if(decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        info = null;
    }

    public void pause() {
        stopPlayer();
        // Threads are joined before the native stream stops, so no sample poll is in flight at
        // that point.
        libCamo.rtspStop(rtspHandle);
    }

    public void run() {
        stopThread = false;
        libCamo.rtspRun(rtspHandle);
        // A new worker is built from the saved inputTask only while play's thread fields are set;
        // after close both are null, so no thread starts.
        if(threadInput != null && threadOutput != null) {
            threadInput = new Thread(inputTask);
            threadInput.start();
        }
    }
}
