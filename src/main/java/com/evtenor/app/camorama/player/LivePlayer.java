/*
 * Runs a background loop that pulls one sample at a time from the live handle `mlive` and routes
 * it by type. H.264 video goes to a MediaCodec decoder that renders to `mSurface`, AAC audio goes
 * to `aacPlayer`, and G-sensor and GPS payloads go to the `IGetGData` listener. Resolution and
 * audio-configuration samples update state instead. `setURL` must create the handle before `run`,
 * and the decoder is built on the first video sample once SPS and PPS are available.
 * `decoderInput` and `decoderOutput` share the decoder under `mutex`. While recording, each video
 * sample is also written to a `LiveVideoExtractor`.
 */
package com.evtenor.app.camorama.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class LivePlayer extends BasePlayer {
	private static final String TAG = "LivePlayer";
	public static final int STREAM_PREVIEW = 0;
	public static final int STREAM_RECODING = 1;
	
	private MediaCodec decoder;
	private AACPlayer aacPlayer = new AACPlayer();
	private MediaCodec.BufferInfo info;

	private boolean isVideoInit = false;
	private boolean isAudioInit = false;

	private int mWidth = 1920;
	private int mHeight = 1920;

	private Mutex mutex = new Mutex();
	private Thread mPlayThread;
	/**
	 * Reused for every audio sample, so each sample overwrites the previous one before `playAAC`
	 * sees it.
	 */
	private ByteBuffer audioBuffer = ByteBuffer.allocateDirect(2000000);
	
	private volatile boolean stopThread = false;
	public boolean mPause;
	private LiveVideoExtractor liveVideoExtractor = null;
	private MediaFormat videoFormat = null;
	private long frameCount = 0;
	/**
	 * Microseconds per recorded frame, about 30 fps; for example the fourth frame (`frameCount` 3)
	 * gets 3 × 33333 = 99999 µs.
	 */
	private long oneFrameTime = 33333;

	private boolean record = false;
	/**
	 * Indexed by the sampling-frequency index of an audio configuration sample, for example index
	 * 3 gives 48000 and index 4 gives 44100; indexes 13 to 15 map to 0.
	 */
	private int[] freq = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350,
			0, 0, 0 };

	private boolean haveGPSData = false;

	public interface IGetGData {
		void onGetGSensorData(ByteBuffer buffer, int size);

		void onGetGPSData(ByteBuffer buffer, int size);
	}

	private IGetGData onGetGData = null;

	public void setGetGData(IGetGData l) {
		onGetGData = l;
	}

	public boolean isHaveGPSData() {
		return haveGPSData;
	}

	/**
	 * Handle returned by `CreateLive`; zero means no live session, and `close` frees it and resets
	 * it to zero.
	 */
	private long mlive = 0;
	private XW libCamo = XW.getInst();

	/**
	 * Both sensor buffers are reused per sample and rewound to position 0 before the callback, so
	 * a listener sees contents that the next sample of that type replaces.
	 */
	ByteBuffer gSensorByteBuffer = ByteBuffer.allocateDirect(40);
	ByteBuffer gpsByteBuffer = ByteBuffer.allocateDirect(300);

	/**
	 * Returns whether `CreateLive` gave a nonzero handle; holds `mutex`, the same lock
	 * `initDecoder` takes while reading SPS/PPS from `mlive`.
	 */
	public boolean setURL(int streamIdx) {
		mutex.lock();
		mlive = libCamo.CreateLive(Constants.IP, streamIdx);
		if (mlive != 0) {
			mutex.unlock();
			return true;
		} else {
			mutex.unlock();
			return false;
		}
	}

	@Override
	public boolean init() {
		mState = 0;
		isVideoInit = false;
		isAudioInit = false;
		return true;
	}

	@Override
	public void run() {
		stopThread = false;
		mPause = false;
		mPlayThread = new Thread(new Runnable() {
			public void run() {
				info = new MediaCodec.BufferInfo();

				while (!stopThread) {
					if (Thread.interrupted()) {
						break;
					}

					try {
						if (decoderInput()) {
							if (!decoderOutput()) {
								Log.d(TAG, "decoderOutput failed!");
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

			}
		});
		mPlayThread.start();
		mState = 1;
	}

	@Override
	public void pause() {
		mPause = true;
		mState = 2;
		sendEmptyMessage(9009);		
	}

	@Override
	public void resume() {
		mPause = false;
		mState = 1;
		sendEmptyMessage(9008);		
	}

	/**
	 * `videoFormat` is set only once the decoder is configured, so calling this before the first
	 * video sample does nothing; resetting `frameCount` starts the file's timestamps at 0.
	 */
	public void startRecord() {
		if (videoFormat == null) {
			return;
		}
		String filePath = Constants.PATH_ALBUM + "/" + Utils.getSaveName();
		liveVideoExtractor = new LiveVideoExtractor();
		liveVideoExtractor.init(filePath, videoFormat);
		frameCount = 0;
		record = true;
	}

	public void stopRecord() {
		if (!record) {
			return;
		}
		record = false;
		liveVideoExtractor.release();
	}

	@Override
	public void stop() {
		stopThread = true;
		if (mPlayThread != null) {
			try {
				mPlayThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mState = 0;
	}

	@Override
	public void close() {
		// The thread is stopped first so the decoder is no longer used while it is flushed and
		// released below.
		stop();
		mPlayThread = null;
		if (mlive != 0) {
			libCamo.FreeLive(mlive);
			mlive = 0;
		}

		if (decoder != null) {
			try {
				decoder.flush();
				decoder.stop();
				decoder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			decoder = null;
		}

		info = null;

		aacPlayer.release();
	}

	private void sendEmptyMessage(int what) {
		if (mEvtHandler != null)
			mEvtHandler.sendEmptyMessage(what);
	}

	private void onIdle(int mscecond) {
		try {
			Thread.sleep(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void playAAC(int size, ByteBuffer data) {
		if (bOriginalAudio) {
			aacPlayer.decode(size, data);
		}		
	}

	/**
	 * Returns false when SPS or PPS is missing or `configure` fails, so the current video sample
	 * is skipped and the next one retries. The format uses `mWidth`/`mHeight` as a type 3 sample
	 * last set them.
	 */
	private boolean initDecoder() throws IOException {
		if (isVideoInit) {
			return true;
		}

		mutex.lock();

		byte[] sps = libCamo.LiveGetSPS(mlive);
		byte[] pps = libCamo.LiveGetPPS(mlive);
		mutex.unlock();

		if (sps == null || pps == null) {
			return false;
		}

		MediaFormat fmt = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
		ByteBuffer spsb = ByteBuffer.wrap(sps);
		ByteBuffer ppsb = ByteBuffer.wrap(pps);
		fmt.setByteBuffer("csd-0", spsb);
		fmt.setByteBuffer("csd-1", ppsb);
		decoder = MediaCodec.createDecoderByType("video/avc");

		try {
			decoder.configure(fmt, mSurface, null, 0);
		} catch (Exception e) {
			e.printStackTrace();
			decoder.release();
			decoder = null;
			return false;
		}
		decoder.start();

		videoFormat = fmt;
		isVideoInit = true;
		return true;
	}

	/**
	 * Returns false while paused (after a 10 ms sleep) so `run` skips draining. A 0 from
	 * `LiveGetNextSample` means nothing is ready: sleep and poll again. A -1 ends the call,
	 * returning true only if a decoder exists so output is still drained.
	 */
	private boolean decoderInput() throws IOException {
		long bufferInfo;
		int bufferSize;
		if (mPause) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		int index = -1;
		while (!stopThread) {
			bufferInfo = libCamo.LiveGetNextSample(mlive);
			if (bufferInfo == -1) {
				if (isVideoInit) {
					mutex.lock();
					mutex.unlock();
					return true;
				}
				return false;
			} else if (bufferInfo == 0) {
				onIdle(10);
				continue;
			}

			int t = libCamo.getSampleType(bufferInfo);
			if (t == 3) {
				// video resolution
				ByteBuffer pVideoRe = ByteBuffer.allocateDirect(100);
				libCamo.getSampleData(bufferInfo, pVideoRe);
				pVideoRe.rewind();
				// Reads two shorts big-endian (ByteBuffer's default order): bytes 07 80 04 38 give
				// 1920×1080; only takes effect if the decoder is not yet configured.
				mWidth = pVideoRe.getShort();
				mHeight = pVideoRe.getShort();
			} else if (t == 4) {
				// AAC configuration
				ByteBuffer pVideoRe = ByteBuffer.allocateDirect(100);
				libCamo.getSampleData(bufferInfo, pVideoRe);
				pVideoRe.rewind();
				// The layout is a format byte, a frequency-index byte and two bytes passed on as
				// `info`; the index must lie in 0 to 15 for the `freq` lookup.
				byte audioformat = pVideoRe.get();
				int fr = pVideoRe.get();
				int freq_val = freq[fr];
				byte[] info = new byte[] { 0x11, (byte) 0x90 };
				info[0] = pVideoRe.get();
				info[1] = pVideoRe.get();

				// Only the first configuration sample after `init` reaches the audio player; later
				// ones are ignored.
				if (!isAudioInit) {
					aacPlayer.init(audioformat, freq_val, info, true);
					isAudioInit = true;
				}
			} else if (t == 2) {
				// H.264 video sample
				if (initDecoder()) {
					mutex.lock();
					try {
						// Waits in 10 ms steps for a free input buffer; `decoderOutput` takes
						// `mutex` itself, so the lock is dropped around that call.
						while (!stopThread) {
							index = decoder.dequeueInputBuffer(10);
							if (index >= 0) {
								break;
							}
							// Drain ready output so input buffers can be freed.
							mutex.unlock();
							decoderOutput();
							mutex.lock();
							onIdle(10);
						}

						mutex.unlock();
						ByteBuffer inBuffer = decoder.getInputBuffer(index);
						inBuffer.clear();
						// The sample is copied into the codec buffer once; the same buffer goes to
						// the muxer before being queued, with a decoder timestamp of 0.
						bufferSize = libCamo.getSampleData(bufferInfo, inBuffer);
						if (record) {
							liveVideoExtractor.writeSampleData(bufferSize, inBuffer, frameCount++ * oneFrameTime, libCamo.LiveSampleIsIDR(mlive));
						}
						if (libCamo.LiveSampleIsIDR(mlive)) {
							decoder.queueInputBuffer(index, 0, bufferSize, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
						} else {
							decoder.queueInputBuffer(index, 0, bufferSize, 0, 0);
						}

					} catch (Exception e) {
						e.printStackTrace();
						mutex.unlock();
						// The sample is released here because the common release after the type
						// dispatch is skipped by this early return.
						libCamo.releaseSample(bufferInfo);
						libCamo.LiveReleaseSample(mlive);
						return false;
					}
				}

			} else if (t == 1) {
				// AAC audio sample
				int size = libCamo.getSampleData(bufferInfo, audioBuffer);
				playAAC(size, audioBuffer);
			} else if (t == 5) {
				// G-sensor data
				bufferSize = libCamo.getSampleData(bufferInfo, gSensorByteBuffer);

				gSensorByteBuffer.rewind();

				if (bufferSize > 0 && null != onGetGData) {
					onGetGData.onGetGSensorData(gSensorByteBuffer, bufferSize);
				}
			} else if (t == 6) {
				// GPS data
				bufferSize = libCamo.getSampleData(bufferInfo, gpsByteBuffer);

				gpsByteBuffer.rewind();

				if (bufferSize > 0  && null != onGetGData) {
					onGetGData.onGetGPSData(gpsByteBuffer, bufferSize);
					haveGPSData = true;
				}				
			}

			// Every handled sample, unknown types included, is released here, so one call consumes
			// at most one sample.
			libCamo.releaseSample(bufferInfo);
			libCamo.LiveReleaseSample(mlive);
			break;
		}

		return true;
	}

	/**
	 * Decodes the remaining bytes as UTF-8 and returns null on malformed input; `flip` then puts
	 * position back at 0 with the limit at the end of the decoded bytes.
	 */
	public static String byteBufferToString(ByteBuffer buffer) {
		CharBuffer charBuffer = null;
		try {
			Charset charset = Charset.forName("UTF-8");
			CharsetDecoder decoder = charset.newDecoder();
			charBuffer = decoder.decode(buffer);
			buffer.flip();
			return charBuffer.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Renders every ready output buffer to the surface until none arrives within 10 ms. Returns
	 * false only when there is no decoder or the codec throws; the end message is sent only if
	 * `mDuration` and `mCurrentPos` differ by at most 200 and no stop is pending.
	 */
	private boolean decoderOutput() {
		if (decoder == null) {
			return false;
		}

		mutex.lock();
		try {
			int index = decoder.dequeueOutputBuffer(info, 10);

			if (index >= 0) {
				while (index >= 0) {
					decoder.releaseOutputBuffer(index, true);
					index = decoder.dequeueOutputBuffer(info, 10);
				}

				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d(TAG, "info.flags = BUFFER_FLAG_END_OF_STREAM");
					if (Math.abs(mDuration - mCurrentPos) <= 200 && !stopThread) {
						sendEmptyMessage(9006);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			mutex.unlock();
			return false;
		}

		mutex.unlock();
		return true;
	}

	private void parseGPSData(String str) {
	}

}
