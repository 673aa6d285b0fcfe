/*
 * Static helpers that pass an FFmpeg command line, as a list or an array, to FFmpegKit.runCmd and
 * return its integer result.
 */
package com.evtenor.app.camorama.encoder;

import com.evtenor.app.camorama.ffmpegkit.FFmpegKit;

import java.util.ArrayList;

public class FFmpegCmd {

    public static int run(ArrayList<String> cmdList) {
        String[] cmd = new String[cmdList.size()];
        return FFmpegKit.runCmd(cmdList.size(), cmdList.toArray(cmd));
    }

    public static int run(String[] cmd) {
        return FFmpegKit.runCmd(cmd.length, cmd);
    }

}
