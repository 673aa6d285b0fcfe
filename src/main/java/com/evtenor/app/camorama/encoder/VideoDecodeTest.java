package com.evtenor.app.camorama.encoder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * Checks, for CPUs listed as unable to decode 4K to a Surface, whether the file's video decodes
 * into buffers at its full size, as TextureRender needs.
 */
public class VideoDecodeTest {

    private static final long TIMEOUT_US = 10000;
    // About 5 s at most, with both dequeue calls timing out each pass.
    private static final int MAX_PASSES = 250;

    /**
     * Decodes up to the first frame the way SurfaceDecoder does without a Surface (YUV420
     * planar) and answers whether that frame has the track's width and height. False if no frame
     * comes; throws if the file or the decoder cannot be opened.
     */
    public boolean isFullSizeVideoDecode(String path) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(path);
            int track = MuxFile.selectTrack(extractor, "video/");
            if (track < 0) {
                return false;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            decoder.configure(format, null, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            for (int pass = 0; pass < MAX_PASSES; pass++) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    Image image = info.size != 0 ? decoder.getOutputImage(outIndex) : null;
                    boolean fullSize = image != null && image.getWidth() == width && image.getHeight() == height;
                    if (image != null) {
                        image.close();
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    return fullSize;
                }
            }
            return false;
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }
}
