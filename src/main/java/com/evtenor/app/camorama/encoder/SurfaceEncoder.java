package com.evtenor.app.camorama.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes frames drawn on an input surface to H.264 and muxes them into MP4, optionally with one
 * audio track.
 */
public class SurfaceEncoder {
    private final static String TAG = "SurfaceEncoder";
    private static final boolean VERBOSE = false;
    private MediaCodec encoder = null;
    private Surface encodesurface;
    private int mWidth = 1920;
    private int mHeight = 1080;
    private static final int FRAME_RATE = 30; // 30fps
    private static final int IFRAME_INTERVAL = 30; // 30 seconds between I-frames
    private int mBitRate = 20736000;
    private static final int BIT_RATE = 20736000;

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    public int mVideoTrackIndex;
    public int mAudioTrackIndex;
    private boolean mMuxerStarted;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaFormat mAudioFormat = null;

    public MediaMuxer mMuxer = null;

    public void prepare(int width, int height, String path) throws IOException {
        mWidth = width;
        mHeight = height;

        // Six bits per pixel per second, e.g. 1920x1080 gives 12,441,600 bps. This replaces the
        // field's initial value.
        mBitRate = mWidth * mHeight * 6;

        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // MediaFormat reads this interval in seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        // Create a MediaCodec encoder, configure it with our format and get a Surface
        // we can use for input.


        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface has to come after configure and before start.
        encodesurface = encoder.createInputSurface();

        encoder.start();

        // The muxer is started only once the encoder reports its output format.
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mVideoTrackIndex = -1;
        mMuxerStarted = false;
    }

    public boolean isMuxerStarted() {
        return mMuxerStarted;
    }

    /**
     * Takes effect only if set before the encoder's format-change event is drained, because tracks
     * are added then and a started muxer accepts no new tracks.
     */
    public void setAudioForamt(MediaFormat format) throws IOException {
        mAudioFormat = format;
    }

    /**
     * Extracts all pending data from the encoder.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     */
    public void drainVideoEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);
                // now that we have the Magic Goodies, start the muxer
                mVideoTrackIndex = mMuxer.addTrack(newFormat);
                if(mAudioFormat != null)
                    mAudioTrackIndex = mMuxer.addTrack(mAudioFormat);
                if(!mMuxerStarted) {
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = null;
                // Below Lollipop the buffer stays null, so the exception below is thrown.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    encodedData = encoder.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                // Codec config buffers are not written: zeroing size skips them, since the muxer
                // already has them from the output format.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    MediaFormat csd = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
                    csd.setByteBuffer("csd-0", encodedData);

                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mVideoTrackIndex, encodedData, mBufferInfo);
                }
                // Not rendered: encoder output goes only to the muxer.
                encoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }

    void release() {
        if (mMuxer != null) {
            // stop() on a muxer that never started throws, so it is skipped.
            if (mMuxerStarted) {
                try {
                    mMuxer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                mMuxer.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
            mMuxer = null;
            mMuxerStarted = false;
        }
        if(encoder != null) {
            try {
                encoder.flush();
                encoder.stop();
            } catch (Exception e) {
            }
            encoder.release();
            encoder = null;
        }
        if (encodesurface != null) {
            encodesurface.release();
        }
        encodesurface = null;
    }

    Surface getEncoderSurface() {
        return  encodesurface;
    }

    /**
     * Returns the first encoder whose capabilities accept the format and that configures. Below
     * Lollipop the list is empty, so the result is null.
     */
    private MediaCodec createEncoder(MediaFormat format) {
        if (format == null) {
            return null;
        }

        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfo[] infos;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        else
            infos = new MediaCodecInfo[0];
        for (MediaCodecInfo info : infos) {
            MediaCodecInfo.CodecCapabilities caps = null;
            boolean Proceed = false;
            try {
                caps = info.getCapabilitiesForType(mime);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    Proceed = caps.isFormatSupported(format);
                if (!Proceed) {
                    continue;
                }
            }
            catch (IllegalArgumentException e) {
                continue;
            }
            MediaCodec codec;
            try {
                codec = MediaCodec.createByCodecName(info.getName());
            }
            catch (IOException e) {
                continue;
            }
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            catch (IllegalArgumentException | IllegalStateException e) {
                codec.release();
                continue;
            }
            return codec;
        }

        return null;
    }
}
