/*
 * Builds a round JPEG thumbnail for one camera video and records its duration and peak GPS speed
 * in the database. doInBackground opens a native MP4 info handle for the entity's download name
 * and copies out the thumbnail bytes, SPS, PPS, size, duration and GPS data under mutex. It then
 * frees the handle, stores the metadata and calls saveVideoThumb. state moves from SUCCESS to
 * SUCCESS_VIDEO_TIME to SUCCESS_THUMB as each stage completes, so the activity can tell how far
 * the task got.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.evtenor.app.camorama.cameraalbum.VideoThumb;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.ffmpegkit.FFmpegKit;
import com.evtenor.app.camorama.gdata.LibGData;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GetCameraVideoThumbTask extends BaseTask {

    private CamoramaEntity entity;
    private DatabaseHelper databaseHelper;

    public GetCameraVideoThumbTask(Activity mActivitys, CamoramaEntity entity, DatabaseHelper databaseHelper, int position) {
        this.mActivity = mActivitys;
        this.entity = entity;
        this.databaseHelper = databaseHelper;
        // The list position is kept in objResult and is not changed afterwards, so it comes back
        // as given in taskResult.
        this.objResult = position;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        boolean success = false;
        if (CameraConnection.connectShort()) {
            state = CameraConnection.SUCCESS;
            mutex.lock();
            String videoName = entity.getDowanloadName();
            long mp4Handle = libCamo.GetMP4Info(Constants.IP, videoName);
            mutex.unlock();
            // A zero handle ends the task with state SUCCESS and nothing stored.
            if (mp4Handle == 0) {
                return success;
            }
            mutex.lock();
            byte[] thumb = libCamo.MP4GetThumbnail(mp4Handle);
            byte[] sps=libCamo.MP4GetSPS(mp4Handle);
            byte[] pps=libCamo.MP4GetPPS(mp4Handle);
            int wdith = libCamo.MP4GetWidth(mp4Handle);
            int height= libCamo.MP4GetHeight(mp4Handle);
            int durationTime = libCamo.MP4GetDuration(mp4Handle);
            byte[] gpsData = libCamo.MP4GetGPS(mp4Handle);
            // All values are read before FreeMP4Info, and the handle is not used afterwards.
            libCamo.FreeMP4Info(mp4Handle);
            mutex.unlock();

            // Without thumbnail, SPS and PPS bytes, neither duration nor speed is stored and state
            // stays SUCCESS.
            if (thumb != null && sps != null && pps != null) {
                if (gpsData != null) {
                    LibGData libGData = new LibGData();
                    long gpsHandle = libGData.LoadGPSDataInstance(gpsData, gpsData.length);
                    // Only a positive GPS handle is read and then deleted. The float maximum is
                    // kept on the entity but cast to int for the database, so 37.8 is stored as
                    // 37.
                    if (gpsHandle > 0) {
                        float speedMax = libGData.GetSpeedMax(gpsHandle);
                        entity.setSpeedMax(speedMax);
                        Utils.insertSpeedMax(databaseHelper, entity, (int)speedMax);
                        libGData.DeleteGPSDataInstance(gpsHandle);
                    }
                }
                Utils.insertVideoDuration(databaseHelper, "camera_video", entity, durationTime);
                state = CameraConnection.SUCCESS_VIDEO_TIME;
                saveVideoThumb(thumb, sps, pps, wdith, height);
            }
        }

        return success;
    }

    private void saveVideoThumb(byte[] thumbBitmap, byte[] sps, byte[] pps, int width, int height) {
        VideoThumb videoThumb = new VideoThumb();
        // byteToBMP writes the frame bytes to a temporary file named after the thumbnail path plus
        // ".mp4", which is deleted at the end whatever the outcome.
        String strPath = entity.getCameraThumbFile() + ".mp4";
        videoThumb.byteToBMP(thumbBitmap, sps, pps, width, height, strPath);
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(strPath);
            Bitmap bitMap = media.getFrameAtTime();
            // If the retriever yields no frame, FFmpegKit writes a frame straight to the thumbnail
            // path and that file is decoded instead.
            if (bitMap == null) {
                FFmpegKit.getThumbnail(strPath, entity.getCameraThumbFile(), 1);
                bitMap = BitmapFactory.decodeFile(entity.getCameraThumbFile());
            }
            if(bitMap != null) {
                // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the source bitmap. The
                // square Constants.saveWidth crop is rounded and then written over the thumbnail
                // file as a quality-100 JPEG.
                Bitmap bitmap = Utils.toRoundBitmap(ThumbnailUtils.extractThumbnail(bitMap, Constants.saveWidth, Constants.saveWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
                File file = new File(entity.getCameraThumbFile());
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 16384)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                    state = CameraConnection.SUCCESS_THUMB;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The rounded bitmap is recycled whether or not the write succeeded.
                    bitmap.recycle();
                }
            }
        } catch(IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch(RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                media.release();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
        }
        File file = new File(entity.getCameraThumbFile() + ".mp4");
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        }
    }
}
