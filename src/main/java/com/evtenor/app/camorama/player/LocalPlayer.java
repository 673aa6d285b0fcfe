/*
 * Plays a local media file by decoding its video track onto the inherited surface and one audio
 * track into an AudioTrack, pacing output against the wall clock. The public control calls (run,
 * pause, resume, stop, seek) become messages in a queue that a dedicated message thread handles
 * one at a time in FIFO order, while the caller blocks until its message is done. init opens the
 * decoders and per-track extractors and starts a play thread that feeds the two tracks by
 * timestamp. The two threads share mState, mCurrentPos, mStart and mPlay under mutexPlayer, and
 * destory ends the message thread.
 */
package com.evtenor.app.camorama.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.evtenor.app.camorama.encoder.Support4KDecode;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.renderview.Event;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class LocalPlayer extends BasePlayer {
    /**
     * Frame rate from the video track, or a resolution-based default from getFPS; above 60 it
     * triggers slowed, muted playback.
     */
    public float fps = 0;
    private Context mContext;
    private MediaExtractor mExtractorA;
    private MediaExtractor mExtractorV;
    private MediaCodec mDecA, mDecV;
    private AudioTrack mAudio;
    private int mTrackA = -1, mTrackV = -1;
    /**
     * mStart is the System.nanoTime() when playback was last started or seeked, and mPlay is the
     * media position in microseconds at that moment; playerLoop paces against both.
     */
    private long mStart, mPlay;
    /**
     * Speed factor used in pacing, e.g. 120 fps gives 30/120 = 0.25, so one second of media takes
     * four seconds of wall time.
     */
    private float mRate = 1.0f;
    private Support4KDecode mSupport4KDecode = null;
    /**
     * mutexMsg guards mVecMSG, and mutexPlayer guards the playback state touched by both the
     * message thread and the play thread.
     */
    private Mutex mutexMsg = new Mutex();
    private Mutex mutexPlayer = new Mutex();
    private Thread mPlayThread;

    /**
     * Suppresses writing decoded audio; set for high-frame-rate video and while a seek made during
     * pause is pending.
     */
    private boolean m_mute = false;

    public void SetSupport4KDecodeCallback(Support4KDecode s){
        mSupport4KDecode = s;
    }

    public enum EN_MSG {
        EN_MSG_STOP,
        EN_MSG_RUN,
        EN_MSG_PAUSE,
        EN_MSG_SEEK,
    }

    ;

    private Thread mMsgThread;
    /**
     * Signalled when a message is queued or destory is called, waking the idle message thread.
     */
    private Event mEvent = new Event();
    /**
     * Tells playerLoop to exit; init clears it before starting a new play thread.
     */
    private boolean mClose = false;
    private boolean mDestory = false;

    /**
     * One queued command: evt is signalled once handled, and ret then holds onMessage's result.
     */
    private class MSG {
        public EN_MSG msg;
        public Event evt;
        public long ret;
        public long param0;
        public long param1;
    }


    private Vector<MSG> mVecMSG = new Vector<MSG>();

    /**
     * The message thread starts here, so each instance keeps a thread running until destory.
     */
    public LocalPlayer(Context context) {
        mContext = context;
        runMsgThread();
    }

    public void runMsgThread() {
        mMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mDestory) {
                    MSG msg = peekMessage();
                    if (msg != null) {
                        msg.ret = onMessage(msg.msg, msg.param0, msg.param1);
                        if (msg.evt != null)
                            msg.evt.Set();
                    } else {
                        mEvent.Wait();
                        mEvent.Reset();
                    }
                }
            }
        });

        mMsgThread.start();
    }

    @Override
    public void
    run() {
        // run and resume both send RUN; onCmdRun only resets the clock base when not already
        // running.
        sendMessage(EN_MSG.EN_MSG_RUN, 0, 0);
    }

    @Override
    public void pause() {
        sendMessage(EN_MSG.EN_MSG_PAUSE, 0, 0);
    }

    @Override
    public void resume() {
        sendMessage(EN_MSG.EN_MSG_RUN, 0, 0);
    }

    @Override
    public void stop() {
        sendMessage(EN_MSG.EN_MSG_STOP, 0, 0);
    }

    @Override
    public void seek(long us) {
        // The position, in microseconds, travels in param1.
        sendMessage(EN_MSG.EN_MSG_SEEK, 0, us);
    }

    @Override
    public void close() {
        // Set under the lock so the play thread sees the close flag and a stopped state before the
        // codecs and extractors below are released.
        mutexPlayer.lock();
        mClose = true;
        mState = 0;
        mutexPlayer.unlock();

        if (mAudio != null) {
            // The AudioTrack is stopped and released only when it reached STATE_INITIALIZED.
            if (mAudio.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudio.stop();
                mAudio.release();
                mAudio = null;
            }
        }

        mOnCompletionListener = null;
        if (mDecA != null) {
            mDecA.stop();
            mDecA.release();
            mDecA = null;
        }
        if (mDecV != null) {
            mDecV.stop();
            mDecV.release();
            mDecV = null;
        }
        mTrackA = -1;
        mTrackV = -1;
        if (mExtractorV != null) {
            mExtractorV.release();
            mExtractorV = null;
        }
        if (mExtractorA != null) {
            mExtractorA.release();
            mExtractorA = null;
        }

        mCurrentPos = 0;
        mDuration = 0;
        mPlay = 0;
    }

    @Override
    public void destory() {
        // Setting the event wakes a message thread blocked in Wait so its loop sees the flag and
        // exits.
        mDestory = true;
        mEvent.Set();
    }

    @Override
    public boolean init() {
        if (mSupport4KDecode!=null)
            mSupport4KDecode.IsSupport4KDecode(Utils.isCPUSupport4KDecode());

        // Probe extractor used only to read track formats; each decoded track later gets its own
        // extractor.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mURL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int tracks = extractor.getTrackCount();
        if (tracks == 0) {
            extractor.release();
            return false;
        }

        MediaCodec decAudio = null;
        for (int i = 0; i < tracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            // mDuration keeps the longest track duration, with tracks lacking KEY_DURATION
            // counting as 0.
            long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            if (mDuration < duration)
                mDuration = duration;
            String mime = format.getString(MediaFormat.KEY_MIME);
            try {
                if (mime.startsWith("video")) {
                    fps = getFPS(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), format);
                    // High frame rate video is slowed down to 30 fps and played muted
                    if (fps > 60) {
                        mRate = 30.0f / fps;
                        m_mute = true;
                    } else {
                        mRate = 1.0f;
                        m_mute = false;
                    }

                    mDecV = MediaCodec.createDecoderByType(mime);
                    mDecV.configure(format, mSurface, null, 0);
                    mTrackV = i;
                } else if (decAudio == null && mime.startsWith("audio")) {
                    decAudio = MediaCodec.createDecoderByType(mime);
                    if (decAudio != null) {
                        mDecA = decAudio;
                        mDecA.configure(format, null, null, 0);
                        mTrackA = i;
                    }
                }
            } catch (Exception e) {
                // Any failure while creating or configuring a decoder releases the probe, tears
                // everything down through close and reports failure.
                e.printStackTrace();
                extractor.release();
                close();
                return false;
            }
        }

        extractor.release();
        if (mDecA == null && mDecV == null)
            return false;

        // Separate extractors let audio and video advance independently, so playerLoop can
        // interleave them by sample time.
        if (mDecA != null) {
            mExtractorA = new MediaExtractor();
            try {
                mExtractorA.setDataSource(mURL);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mExtractorA.selectTrack(mTrackA);
            mDecA.start();
        }

        if (mDecV != null) {
            mExtractorV = new MediaExtractor();
            try {
                mExtractorV.setDataSource(mURL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mExtractorV.selectTrack(mTrackV);
            mDecV.start();
        }

        if (mExtractorA != null && mTrackA != -1) {
            MediaFormat format = mExtractorA.getTrackFormat(mTrackA);
            // One channel selects mono, anything else stereo; output is 16-bit PCM at the track's
            // sample rate, streamed with the minimum buffer size.
            int channel = AudioFormat.CHANNEL_OUT_STEREO;
            if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) {
                channel = AudioFormat.CHANNEL_OUT_MONO;
            }
            int minbuffer = AudioTrack.getMinBufferSize(
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    channel,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            mAudio = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    channel,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minbuffer,
                    AudioTrack.MODE_STREAM
            );

            try {
                mAudio.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Waits for a previously closed play thread to finish before replacing it; skipped when
        // init runs on that thread, which could not join itself.
        if (mClose && mPlayThread != null && mPlayThread != Thread.currentThread()) {
            try {
                mPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mClose = false;
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playerLoop();
            }
        });

        // Releases mutexPlayer if it is held so the message thread is not blocked, then notifies
        // the activity; mContext must be a LocalPlayerActivity for the cast.
        mPlayThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (mutexPlayer.isLock())
                    mutexPlayer.unlock();


                ((LocalPlayerActivity) mContext).sendEmptyMessage(220);
            }
        });
        mPlayThread.start();
        return true;

    }

    protected void addMessage(MSG msg) {
        mutexMsg.lock();
        mVecMSG.add(msg);
        mutexMsg.unlock();
        // Set after unlocking so the woken thread can take the queue lock at once.
        mEvent.Set();
    }

    /**
     * Blocks until the message thread has handled the message; calling it from the message thread
     * itself would never return. Returns 0 for known commands.
     */
    protected long sendMessage(EN_MSG msgid, long param0, long param1) {
        MSG msg = new MSG();
        msg.msg = msgid;
        msg.evt = new Event();
        msg.ret = -1;
        msg.param0 = param0;
        msg.param1 = param1;
        addMessage(msg);
        msg.evt.Wait();
        return msg.ret;
    }

    protected MSG peekMessage() {
        MSG msg = null;
        mutexMsg.lock();
        if (mVecMSG.size() != 0) {
            msg = mVecMSG.firstElement();
            mVecMSG.remove(0);
        }
        mutexMsg.unlock();
        return msg;
    }

    /**
     * param0 is not read; only SEEK uses param1.
     */
    protected long onMessage(EN_MSG msg, long param0, long param1) {
        switch (msg) {
            case EN_MSG_RUN:
                onCmdRun();
                break;
            case EN_MSG_STOP:
                onCmdStop();
                break;
            case EN_MSG_PAUSE:
                onCmdPause();
                break;
            case EN_MSG_SEEK:
                onCmdSeek(param1);
                break;
            default:
                return -1;
        }

        return 0;
    }

    protected void playerLoop() {
        // Set after a sample is processed while paused, so a pause lets exactly one more sample
        // through before idling.
        boolean bFirst = false;
        while (true) {
            if (mClose) break;
            mutexPlayer.lock();
            if (mState == 3) {
                mutexPlayer.unlock();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Proceeds when running, on the first pass after a pause, or while a seek made during
            // pause still needs a frame; otherwise it idles in 10 ms steps.
            if (mState != 1 && (mState != 2 || bFirst) && bSeekToPause == false) {
                mutexPlayer.unlock();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (mState == 2)
                bFirst = true;
            else
                bFirst = false;

            boolean bVideo = false, bAudio = false;
            MediaExtractor track = null;
            MediaCodec decode = null;
            // -1 means the track is absent, or getSampleTime reported no more samples.
            long tA = -1, tV = -1;
            if (mTrackV != -1) {
                tV = mExtractorV.getSampleTime();
            }
            if (mTrackA != -1) {
                tA = mExtractorA.getSampleTime();
            }

            // Feed whichever track has the earlier sample
            if (tA != -1 && tV != -1) {
                if (tA < tV) {
                    bAudio = true;
                    track = mExtractorA;
                    decode = mDecA;
                } else {
                    bVideo = true;
                    track = mExtractorV;
                    decode = mDecV;
                }
            } else if (tA == -1 && tV != -1) {
                bVideo = true;
                track = mExtractorV;
                decode = mDecV;
            } else if (tA != -1 && tV == -1) {
                bAudio = true;
                track = mExtractorA;
                decode = mDecA;
            }

            // Both tracks are exhausted: the lock is released first because onCmdCompletion seeks,
            // and onCmdSeek takes the same lock.
            if (track == null) {
                mutexPlayer.unlock();
                onCmdCompletion();
                continue;
            }

            // Audio decoded while seeking during pause is not played.
            if (bSeekToPause && bAudio) {
                m_mute = true;
            }
            long sampleTime = track.getSampleTime();
            int flag = track.getSampleFlags();
            if (decode != null) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Waits up to 1 ms for an input buffer; if none is free the sample is neither read
                // nor advanced and is retried next pass.
                int index = decode.dequeueInputBuffer(1 * 1000);
                if (index >= 0) {
                    ByteBuffer buffer = decode.getInputBuffer(index);
                    buffer.clear();
                    int cnt = track.readSampleData(buffer, 0);
                    // A negative read result is queued as an empty buffer.
                    cnt = cnt < 0 ? 0 : cnt;
                    decode.queueInputBuffer(index, 0, cnt, sampleTime + 100, flag);

                    // Output is polled with a 10 µs timeout and may come from an earlier input, so
                    // input and output do not pair one to one.
                    index = decode.dequeueOutputBuffer(info, 10);
                    switch (index) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            // Audio is copied out and written to the AudioTrack only when
                            // bOriginalAudio is set and not muted; video is released with render
                            // true, which draws it to the surface.
                            if (track == mExtractorA) {
                                ByteBuffer out = decode.getOutputBuffer(index);
                                out.position(info.offset);
                                out.limit(info.offset + info.size);
                                byte[] result = new byte[info.size];
                                out.get(result);
                                out.clear();
                                if (bOriginalAudio && !m_mute) {
                                    mAudio.write(result, 0, info.size);
                                }
                                decode.releaseOutputBuffer(index, false);
                            } else if (track == mExtractorV) {
                                decode.releaseOutputBuffer(index, true);
                            }

                            // After a seek while paused, one rendered video frame ends the seek
                            if (bSeekToPause) {
                                if (bVideo) {
                                    bSeekToPause = false;
                                    m_mute = false;
                                }
                            }
                            break;
                    }

                    // End of stream on the output stops playback; otherwise the extractor moves to
                    // its next sample.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        mState = 0;
                    } else {
                        track.advance();
                    }
                }
                // Updated even when no input buffer was free, so pacing follows the sample being
                // fed.
                mCurrentPos = sampleTime;
            }

            // mStart is read under the lock; the wait below runs unlocked so commands can be
            // handled meanwhile.
            long start = mStart;
            mutexPlayer.unlock();
            // Wait until the wall clock catches up with the (rate-scaled) media position
            while (true) {
                long value = System.nanoTime() - start;
                // Example: mRate 1 and mCurrentPos - mPlay = 2000000 µs gives 2e9 ns, so the loop
                // sleeps until two seconds have passed since mStart.
                if (((mCurrentPos - mPlay) * 1000 / mRate) > value) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    continue;
                }
                break;
            }
        }
    }

    /**
     * The clock base is reset only on a transition into running, making pacing restart from the
     * current position after pause or seek.
     */
    private void onCmdRun() {
        mutexPlayer.lock();
        if (mState != 1) {
            mState = 1;
            mStart = System.nanoTime();
            mPlay = mCurrentPos;
        }
        mutexPlayer.unlock();
    }

    /**
     * Stopping only changes state; playerLoop then idles without releasing anything.
     */
    private void onCmdStop() {
        mutexPlayer.lock();
        if (mState != 0) {
            mState = 0;
        }
        mutexPlayer.unlock();
    }

    private void onCmdPause() {
        mutexPlayer.lock();
        if (mState != 2) {
            mState = 2;
        }
        mutexPlayer.unlock();
    }

    private boolean bSeekToPause = false;

    /**
     * mState is read before taking the lock to decide whether the seek leaves one frame to show
     * while paused.
     */
    private void onCmdSeek(long pos) {
        if (mState == 2)
            bSeekToPause = true;
        else
            bSeekToPause = false;

        mutexPlayer.lock();
        try {
            // Decoders are flushed so no buffers queued before the seek produce output afterwards.
            if (mDecA != null)
                mDecA.flush();
            if (mDecV != null)
                mDecV.flush();

            if (mAudio != null && mAudio.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudio.stop();
            }

            // Both extractors seek to the closest sync sample and mCurrentPos takes the earlier
            // time, e.g. a 10 s seek with video at 9.8 s and audio at 9.99 s gives 9.8 s.
            if (mExtractorV != null) {
                mExtractorV.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                mCurrentPos = mExtractorV.getSampleTime();
            }

            if (mExtractorA != null) {
                mExtractorA.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                long time = mExtractorA.getSampleTime();
                if (mExtractorV == null || time < mCurrentPos) {
                    mCurrentPos = time;
                }
            }
            // The clock base restarts at the new position so playerLoop does not sleep to catch up
            // or rush.
            mStart = System.nanoTime();
            mPlay = mCurrentPos;

            if (mAudio != null && mAudio.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudio.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mutexPlayer.unlock();
    }

    /**
     * Rewinds to the start before notifying the listener; the state is left unchanged.
     */
    private void onCmdCompletion() {
        onCmdSeek(0);
        if (mOnCompletionListener != null)
            mOnCompletionListener.onCompletion();
    }

    /**
     * Defaults to 30 when both sides exceed 960 pixels and 240 otherwise, replaced by
     * KEY_FRAME_RATE when present; e.g. 1280x720 without a rate gives 240, so mRate becomes 0.125.
     */
    private float getFPS(float w, float h, MediaFormat format) {
        float fps = (w > 960 && h > 960) ? 30 : 240;
        try {
            fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fps;
    }
}
