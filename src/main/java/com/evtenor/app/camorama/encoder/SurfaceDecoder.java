/*
 * Decodes a local media file: prepare opens it with MediaExtractor, selects its first video track,
 * reads duration, width and height from that track, then creates and starts a decoder for the
 * track's MIME type. With acceleration the decoder renders onto the given Surface; without it no
 * Surface is used and YUV420 planar output is requested. The caller feeds samples from the public
 * extractor to the public decoder, and seek and getCurrentPostion act on the extractor. release
 * frees codec, then extractor.
 */
package com.evtenor.app.camorama.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SurfaceDecoder {
    private final static String TAG = "SurfaceDecoder";
    private static final boolean VERBOSE = false;

    protected long duration = 0;
    protected int videoWidth = 0;
    protected int videoHeight = 0;

    public MediaCodec decoder = null;
    public MediaExtractor extractor = null;

    public int videoTrackIndex;

    /**
     * Throws FileNotFoundException if the file cannot be read, and RuntimeException if it has no
     * video track.
     */
    public void prepare(String path, Surface surface, boolean isAccelerated) throws Exception {
        File sourceFile = new File(path);
        if (!sourceFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + sourceFile);
        }

        extractor = new MediaExtractor();
        extractor.setDataSource(sourceFile.toString());
        videoTrackIndex = getVideoTrack(extractor);
        if (videoTrackIndex < 0) {
            throw new RuntimeException("No video track found in " + sourceFile);
        }
        extractor.selectTrack(videoTrackIndex);
        MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
        duration = format.getLong(MediaFormat.KEY_DURATION);
        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            throw e;
        }
        // Without acceleration the color format is set and the Surface is passed as null, so
        // frames stay in codec buffers.
        if (!isAccelerated) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        }
        decoder.configure(format, isAccelerated?surface:null, null, 0);
        decoder.start();
    }

    public MediaFormat GetVideoMediaFormat() {
        int videoTrack = getVideoTrack(extractor);
        return extractor.getTrackFormat(videoTrack);
    }

    public MediaFormat getAudioMediaFormat() {
        int audioTrackIndex = getAudioTrack(extractor);
        return extractor.getTrackFormat(audioTrackIndex);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Sample time of the extractor's current sample, in microseconds.
     */
    public long getCurrentPostion() {
        return extractor.getSampleTime();
    }

    public void seek(long timestamp) {
        // Moves to the sync sample closest to the timestamp, which may lie before or after it.
        extractor.seekTo(timestamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if none
     * does.
     */
    public int getVideoTrack(MediaExtractor mediaExtractor) {
        int numTracks = mediaExtractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 if none
     * does.
     */
    public int getAudioTrack(MediaExtractor mediaExtractor) {
        int numTracks = mediaExtractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    public void unselectVideoTrack() {
        extractor.unselectTrack(videoTrackIndex);
    }

    public void selectAudioTrack() {
        int audioTrackIndex = getAudioTrack(extractor);
        extractor.selectTrack(audioTrackIndex);
    }

    /**
     * The codec is flushed and stopped with release in finally, so release runs even if stop
     * fails; the extractor is released afterwards.
     */
    public void release() {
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
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * Tries each regular codec that supports the format, skipping any that cannot be created or
     * configured, and returns the first one configured on the surface, not started; null if format
     * or surface is null or none fits.
     */
    private MediaCodec configDecoder(MediaFormat format, Surface surface) {
        if (format == null || surface == null) {
            return null;
        }

        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            MediaCodecInfo.CodecCapabilities caps = null;
            try {
                caps = info.getCapabilitiesForType(mime);
                if (!caps.isFormatSupported(format)) {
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
                codec.configure(format, surface, null, 0);
            }
            catch (IllegalArgumentException | IllegalStateException e) {
                // A codec that fails to configure is released before trying the next one.
                codec.release();
                continue;
            }
            return codec;
        }

        return null;
    }
}
