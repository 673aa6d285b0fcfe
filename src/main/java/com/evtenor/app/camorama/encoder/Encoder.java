/*
 * Cuts a span out of an input video and writes it as a new video file on a background thread.
 * Decoded frames go through a SurfaceRenderer, which applies filters, picture-in-picture,
 * watermark and meter/track overlays, and are then encoded by a MediaCodec surface encoder or, as
 * a fallback, by an FFmpeg encoder. Callers set parameters with the setters and then call encode,
 * which hands this object to encoderWrapper; that runs prepare, doEncode and uninit, and after a
 * MediaCodec failure it retries once with prepare(false). The span's audio is then added: copied
 * straight into the muxer at normal speed, or clipped to a temp m4a and muxed with MuxFile on the
 * FFmpeg path. Optional background music is cut, faded and mixed in with ffmpeg commands. Progress
 * and error codes go to EncodeStatus.onProgress, and stopEncode sets mStop and waits on the latch
 * that uninit releases.
 */
package com.evtenor.app.camorama.encoder;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.gdata.LibGData;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Settings and helpers live in protected fields shared by setup, encoding and cleanup; only mStop
 * is volatile, because stopEncode writes it from a thread other than the one running doEncode.
 */
public class Encoder {

    private static final String TAG = "Encoder";
    private static final boolean VERBOSE = false;
    /**
     * Static, so it is shared by every Encoder; once any run reaches 100%, later init failures
     * report WAIT_RESOURCE_RELEASE instead of ENCODER_INIT_ERROR or DECODER_INIT_ERROR.
     */
    private static boolean mSuccessful = false;

    // Encoder frame rate
    public static final int FRAME_RATE = 30;// 30fps

    // Encoder status
    public static final int ENCODER_NO_ERROR = 0;
    /**
     * These codes are the second argument of EncodeStatus.onProgress; normal progress values go
     * with 0, and each error code is sent with a progress of 0.
     */
    public static final int ENCODER_INIT_ERROR = 1;
    public static final int DECODER_INIT_ERROR = 2;
    public static final int COMPRESSION_ERROR = 3;
    public static final int COMPRESSION_EXCEPTION = 4;
    public static final int WAIT_RESOURCE_RELEASE = 5;

    /**
     * mTempFile holds the intermediate video that later steps mux or mix into mOutputFile; on the
     * FFmpeg path with music it is repointed to the muxed file.
     */
    protected String mInputFile;
    protected String mOutputFile;
    protected String mTempFile;
    protected String mBGMFile;
    /**
     * Output frame size, passed to whichever encoder is used and to the renderer.
     */
    protected int mWidthOut = 0;
    protected int mHeightOut = 0;
    /**
     * Span in the decoder's microsecond timestamps: prepare seeks to mBegin, doEncode drops
     * earlier frames, and the frame budget and audio length both come from mEnd - mBegin.
     */
    protected long mBegin = 0;
    protected long mEnd = 0;
    /**
     * Cut range of the music; cutBGM passes mBGMBegin through secToTime, which reads it as whole
     * seconds, and uses mBGMEnd - mBGMBegin as the -t duration.
     */
    protected long mBGMBegin = 0;
    protected long mBGMEnd = 0;
    /**
     * Volume of the music input in the amix filter; the original sound gets 1 or 0 depending on
     * mUseOriginal.
     */
    protected float mBGMVolume = 0f;
    /**
     * Speed factor, clamped by setParam to 0.5..8; below 1 frames are repeated, above 1 they are
     * dropped, and the MediaCodec path copies audio only at exactly 1.
     */
    protected float mRate = 1f;

    /**
     * Filter levels handed unchanged to SurfaceRenderer.setFilters in prepare.
     */
    protected float mBrightness = 0.5f;
    protected float mSaturation = 0.5f;
    protected float mContrast = 0.5f;
    protected float mHue = 0.5f;
    protected float mBeautify = 0.5f;
    protected float mSharpen = 0.5f;
    protected int mLensDir = 0;
    /**
     * When true, prepare calls enablePIP with subViewPortInfos and doEncode skips the per-frame
     * model update.
     */
    protected boolean mDrawPIP = false;
    protected boolean mUseOriginal = true;
    /**
     * Volatile because stopEncode sets it on the caller's thread while doEncode polls it on the
     * encode thread.
     */
    protected volatile boolean mStop;
    /**
     * True when decoded frames are read as Image objects and drawn by TextureRender into an FBO
     * texture, instead of being released straight to the renderer's input surface; chosen in
     * prepare.
     */
    protected boolean mUseTextureRender;
    /**
     * Starts true in prepare when useGpu is set; any MediaCodec setup failure clears it, which
     * selects the FFmpeg path for setup, the encode loop and the audio steps.
     */
    protected boolean mUseMediaCodec;
    protected Configs mConfigs;
    protected EncodeModelControl mEncodeModelControl;
    protected FFmpegEncoder ffEncoder;
    protected SurfaceDecoder mSurfaceDecoder;
    protected SurfaceEncoder mSurfaceEncoder;
    protected FFmpegCmd mFFmpegCmd;
    protected SurfaceRenderer mSurfaceRenderer;
    protected TextureRender mTextureRender;
    protected EncodeStatus mStatus;
    /**
     * Created with a count of 1 in prepare and counted down in uninit, so stopEncode can block
     * until cleanup has run.
     */
    protected CountDownLatch countdownLatch;
    protected SubViewPortInfo[] subViewPortInfos;
    protected Context context;
    /**
     * The rectangles go to the renderer's drawer during prepare, while showMeter and showTrack go
     * to the SurfaceRenderer constructor, so all four must be set before encode.
     */
    protected Rect meterRect, trackRect;
    protected boolean showMeter = false, showTrack = false;
    protected LibGData libGData;

    /**
     * Defaults are MediaCodec encoding, no music and the original sound kept; the helpers are
     * created later by prepare.
     */
    public Encoder() {
        mStop = false;
        mFFmpegCmd = null;
        mSurfaceEncoder = null;
        mSurfaceRenderer = null;
        mSurfaceDecoder = null;
        mTextureRender = null;
        ffEncoder = null;
        subViewPortInfos = null;
        mUseTextureRender = false;
        countdownLatch = null;
        mUseMediaCodec = true;
        mEncodeModelControl = new EncodeModelControl();
        mBGMFile = null;
        mBGMBegin = 0;
        mBGMEnd = 0;
        mBGMVolume = 0f;
        mUseOriginal = true;
    }

