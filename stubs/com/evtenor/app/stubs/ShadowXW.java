package com.evtenor.app.stubs;

import com.evtenor.app.wipet.jni.XW;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the camera: the native library "camo" behind com.evtenor.app.wipet.jni.XW. It
 * keeps the links (handles) the app opens to the camera and answers each call from the in-memory
 * camera in Camera: a command is sent on a handle (the boolean native), the camera acts on it,
 * and its reply waits for WaitCmd on that handle. Camera-side changes are queued as notifications
 * on every open handle. All state is guarded by the Camera class lock.
 */
@Implements(XW.class)
public class ShadowXW {

    /** One link to the camera: its address, whether it is up, the unread reply, the queued notices. */
    static final class Link {
        final String ip;
        boolean open = true;
        String reply;
        final ArrayDeque<String> notices = new ArrayDeque<String>();

        Link(String ip) {
            this.ip = ip;
        }
    }

    /** A camera answer computed from (and acting on) the camera's state. */
    interface Reply {
        String get();
    }

    static final Map<Long, Link> links = new HashMap<Long, Link>();
    /** Version-info, Bluetooth and upload handles. */
    static final Map<Long, int[]> versions = new HashMap<Long, int[]>();
    static final List<Long> bles = new ArrayList<Long>();
    static final Map<Long, Upload> uploads = new HashMap<Long, Upload>();
    private static long nextHandle = 0x1000;

    static long newHandle() {
        return ++nextHandle;
    }

    /** Skips System.loadLibrary("camo"): the library is not here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Drops every link (a reboot, Wi-Fi reset, shutdown or walking away); queues "connection break". */
    static void dropAll(boolean notice) {
        synchronized (Camera.class) {
            for (Link l : links.values()) {
                if (l.open && notice)
                    l.notices.add("connection break");
                l.open = false;
                l.reply = null;
            }
            if (!notice) {
                links.clear();
                versions.clear();
                bles.clear();
                for (Upload u : uploads.values())
                    u.cancelled = true;
                uploads.clear();
            }
        }
    }

    /** Queues a camera-side change on every open link. */
    static void notifyAll(String notice) {
        synchronized (Camera.class) {
            for (Link l : links.values())
                if (l.open)
                    l.notices.add(notice);
        }
    }

    static boolean reaches(String ip) {
        return Camera.inReach && Camera.IP.equals(ip);
    }

    static Link up(long h) {
        Link l = links.get(h);
        return l != null && l.open && reaches(l.ip) ? l : null;
    }

    /**
     * Sends a command on handle h: false when the link is down; otherwise the camera acts and its
     * answer replaces any unread one. In USB-to-PC mode the camera does nothing and answers "" (with
     * error code 254); when it answers nothing the reply is null.
     */
    static boolean cmd(long h, Reply action) {
        synchronized (Camera.class) {
            Link l = up(h);
            if (l == null)
                return false;
            if (Camera.usbToPc)
                l.reply = "";
            else if (Camera.noReply)
                l.reply = null;
            else
                l.reply = action.get();
            return true;
        }
    }

    // ---- 4.1 connection layer

    @Implementation
    public long CamoConnect(String ip) {
        synchronized (Camera.class) {
            if (!reaches(ip))
                return 0;
            long h = newHandle();
            links.put(h, new Link(ip));
            return h;
        }
    }

    @Implementation
    public boolean IsCamoConnected(long handle) {
        synchronized (Camera.class) {
            return up(handle) != null;
        }
    }

    @Implementation
    public boolean CamoRetry(long handle) {
        synchronized (Camera.class) {
            Link l = links.get(handle);
            if (l == null || !reaches(l.ip))
                return false;
            l.open = true;
            return true;
        }
    }

    @Implementation
    public void CamoFree(long handle) {
        synchronized (Camera.class) {
            links.remove(handle);
        }
    }

    @Implementation
    public int GetErrorcode(long handle) {
        synchronized (Camera.class) {
            return Camera.usbToPc ? 254 : 0;
        }
    }

    @Implementation
    public String WaitCmd(long handle) {
        synchronized (Camera.class) {
            Link l = links.get(handle);
            if (l == null)
                return null;
            String r = l.reply;
            l.reply = null;
            return r;
        }
    }

