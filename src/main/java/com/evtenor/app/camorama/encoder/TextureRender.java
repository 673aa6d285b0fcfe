/*
 * Converts decoded YUV frames to RGB on the GPU. init builds the shader program, three plane
 * textures with packed staging buffers, and an RGBA texture attached to a framebuffer. draw
 * repacks each plane of an Image, uploads it, and renders a quad covering the whole target into
 * that framebuffer, where getFboTexId picks the result up. release frees the GL objects. init must
 * run once with the frame size before any draw, all calls need the same GL context current, and
 * the chroma planes are taken at half size, rounded up.
 */
package com.evtenor.app.camorama.encoder;

import android.media.Image;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * For decoders that cannot write to a Surface: uploads the Y, U and V planes of a decoded
 * YUV 4:2:0 Image as three luminance textures and draws them, converted to RGB, into a texture
 * behind a framebuffer. Rows keep their order, so texture row 0 is the top of the picture, as it
 * is in the SurfaceTexture once EncoderGLRenderer has flipped its matrix. Needs the encoder's GL
 * context current.
 */
public class TextureRender {

    /**
     * Positions pass through unchanged: the quad is already given in clip space, so no matrix is
     * applied.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    // BT.601, video range.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTex;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform sampler2D vTex;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(yTex, vTexCoord).r - 0.0625);\n" +
            "    float u = texture2D(uTex, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(vTex, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    // x, y, s, t for a strip covering the target.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * The frame size given to init sets the plane sizes, the staging buffer sizes, the framebuffer
     * texture size and the viewport.
     */
    private int mWidth;
    private int mHeight;
    private int mProgram = 0;
    /**
     * Y, U and V in that order; draw binds plane i to texture unit i, which is what the sampler
     * uniforms 0, 1 and 2 expect.
     */
    private int[] mPlaneTex = new int[3];
    private int[] mFboTex = new int[1];
    private int[] mFbo = new int[1];
    private FloatBuffer mQuad;
    /**
     * One packed buffer per plane, sized planeWidth * planeHeight bytes in init; direct, so
     * glTexImage2D can read from it.
     */
    private ByteBuffer[] mPlanes = new ByteBuffer[3];
    /**
     * Scratch row shared by all planes and frames; it only grows, to the largest row stride seen.
     */
    private byte[] mRow;

    public void init(int w, int h) {
        mWidth = w;
        mHeight = h;
        mProgram = createProgram();
        // 4 bytes per float; glVertexAttribPointer needs a direct buffer in native byte order.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound before GL reads the buffer.
        mQuad.put(QUAD).position(0);

        GLES20.glGenTextures(3, mPlaneTex, 0);
        for (int i = 0; i < 3; i++) {
            setupTexture(mPlaneTex[i]);
            // For 3840x2160 the Y buffer takes 8,294,400 bytes and each chroma buffer 1920 * 1080
            // = 2,073,600.
            mPlanes[i] = ByteBuffer.allocateDirect(planeWidth(i) * planeHeight(i));
        }

        GLES20.glGenTextures(1, mFboTex, 0);
        setupTexture(mFboTex[0]);
        // Null data only allocates the storage; each draw fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, mFbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFboTex[0], 0);
        // The status is read while the framebuffer is still bound, and the default framebuffer is
        // restored before any throw.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("framebuffer incomplete: " + status);
        }
    }

    private int planeWidth(int plane) {
        // Rounding up keeps a chroma sample for an odd last column: width 1921 gives 961.
        return plane == 0 ? mWidth : (mWidth + 1) / 2;
    }

    private int planeHeight(int plane) {
        return plane == 0 ? mHeight : (mHeight + 1) / 2;
    }

    /**
     * Linear filtering blends the half-size chroma planes when they are sampled at luma
     * resolution; GLES 2.0 also needs clamp to edge on textures that are not a power of two.
     */
    private void setupTexture(int tex) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Planes may be padded (row stride) or interleaved (pixel stride 2 for NV12/NV21), so each is
     * copied to a packed buffer first; the Image is not read after this returns.
     */
    public void draw(Image image) {
        Image.Plane[] planes = image.getPlanes();
        // Packed rows are w bytes long, not a multiple of 4; with the default alignment of 4, a
        // width of 961 would be read with skewed rows.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            int w = planeWidth(i);
            int h = planeHeight(i);
            ByteBuffer src = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            if (mRow == null || mRow.length < rowStride) {
                mRow = new byte[rowStride];
            }
            ByteBuffer dst = mPlanes[i];
            // Resets the position to 0 and the limit to the capacity, so the buffer can be filled
            // again.
            dst.clear();
            for (int y = 0; y < h; y++) {
                // Each row starts at a multiple of the row stride within the plane buffer,
                // whatever padding lies between rows.
                src.position(y * rowStride);
                // The last row may stop at its last pixel.
                src.get(mRow, 0, Math.min(rowStride, src.remaining()));
                // With pixel stride 1 the first w bytes of the row are the pixels; otherwise every
                // pixelStride-th byte is taken, for example bytes 0, 2, 4 and so on for a chroma
                // plane with stride 2.
                if (pixelStride == 1) {
                    dst.put(mRow, 0, w);
                } else {
                    for (int x = 0; x < w; x++) {
                        dst.put(mRow[x * pixelStride]);
                    }
                }
            }
            // Sets the limit to the bytes written and the position to 0, the range glTexImage2D
            // reads.
            dst.flip();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPlaneTex[i]);
            // Luminance puts each byte in the r channel, where the fragment shader reads it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, dst);
        }

        // The viewport must match the framebuffer texture, which init created at mWidth x mHeight.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        // Sampler units 0, 1 and 2 match the glActiveTexture order used in the upload loop.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "yTex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "vTex"), 2);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mQuad.position(0);
        // Each vertex takes 16 bytes (4 floats): positions read x,y at float 0, and texture
        // coordinates read s,t from float 2 on.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices in a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glUseProgram(0);
        // The default framebuffer and texture unit 0 are restored, so drawing done afterwards is
        // not sent to this framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Holds the RGB result of the last draw until release.
     */
    public int getFboTexId() {
        return mFboTex[0];
    }

    /**
     * Names are zeroed after deletion; GL ignores the name 0, so a second release deletes nothing
     * more.
     */
    public void release() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        GLES20.glDeleteTextures(3, mPlaneTex, 0);
        GLES20.glDeleteTextures(1, mFboTex, 0);
        GLES20.glDeleteFramebuffers(1, mFbo, 0);
        mPlaneTex = new int[3];
        mFboTex[0] = 0;
        mFbo[0] = 0;
    }

    private int createProgram() {
        int program = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Attached shaders stay alive with the program, so they can be flagged for deletion right
        // after linking.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // The program is deleted before throwing, and the link log is kept in the message.
        if (linked[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }
        return program;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed shader is deleted, and its type and compile log go into the exception.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }
}
