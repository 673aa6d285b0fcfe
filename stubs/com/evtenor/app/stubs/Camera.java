package com.evtenor.app.stubs;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the camera itself: the state a 360° camera keeps (name, password, versions, patch,
 * menu and image settings, recording, battery, card, USB disk, Bluetooth remote). ShadowXW (the
 * native library "camo") answers every call from this state; a run acts on the camera through
 * the public static methods here. All state is guarded by the class lock.
 */
public class Camera {

    /** The camera's own address on its Wi-Fi (the first of the addresses the app tries). */
    public static final String IP = "192.168.42.1";

    // ---- state (package-visible so ShadowXW and the other stand-in parts can read and extend it)
    static boolean inReach;
    static String name;
    static String password;
    static int hardVer;
    static int softVer;
    static String patch;
    static String usbDisk;
    static long usbDiskUsed;
    static boolean usbToPc;
    static boolean noReply;
    static long linkSpeed;
    static boolean charging;
    static int battery;
    static int gpsLevel;
    static String time;
    static boolean mute, vibrate, autoRec, loopRec, wifi5g, bth;
    static List<String> remotesNearby = new ArrayList<String>();
    static String remoteConnected;
    /** Files uploaded to the camera: name to bytes. */
    static Map<String, byte[]> uploaded = new LinkedHashMap<String, byte[]>();
    /** Menu items: id to {parent id, valid}; names are the ids' texts unless named in NAMES. */
    static Map<Integer, int[]> menu = new LinkedHashMap<Integer, int[]>();
    static Map<Integer, String> names = new LinkedHashMap<Integer, String>();
    /** Image settings, as the camera reports them. */
    static int metering, aeAuto, gain, shutter, evRatio, backlight;
    /** Recording: started at (SystemClock.uptimeMillis), or -1. */
    static long recordingSince;
    /** Burst: started at (SystemClock.uptimeMillis) or -1, the photo counter at its start. */
    static long burstSince;
    static int burstBase;
    static final int BURST_SHOTS = 10, BURST_MS = 500;

    // ---- the memory card (see cardHasRoom/photoTaken/videoRecorded/format below)
    static long cardSize;
    static long cardUsed;
    static int photos, videos;
    static final long PHOTO_BYTES = 3L << 20, VIDEO_BYTES_PER_S = 8L << 20;

    static {
        reset();
    }

    /** Back to a camera out of reach with its factory state (tests call this in @Before). */
    public static synchronized void reset() {
        inReach = false;
        name = "CAM360_1A2B";
        password = "12345678";
        hardVer = 3;
        softVer = 3;
        patch = "";
        usbDisk = null;
        usbDiskUsed = 0;
        usbToPc = false;
        noReply = false;
        linkSpeed = 4L << 20;
        charging = false;
        battery = 7;
        gpsLevel = 1;
        time = "";
        mute = false;
        vibrate = true;
        autoRec = false;
        loopRec = false;
        wifi5g = false;
        bth = false;
        remotesNearby.clear();
        remoteConnected = null;
        uploaded.clear();
        metering = 0;
        aeAuto = 1;
        gain = -1;
        shutter = 30;
        evRatio = 100;
        backlight = 0;
        recordingSince = -1;
        burstSince = -1;
        burstBase = 0;
        cardSize = 32L << 30;
        cardUsed = 0;
        photos = 0;
        videos = 0;
        buildMenu();
        ShadowXW.dropAll(false);
    }

    private static void item(int id, int parent, int valid, String name) {
        menu.put(id, new int[]{parent, valid});
        if (name != null)
            names.put(id, name);
    }

    /** The camera's menu: modes, their resolution groups, intervals, frame rates, white balance. */
    private static void buildMenu() {
        menu.clear();
        names.clear();
        int[] modes = {10, 20, 30, 40, 50, 60, 80};
        for (int m : modes)
            item(m, 0, m == 10 ? 1 : 0, null);
        for (int m : new int[]{10, 20, 30, 40, 50}) {
            int group = m * 10 + 10;
            item(group, m, 0, null);
            int[] res = {2880, 1920, 1440};
            for (int r = 0; r < res.length; r++)
                item(group * 10 + r + 1, group, r == 0 ? 1 : 0, String.valueOf(res[r]));
        }
        item(320, 30, 0, null);
        item(3210, 320, 1, "1s");
        item(3220, 320, 0, "2s");
        item(3230, 320, 0, "5s");
        item(420, 40, 0, null);
        item(4210, 420, 1, "1s");
        item(4220, 420, 0, "5s");
        item(520, 50, 0, null);
        item(5210, 520, 1, "60fps");
        item(5220, 520, 0, "120fps");
        item(610, 60, 1, null);
        item(620, 60, 0, null);
        item(630, 60, 0, null);
        item(640, 60, 0, null);
        item(660, 60, 0, null);
    }

