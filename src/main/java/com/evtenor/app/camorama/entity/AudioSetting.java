/*
 * Serializable description of one audio track: a file given by directory and name, a begin/end
 * range, a volume percentage and an original-sound flag stored as an int. Callers fill it through
 * setters, then isValid checks both the fields and the file on disk before the track is used.
 */
package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.general.Utils;

import java.io.File;
import java.io.Serializable;

public class AudioSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String audioresource;
    private String audioname;
    private String audiodir;
    private int begin;
    private int end;
    private boolean fromcamorama;
    private String videopath;
    /**
     * Percentage scaled by getVolumeFloat, so 100 gives 1.0 and 80 gives 0.8.
     */
    private int volume;
    /**
     * Only the value 1 counts as true in getOriginalBoolean; any other number reads as false.
     */
    private int original;

    public int getBegin() {
        return begin;
    }

    public int getBeginMS() {
        return begin * 1000;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Converts the nanosecond gap between the two timestamps to milliseconds, adds it to begin and
     * clamps the sum to maxEndTime. Example: begin 0, highTimeNs 1,000,000,000 and timeNs
     * 3,500,000,000 give 2500; with maxEndTime 2000 it returns 2000.
     */
    public int getEndEditTime(long highTimeNs, long timeNs, long maxEndTime) {
        long durationMs = (timeNs - highTimeNs) / 1000000;
        long newEnd = begin + durationMs;


        if (newEnd >= maxEndTime) {
            return (int) maxEndTime;
        }

        return (int) newEnd;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public boolean isFromcamorama() {
        return fromcamorama;
    }

    public void setFromcamorama(boolean fromcamorama) {
        this.fromcamorama = fromcamorama;
    }

    public String getVideopath() {
        return videopath;
    }

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }

    public String getAudioresource() {
        return audioresource;
    }

    public void setAudioresource(String audioresource) {
        this.audioresource = audioresource;
    }

    public String getAudioname() {
        return audioname;
    }

    public void setAudioname(String audioname) {
        this.audioname = audioname;
    }

    public String getAudiodir() {
        return audiodir;
    }

    public void setAudiodir(String audiodir) {
        this.audiodir = audiodir;
    }

    public int getVolume() {
        return volume;
    }

    public float getVolumeFloat() {
        return volume * 0.01f;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getOriginal() {
        return original;
    }

    public boolean getOriginalBoolean() {
        return original == 1;
    }

    public void setOriginal(int original) {
        this.original = original;
    }

    public String getPath() {
        return audiodir + "/" + audioname;
    }

    /**
     * Checks run from cheapest to costliest, so the file system is touched only after the names
     * and range pass; begin equal to end is accepted.
     */
    public boolean isValid() {
        if (Utils.isEmpty(audioname)) {
            return false;
        }

        if (Utils.isEmpty(audiodir)) {
            return false;
        }

        if (begin > end) {
            return false;
        }

        if (!Utils.isAudio(audioname)) {
            return false;
        }

        File file = new File(getPath());
        if (!file.exists()) {
            return false;
        }

        if (!file.isFile()) {
            return false;
        }

        return true;
    }

}