    @Implementation
    public String WaitNotify(long handle) {
        synchronized (Camera.class) {
            Link l = links.get(handle);
            return l == null ? null : l.notices.poll();
        }
    }

    // ---- 4.3 commands

    @Implementation
    public boolean GetDeviceName(long h) {
        return cmd(h, () -> Camera.name + "\n");
    }

    @Implementation
    public boolean SetDeviceName(long h, final String name) {
        return cmd(h, () -> {
            Camera.name = name;
            return "";
        });
    }

    @Implementation
    public boolean SetDevicePasswd(long h, final String pw) {
        return cmd(h, () -> {
            Camera.password = pw;
            return "";
        });
    }

    @Implementation
    public boolean SetDeviceTime(long h, final String time) {
        return cmd(h, () -> {
            Camera.time = time;
            return "";
        });
    }

    /** The camera's Wi-Fi restarts (new name, password or band): every link drops. */
    @Implementation
    public boolean WifiReset(long h) {
        return cmd(h, () -> {
            dropAll(true);
            return null;
        });
    }

    @Implementation
    public boolean SendReboot(long h) {
        return cmd(h, () -> {
            Camera.recordingSince = -1;
            dropAll(true);
            return null;
        });
    }

    @Implementation
    public boolean SendShutdown(long h) {
        return cmd(h, () -> {
            Camera.recordingSince = -1;
            Camera.inReach = false;
            dropAll(true);
            return null;
        });
    }

    @Implementation
    public boolean GetMenu(long h) {
        return cmd(h, Camera::menuJson);
    }

    @Implementation
    public boolean GetImageSetting(long h) {
        return cmd(h, Camera::imageSetting);
    }

    @Implementation
    public boolean ChangeImageSetting(long h, final int action, final int value) {
        return cmd(h, () -> {
            switch (action) {
                case XW.IQ_SETTING_AWB:
                    Camera.select(value);
                    break;
                case XW.IQ_SETTING_AE:
                    Camera.aeAuto = value;
                    break;
                case XW.IQ_SETTING_GAIN:
                    Camera.gain = value;
                    break;
                case XW.IQ_SETTING_SHUTTERTIMER:
                    Camera.shutter = value;
                    break;
                case XW.IQ_SETTING_EV:
                    Camera.evRatio = value;
                    break;
                case XW.IQ_SETTING_BACKLIGHTCOMPOSITION:
                    Camera.backlight = value;
                    break;
                case XW.IQ_SETTING_METERING:
                    Camera.metering = value;
                    break;
                default:
                    return null;
            }
            return "ok\n";
        });
    }

    @Implementation
    public boolean SetMode(long h, final int id) {
        return cmd(h, () -> {
            if (!Camera.select(id))
                return null;
            notifyAll("mode changed");
            return "ok\n";
        });
    }

    @Implementation
    public boolean Action(long h) {
        return cmd(h, () -> {
            Camera.action();
            return "ok\n";
        });
    }

    @Implementation
    public boolean GetState(long h) {
        return cmd(h, Camera::state);
    }

    @Implementation
    public boolean GetRecordingTime(long h) {
        return cmd(h, () -> String.valueOf(Camera.recordingSeconds()));
    }

    @Implementation
    public boolean GetImageCounts(long h) {
        return cmd(h, Camera::imageCounts);
    }

    @Implementation
    public boolean GetDeviceSpace(long h) {
        return cmd(h, Camera::space);
    }

    @Implementation
    public boolean IsCharging(long h) {
        return cmd(h, () -> Camera.charging ? "1" : "0");
    }

    @Implementation
    public boolean GetBattery(long h) {
        return cmd(h, () -> String.valueOf(Camera.battery));
    }

    @Implementation
    public boolean GetGPSLevel(long h) {
        return cmd(h, () -> String.valueOf(Camera.gpsLevel));
    }

    @Implementation
    public boolean QueryOTG(long h) {
        return cmd(h, () -> Camera.usbDisk == null ? "none\n" : Camera.usbDisk + "\n");
    }

    @Implementation
    public boolean Format(long h) {
        return cmd(h, () -> {
            Camera.format();
            return "ok\n";
        });
    }

    @Implementation
    public boolean FormatOTG(long h, final String path) {
        return cmd(h, () -> path.equals(Camera.usbDisk) && Camera.formatUsbDisk() ? "ok\n" : null);
    }

