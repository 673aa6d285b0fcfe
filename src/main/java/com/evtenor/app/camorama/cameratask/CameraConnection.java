/*
 * Holds the process-wide short and long connection handles, the status codes that tasks report,
 * and the mutex that tasks lock around native calls. connectShort tries each address in
 * Constants.IPS until one answers a device-name request with non-blank text, then records that
 * address in Constants.IP. On later calls it reuses or retries the open handle. connectLong
 * connects to the IP recorded in Constants.IP, and releaseConnect frees both handles.
 */
package com.evtenor.app.camorama.cameratask;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.wipet.jni.XW;

public class CameraConnection {
    public static final String REBOOT = "201";
    public static Mutex mutex = new Mutex();
    public static final int SUCCESS = 200;
    public static final int UNCONNECT = 404;
    public static final int ERROR = 500;
    public static final int SUCCESS_THUMB = 501;
    public static final int SUCCESS_VIDEO_TIME = 502;
    public static final int TIME_OUT = 504;
    private static XW libCamo = XW.getInst();

    /**
     * Zero means no handle. Each path shown that frees a handle resets the field to zero while
     * still holding the mutex.
     */
    public static long shortConn;
    public static long longConn;

    public static boolean connectShort() {

        if (shortConn == 0) {
            for (int i = 0; i < Constants.IPS.length; i++) {

                mutex.lock();
                shortConn = libCamo.CamoConnect(Constants.IPS[i]);
                mutex.unlock();

                if (shortConn != 0) {
                    mutex.lock();
                    // The mutex stays held across GetDeviceName and WaitCmd so that no other
                    // locked call runs between the request and its reply. Each branch unlocks
                    // exactly once.
                    if (libCamo.GetDeviceName(shortConn)) {
                        String result = libCamo.WaitCmd(shortConn);
                        mutex.unlock();
                        // A reply that is empty after newlines are removed and it is trimmed
                        // counts as no answer.
                        if (result != null && result.replaceAll("\n", "").trim().length() > 0) {
                            Constants.IP = Constants.IPS[i];
                            return true;
                        }
                    } else {
                        mutex.unlock();
                    }
                    // A silent or blank device is freed before the next address is tried, so a
                    // failed pass leaves shortConn at zero and returns false.
                    mutex.lock();
                    libCamo.CamoFree(shortConn);
                    shortConn = 0;
                    mutex.unlock();
                }
            }
            return false;
        } else {
            mutex.lock();
            if (libCamo.IsCamoConnected(shortConn)) {
                mutex.unlock();
                return true;
            }
            mutex.unlock();

            // An existing handle that is no longer connected gets one CamoRetry. If that fails,
            // the handle is freed so the next call probes every address again.
            mutex.lock();
            if (libCamo.CamoRetry(shortConn)) {
                mutex.unlock();
                return true;
            } else {
                libCamo.CamoFree(shortConn);
                shortConn = 0;
                mutex.unlock();
                return false;
            }
        }
    }

    public static boolean connectLong() {
        if (longConn == 0) {

            mutex.lock();
            longConn = libCamo.CamoConnect(Constants.IP);
            if (longConn != 0) {
                mutex.unlock();
                return true;
            }
            mutex.unlock();
            return false;
        } else {
            mutex.lock();
            if (libCamo.IsCamoConnected(longConn)) {
                mutex.unlock();
                return true;
            }
            mutex.unlock();

            mutex.lock();
            if (libCamo.CamoRetry(longConn)) {
                mutex.unlock();
                return true;
            } else {
                libCamo.CamoFree(longConn);
                longConn = 0;
                mutex.unlock();
                return false;
            }
        }
    }

    public static void releaseConnect() {
        mutex.lock();
        if (shortConn != 0) {
            libCamo.CamoFree(shortConn);
            shortConn = 0;
        }
        if (longConn != 0) {
            libCamo.CamoFree(longConn);
            longConn = 0;
        }

        mutex.unlock();
    }
}
