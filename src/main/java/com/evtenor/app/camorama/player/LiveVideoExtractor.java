/*
 * Writes one video track into an MPEG-4 file with MediaMuxer. `init` creates the muxer, adds the
 * track from the given format and starts it; `writeSampleData` appends one encoded sample with its
 * timestamp and key-frame flag; `release` stops and frees the muxer. Calls must follow that order.
 */
package com.evtenor.app.camorama.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class LiveVideoExtractor {
	private MediaMuxer mediaMuxer = null;
	private MediaCodec.BufferInfo bufferInfo = null;
	private int trackIndex = 0;
	private boolean started = false;
	private boolean writeSampleData = false;

	/**
	 * `dirPath` is used as the output file path; returns false if the muxer cannot open it.
	 */
	public boolean init(String dirPath, MediaFormat fmt) {
		try {
			mediaMuxer = new MediaMuxer(dirPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
				
		bufferInfo = new MediaCodec.BufferInfo();

		trackIndex = mediaMuxer.addTrack(fmt);

		mediaMuxer.start();
		started = true;
		writeSampleData = false;
		
		return true;
	}

	/**
	 * `bufferInfo` is reused for each sample with offset 0, so data is read from the start of
	 * `buffer`; a failing write is logged and that sample dropped.
	 */
	public void writeSampleData(int packetDataSize, ByteBuffer buffer, long presentation, boolean isKey) {
		try {
			bufferInfo.presentationTimeUs = presentation;
			bufferInfo.size = packetDataSize;
			bufferInfo.offset = 0;
			if (isKey) {
				bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
			} else {
				bufferInfo.flags = 0;
			}
			
			mediaMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
			
			writeSampleData = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After one call `started` is false and `mediaMuxer` is null, so a second call does nothing.
	 */
	public void release() {
		if (started) {
			writeSampleData = false;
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
