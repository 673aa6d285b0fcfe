package com.evtenor.app.camorama.encoder;

import android.util.Log;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Encodes a file that stays on the camera. OnlineSurfaceDecoder plays it from the camera into the
 * renderer's SurfaceTexture and, as it goes, writes its AAC frames to mAudioFile. The video is
 * encoded to the temp file, and MuxFile.Mux joins the two before the optional background music.
 * The source is always decoded to a Surface, so the texture path of Encoder is not used, and at
 * any rate frames are taken as they come.
 */
public class OnlineEncoder extends Encoder {

    private static final String TAG = "OnlineEncoder";

    private OnlineSurfaceDecoder mOnlineDecoder;
    private String mAudioFile;

    @Override
    protected boolean prepare(boolean useGpu) throws Throwable {
        countdownLatch = new CountDownLatch(1);
        mOnlineDecoder = new OnlineSurfaceDecoder();
        mSurfaceEncoder = new SurfaceEncoder();
        mSurfaceRenderer = null;
        mUseMediaCodec = useGpu;
        mTempFile = getTempFile(mOutputFile);
        mAudioFile = getTempFile(mInputFile);

        if (mUseMediaCodec) {
            try {
                mSurfaceEncoder.prepare(mWidthOut, mHeightOut, mTempFile);
                mSurfaceRenderer = new SurfaceRenderer(mWidthOut, mHeightOut, mSurfaceEncoder.getEncoderSurface(),
                        mEncodeModelControl, true, context, libGData, showMeter, showTrack);
            } catch (Exception e) {
                mUseMediaCodec = false;
                mSurfaceEncoder.release();
                if (mSurfaceRenderer != null) {
                    mSurfaceRenderer.release();
                }
            }
        }

        if (!mUseMediaCodec) {
            ffEncoder = new FFmpegEncoder();
            if (ffEncoder.Prepare(mInputFile, mTempFile, mWidthOut, mHeightOut) < 0) {
                return fail(ENCODER_INIT_ERROR);
            }
            mSurfaceRenderer = new SurfaceRenderer(mWidthOut, mHeightOut, ffEncoder.getRenderSurface(),
                    mEncodeModelControl, true, context, libGData, showMeter, showTrack);
        }

        if (!mOnlineDecoder.prepare(mInputFile, mSurfaceRenderer.getInputSurface(), mAudioFile)) {
            return fail(DECODER_INIT_ERROR);
        }

        mSurfaceRenderer.checkWaterMark(mConfigs);
        if (mDrawPIP) {
            mSurfaceRenderer.enablePIP(mDrawPIP, subViewPortInfos);
        }
        mSurfaceRenderer.setFilters(mBrightness, mSaturation, mContrast, mHue, mBeautify, mSharpen);
        mSurfaceRenderer.setLensDir(mLensDir);
        mSurfaceRenderer.getRenderer().setMeterRect(meterRect);
        mSurfaceRenderer.getRenderer().setTrackRect(trackRect);

        if (mBegin > 0) {
            mOnlineDecoder.seek(mBegin);
        }
        mEncodeModelControl.setInitModelState();
        return true;
    }

    private boolean fail(int code) {
        report(0f, code);
        uninit();
        return false;
    }

    private void report(float progress, int code) {
        if (mStatus != null) {
            mStatus.onProgress(progress, code);
        }
    }

    @Override
    protected void doEncode() throws Exception {
        long renderFrameCount = getNeedEncodeFrameCount(mEnd - mBegin);
        long frameCount = 0;
        int which = mUseMediaCodec ? 1 : 2;
        long tm = System.currentTimeMillis();

        mSurfaceRenderer.makeCurrent(which);
        while (!mStop && !mOnlineDecoder.isEndOfStream() && frameCount < renderFrameCount) {
            // True once a frame at or past the seek point went to the SurfaceTexture.
            if (!mOnlineDecoder.decode()) {
                continue;
            }
            long position = mOnlineDecoder.getCurrentPostion();
            try {
                mSurfaceRenderer.awaitNewImage();
            } catch (Exception e) {
                e.printStackTrace();
                report(0f, WAIT_RESOURCE_RELEASE);
                return;
            }
            if (!mDrawPIP) {
                mEncodeModelControl.updateModelData(position);
            }
            mSurfaceRenderer.drawImage(true, position);
            if (mUseMediaCodec) {
                mSurfaceEncoder.drainVideoEncoder(false);
                mSurfaceRenderer.setPresentationTime(computePresentationTimeNsec(frameCount));
            } else {
                ffEncoder.drawFrame(frameCount);
            }
            mSurfaceRenderer.swapBuffers(which);
            frameCount++;

            // Capped below 0.98 as in Encoder, leaving room for the audio, mux and music steps.
            report(Math.min(frameCount / (renderFrameCount * 1.02f), 0.97f), 0);
        }
        // The caller in run releases everything.
        if (mStop) {
            return;
        }

        if (mUseMediaCodec) {
            mSurfaceEncoder.drainVideoEncoder(true);
        } else {
            ffEncoder.endEncode();
        }
        // Releasing the decoder closes the audio file, releasing the encoder finishes the video.
        mOnlineDecoder.release();
        mSurfaceRenderer.release();
        mSurfaceEncoder.release();

        String videoFile = mTempFile;
        String out = getTempFile(videoFile);
        // A file without sound gives no usable audio file; the video is then kept alone.
        if (!MuxFile.Mux(mAudioFile, videoFile, out)) {
            out = videoFile;
        }
        report(0.98f, 0);

        // mixBGM reads mTempFile. Without music, or if mixing fails, the muxed file becomes the
        // output as it is.
        mTempFile = out;
        if (mBGMFile == null || !mixBGM(true)) {
            if (!new File(out).renameTo(new File(mOutputFile))) {
                report(0f, COMPRESSION_ERROR);
                new File(videoFile).delete();
                new File(mAudioFile).delete();
                new File(out).delete();
                uninit();
                return;
            }
        }
        new File(videoFile).delete();
        new File(mAudioFile).delete();
        new File(out).delete();

        uninit();
        Log.d(TAG, "Saving " + frameCount + " frames took " + (System.currentTimeMillis() - tm) + " ms");
        if (!mStop) {
            report(1f, 0);
        }
    }

    /**
     * Like Encoder.uninit, with the camera decoder in place of the file decoder.
     */
    @Override
    protected void uninit() {
        try {
            mOnlineDecoder.release();
            mSurfaceRenderer.release();
            mSurfaceEncoder.release();
            if (ffEncoder != null) {
                ffEncoder.release();
            }
        } catch (Exception e) {
            Log.d(TAG, "uninit error");
        }
        if (countdownLatch != null) {
            countdownLatch.countDown();
        }
    }
}
