/*
 * Decodes AAC frames with a MediaCodec and plays the resulting PCM through a streaming AudioTrack.
 * A caller runs init once with the stream parameters and codec config, then pushes frames with
 * decode. A background thread started by init drains decoder output into the track. Both sides
 * share the decoder and a count of frames in flight under one Mutex. release stops the thread
 * before freeing the codec and the track.
 */
package com.evtenor.app.camorama.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evtenor.app.camorama.general.Mutex;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AACPlayer {
	
	private Mutex mutexDecoder = new Mutex();
	private AudioTrack mAudioTrack;
	private MediaCodec mDecoder;
	private Thread mThreadOutput;
	/**
	 * Volatile so the output thread sees release's stop request without taking the mutex.
	 */
	private volatile boolean stopThread = false;
	/**
	 * Counts frames submitted through decode minus output buffers written to the track; at zero
	 * the output thread idles.
	 */
	private int mDecodeFrames;
	
	ByteBuffer[] codecInputBuffers;
	MediaCodec.BufferInfo info;
	
	public AACPlayer() {
		
	}
	
	public boolean init(int channels, int sampleRate, byte[] config, boolean bADTS) {
		// Calling init again first tears down the previous track, decoder and thread.
		if(mAudioTrack != null)
			release();
		
		int conf = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		// Gets the minimum buffer size for 16-bit PCM at this rate and channel layout. Any channel
		// count other than 2 plays as mono.
		int bufSize = AudioTrack.getMinBufferSize(sampleRate, conf, AudioFormat.ENCODING_PCM_16BIT);
		try {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, conf, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
			mAudioTrack.play();

			mDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
			format.setInteger(MediaFormat.KEY_IS_ADTS, bADTS ? 1 : 0);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
			// Passes config as csd-0, the codec-specific data the AAC decoder needs. KEY_IS_ADTS
			// tells the decoder whether frames carry ADTS headers.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(config));

			mDecoder.configure(format, null, null, 0);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		if (mDecoder == null) {
			return false;
		}
		
		mDecoder.start();
		codecInputBuffers = mDecoder.getInputBuffers();
		
		mDecodeFrames = 0;
		stopThread = false;
		
		mThreadOutput = new Thread(new Runnable() {
			@Override
			public void run() {
				info = new MediaCodec.BufferInfo();
				// The loop ends on the stop flag, on thread interruption, or when decoderOutput
				// reports end of stream.
				while (!stopThread && !Thread.interrupted()){
					if(!decoderOutput()) {
						break;
					}
					try{
						Thread.sleep(1);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		mThreadOutput.start();
		return true;
	}

	/**
	 * Returns the position of sampleRate in the ADTS sampling-frequency table; for example, 44100
	 * gives 4. A rate not in the table gives 0, the same index as 96000.
	 */
	private int GetFreqIdx(int sampleRate) {
		int[] adts_sampling_frequencies = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0}; 
		int index = 0;
		for(int i = 0; i < 16; ++i){
			if(adts_sampling_frequencies[i] == sampleRate){
				index = i;
				break;
			}
		}
		return index;
	}
	
	public void decode(int length, ByteBuffer data) {
		mutexDecoder.lock();
		++mDecodeFrames;
		try {
			// Waits up to 1000 microseconds for a free input buffer; if none comes free, the frame
			// is not queued.
			int index = mDecoder.dequeueInputBuffer(1000);
			if (index >= 0) {
				ByteBuffer inputBuffer = codecInputBuffers[index];
				((Buffer) inputBuffer).clear();
				// Copies from the backing array starting at arrayOffset, so data must be
				// array-backed and its position is ignored.
				inputBuffer.put(data.array(), data.arrayOffset(), length);
				mDecoder.queueInputBuffer(index, 0, length, 0, 0);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		mutexDecoder.unlock();
	}

	private boolean decoderOutput() {
		mutexDecoder.lock();
		// With nothing pending, the lock is released before the 10 ms sleep so decode can run in
		// the meantime.
		if(mDecodeFrames == 0){
			mutexDecoder.unlock();
			
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
		// Status codes are ignored, and the next loop pass tries again.
		int outIndex = mDecoder.dequeueOutputBuffer(info, 10);
		switch (outIndex) {
		case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
		case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
		case MediaCodec.INFO_TRY_AGAIN_LATER:
			break;

		default:
			if(outIndex >= 0) {
				// End of stream returns false, which stops the output thread.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					mutexDecoder.unlock();
					return false;
				}
				
				ByteBuffer outputBuffer = mDecoder.getOutputBuffer(outIndex);
				byte[] pcm = new byte[info.size];
				outputBuffer.get(pcm);
				((Buffer) outputBuffer).clear();
				// In stream mode the write blocks while the track is full, and the mutex is still
				// held, so decode waits too.
				mAudioTrack.write(pcm, 0, info.size);
				mDecoder.releaseOutputBuffer(outIndex, false);
				--mDecodeFrames;
			}
		}
		
		mutexDecoder.unlock();
		return true;
	}
	
	public void release() {
		stopThread = true;
		if (mThreadOutput != null){
			try {
				// Joining before release keeps the thread from touching a stopped decoder or
				// track.
				mThreadOutput.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		
		if (mDecoder != null) {
			mDecoder.stop();
			mDecoder.release();
			mDecoder = null;
		}
	}
}
