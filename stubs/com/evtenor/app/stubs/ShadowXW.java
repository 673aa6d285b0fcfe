package com.evtenor.app.stubs;

import com.evtenor.app.wipet.jni.XW;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the camera: the native library "camo" behind com.evtenor.app.wipet.jni.XW.
 * This first part is a phone with no camera in reach: no address answers, so there is no link.
 */
@Implements(XW.class)
public class ShadowXW {

    /** Skips System.loadLibrary("camo"): the library is not here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** No camera answers at any address. */
    @Implementation
    public long CamoConnect(String ip) {
        return 0;
    }

    @Implementation
    public boolean IsCamoConnected(long handle) {
        return false;
    }

    @Implementation
    public boolean CamoRetry(long handle) {
        return false;
    }

    @Implementation
    public void CamoFree(long handle) {
    }
}
