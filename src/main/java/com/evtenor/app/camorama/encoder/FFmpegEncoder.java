/*
 * Encodes rendered GL frames into a file through FFmpegKit's native encoder. Prepare stores the
 * frame size, allocates an RGBA buffer of width*height*4 bytes and opens the encoder for the
 * output path. Each drawFrame reads the current framebuffer into that buffer and hands the bytes,
 * with a timestamp, to encodeFrame. endEncode and release close the encoder down. drawFrame must
 * run where the GL context holding the rendered frame is current.
 */
package com.evtenor.app.camorama.encoder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.evtenor.app.camorama.ffmpegkit.FFmpegKit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FFmpegEncoder {
    private static final String TAG = "FFmpegEncoder";
    private static final boolean VERBOSE = false;
    private static final int MAGIC_TEXTURE_ID = 10;
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 20736000;
    private int mTextureID = 0;
    private Surface renderSurface = null;
    private int mWidth = 1920;
    private int mHeight = 1080;

    private int mBitRate = BIT_RATE;
    private String mOutputFile;

    private SurfaceTexture surfaceTexture;

    private Buffer renderBuffer;

    public int Prepare(String threadTag, String outputFile, int width, int height) throws IOException {
        mWidth = width;
        mHeight = height;
        mOutputFile = outputFile;
        // A heap buffer (allocate, not allocateDirect) so array() can hand its backing bytes to
        // the encoder; 1920x1080 needs 8,294,400 bytes.
        renderBuffer = ByteBuffer.allocate(width * height * 4);
        int ret = FFmpegKit.initEncoder(threadTag, outputFile, width, height);
        return ret;
    }

    public Surface getRenderSurface() {
        return renderSurface;
    }

    public int drawFrame(long time) {
        // Reads the whole mWidth x mHeight area from the bottom-left origin, so the framebuffer
        // must be at least the size given to Prepare.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, renderBuffer);
        int ret = FFmpegKit.encodeFrame(time, (byte[]) renderBuffer.array());
        return ret;
    }

    public void endEncode() {
        FFmpegKit.endEncode();
    }

    public void release() {
        FFmpegKit.releaseEncoder();
    }

    /**
     * Overwrites 1.png in the external storage root; the quality value 90 has no effect, because
     * PNG is lossless.
     */
    private void saveBitmap(final Bitmap bitmap) {
        String filePath = Environment.getExternalStorageDirectory().toString() + "/1.png";
        File file = new File(filePath);
        if (file.exists()) file.delete();
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Log.i("FFmpegEncoder", "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