    /**
     * Stores the span and output settings without opening any file; the rate is clamped, so 10
     * becomes 8 and 0.25 becomes 0.5.
     */
    public void setParam(String inputFile, long begin, long end,
                         String outputFile, int widthOut, int heightOut, float rate)
            throws IOException {

        mWidthOut = widthOut;
        mHeightOut = heightOut;
        mBegin = begin;
        mEnd = end;
        if (rate > 8f) {
            rate = 8f;
        }
        if (rate < 0.5f) {
            rate = 0.5f;
        }
        mRate = rate;

        mInputFile = inputFile;
        mOutputFile = outputFile;
    }

    public void setFilters(float brightness, float saturation, float contrast, float hue,
                           float beautify, float sharpen) {
        mBrightness = brightness;
        mSaturation = saturation;
        mContrast = contrast;
        mHue = hue;
        mBeautify = beautify;
        mSharpen = sharpen;
    }

    public void setLensDir(int dir) {
        mLensDir = dir;
    }

    /**
     * The array is cloned, so later changes to the caller's array are not seen, while the elements
     * themselves are shared. A null array throws here even when enable is false.
     */
    public void setPIPParam(boolean enable, SubViewPortInfo[] subViewPortInfos) {

        mDrawPIP = enable;
        this.subViewPortInfos = subViewPortInfos.clone();
    }

    /**
     * A non-null file makes prepare send MediaCodec output to a temp file, which mixBGM later
     * combines with the music into mOutputFile.
     */
    public void setBGM(String file, long begin, long end, float volume, boolean useOriginal) {

        mBGMFile = file;
        mBGMBegin = begin;
        mBGMEnd = end;
        mBGMVolume = volume;
        mUseOriginal = useOriginal;
    }

    /**
     * prepare passes these configs to checkWaterMark, so they must be set before encode.
     */
    public void setConfigs(Configs configs) {
        mConfigs = configs;
    }

