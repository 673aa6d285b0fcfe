package com.evtenor.app.camorama.encoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Puts the audio of one file and the video of another into a new MP4, copying samples as they
 * are.
 */
public class MuxFile {

    private static final String TAG = "MuxFile";
    private static final int BUFFER_SIZE = 4 * 1024 * 1024;

    /**
     * Takes the first audio track of audioFile and the first video track of videoFile. Returns
     * false if either is missing or anything fails; outFile may then be left incomplete.
     */
    public static boolean Mux(String audioFile, String videoFile, String outFile) {
        MediaExtractor audio = new MediaExtractor();
        MediaExtractor video = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            audio.setDataSource(audioFile);
            video.setDataSource(videoFile);
            int audioTrack = selectTrack(audio, "audio/");
            int videoTrack = selectTrack(video, "video/");
            if (audioTrack < 0 || videoTrack < 0) {
                return false;
            }
            muxer = new MediaMuxer(outFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int dstVideo = muxer.addTrack(video.getTrackFormat(videoTrack));
            int dstAudio = muxer.addTrack(audio.getTrackFormat(audioTrack));
            muxer.start();
            copySamples(video, muxer, dstVideo);
            copySamples(audio, muxer, dstAudio);
            muxer.stop();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "mux error: " + e);
            return false;
        } finally {
            audio.release();
            video.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Selects and returns the first track whose MIME starts with prefix, or -1.
     */
    static int selectTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(prefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track) {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.offset = 0;
        while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
            info.presentationTimeUs = extractor.getSampleTime();
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}
