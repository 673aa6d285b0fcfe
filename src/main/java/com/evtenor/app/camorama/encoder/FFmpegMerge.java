package com.evtenor.app.camorama.encoder;

import android.os.Handler;
import android.os.Looper;

import com.evtenor.app.camorama.ffmpegkit.FFmpegKit;

/**
 * Joins several videos of the same size into one file through FFmpegKit. The merge runs on its
 * own thread; the caller polls getProgress and hears of a failure on the UI thread.
 */
public class FFmpegMerge {

    // Codes passed to onError.
    private static final int MERGE_INIT_ERROR = 1;
    private static final int MERGE_ERROR = 2;

    private String mOutFile;
    private String[] mInFiles;
    private volatile boolean mStop = false;
    private volatile boolean mDone = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnErrorListener {
        void onError(int code);
    }

    public void init(String out, String[] in) {
        mOutFile = out;
        mInFiles = in;
    }

    /**
     * Returns at once. A failure after stop() is not reported, since the caller has already let
     * the merge go.
     */
    public void runMerge(final OnErrorListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int code;
                if (!FFmpegKit.initMerge(mOutFile, mInFiles)) {
                    code = MERGE_INIT_ERROR;
                } else if (!FFmpegKit.merge()) {
                    code = MERGE_ERROR;
                } else {
                    mDone = true;
                    return;
                }
                if (mStop || listener == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(code);
                    }
                });
            }
        }, "Camorama merge").start();
    }

    public void stop() {
        mStop = true;
        FFmpegKit.stopMerge();
    }

    /**
     * 0 to 1. A finished merge reads 1, so the callers' poll stops even if the native count ends
     * just short of it.
     */
    public float getProgress() {
        if (mDone) {
            return 1f;
        }
        return FFmpegKit.getMergeProgress();
    }
}