    // ---- what the camera does on a command (called by ShadowXW under the class lock)

    static int mode() {
        for (Map.Entry<Integer, int[]> e : menu.entrySet())
            if (e.getValue()[0] == 0 && e.getValue()[1] == 1)
                return e.getKey();
        return 0;
    }

    /** Makes id the selected one among its siblings; false for an unknown id. */
    static boolean select(int id) {
        int[] it = menu.get(id);
        if (it == null)
            return false;
        for (int[] other : menu.values())
            if (other[0] == it[0])
                other[1] = 0;
        it[1] = 1;
        return true;
    }

    static String menuJson() {
        StringBuilder b = new StringBuilder("{\"menu\":[");
        boolean first = true;
        for (Map.Entry<Integer, int[]> e : menu.entrySet()) {
            if (!first)
                b.append(",\n");
            first = false;
            String n = names.containsKey(e.getKey()) ? names.get(e.getKey()) : String.valueOf(e.getKey());
            b.append("{\"id\":").append(e.getKey()).append(",\"parent_id\":").append(e.getValue()[0])
                    .append(",\"name\":\"").append(n).append("\",\"valid\":").append(e.getValue()[1]).append('}');
        }
        return b.append("]}\n").toString();
    }

    static String imageSetting() {
        return "ae_metering_mode=" + metering + "\nae_enable=" + aeAuto + "\nsensor_gain=" + gain
                + "dB\nsensor_shutter=1/" + shutter + "seconds\nae_target_ratio=" + evRatio
                + "\nbacklight_comp_enable=" + backlight + "\n";
    }

    static int recordingSeconds() {
        return recordingSince < 0 ? 0 : (int) ((SystemClock.uptimeMillis() - recordingSince) / 1000);
    }

    /** The shutter: a photo, a burst, or starts/stops a recording, as the mode says. */
    static void action() {
        burst();
        int mode = mode();
        if (recordingSince >= 0) {
            videoRecorded(Math.max(1, recordingSeconds()));
            recordingSince = -1;
        } else if (burstSince >= 0 || !cardHasRoom(PHOTO_BYTES)) {
            return;
        } else if (mode == 20) {
            photoTaken();
        } else if (mode == 30) {
            burstSince = SystemClock.uptimeMillis();
            burstBase = photos;
        } else {
            recordingSince = SystemClock.uptimeMillis();
        }
        ShadowXW.notifyAll("state changed");
    }

    /** A burst takes BURST_SHOTS photos, one each BURST_MS, while the card has room. */
    static void burst() {
        if (burstSince < 0)
            return;
        long due = Math.min(BURST_SHOTS, (SystemClock.uptimeMillis() - burstSince) / BURST_MS);
        while (photos - burstBase < due && cardHasRoom(PHOTO_BYTES))
            photoTaken();
        if (photos - burstBase < due || due == BURST_SHOTS)
            burstSince = -1;
    }

    /** The burst's shots taken and planned. */
    static String imageCounts() {
        burst();
        return burstSince < 0 ? "0/0" : (photos - burstBase) + "/" + BURST_SHOTS;
    }

    static String state() {
        burst();
        if (recordingSince >= 0)
            return mode() == 40 ? "8" : mode() == 50 ? "16" : "1";
        if (burstSince >= 0)
            return "4";
        return "0";
    }

    static String space() {
        return String.format(java.util.Locale.US, "%.1fG/%.1fG", cardUsed / 1073741824.0, cardSize / 1073741824.0);
    }

    /** Empties the USB disk; false when none is attached. */
    static boolean formatUsbDisk() {
        if (usbDisk == null)
            return false;
        usbDiskUsed = 0;
        return true;
    }

    // ---- the memory card: every change the camera makes to it goes through these (the card
    // part, CameraCard, hooks in here to keep real files)

    static boolean cardHasRoom(long bytes) {
        return cardUsed + bytes <= cardSize;
    }

    static void photoTaken() {
        cardUsed += PHOTO_BYTES;
        photos++;
    }

    static void videoRecorded(int seconds) {
        cardUsed += seconds * VIDEO_BYTES_PER_S;
        videos++;
    }

    /** Format: the card is emptied. */
    static void format() {
        cardUsed = 0;
        photos = 0;
        videos = 0;
    }

