package com.evtenor.app.camorama.ffmpegkit;

/**
 * Static JNI bridge to the ffmpegkit native library. The static block below runs on first use of
 * the class, so the libraries are loaded before any native method is called.
 */
public class FFmpegKit {
    /**
     * 获取视频缩略图
     * @param videoPath  视频路径
     * @param framePath  保存缩略图路径
     * @param time  截图时间
     */
    public native static int getThumbnail(String videoPath, String framePath, int time);

    /**
     * 初始化多个视频合并，参数是输出文件路径，合并文件路径。
     * @param outPath 输出文件路径
     * @param inFilesPath 待合并文件路径信息
     */
    public native static boolean initMerge(String outPath, String[] inFilesPath);

    /**
     * 执行视频合并
     */
    public native static boolean merge();

    /**
     * 停止视频合并
     */
    public native static boolean stopMerge();

    /**
     * 获取合并进度
     */
    public native static float getMergeProgress();



    /**
     * 初始化视频编码器,准备录制
     * @param outPath 输出视频路径
     * @param obsPath 输出数据保存路径
     * @param width 视频宽度
     * @param height 视频高度
     */
    public native static int initEncoder(String outPath, String obsPath, int width, int height);

    /**
     * 送yuv数据进去编码
     * @param time 时间
     * @param yuvData yuv数据
     */
    public native static int encodeFrame(long time, byte[] yuvData);

    /**
     * 结束并且清理录制
     */
    public native static void endEncode();

    public native static void releaseEncoder();

    static {
        // Keep this order: the FFmpeg libraries come first and ffmpegkit last, so each library's
        // dependencies are already loaded when it loads.
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("swresample");
        System.loadLibrary("avformat");
        System.loadLibrary("swscale");
        System.loadLibrary("avfilter");
        System.loadLibrary("ffmpegkit");
    }

    /**
     * 执行命令
     * @param workDir
     * @param cmd 命令参数
     */
    public native static int runCmd(int workDir, String[] cmd);

    /**
     * 获取命令进度
     */
    public native static int getCmdProgress();
}
