/*
 * Packs a single H.264 frame and its SPS and PPS into an MP4 file using MediaMuxer. Each method
 * builds a video/avc MediaFormat with the SPS in csd-0 and the PPS in csd-1, and adds it as the
 * only track. It then writes the same key-frame sample twice, at 0 and at 1,000,000 microseconds,
 * before stopping the muxer. byteToBMP first reshapes the inputs into new arrays, while
 * byteToBMP_Online passes them through with a caller-given offset. The muxer calls must run in the
 * order addTrack, start, writeSampleData, stop, release.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoThumb {

    /**
     * 将一帧H.264数据连同sps、pps写成一个视频文件
     *
     * @param byte_image 帧数据
     * @param sps        sps
     * @param pps        pps
     * @param frameWid   宽
     * @param frameHei   高
     * @param mude       存储文件全路径
     */
    public void byteToBMP(byte[] byte_image, byte[] sps, byte[] pps, int frameWid, int frameHei, String mude) {

        // Puts the frame behind four zero bytes, so a 100-byte frame becomes a 104-byte array with
        // the frame starting at index 4, which matches the offset set below.
        byte[] byte_temp = new byte[byte_image.length + 4];
        byte_temp[0] = (byte) 0;
        byte_temp[1] = (byte) 0;
        byte_temp[2] = (byte) 0;
        byte_temp[3] = (byte) 0;
        for (int i = 0; i < byte_image.length; i++) {
            byte_temp[i + 4] = byte_image[i];
        }

        // Builds the bytes 0,0,0,1 followed by sps from index 2 on, so a 10-byte sps yields 12
        // bytes with sps[2..9] at positions 4..11; pps gets the same shape below.
        byte[] byte_sps = new byte[sps.length + 2];
        byte_sps[0] = (byte) 0;
        byte_sps[1] = (byte) 0;
        byte_sps[2] = (byte) 0;
        byte_sps[3] = (byte) 1;
        for (int i = 2; i < sps.length; i++) {
            byte_sps[i + 2] = sps[i];
        }
        byte[] byte_pps = new byte[pps.length + 2];
        byte_pps[0] = (byte) 0;
        byte_pps[1] = (byte) 0;
        byte_pps[2] = (byte) 0;
        byte_pps[3] = (byte) 1;
        for (int i = 2; i < pps.length; i++) {
            byte_pps[i + 2] = pps[i];
        }
        final String mimeType = "video/avc";// H.264
        // 创建meida格式，并设置相应的参数
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, frameWid, frameHei);
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(byte_sps));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(byte_pps));
        try {
            MediaMuxer mMuxer = new MediaMuxer(mude, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The inner finally releases the muxer even when addTrack, start or writeSampleData
            // throws; only IOException, raised when the output path is opened, is caught at the
            // outer level.
            try {
            int mVideoTrackIndex = mMuxer.addTrack(mediaFormat);
            mMuxer.start();
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            // Offset 4 and size length minus 4 mark out exactly the original frame inside
            // byte_temp; for a 100-byte frame that is offset 4, size 100.
            videoInfo.offset = 4;
            videoInfo.size = byte_temp.length - 4;
            videoInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            videoInfo.presentationTimeUs = 0;
            ByteBuffer byteBuffer_0 = ByteBuffer.wrap(byte_temp);
            byteBuffer_0.position(0);
            byteBuffer_0.limit(videoInfo.size);
            mMuxer.writeSampleData(mVideoTrackIndex, byteBuffer_0, videoInfo);

            // Only the timestamp changes, so the second write stores the same frame again one
            // second later and gives the track a nonzero span.
            videoInfo.presentationTimeUs = 1000 * 1000;// 此处的含义为1秒

            mMuxer.writeSampleData(mVideoTrackIndex, byteBuffer_0, videoInfo);
            mMuxer.stop();
            } finally {
                mMuxer.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将一帧在线H.264数据连同sps、pps写成一个视频文件
     *
     * @param byte_image 帧数据
     * @param offset     帧数据在数组中的起始偏移
     * @param mude       存储文件路径（不含.mp4后缀）
     */
    public void byteToBMP_Online(byte[] byte_image, int offset, byte[] sps, byte[] pps, int frameWid,
                                 int frameHei, String mude) {
        final String mimeType = "video/avc";// H.264
        // 创建meida格式，并设置相应的参数
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, frameWid, frameHei);
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        try {
            // The path gets .mp4 appended here, whereas byteToBMP uses mude as given.
            MediaMuxer mMuxer = new MediaMuxer(mude + ".mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int mVideoTrackIndex = mMuxer.addTrack(mediaFormat);
            mMuxer.start();
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            // The sample runs from offset to the array's end; a 5000-byte array with offset 4
            // gives size 4996.
            videoInfo.offset = offset;
            videoInfo.size = byte_image.length - offset;
            videoInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            videoInfo.presentationTimeUs = 0;
            ByteBuffer byteBuffer_0 = ByteBuffer.wrap(byte_image);
            byteBuffer_0.position(0);
            byteBuffer_0.limit(videoInfo.size);
            mMuxer.writeSampleData(mVideoTrackIndex, byteBuffer_0, videoInfo);

            videoInfo.presentationTimeUs = 1000 * 1000;// 此处的含义为1秒

            mMuxer.writeSampleData(mVideoTrackIndex, byteBuffer_0, videoInfo);
            mMuxer.stop();
            mMuxer.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