    @Implementation
    public boolean QueryMute(long h) {
        return cmd(h, () -> Camera.mute ? "/wipet/mute" : "/wipet/sound");
    }

    @Implementation
    public boolean EnableMute(long h, final boolean on) {
        return cmd(h, () -> {
            Camera.mute = on;
            return on ? "/wipet/mute" : "";
        });
    }

    @Implementation
    public boolean GetVibrate(long h) {
        return cmd(h, () -> Camera.vibrate ? "1" : "0");
    }

    @Implementation
    public boolean SetVibrate(long h, final boolean on) {
        return cmd(h, () -> {
            Camera.vibrate = on;
            return on ? "1" : "0";
        });
    }

    @Implementation
    public boolean GetAutoRec(long h) {
        return cmd(h, () -> Camera.autoRec ? "1" : "0");
    }

    @Implementation
    public boolean SetAutoRec(long h, final boolean on) {
        return cmd(h, () -> {
            Camera.autoRec = on;
            return on ? "1" : "0";
        });
    }

    @Implementation
    public boolean GetLoopRec(long h) {
        return cmd(h, () -> Camera.loopRec ? "1" : "0");
    }

    @Implementation
    public boolean SetLoopRec(long h, final boolean on) {
        return cmd(h, () -> {
            Camera.loopRec = on;
            return on ? "1" : "0";
        });
    }

    @Implementation
    public boolean GetWifi5G(long h) {
        return cmd(h, () -> Camera.wifi5g ? "5G" : "2.4G");
    }

    @Implementation
    public boolean SetWifi5G(long h, final boolean on) {
        return cmd(h, () -> {
            Camera.wifi5g = on;
            return on ? "5G" : "2.4G";
        });
    }

    @Implementation
    public boolean QueryBTH(long h) {
        return cmd(h, () -> Camera.bth ? "bth_on" : "bth_off");
    }

    @Implementation
    public boolean EnableBTH(long h, final boolean on) {
        return cmd(h, () -> {
            Camera.bth = on;
            if (!on) {
                Camera.remoteConnected = null;
                bles.clear();
            }
            return on ? "bth_on" : "bth_off";
        });
    }

    @Implementation
    public boolean QueryPatch(long h, final String ver) {
        return cmd(h, () -> Camera.patch.isEmpty() ? "no patch\n" : "patch " + Camera.patch + "\n");
    }

    /** Installs an uploaded "patch_<version>.zip"; it takes effect at the next reboot. */
    @Implementation
    public boolean InstallPatch(long h, final String file) {
        return cmd(h, () -> {
            byte[] zip = Camera.uploaded.get(file);
            if (zip == null || !file.startsWith("patch_") || !file.endsWith(".zip") || !isZip(zip))
                return null;
            Camera.patch = file.substring(6, file.length() - 4);
            return null;
        });
    }

    /** Flashes an uploaded firmware zip: the camera reboots on the software its hardware takes. */
    @Implementation
    public boolean StartUpgrade(long h, final String file) {
        return cmd(h, () -> {
            byte[] zip = Camera.uploaded.get(file);
            if (zip == null || !isZip(zip))
                return null;
            Camera.softVer = Camera.hardVer;
            dropAll(true);
            return null;
        });
    }

    static boolean isZip(byte[] b) {
        return b.length > 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
    }

    // ---- 4.4 versions

    @Implementation
    public long WipetGetInfo(String ip) {
        synchronized (Camera.class) {
            if (!reaches(ip))
                return 0;
            long h = newHandle();
            versions.put(h, new int[]{Camera.hardVer, Camera.softVer});
            return h;
        }
    }

    @Implementation
    public int WipetHardVer(long h) {
        synchronized (Camera.class) {
            int[] v = versions.get(h);
            return v == null ? 0 : v[0];
        }
    }

    @Implementation
    public int WipetSoftVer(long h) {
        synchronized (Camera.class) {
            int[] v = versions.get(h);
            return v == null ? 0 : v[1];
        }
    }

    @Implementation
    public void WipetVersionFree(long h) {
        synchronized (Camera.class) {
            versions.remove(h);
        }
    }

    // ---- 4.5 uploads to the camera