    public void setLibGData(LibGData libGData) {
        this.libGData = libGData;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Releases the texture renderer, decoder, renderer, encoder and FFmpeg encoder in that order;
     * the first exception skips the remaining releases and is only logged. The latch is counted
     * down afterwards in every case, so a thread waiting in stopEncode is freed even after a
     * failed release. encoderWrapper may call this several times for one run.
     */
    protected void uninit() {
        try {
            if (mUseTextureRender) {
                mTextureRender.release();
            }
            mSurfaceDecoder.release();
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

    /**
     * The key frames drive the model control, which doEncode updates for each frame when
     * picture-in-picture is off.
     */
    public void setKeyFrames(KeyFrames keyFrames) {
        mEncodeModelControl.setKeyFrames(keyFrames);
    }

    public void setMeterRect(Rect mRect) {
        this.meterRect = mRect;
    }

    public void setTrackRect(Rect trackRect) {
        this.trackRect = trackRect;
    }

    public void setShowMeter(boolean status) {
        this.showMeter = status;
    }

    public void setShowTrack(boolean status) {
        this.showTrack = status;
    }

    /**
     * Builds the decode, render and encode chain. With useGpu it tries the MediaCodec encoder
     * first; if any step there throws, that chain is torn down and the FFmpeg chain is built
     * instead. Returns false only after an FFmpeg-path failure that was reported to a status
     * listener, and true otherwise. In both paths the decoder feeds a SurfaceRenderer whose output
     * surface belongs to the chosen encoder.
     */
    protected boolean prepare(boolean useGpu) throws Throwable {
        // A fresh latch per call, since encoderWrapper may call prepare twice in one run.
        countdownLatch = new CountDownLatch(1);
        mSurfaceDecoder = new SurfaceDecoder();
        mSurfaceEncoder = new SurfaceEncoder();
        // Texture rendering is considered only when the CPU check reports no 4K decode support;
        // VideoDecodeTest then decides, and any exception from it falls back to surface decoding.
        mUseTextureRender = !Utils.isCPUSupport4KDecode();
        if (mUseTextureRender) {
            VideoDecodeTest videoDecodeTest = new VideoDecodeTest();
            try {
                mUseTextureRender = videoDecodeTest.isFullSizeVideoDecode(mInputFile);
            } catch (Exception e) {
                mUseTextureRender = false;
            }
        }
        mUseMediaCodec = useGpu;

        //use gpu encode
        if (mUseMediaCodec) {
            try {
                if (mBGMFile != null) {
                    //嵌入音乐的情况使用temp临时视频输出
                    mTempFile = getTempFile(mOutputFile);
                    mSurfaceEncoder.prepare(mWidthOut, mHeightOut, mTempFile);
                } else {
                    mSurfaceEncoder.prepare(mWidthOut, mHeightOut, mOutputFile);
                }
            } catch (Exception e) {
                // An encoder setup failure is not reported; it only moves setup to the FFmpeg path
                // below.
                mUseMediaCodec = false;
                mSurfaceEncoder.release();
            }
            if (mUseMediaCodec) {
                try {
                    mSurfaceRenderer = new SurfaceRenderer(mWidthOut, mHeightOut,
                            mSurfaceEncoder.getEncoderSurface(), mEncodeModelControl, !mUseTextureRender, context, libGData, showMeter, showTrack);
                    mSurfaceDecoder.prepare(mInputFile, mSurfaceRenderer.getInputSurface(), !mUseTextureRender);
                    if (mUseTextureRender) {
                        // The renderer is made current before TextureRender.init, using 1 on this
                        // path and 2 on the FFmpeg path, the same values doEncode passes on each
                        // path.
                        mSurfaceRenderer.makeCurrent(1);
                        mTextureRender = new TextureRender();
                        mTextureRender.init(mSurfaceDecoder.getVideoWidth(), mSurfaceDecoder.getVideoHeight());
                    }
                } catch (Exception e) {
                    // Any failure after the encoder is set up releases all three parts so the
                    // FFmpeg path starts from scratch; mSurfaceRenderer is still null if its
                    // constructor threw.
                    mUseMediaCodec = false;
                    mSurfaceEncoder.release();
                    if (mSurfaceRenderer != null) {
                        mSurfaceRenderer.release();
                    }
                    mSurfaceDecoder.release();
                }
            }
        }

        //use gpu encode failed
        if (!mUseMediaCodec) {
            // The FFmpeg encoder always writes to a temp file, which doEncode later muxes with
            // audio, mixes or renames into mOutputFile.
            ffEncoder = new FFmpegEncoder();
            try {
                mTempFile = getTempFile(mOutputFile);
                int bRet = ffEncoder.Prepare(mInputFile, mTempFile, mWidthOut, mHeightOut);
                // A negative Prepare result, when a listener exists, reports ENCODER_INIT_ERROR
                // (or WAIT_RESOURCE_RELEASE after an earlier success), releases everything and
                // returns false.
                if (bRet < 0 && mStatus != null) {
                    mStatus.onProgress(0f, mSuccessful ? WAIT_RESOURCE_RELEASE : ENCODER_INIT_ERROR);
                    uninit();
                    return false;
                }
            } catch (Exception e) {
                if (mStatus != null) {
                    mStatus.onProgress(0f, mSuccessful ? WAIT_RESOURCE_RELEASE : ENCODER_INIT_ERROR);
                    uninit();
                    return false;
                }
            }

            try {
                mSurfaceRenderer = new SurfaceRenderer(mWidthOut, mHeightOut, ffEncoder.getRenderSurface(), mEncodeModelControl, !mUseTextureRender, context, libGData, showMeter, showTrack);
                mSurfaceDecoder.prepare(mInputFile, mSurfaceRenderer.getInputSurface(), !mUseTextureRender);
                if (mUseTextureRender) {
                    mSurfaceRenderer.makeCurrent(2);
                    mTextureRender = new TextureRender();
                    mTextureRender.init(mSurfaceDecoder.getVideoWidth(), mSurfaceDecoder.getVideoHeight());
                }
            } catch (Exception e) {
                if (mStatus != null) {
                    mStatus.onProgress(0f, mSuccessful ? WAIT_RESOURCE_RELEASE : DECODER_INIT_ERROR);
                    uninit();
                    return false;
                }
            }
        }
        // These renderer settings are applied after whichever path was set up, so both encoders
        // get the same watermark, PIP, filters, lens direction and overlay rectangles.
        mSurfaceRenderer.checkWaterMark(mConfigs);

        if (mDrawPIP) {
            mSurfaceRenderer.enablePIP(mDrawPIP, subViewPortInfos);
        }
        mSurfaceRenderer.setFilters(mBrightness, mSaturation, mContrast, mHue, mBeautify, mSharpen);
        mSurfaceRenderer.setLensDir(mLensDir);
        mSurfaceRenderer.getRenderer().setMeterRect(meterRect);
        mSurfaceRenderer.getRenderer().setTrackRect(trackRect);

        //video seek to beginTime
        if (mBegin > 0) {
            // doEncode still drops decoded frames earlier than mBegin, so frames decoded before
            // mBegin after the seek are left out.
            mSurfaceDecoder.seek(mBegin);
        }

        // Only at normal speed is the source audio format given to the encoder, matching doEncode,
        // whose MediaCodec path copies audio only when mRate is exactly 1.
        if (mRate == 1.0f) {
            //set audio format
            mSurfaceEncoder.setAudioForamt(mSurfaceDecoder.getAudioMediaFormat());
        }

        // The model state is reset before the first frame is drawn.
        mEncodeModelControl.setInitModelState();

        // mixBGM and the cut and fade helpers call FFmpegCmd.run statically; the instance is only
        // created when music is set.
        if (mBGMFile != null) {
            mFFmpegCmd = new FFmpegCmd();
        }

        return true;
    }

    /**
     * Builds a path in Constants.PATH_TMP from the file name with a leading underscore:
     * /x/clip.mp4 gives PATH_TMP + "/_clip.mp4", and applying it twice, as doEncode does, gives
     * "/__clip.mp4".
     */
    protected String getTempFile(String outFile)
    {
        File f = new File(outFile);
        String temp = "_" + f.getName();
        String parent = Constants.PATH_TMP;
        return parent + "/" + temp;
    }

    /**
     * Cuts from the last dot on, so "a.b.mp4" gives "a.b"; null, empty or dotless names come back
     * unchanged.
     */
    public static String getFileNameNoEx(String filename) {

        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Stores the listener and starts the encode thread, then returns once the thread has started;
     * results arrive through status.
     */
    public void encode(EncodeStatus status) throws Throwable {

        mStatus = status;
        encoderWrapper.runEncode(this);
    }

    /**
     * Blocks the caller until uninit counts the latch down; the encode loop sees mStop on its next
     * pass. If prepare has never run, the latch is null and this returns at once.
     */
    public void stopEncode() {
        //mStop = true, 解决在 doEncode 循环中判断退出条件
        mStop = true;
        try {
            if (countdownLatch != null) {
                countdownLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Before call this function, make sure call prepare function.
     * <p/>
     * The function was called in another thread.
     *
     * @throws Exception
     */
    protected void doEncode() throws Exception {

        // info receives the flags, size and time of each decoded output buffer.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Step added to the synthetic position for each encoded frame on the texture path.
        long fromPos = 33333;
        // Frame budget at the output rate: a 10 s span at rate 2 gives 10 * 30 / 2 = 150 frames,
        // and the loop stops once decodeFrameCount reaches it.
        long renderFrameCount = getNeedEncodeFrameCount(mEnd - mBegin);
        // Counts frames sent to the encoder, repeats included, not frames decoded.
        long decodeFrameCount = 0;
        // Counts source frames for the frame-drop test; it advances only when mRate > 1.
        long index = 0;
        long currentPostion = 0;
        long lastPostion = 0;
        long firstPostion = 0;
        // Each kept source frame is drawn repeat times: rate 0.5 gives 2, and rate 0.7 gives
        // (int)1.43 = 1.
        int repeat = 1;
        boolean inputDone = false;
        boolean outputDone = false;

        long tm = System.currentTimeMillis();

        //init repeat
        if (mRate < 1.0f) {
            repeat = (int)(1 / mRate);
        }

        while (!outputDone) {
            // On stop, the FFmpeg path returns at once. The MediaCodec path returns only once at
            // least one frame has been encoded, writing one audio sample first; until then it
            // keeps running.
            if (mStop) {
                if (!mUseMediaCodec) {
                    return;
                }
                if (decodeFrameCount > 0) {
                    writeOneAudioSample();//Only write one audio sample
                    return;
                }
            }
            //decode and render then encode
            try {
                if (!inputDone) {
                    // Input feeding and output draining alternate in every pass, each dequeue
                    // waiting up to 10000 us.
                    int inputBufIndex = mSurfaceDecoder.decoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuf = mSurfaceDecoder.decoder.getInputBuffer(inputBufIndex);
                        int chunkSize = mSurfaceDecoder.extractor.readSampleData(inputBuf, 0);
                        // A negative size means the extractor has no more samples, so one empty
                        // end-of-stream buffer is queued and input stops.
                        if (chunkSize < 0) {
                            mSurfaceDecoder.decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // This is only logged; the sample is queued anyway.
                            if (mSurfaceDecoder.extractor.getSampleTrackIndex() != mSurfaceDecoder.videoTrackIndex) {
                                Log.w(TAG, "WEIRD: got sample from track " +
                                        mSurfaceDecoder.extractor.getSampleTrackIndex() + ", expected " + mSurfaceDecoder.videoTrackIndex);
                            }
                            long presentationTimeUs = mSurfaceDecoder.extractor.getSampleTime();
                            mSurfaceDecoder.decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                    presentationTimeUs, 0 /*flags*/);
                            mSurfaceDecoder.extractor.advance();
                        }
                    }
                }

                if (!outputDone) {
                    int decoderStatus = mSurfaceDecoder.decoder.dequeueOutputBuffer(info, 10000 /*timeoutUs*/);
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        mSurfaceDecoder.decoder.getOutputFormat();
                    } else if (decoderStatus >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                        // An empty buffer, such as a bare end-of-stream one, is released without
                        // drawing and skips the whole render block below.
                        boolean doRender = (info.size != 0);
                        // On the surface path the buffer is released here, rendering it to the
                        // renderer's input surface. On the texture path it is held until its Image
                        // has been read, and released at the end of the pass.
                        if (!mUseTextureRender) {
                            mSurfaceDecoder.decoder.releaseOutputBuffer(decoderStatus, doRender);
                        }
                        if (doRender) {
                            currentPostion = mSurfaceDecoder.getCurrentPostion();
                            // With no position from the decoder after input has ended, the time is
                            // extrapolated from the last frame: a last position of 5000000 gives
                            // 5000000 + 33333 = 5033333.
                            if (currentPostion < 0 && inputDone) {
                                currentPostion = lastPostion + 1000000 / FRAME_RATE ;
                            }
                            if (currentPostion >= 0) {
                                lastPostion = currentPostion;
                            }

                            // frames before the start position are skipped
                            if (!outputDone && currentPostion < mBegin) {
                                if (mUseTextureRender) {
                                    mSurfaceDecoder.decoder.releaseOutputBuffer(decoderStatus, false);
                                }
                                continue;
                            }

                            if (!outputDone) {

                                //rate compute, drop frame or insert frame
                                if (Math.ceil((index + 1) / mRate) > Math.ceil(index / mRate)) {
                                    if (mUseMediaCodec) {
                                        if (mUseTextureRender) {

                                            // firstPostion is taken from the first kept frame;
                                            // fakePosition then grows by fromPos for each encoded
                                            // frame, regardless of the decoder's own timestamps.
                                            if (firstPostion == 0) {
                                                firstPostion = currentPostion;
                                            }

                                            long fakePosition = firstPostion + decodeFrameCount * fromPos;

                                            // The Image is drawn into TextureRender's FBO and
                                            // closed before the output buffer is released at the
                                            // end of the pass; the FBO texture then becomes the
                                            // renderer's video input.
                                            Image img = mSurfaceDecoder.decoder.getOutputImage(decoderStatus);
                                            mTextureRender.draw(img);
                                            img.close();
                                            mSurfaceRenderer.setVideoTextureId(mTextureRender.getFboTexId());

                                            // Each repeat draws the same picture, drains pending
                                            // encoder output, stamps the next output time and
                                            // swaps, so repeated frames get successive timestamps.
                                            for (int i = 0; i < repeat; i++) {
                                                if (!mDrawPIP) {
                                                    mEncodeModelControl.updateModelData(fakePosition);
                                                }
                                                mSurfaceRenderer.drawImage(true, fakePosition);
                                                mSurfaceEncoder.drainVideoEncoder(false);
                                                // Output timestamps come from the encoded-frame
                                                // count, not from source time, which is what makes a
                                                // rate change play faster or slower.
                                                mSurfaceRenderer.setPresentationTime(computePresentationTimeNsec(decodeFrameCount));
                                                mSurfaceRenderer.swapBuffers(1);
                                                decodeFrameCount++;
                                            }
                                        } else {
                                            // The renderer is made current before waiting for the
                                            // frame released to its input surface above.
                                            mSurfaceRenderer.makeCurrent(1);

                                            try {
                                                // wait for the next frame to become available
                                                mSurfaceRenderer.awaitNewImage();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // A failed wait reports WAIT_RESOURCE_RELEASE and
                                                // ends the run without audio or renaming;
                                                // encoderWrapper then calls uninit.
                                                if (mStatus != null) {
                                                    mStatus.onProgress(0f, WAIT_RESOURCE_RELEASE);
                                                }
                                                return;
                                            }

                                            for (int i = 0; i < repeat; i++) {
                                                if (!mDrawPIP) {
                                                    mEncodeModelControl.updateModelData(currentPostion);
                                                }
                                                mSurfaceRenderer.drawImage(true, currentPostion);
                                                mSurfaceEncoder.drainVideoEncoder(false);
                                                mSurfaceRenderer.setPresentationTime(computePresentationTimeNsec(decodeFrameCount));
                                                mSurfaceRenderer.swapBuffers(1);
                                                decodeFrameCount++;
                                            }
                                        }
                                    } else {
                                        // On the FFmpeg path the picture is prepared the same two
                                        // ways, but each frame is handed to ffEncoder.drawFrame
                                        // with the frame count instead of a presentation time.
                                        if (mUseTextureRender) {
                                            Image img = mSurfaceDecoder.decoder.getOutputImage(decoderStatus);
                                            mTextureRender.draw(img);
                                            mSurfaceRenderer.setVideoTextureId(mTextureRender.getFboTexId());
                                        } else {
                                            mSurfaceRenderer.makeCurrent(2);
                                            try {
                                                // wait for the next frame to become available
                                                mSurfaceRenderer.awaitNewImage();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (mStatus != null) {
                                                    mStatus.onProgress(0f, WAIT_RESOURCE_RELEASE);
                                                }
                                                return;
                                            }
                                        }

                                        for (int i = 0; i < repeat; i++) {
                                            if (!mDrawPIP) {
                                                mEncodeModelControl.updateModelData(currentPostion);
                                            }
                                            mSurfaceRenderer.drawImage(true, currentPostion);
                                            // drawFrame takes the frame number, so timing on this
                                            // path also follows decodeFrameCount.
                                            ffEncoder.drawFrame(decodeFrameCount);
                                            mSurfaceRenderer.swapBuffers(2);
                                            decodeFrameCount++;
                                        }
                                    }
                                }
                                // index advances only when speeding up, which keeps the drop test
                                // above always true for rates of 1 or less.
                                if (mRate > 1) {
                                    index++;
                                }
                            }

                            //report progress
                            if (mStatus != null) {
                                // Progress is divided by 1.02 times the budget and capped at 0.97,
                                // leaving room for the audio and mixing steps: 150 of 150 frames
                                // gives 150 / 153 ≈ 0.98, which is reported as 0.97.
                                float percent = decodeFrameCount / (renderFrameCount * 1.02f);
                                if(percent > 0.97f) {
                                    percent = 0.97f;
                                }
                                mStatus.onProgress(percent, 0);
                            }
                            // The loop ends once the budget is reached, even before end of stream:
                            // with a budget of 150 it breaks right after the 150th frame is
                            // counted.
                            if (decodeFrameCount > renderFrameCount - 1) {
                                break;
                            }
                        }
                        // On the texture path the held output buffer is released here, after its
                        // Image has been drawn.
                        if (mUseTextureRender) {
                            mSurfaceDecoder.decoder.releaseOutputBuffer(decoderStatus, doRender);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "error");
                e.printStackTrace();

                // Only the FFmpeg path reports COMPRESSION_EXCEPTION here; on the MediaCodec path
                // the thrown exception makes encoderWrapper retry with FFmpeg.
                if (mStatus != null && !mUseMediaCodec) {
                    mStatus.onProgress(0, COMPRESSION_EXCEPTION);
                }
                throw new Exception("Encoder exception");
            }
        }

        // On the MediaCodec path the video stream is ended, audio is copied into the same muxer at
        // normal speed, and with music the temp file is mixed into mOutputFile.
        if (mUseMediaCodec) {
            //发送 end of stream，接下来写音轨
            mSurfaceEncoder.drainVideoEncoder(true);
            // The extractor drops the video track before the audio copy reads from it.
            mSurfaceDecoder.unselectVideoTrack();
            if (mRate == 1.0f) {
                encodeAudioUseMediaCodec();
            }
            if (mStop) {
                return;
            }
            //嵌入背景音乐，需要处理temp文件
            if (mBGMFile != null) {
                try {
                    // The chain is released before mixing starts; release errors are only logged.
                    mSurfaceDecoder.release();
                    mSurfaceRenderer.release();
                    mSurfaceEncoder.release();
                } catch (Exception e) {
                    Log.d(TAG, "release Decoder or Encoder error");
                }
                System.gc();
                // If mixing fails, the unmixed temp file is renamed to the output, so the video
                // survives without music; an empty temp file or a failed rename reports
                // COMPRESSION_ERROR.
                if (!mixBGM(true)) {
                    File tempOut = new File(mTempFile);
                    if (tempOut.length() == 0) {
                        this.mStatus.onProgress(0, COMPRESSION_ERROR);
                        return;
                    } else {
                        File file = new File(mOutputFile);
                        if (!tempOut.renameTo(file)) {
                            this.mStatus.onProgress(0, COMPRESSION_ERROR);
                            return;
                        }
                    }
                }
                // After a pause the temp file is deleted; after a successful mix the result is
                // already in mOutputFile.
                Thread.sleep(500);
                File file = new File(mTempFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {

            // On the FFmpeg path the video-only temp file is ended, audio is clipped from the
            // input into an m4a and muxed with it, and music is optionally mixed in before the
            // result reaches mOutputFile.
            mSurfaceDecoder.release();
            mSurfaceRenderer.release();
            //发送EOS，接下来写音轨
            ffEncoder.endEncode();
            System.gc();

            //下面开始第3步写音轨操作
            String tempMp3File = getTempFile(mInputFile) + ".m4a";//自动生成一个音频文件名
            File file = new File(tempMp3File);
            if (file.exists()) { //tempMp3File 假如存在先删除文件
                file.delete();
            }

            if(mStop){
                return;
            }

            int bRc = -1;
            try {
                bRc = clipAudioFile(mInputFile,tempMp3File);//裁剪音轨,然后存到tempMp3File文件
            } catch (Exception e) {
                bRc = -1;
            }
            System.gc();
            // bRc 0 means the audio clip worked; otherwise the branch below delivers the video
            // without source audio.
            if(bRc == 0){
                // The muxed result goes to the temp video name with one more leading underscore.
                String out = getTempFile(mTempFile);

                //step 1.将裁剪后的音轨文件 tempMp3File 和视频文件 mTempFile 打包成 mp4
                boolean r = MuxFile.Mux(tempMp3File, mTempFile, out);

                //step 2.落实嵌入背景音乐，需要处理temp文件
                if (mBGMFile != null) {
                    try {
                        mSurfaceDecoder.release();
                        mSurfaceRenderer.release();
                        ffEncoder.release();
                    } catch (Exception e) {
                        Log.d(TAG, "release Decoder or Encoder error");
                    }
                    Thread.sleep(500);
                    File file2 = new File(mTempFile);
                    if (file2.exists()) {
                        file2.delete();
                    }
                    if (bRc == 0 && this.mStatus != null) {
                        this.mStatus.onProgress(0.98f, 0);
                    }
                    // mixBGM reads mTempFile, so it is pointed at the muxed file that carries the
                    // source audio.
                    this.mTempFile = out;
                    // As on the MediaCodec path, a failed mix leaves the unmixed file, which is
                    // renamed into place unless it is empty.
                    if (!mixBGM(true)) {
                        File tempOut = new File(mTempFile);
                        if (tempOut.length() == 0) {
                            this.mStatus.onProgress(0, COMPRESSION_ERROR);
                            return;
                        } else if (!tempOut.renameTo(new File(mOutputFile))) {
                            this.mStatus.onProgress(0, COMPRESSION_ERROR);
                            return;
                        }
                    }
                } else {
                    // Without music the muxed file is renamed to the output; an empty file only
                    // suppresses the 0.99 report.
                    File tempOut = new File(out);
                    if (tempOut.length() == 0) {
                        r = false;
                    } else if (!tempOut.renameTo(new File(mOutputFile))) {
                        this.mStatus.onProgress(0, COMPRESSION_ERROR);
                        return;
                    }
                    if (r && this.mStatus != null) {
                        this.mStatus.onProgress(0.99f, 0);
                    }
                }
            } else if ((mBGMFile == null || !mixBGM(true))
                    && !new File(mTempFile).renameTo(new File(mOutputFile))) {
                // Reached when audio clipping failed, there is no music or mixing failed, and the
                // video-only temp file could not be renamed to the output.
                this.mStatus.onProgress(0, COMPRESSION_ERROR);
                return;
            }

            //上面完成第3步写音轨操作
            if (mStop)
                return;

            // After a short pause the temp video and the clipped audio are deleted; with music,
            // mTempFile now names the muxed file.
            Thread.sleep(500);
            File file2 = new File(mTempFile);
            if (file2.exists())
                file2.delete();
            file2 = new File(tempMp3File);
            if (file2.exists())
                file2.delete();
            if(mStop)
                return;
        }

        // This release also counts down the latch; encoderWrapper calls uninit again afterwards.
        uninit();

        long elapsed = System.currentTimeMillis() - tm;
        Log.d(TAG, "Saving " + decodeFrameCount + " frames took " + elapsed + " ms");

        // 100% is reported only after a one-second pause and only if no stop was requested;
        // mSuccessful then changes the codes of later init failures.
        Thread.sleep(1000);

        if (this.mStatus != null && !mStop) {
            Log.d(TAG, "encode finish 100%");
            this.mStatus.onProgress(1f, 0);
            mSuccessful = true;
        }
    }

    /**
     * Runs when a stop interrupts a MediaCodec run: copies a single audio sample from near mBegin
     * into the muxer's audio track at time 0, and does nothing if the muxer never started.
     */
    protected void writeOneAudioSample() {

        if (!mSurfaceEncoder.isMuxerStarted()) {
            return;
        }
        mSurfaceDecoder.unselectVideoTrack();
        mSurfaceDecoder.selectAudioTrack();
        mSurfaceDecoder.extractor.seekTo(mBegin, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // The buffer is sized by the track's KEY_MAX_INPUT_SIZE so one compressed sample fits;
        // getInteger fails if the format lacks that key.
        ByteBuffer inputBuffer = ByteBuffer.allocate(mSurfaceDecoder.getAudioMediaFormat()
                .getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        //Calculate sampleTime
        long sampleTime1 = 0;
        long sampleTime2 = 0;
        bufferInfo.presentationTimeUs = 0;
        mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
        if (mSurfaceDecoder.extractor.getSampleTime() == 0) {
            mSurfaceDecoder.extractor.advance();//skip first sample
        }
        mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
        sampleTime1 = mSurfaceDecoder.extractor.getSampleTime();
        mSurfaceDecoder.extractor.advance();
        mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
        sampleTime2 = mSurfaceDecoder.extractor.getSampleTime();
        long audioSampleTime = Math.abs(sampleTime2 - sampleTime1);
        Log.d(TAG, "AudioSampleTime is " + audioSampleTime);
        int chunkSize = mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
        if (chunkSize < 0) {
            return;
        } else {
            int trackIndex = mSurfaceDecoder.extractor.getSampleTrackIndex();
            long presentationTimeUs = mSurfaceDecoder.extractor.getSampleTime();
            Log.d(TAG, "trackIndex is " + trackIndex + ";presentationTimeUs is " + presentationTimeUs);
            mSurfaceDecoder.extractor.advance();
            bufferInfo.offset = 0;
            bufferInfo.size = chunkSize;
            mSurfaceEncoder.mMuxer.writeSampleData(mSurfaceEncoder.mAudioTrackIndex, inputBuffer, bufferInfo);
            bufferInfo.presentationTimeUs += audioSampleTime;
        }
    }
    /**
        * use media codec and muxer to write audio data
        */
    protected void encodeAudioUseMediaCodec() {

        // Audio is copied as compressed samples, without decoding, starting from the sync sample
        // closest to mBegin.
        mSurfaceDecoder.selectAudioTrack();
        mSurfaceDecoder.extractor.seekTo(mBegin, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        ByteBuffer inputBuffer = ByteBuffer.allocate(mSurfaceDecoder.getAudioMediaFormat()
                .getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        //Calculate sampleTime
        long sampleTime1 = 0;
        long sampleTime2 = 0;
        bufferInfo.presentationTimeUs = 0;
        // Two adjacent samples are measured, after skipping a first sample at time 0, to give a
        // fixed timestamp step: samples at 21333 and 42666 give a step of 21333.
        mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
        if (mSurfaceDecoder.extractor.getSampleTime() == 0) {
            mSurfaceDecoder.extractor.advance();//skip first sample
        }
        mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
        sampleTime1 = mSurfaceDecoder.extractor.getSampleTime();
        mSurfaceDecoder.extractor.advance();
        mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
        sampleTime2 = mSurfaceDecoder.extractor.getSampleTime();
        long audioSampleTime = Math.abs(sampleTime2 - sampleTime1);
        Log.d(TAG, "AudioSampleTime is " + audioSampleTime);
        // start to write audio samples

        while (!mStop && (bufferInfo.presentationTimeUs + audioSampleTime < mEnd - mBegin)) {
            // The loop runs while the next timestamp stays inside the span and no stop is
            // requested: a span of 2000000 with a step of 21333 writes 93 samples, the last
            // stamped 1962636.
            int chunkSize = mSurfaceDecoder.extractor.readSampleData(inputBuffer, 0);
            if (chunkSize < 0) {
                break;
            } else {
                int trackIndex = mSurfaceDecoder.extractor.getSampleTrackIndex();
                long presentationTimeUs = mSurfaceDecoder.extractor.getSampleTime();
                Log.d(TAG, "trackIndex is " + trackIndex + ";presentationTimeUs is " + presentationTimeUs);
                // The loop also ends at a sample whose source time is past mEnd.
                if (presentationTimeUs > mEnd) {
                    break;
                }
                mSurfaceDecoder.extractor.advance();
                bufferInfo.offset = 0;
                bufferInfo.size = chunkSize;
                // Timestamps are rebased to start at 0, matching the video, whose frame times also
                // start at 0.
                mSurfaceEncoder.mMuxer.writeSampleData(mSurfaceEncoder.mAudioTrackIndex, inputBuffer, bufferInfo);
                bufferInfo.presentationTimeUs += audioSampleTime;
            }
        }
    }

    /**
     * Pads 0..9 to two digits, so 7 gives "07"; negative and larger values are printed as they
     * are.
     */
    public static String unitFormat(int i) {

        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * Formats whole seconds as HH:MM:SS: 3725 gives 62 minutes, so hour 1, minute 2 and second 5,
     * which is "01:02:05". Zero or less gives "00:00", and 100 hours or more is capped at
     * "99:59:59".
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = "00:" + unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Runs ffmpeg to stream-copy the given duration of inFile, starting at begin, into outFile.
     * Success is judged only by outFile existing with more than one byte.
     */
    protected boolean cutBGM(String inFile, long begin, long duration, String outFile) {

        // A begin of 75 becomes "00:01:15".
        String ss = secToTime((int)begin);

        File f = new File(outFile);
        if (f.exists()) {
            f.delete();
        }

        // 指定剪切起始时间
        FFmpegCmd.run(new String[]{
                "ffmpeg",
                "-i",
                inFile,
                "-ss",
                ss,
                "-t",
                String.valueOf(duration),
                "-acodec",
                "copy",
                outFile
        });

        File temp = new File(outFile);
        if (temp.exists() && temp.length() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Re-encodes inFile into outFile with an afade pair, and returns false if inFile is missing or
     * the output is empty or absent. Begin 0 with duration 30 gives
     * "afade=t=in:ss=0:d=3,afade=t=out:st=27:d=3".
     */
    protected boolean fadeBGM(String inFile, long begin, long duration, String outFile) {

        File in = new File(inFile);
        if (!in.exists()) {
            return false;
        }

        File out = new File(outFile);
        if (out.exists()) {
            out.delete();
        }

        long st = begin;
        long et = begin + duration - 3;

        FFmpegCmd.run(new String[]{
                "ffmpeg",
                "-i",
                inFile,
                "-af",
                String.format(Locale.US, "afade=t=in:ss=%d:d=3,afade=t=out:st=%d:d=3", st, et),
                outFile
        });

        File temp = new File(outFile);
        if (temp.exists() && temp.length() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Mixes mTempFile with the cut and faded music into mOutputFile using ffmpeg. Returns true
     * without doing anything when no music is set or mTempFile is missing, and false when cutting
     * fails or ffmpeg returns non-zero. A failed fade falls back to the unfaded cut.
     */
    protected boolean mixBGM(boolean useVideo) {

        if (mBGMFile == null) {
            return true;
        }
        String inFile = this.mTempFile;
        File f = new File(inFile);
        if (!f.exists()) {
            return true;
        }
        // The cut music goes to a temp name from the music file name, so song.mp3 gives PATH_TMP +
        // "/_song.mp3".
        String bgmFile = getTempFile(mBGMFile);

        if (!cutBGM(mBGMFile, mBGMBegin, mBGMEnd - mBGMBegin, bgmFile)) {
            Log.d(TAG, "Cut BGM failed!");
            return false;
        }

        String fadeBgmFile = Constants.PATH_TMP + "/fade_bgm_clip.wav";
        if (!fadeBGM(bgmFile, 0, mBGMEnd - mBGMBegin, fadeBgmFile)) {
            Log.d(TAG, "Fade BGM failed!");
            fadeBgmFile = bgmFile;
        }
        String outputFile = mOutputFile;

        // The original sound is either kept at full volume or muted.
        float video_volume = mUseOriginal ? 1f : 0f;

        String[] args;
        if (!useVideo) {
            args = new String[]{"ffmpeg", "-i", inFile, "-i", fadeBgmFile, outputFile};
        } else {
            //原速时混合原声与背景音乐
            if(mRate == 1.0f) {
                // Both audio inputs are converted to stereo float samples, scaled and mixed for
                // the longest input, while the video stream is copied. With mUseOriginal false and
                // mBGMVolume 0.8 the filter gets volume=0.000000 and volume=0.800000.
                String filter = "[0:a]aformat=sample_fmts=fltp:sample_rates=48000:channel_layouts=stereo,volume=%f[a0]; "
                        + "[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=%f[a1]; "
                        + "[a0][a1]amix=inputs=2:duration=longest:dropout_transition=3[aout]";
                filter = String.format(Locale.US, filter, video_volume, mBGMVolume);
                args = new String[]{"ffmpeg", "-i", inFile, "-i", fadeBgmFile, "-filter_complex", filter,
                        "-map", "[aout]", "-ac", "2", "-c:v", "copy", "-map", "0:v:0", outputFile};
            }else {
                // At other rates no filter is given, and ffmpeg picks streams and codecs itself.
                args = new String[]{"ffmpeg", "-i", inFile, "-i", fadeBgmFile, outputFile};
            }
        }

        int ret = -1;
        try {
            ret = FFmpegCmd.run(args);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        // The music temp files are deleted whether or not the mix worked; when fading failed, both
        // names point at the same file.
        f = new File(bgmFile);
        if (f.exists()) {
            f.delete();
        }
        f = new File(fadeBgmFile);
        if (f.exists()) {
            f.delete();
        }

        if (ret == 0) {
            Log.d(TAG, "Mix BGM sucessful!");
            return true;
        } else {
            Log.d(TAG, "Mix BGM failed!");
            return false;
        }
    }

    /**
     * Copies the span's compressed samples from the first audio track into a new MP4 file,
     * rebasing timestamps to 0 with a step measured from two adjacent samples. Returns 0 on
     * success and -1 on any exception, in which case it releases whichever of the muxer and
     * extractor were created. With no audio track, selecting track -1 or adding the track throws,
     * so -1 is returned.
     */
    protected int clipAudioFile(String inFileName, String outFileName)
    {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inFileName);

            int trackIndex = -1;
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    trackIndex = i;
                    break;
                }
            }

            muxer = new MediaMuxer(outFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int dstAudioTrackIndex = muxer.addTrack(format);
            muxer.start();

            extractor.selectTrack(trackIndex);
            extractor.seekTo(mBegin, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer inputBuffer = ByteBuffer.allocate(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));

            //Calculate sampleTime
            long sampleTime1 = 0;
            long sampleTime2 = 0;
            extractor.readSampleData(inputBuffer, 0);
            if (extractor.getSampleTime() == 0) {
                extractor.advance();//skip first sample
            }
            extractor.readSampleData(inputBuffer, 0);
            sampleTime1 = extractor.getSampleTime();
            extractor.advance();
            extractor.readSampleData(inputBuffer, 0);
            sampleTime2 = extractor.getSampleTime();

            long audioSampleTime = Math.abs(sampleTime2 - sampleTime1);

            bufferInfo.presentationTimeUs = 0;
            while (true) {

                //Retrieve current sample size and PTS and compare PTS to the end time specified (end of the trim)
                int chunkSize = extractor.readSampleData(inputBuffer, 0);
                // Stops at end of data or when the next timestamp would reach the span length.
                // Unlike encodeAudioUseMediaCodec, it does not compare source time with mEnd, and
                // it keeps each sample's flags.
                if (chunkSize < 0 || (bufferInfo.presentationTimeUs + audioSampleTime >= mEnd - mBegin)) {
                    break;
                } else {
                    extractor.advance();
                    bufferInfo.size = chunkSize;
                    bufferInfo.offset = 0;
                    bufferInfo.flags = extractor.getSampleFlags();

                    muxer.writeSampleData(dstAudioTrackIndex, inputBuffer, bufferInfo);
                    bufferInfo.presentationTimeUs += audioSampleTime;
                }
            }

            // stop must come before release so the MP4 file is finished.
            muxer.stop();
            muxer.release();
            extractor.release();
        }
        catch (Exception e) {
            Log.d(TAG, "clip audio file error");
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            if (extractor != null) {
                extractor.release();
            }
            return -1;
        }

        return 0;
    }

    /**
     * Generates the presentation time for frame N, in nanoseconds.
     */
    protected long computePresentationTimeNsec(long position) {
        // Frame 45 at 30 fps gives 45 * 1000000000 / 30 = 1500000000 ns; multiplying before
        // dividing keeps the result exact for whole frames.
        final long NANOS_PER_SECOND = 1000000000L;
        return position * NANOS_PER_SECOND / FRAME_RATE;
    }

    /**
     * get frame count need encode.
     *
     * @param duration us
     */
    protected long getNeedEncodeFrameCount(long duration) {

        // Seconds times FRAME_RATE, divided by the rate and truncated: 10000000 us at rate 0.5
        // gives 10 * 30 / 0.5 = 600 frames.
        return (long) (new BigDecimal((duration / 1000000f) * FRAME_RATE).floatValue() / mRate);
    }

    private String getPhoneInfo()
    {
        String str = "Product: " + Build.PRODUCT;
        str += ", CPU_ABI: " + Build.CPU_ABI;
        str += ", TAGS: " + Build.TAGS;
        str += ", VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE;
        str += ", MODEL: " + Build.MODEL;
        str += ", SDK: " + Build.VERSION.SDK;
        str += ", VERSION.RELEASE: " + Build.VERSION.RELEASE;
        str += ", DEVICE: " + Build.DEVICE;
        str += ", DISPLAY: " + Build.DISPLAY;
        str += ", BRAND: " + Build.BRAND;
        str += ", BOARD: " + Build.BOARD;
        str += ", FINGERPRINT: " + Build.FINGERPRINT;
        str += ", ID: " + Build.ID;
        str += ", MANUFACTURER: " + Build.MANUFACTURER;
        str += ", USER: " + Build.USER;
        return Build.BOARD;
    }

    /**
     * Runs one encode on its own thread: first on the MediaCodec path, then, if that throws and no
     * stop was requested, once more on the FFmpeg path. Failures of the second attempt report
     * COMPRESSION_EXCEPTION, and each caught Throwable is stored in mThrowable.
     */
    private static class encoderWrapper implements Runnable {
        private Throwable mThrowable;
        private Encoder mEncoder;

        private encoderWrapper(Encoder encoder) {
            mEncoder = encoder;
        }

        @Override
        public void run() {

            //Use MediaCodec encoder
            try {
                // When prepare returns false it has already reported the error to the listener.
                if (!mEncoder.prepare(true)) {
                    mEncoder.uninit();
                    Log.e(TAG, "run: Encoder prepare failed!");
                    return;
                }

                mEncoder.doEncode();
                mEncoder.uninit();

            } catch (Throwable th) {
                mThrowable = th;

                //MediaCodec encoding failed, fall back to FFmpeg encoder
                if (mEncoder.mUseMediaCodec) {
                    if (mEncoder.mStop) {
                        mEncoder.uninit();
                        return;
                    }
                    System.gc();
                    mEncoder.uninit();
                    try {
                        mEncoder.prepare(false);
                        mEncoder.doEncode();
                        mEncoder.uninit();
                    } catch (Throwable th1) {
                        mThrowable = th1;
                        mEncoder.uninit();
                        if (mEncoder.mStatus != null) {
                            mEncoder.mStatus.onProgress(0f, COMPRESSION_EXCEPTION);
                        }
                    }
                } else {
                    mEncoder.uninit();
                }
            }
        }

        /**
         * Starts the encode thread and returns without joining it; results reach the caller
         * through EncodeStatus.
         */
        public static void runEncode(Encoder encoder) throws Throwable {

            encoderWrapper wrapper = new encoderWrapper(encoder);
            Thread th = new Thread(wrapper, "Camorama encode");
            th.start();

            if (wrapper.mThrowable != null) {
                throw wrapper.mThrowable;
            }
        }
    }
}