    // ---- what a run does to the camera

    /** Puts the camera in reach (switched on, its Wi-Fi joined) or takes it away (the link drops). */
    public static synchronized void inReach(boolean on) {
        inReach = on;
        if (!on)
            ShadowXW.dropAll(true);
    }

    public static synchronized boolean isInReach() {
        return inReach;
    }

    /** Hardware and software version (3/3 normally; 3/2 is a firmware older than the app's). */
    public static synchronized void versions(int hard, int soft) {
        hardVer = hard;
        softVer = soft;
    }

    public static synchronized int softVersion() {
        return softVer;
    }

    /** The patch version installed ("" = none). */
    public static synchronized void patch(String version) {
        patch = version;
    }

    public static synchronized String patch() {
        return patch;
    }

    /** A USB disk plugged into the camera (its device path, e.g. /dev/sda1), or null for none. */
    public static synchronized void usbDisk(String path, long usedBytes) {
        usbDisk = path;
        usbDiskUsed = usedBytes;
        ShadowXW.notifyAll("otg changed");
    }

    public static synchronized String usbDisk() {
        return usbDisk;
    }

    public static synchronized long usbDiskUsed() {
        return usbDiskUsed;
    }

    /** The camera plugged into a PC as a USB drive: it answers every command with error 254. */
    public static synchronized void usbToPc(boolean on) {
        usbToPc = on;
    }

    /** The camera takes commands but never answers them. */
    public static synchronized void noReply(boolean on) {
        noReply = on;
    }

    /** Bytes a second the Wi-Fi link carries to the camera (uploads). */
    public static synchronized void linkSpeed(long bytesPerSecond) {
        linkSpeed = bytesPerSecond;
    }

    static synchronized long linkSpeed() {
        return linkSpeed;
    }

    /** Charging or not, and the battery level 0..7 (0 = external power, 7 = full). */
    public static synchronized void power(boolean isCharging, int level) {
        charging = isCharging;
        battery = level;
        ShadowXW.notifyAll("battery changed");
    }

    /** Bytes free on the memory card (the used part grows to match). */
    public static synchronized void freeSpace(long bytes) {
        cardUsed = Math.max(0, cardSize - bytes);
    }

    public static synchronized long freeSpace() {
        return cardSize - cardUsed;
    }

    /** GPS signal: 1 none, 2 and more a fix. */
    public static synchronized void gpsLevel(int level) {
        gpsLevel = level;
        ShadowXW.notifyAll("gps changed");
    }

    /** Bluetooth remotes in range, as "AA:BB:CC:DD:EE:FF/Camorama_XXXX". */
    public static synchronized void remotesNearby(String... remotes) {
        remotesNearby.clear();
        for (String r : remotes)
            remotesNearby.add(r);
    }

    /** The camera's own mode button: selects a mode (10 video, 20 photo, 30 burst, 40 time-lapse, 50 high speed). */
    public static synchronized void mode(int id) {
        if (select(id))
            ShadowXW.notifyAll("mode changed");
    }

    /** The camera's own button: the shutter pressed on the body. */
    public static synchronized void pressButton() {
        action();
    }

    // ---- what a run reads back

    public static synchronized String name() {
        return name;
    }

    public static synchronized String password() {
        return password;
    }

    public static synchronized int currentMode() {
        return mode();
    }

    /** The selected item among the children of parent (0 for none). */
    public static synchronized int selected(int parent) {
        for (Map.Entry<Integer, int[]> e : menu.entrySet())
            if (e.getValue()[0] == parent && e.getValue()[1] == 1)
                return e.getKey();
        return 0;
    }

    /** Image settings: metering, ae auto, gain, shutter denominator, EV ratio, backlight. */
    public static synchronized int[] imageSettings() {
        return new int[]{metering, aeAuto, gain, shutter, evRatio, backlight};
    }

    public static synchronized boolean recording() {
        return recordingSince >= 0;
    }

    public static synchronized int photos() {
        burst();
        return photos;
    }

    public static synchronized int videos() {
        return videos;
    }

    /** Speaker muted, vibrate, auto-record, loop record, 5 GHz Wi-Fi, Bluetooth remote on. */
    public static synchronized boolean[] switches() {
        return new boolean[]{mute, vibrate, autoRec, loopRec, wifi5g, bth};
    }

    public static synchronized String remoteConnected() {
        return remoteConnected;
    }

    public static synchronized byte[] uploaded(String name) {
        return uploaded.get(name);
    }
}