    /** A file on its way to the camera, sent in chunks by its own thread at the link's speed. */
    static final class Upload {
        final String ip;
        volatile boolean running, cancelled;
        volatile long sent, total;

        Upload(String ip) {
            this.ip = ip;
        }
    }

    @Implementation
    public long InitUpload(String ip) {
        synchronized (Camera.class) {
            if (!reaches(ip))
                return 0;
            long h = newHandle();
            uploads.put(h, new Upload(ip));
            return h;
        }
    }

    @Implementation
    public boolean StartUpload(long task, final String name, long offset, String localPath) {
        final Upload u;
        synchronized (Camera.class) {
            u = uploads.get(task);
            if (u == null || u.running || !reaches(u.ip))
                return false;
        }
        final byte[] data;
        try (InputStream in = new FileInputStream(new File(localPath))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                b.write(buf, 0, n);
            data = b.toByteArray();
        } catch (IOException e) {
            return false;
        }
        u.total = data.length;
        u.sent = 0;
        u.running = true;
        final long start = SystemClock.uptimeMillis();
        Thread t = new Thread(() -> {
            while (u.sent < data.length && !u.cancelled) {
                synchronized (Camera.class) {
                    if (!reaches(u.ip))
                        break;
                    if (Camera.freeSpace() < data.length)
                        break;
                    // the bytes the link has carried by now, on the app's clock
                    u.sent = Math.min(data.length, Camera.linkSpeed() * (SystemClock.uptimeMillis() - start) / 1000);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
            synchronized (Camera.class) {
                if (u.sent == data.length && !u.cancelled)
                    Camera.uploaded.put(name, data);
            }
            u.running = false;
        }, "camera-upload");
        t.setDaemon(true);
        t.start();
        return true;
    }

    @Implementation
    public boolean IsUploading(long task) {
        Upload u = uploads(task);
        return u != null && u.running;
    }

    @Implementation
    public long GetUploadSize(long task) {
        Upload u = uploads(task);
        return u == null ? 0 : u.sent;
    }

    @Implementation
    public long GetTotalSizeUpload(long task) {
        Upload u = uploads(task);
        return u == null ? 0 : u.total;
    }

    @Implementation
    public long UnInitUpload(long task) {
        synchronized (Camera.class) {
            Upload u = uploads.remove(task);
            if (u != null)
                u.cancelled = true;
            return 0;
        }
    }

    private static Upload uploads(long task) {
        synchronized (Camera.class) {
            return uploads.get(task);
        }
    }

    // ---- 4.6 Bluetooth remote

    @Implementation
    public long BLECreate(String ip) {
        synchronized (Camera.class) {
            if (!reaches(ip) || !Camera.bth)
                return 0;
            long h = newHandle();
            bles.add(h);
            return h;
        }
    }

    @Implementation
    public void BLEDestroy(long h) {
        synchronized (Camera.class) {
            bles.remove(h);
        }
    }

    private static boolean bleUp(long h) {
        return bles.contains(h) && Camera.bth && Camera.inReach;
    }

    @Implementation
    public String BLESearch(long h) {
        synchronized (Camera.class) {
            if (!bleUp(h))
                return null;
            StringBuilder b = new StringBuilder();
            int rssi = -50;
            // a connected remote no longer advertises itself
            for (String r : Camera.remotesNearby)
                if (!r.split("/")[1].equals(Camera.remoteConnected))
                    b.append(r).append('/').append(rssi -= 5).append('\n');
            return b.toString();
        }
    }

    @Implementation
    public boolean BLEConnect(long h, String addr) {
        synchronized (Camera.class) {
            if (!bleUp(h))
                return false;
            for (String r : Camera.remotesNearby) {
                String[] f = r.split("/");
                if (f[0].replace(":", "").equalsIgnoreCase(addr)) {
                    Camera.remoteConnected = f[1];
                    return true;
                }
            }
            return false;
        }
    }

    @Implementation
    public String BLEQueryConnection(long h) {
        synchronized (Camera.class) {
            if (!bleUp(h))
                return "";
            return Camera.remoteConnected == null ? "NG" : Camera.remoteConnected;
        }
    }

    @Implementation
    public void BLECloseConnection(long h) {
        synchronized (Camera.class) {
            if (bleUp(h))
                Camera.remoteConnected = null;
        }
    }
}
