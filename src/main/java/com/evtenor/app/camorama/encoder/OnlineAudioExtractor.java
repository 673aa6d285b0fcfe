package com.evtenor.app.camorama.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Writes the AAC frames of a camera file, as OnlineSurfaceDecoder meets them, to an MP4 with one
 * audio track. The audio counterpart of player/LiveVideoExtractor.
 */
public class OnlineAudioExtractor {
	private MediaMuxer mediaMuxer = null;
	private MediaCodec.BufferInfo bufferInfo = null;
	private int trackIndex = 0;
	private boolean started = false;

	/**
	 * aacConfig is the AudioSpecificConfig, passed as csd-0. Returns false if the muxer could not
	 * be set up, for example without a config.
	 */
	public boolean init(int channels, int sampleRate, byte[] aacConfig, String dst) {
		try {
			mediaMuxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
			fmt.setByteBuffer("csd-0", ByteBuffer.wrap(aacConfig));
			bufferInfo = new MediaCodec.BufferInfo();
			// The single track must be added before start.
			trackIndex = mediaMuxer.addTrack(fmt);
			mediaMuxer.start();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		started = true;
		return true;
	}

	/**
	 * Writes size bytes from the start of buffer, stamped ptsUs. Returns false if the write fails.
	 */
	public boolean writeSampleData(int size, ByteBuffer buffer, long ptsUs) {
		try {
			bufferInfo.presentationTimeUs = ptsUs;
			bufferInfo.size = size;
			bufferInfo.offset = 0;
			bufferInfo.flags = 0;
			mediaMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stops the muxer only if init started it, so a second call or a failed init skips stop.
	 */
	public void realse() {
		if (started) {
			try {
				mediaMuxer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			started = false;
		}

		try {
			if (mediaMuxer != null) {
				mediaMuxer.release();
				mediaMuxer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
