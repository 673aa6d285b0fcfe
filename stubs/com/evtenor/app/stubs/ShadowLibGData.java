package com.evtenor.app.stubs;

import com.evtenor.app.camorama.gdata.GPSData;
import com.evtenor.app.camorama.gdata.GSensorData;
import com.evtenor.app.camorama.gdata.LibGData;
import com.evtenor.app.camorama.gdata.TrackData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for the GPS / G-sensor decoder, the native library "gdata" behind
 * com.evtenor.app.camorama.gdata.LibGData. It decodes the bytes the camera stand-in (CameraCard) writes
 * into its videos: GPS text "CGPS1" then "<ms> <lat> <lon> <km/h> <elevation m> <UTC seconds>" a line,
 * G-sensor text "CGYR1" then "<ms> <x> <y> <z>" a line (16384 = 1 g); in a file they are the payloads of
 * the top-level MP4 boxes "cgps" and "cgyr". Each LibGData object holds what was loaded into it (the
 * track calls answer from it); LoadGPSDataInstance gives a handle on data of its own.
 */
@Implements(LibGData.class)
public class ShadowLibGData {

    private static final Map<Long, List<double[]>> instances = new HashMap<>();
    private static long nextHandle = 1;

    /** GPS points {ms, lat, lon, km/h, elevation, UTC seconds}; G-sensor samples {ms, x, y, z}. */
    private List<double[]> gps = new ArrayList<>();
    private List<double[]> gSensor = new ArrayList<>();

    /** Skips System.loadLibrary("gdata"): the library is not here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public long LoadGPSDataInstance(byte[] data, long size) {
        List<double[]> points = decode(data, "CGPS1", 6);
        if (points.isEmpty()) {
            return 0;
        }
        synchronized (instances) {
            instances.put(nextHandle, points);
            return nextHandle++;
        }
    }

    @Implementation
    public void DeleteGPSDataInstance(long handle) {
        synchronized (instances) {
            instances.remove(handle);
        }
    }

    /** The highest speed (km/h) of the data behind the handle. */
    @Implementation
    public float GetSpeedMax(long handle) {
        List<double[]> points;
        synchronized (instances) {
            points = instances.get(handle);
        }
        float max = 0;
        if (points != null) {
            for (double[] p : points) {
                max = Math.max(max, (float) p[3]);
            }
        }
        return max;
    }

    @Implementation
    public boolean LoadGPSData(byte[] data, long size) {
        gps = decode(data, "CGPS1", 6);
        return !gps.isEmpty();
    }

    @Implementation
    public boolean LoadGSensorData(byte[] data, long size) {
        gSensor = decode(data, "CGYR1", 4);
        return !gSensor.isEmpty();
    }

    @Implementation
    public boolean LoadGPSDataFromFile(String file) {
        byte[] data = fileBox(file, "cgps");
        return data != null && LoadGPSData(data, data.length);
    }

    @Implementation
    public boolean LoadGSensorDataFromFile(String file) {
        byte[] data = fileBox(file, "cgyr");
        return data != null && LoadGSensorData(data, data.length);
    }

    /** The GPS point in force at that time of the video (ms), or null when none was loaded. */
    @Implementation
    public GPSData GetGPSData(long ms) {
        double[] p = at(gps, ms);
        if (p == null) {
            return null;
        }
        GPSData d = make(GPSData.class);
        d.latitude = p[1];
        d.longitude = p[2];
        d.speed = p[3];
        d.elevation = p[4];
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((long) p[5] * 1000);
        d.timeUTCYear = utc.get(Calendar.YEAR);
        d.timeUTCMonth = utc.get(Calendar.MONTH) + 1;
        d.timeUTCDay = utc.get(Calendar.DAY_OF_MONTH);
        d.timeUTCHour = utc.get(Calendar.HOUR_OF_DAY);
        d.timeUTCMinute = utc.get(Calendar.MINUTE);
        d.timeUTCSecond = utc.get(Calendar.SECOND);
        return d;
    }

    @Implementation
    public GSensorData GetGSensorData(long ms) {
        double[] s = at(gSensor, ms);
        if (s == null) {
            return null;
        }
        GSensorData d = make(GSensorData.class);
        for (int i = 0; i < 3; i++) {
            d.a[i] = (short) s[i + 1];
            d.ka[i] = (float) s[i + 1];
        }
        return d;
    }

    /** The loaded track fitted into width × height (north up, aspect kept). */
    @Implementation
    public TrackData[] GetTrackData(int width, int height) {
        TrackData[] track = new TrackData[gps.size()];
        for (int i = 0; i < track.length; i++) {
            track[i] = place(gps.get(i)[1], gps.get(i)[2], width, height);
        }
        lastWidth = width;
        lastHeight = height;
        return track;
    }

    /** Where a position falls on the track last fitted by GetTrackData. */
    @Implementation
    public TrackData GetTrackPos(double lat, double lon) {
        return place(lat, lon, lastWidth, lastHeight);
    }

    private int lastWidth, lastHeight;

    private TrackData place(double lat, double lon, int width, int height) {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (double[] p : gps) {
            minLat = Math.min(minLat, p[1]);
            maxLat = Math.max(maxLat, p[1]);
            minLon = Math.min(minLon, p[2]);
            maxLon = Math.max(maxLon, p[2]);
        }
        // a degree of longitude is shorter than one of latitude by cos(latitude)
        double k = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double scale = Math.min(width / Math.max((maxLon - minLon) * k, 1e-9), height / Math.max(maxLat - minLat, 1e-9));
        TrackData t = new TrackData();
        t.x = (int) Math.round((width - (maxLon - minLon) * k * scale) / 2 + (lon - minLon) * k * scale);
        t.y = (int) Math.round((height - (maxLat - minLat) * scale) / 2 + (maxLat - lat) * scale);
        return t;
    }

    private static double[] at(List<double[]> list, long ms) {
        double[] found = list.isEmpty() ? null : list.get(0);
        for (double[] p : list) {
            if (p[0] <= ms) {
                found = p;
            }
        }
        return found;
    }

    private static List<double[]> decode(byte[] data, String magic, int fields) {
        List<double[]> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        String[] lines = new String(data).split("\n");
        if (!magic.equals(lines[0])) {
            return list;
        }
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].trim().split(" ");
            if (f.length == fields) {
                double[] v = new double[fields];
                for (int j = 0; j < fields; j++) {
                    v[j] = Double.parseDouble(f[j]);
                }
                list.add(v);
            }
        }
        return list;
    }

    private static byte[] fileBox(String file, String type) {
        try {
            return topBox(Files.readAllBytes(Paths.get(file)), type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The payload of the first top-level box of that type in an MP4's bytes, or null. */
    static byte[] topBox(byte[] b, String type) {
        for (int p = 0; p + 8 <= b.length; ) {
            long size = CameraCard.getInt(b, p);
            if (size < 8 || p + size > b.length) {
                return null;
            }
            if (type.equals(new String(b, p + 4, 4))) {
                byte[] payload = new byte[(int) size - 8];
                System.arraycopy(b, p + 8, payload, 0, payload.length);
                return payload;
            }
            p += size;
        }
        return null;
    }

    private static <T> T make(Class<T> cls) {
        try {
            Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
