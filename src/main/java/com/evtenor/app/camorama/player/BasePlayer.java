/*
 * Base for the player classes: it holds shared position, duration, URL, surface, handler and
 * listener state. Its playback methods do nothing, and init returns false until a subclass
 * overrides them.
 */
package com.evtenor.app.camorama.player;

import android.os.Handler;
import android.view.Surface;

import java.io.IOException;

public class BasePlayer {
	public static final int STATE_STOP = 0;
	public static final int STATE_RUN  = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_COMPLETION = 3;
		
	/**
	 * Holds one of the STATE_ constants; it defaults to 0, which is STATE_STOP, and nothing in
	 * this class writes it.
	 */
	protected int mState;

	protected long mDuration;
	protected long mCurrentPos;
	protected String mURL;
	protected Surface mSurface;
	protected Handler mEvtHandler;
	protected boolean bOriginalAudio = true;
	
	public interface OnCompletionListener {
        void onCompletion();
    }
	
	protected OnCompletionListener mOnCompletionListener;
	
	public BasePlayer() {
	}
	
	
	public void setSurface(Surface surface) {
		mSurface = surface;
	}
	
	public void setHandler(Handler evtHandler) {
		mEvtHandler = evtHandler;
	}
	
	public boolean setURL(String url) {
		mURL = url;
		return true;
	}
	
	public boolean init() throws IOException {
		return false;
	}
	
	public void run() {
	}
	
	public void pause() {
	}
	
	public void resume() {
	}
	
	public void stop() {
	}
	
	public void seek(long pos) {
	}
	
	public void close() {
	}
	
	public void destory() {
	}
	
	//获取当前播放时间
	public long getCurrentPos() {
		// getCurrentPosUS returns the raw value, while this method divides it by 1000 with
		// truncation, so 2,500,500 gives 2500.
		return mCurrentPos/1000;
	}

	//获取当前播放时间
	public long getCurrentPosUS() {
		return mCurrentPos;
	}
	
	//获取文件总长度
	public long getDuration() {
		// Uses the same scaling as getCurrentPos, so position and duration can be compared
		// directly.
		return mDuration/1000;
	}
	
	public int getState() {
		return mState;
	}
	
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}
	
	public void enbaleOriginalAudio(boolean enable) {
		bOriginalAudio = enable;
	}
}
