package com.evtenor.app.stubs;

import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the video surface of android.widget.VideoView (the window's surface never comes
 * here): the view plays its file through a MediaPlayer, as VideoView does once its surface exists,
 * so position, completion and errors come from the MediaPlayer stand-in. Replaces Robolectric's
 * ShadowVideoView, which plays nothing.
 */
@Implements(VideoView.class)
public class ShadowVideoViewPlayer extends ShadowSurfaceView {

    @RealObject
    private VideoView view;
    private MediaPlayer player;
    private boolean prepared, startWanted;
    private MediaPlayer.OnErrorListener onError;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaController controller;

    @Implementation
    protected void setVideoPath(String path) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (controller != null)
                    controller.setEnabled(true);
                if (startWanted)
                    mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startWanted = false;
                if (controller != null)
                    controller.hide();
                if (onCompletion != null)
                    onCompletion.onCompletion(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                startWanted = false;
                prepared = false;
                if (controller != null)
                    controller.hide();
                // When no listener handles an error, this stub shows nothing, whereas VideoView
                // shows an error dialog if the view is attached to a window.
                return onError != null && onError.onError(mp, what, extra);
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            // as VideoView does when the player cannot open the file
            if (onError != null)
                onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Implementation
    protected void setMediaController(MediaController mc) {
        controller = mc;
        // A null controller throws here, whereas VideoView accepts null and simply drops its
        // controller.
        controller.setMediaPlayer(view);
        controller.setAnchorView(view);
        controller.setEnabled(prepared);
    }

    @Implementation
    protected void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onError = l;
    }

    @Implementation
    protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    @Implementation
    protected void start() {
        startWanted = true;
        if (prepared)
            player.start();
    }

    @Implementation
    protected void pause() {
        startWanted = false;
        if (prepared && player.isPlaying())
            player.pause();
    }

    @Implementation
    protected boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Implementation
    protected int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Implementation
    protected int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Implementation
    protected void seekTo(int ms) {
        // A seek made before the player is prepared is dropped in this stub, whereas VideoView
        // keeps it and seeks once the player is prepared.
        if (prepared)
            player.seekTo(ms);
    }

    @Implementation
    protected void stopPlayback() {
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startWanted = false;
    }
}
