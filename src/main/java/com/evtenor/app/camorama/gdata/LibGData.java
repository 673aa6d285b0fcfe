/*
 * Exposes native routines from the gdata library for loading GPS and G-sensor data and producing
 * track points, and turns one three-axis sensor sample into a planar g-force value and a dot
 * position in Java. worldCoordinateTransform first remaps the raw ka axes according to the lens
 * and button installation directions and writes the result into finalGX, finalGY and finalGZ.
 * GetGForceValue and GetGForcePostion read those fields right after that call. The directions are
 * plain fields set through the two setters, so they must be set before samples are read, and they
 * apply to every later sample.
 */
package com.evtenor.app.camorama.gdata;

import android.graphics.Point;
import android.graphics.Rect;

public class LibGData {
    public native long LoadGPSDataInstance(byte[] data,long size);
    public native boolean LoadGPSData(byte[] data,long handle);
    public native boolean LoadGSensorData(byte[] data,long handle);
    public native GPSData GetGPSData(long handle);
    public native GSensorData GetGSensorData(long handle);
    public native void DeleteGPSDataInstance(long handle);

    //file
    public native boolean LoadGPSDataFromFile(String file);
    public native boolean LoadGSensorDataFromFile(String file);

    public native float GetSpeedMax(long handle);
    public native TrackData[] GetTrackData(int width,int height);
    public native TrackData GetTrackPos(double xx,double yy);

    static{
        // Runs once when the class is initialized, so the native methods are callable only after
        // this load succeeds; if the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("gdata");
    }
    /**
     * Divisor for raw axis readings: a planar reading of exactly this size gives a g-force value
     * of 1.0 and, in GetGForcePostion, lands on the edge of the square.
     */
    private static float ACC_G = 16384.f;
    // lens installation position
    private static final int LENS_INSTALLATION_DOWN = 0;
    private static final int LENS_INSTALLATION_UP = 1;
    private static final int LENS_INSTALLATION_FORWARD = 2;
    private static final int LENS_INSTALLATION_BACKWARD = 3;

    /**
     * Button values run from 0 to 5 and lens values from 0 to 3; the setters do not check the
     * range, and a value that matches no case falls to the default branch of its switch in
     * worldCoordinateTransform.
     */
    private static final int BUTTON_INSTALLATION_FORWARD = 0;
    private static final int BUTTON_INSTALLATION_BACKWARD = 1;
    private static final int BUTTON_INSTALLATION_LEFT = 2;
    private static final int BUTTON_INSTALLATION_RIGHT = 3;
    private static final int BUTTON_INSTALLATION_UP = 4;
    private static final int BUTTON_INSTALLATION_DOWN = 5;

    private static LibGData libGData = null;

    /**
     * Creates the instance on the first call and returns the same object afterwards, so directions
     * set through it are seen by every caller of getInstance.
     */
    public static LibGData getInstance(){
        if(libGData==null){
            libGData =  new LibGData();
        }
        return libGData;
    }

    /**
     * The defaults are lens down (0) and button backward (1), which take the default branch of the
     * lens-down switch.
     */
    private int lensInstallationDir = 0;
    private int buttonInstallationDir = 1;

    /**
     * Output of worldCoordinateTransform, overwritten on every call, so these fields hold only the
     * last sample.
     */
    private float finalGX = 0.f;
    private float finalGY = 0.f;
    private float finalGZ = 0.f;

    public void SetLensInstallationDir(int direction) {
        lensInstallationDir = direction;
    }

    public void SetButtonInstallationDir(int direction) {
        buttonInstallationDir = direction;
    }

    /**
     * Returns the planar magnitude of the remapped sample divided by ACC_G, ignoring finalGZ; a
     * null sample gives 0. With default directions and ka = (3000, 4000, 9000): finalGX = 4000,
     * finalGY = 3000, sqrt(4000² + 3000²) = 5000, and 5000 / 16384 ≈ 0.305.
     */
    public float GetGForceValue(GSensorData pSensorData) {
        float value = 0.f;
        float fX = 0.f;
        float fY = 0.f;
        if( pSensorData != null ) {
            worldCoordinateTransform(pSensorData.ka[0], pSensorData.ka[1], pSensorData.ka[2]);
            fX = finalGX;
            fY = finalGY;
            value = (float) Math.sqrt(fX * fX + fY * fY);
            value /= ACC_G;
        }

        return value;
    }

    /**
     * Maps the remapped X and Y onto a square of side rc.height(), with zero force at its centre.
     * rc.left and rc.top are not added, so the point is relative to the square's corner. Both
     * arguments are dereferenced directly and must be non-null.
     */
    public Point GetGForcePostion(GSensorData pSensorData , Rect rc) {
        Point point = new Point();
        int iRaius = rc.height();

        worldCoordinateTransform(pSensorData.ka[0], pSensorData.ka[1], pSensorData.ka[2]);
        // Adding ACC_G shifts the range -ACC_G..ACC_G to 0..2*ACC_G; Y is subtracted instead, so a
        // positive finalGY moves the point up on screen, where y grows downward.
        float fX = ACC_G + finalGX;
        float fY = ACC_G - finalGY;
        // With height 200, ratio = 200 / 32768. finalGX = 0 and finalGY = 8192 give fX = 16384, so
        // x = 100, and fY = 8192, so y = 50: centred horizontally and a quarter of the way down.
        float ratio = iRaius / (2 * ACC_G);
        point.x = (int) (fX * ratio );
        point.y = (int) (fY * ratio );

        return point;
    }

    /**
     * Each case only swaps axes and flips signs, so the magnitude is kept. For example, lens up
     * with button left copies (a0, a1, a2) straight through, while lens down with button forward
     * gives (-a1, -a0, a2).
     */
    private void worldCoordinateTransform(float accelScale0, float accelScale1, float accelScale2)
    {
        switch (lensInstallationDir)
        {
            case LENS_INSTALLATION_DOWN:
            // default shares the lens-down branch, so any lens value outside 0 to 3 is treated as
            // lens down.
            default:
                switch (buttonInstallationDir)
                {
                    case BUTTON_INSTALLATION_LEFT:
                        finalGX = accelScale0;
                        finalGY = -accelScale1;
                        finalGZ = accelScale2;
                        break;
                    case BUTTON_INSTALLATION_RIGHT:
                        finalGX = -accelScale0;
                        finalGY = accelScale1;
                        finalGZ = accelScale2;
                        break;
                    case BUTTON_INSTALLATION_FORWARD:
                        finalGX = -accelScale1;
                        finalGY = -accelScale0;
                        finalGZ = accelScale2;
                        break;
                    default:
                        finalGX = accelScale1;
                        finalGY = accelScale0;
                        finalGZ = accelScale2;
                        break;
                }
                break;
            case LENS_INSTALLATION_UP:
                switch (buttonInstallationDir)
                {
                    case BUTTON_INSTALLATION_LEFT:
                        finalGX = accelScale0;
                        finalGY = accelScale1;
                        finalGZ = accelScale2;
                        break;
                    case BUTTON_INSTALLATION_RIGHT:
                        finalGX = -accelScale0;
                        finalGY = -accelScale1;
                        finalGZ = accelScale2;
                        break;
                    case BUTTON_INSTALLATION_BACKWARD:
                        finalGX = -accelScale1;
                        finalGY = accelScale0;
                        finalGZ = accelScale2;
                        break;
                    default:
                        finalGX = accelScale1;
                        finalGY = -accelScale0;
                        finalGZ = accelScale2;
                        break;
                }
                break;
            // For lens forward or backward, the third raw axis becomes output Y, and one of the
            // first two becomes output Z.
            case LENS_INSTALLATION_FORWARD:
                switch (buttonInstallationDir)
                {
                    case BUTTON_INSTALLATION_LEFT:
                        finalGX = accelScale0;
                        finalGY = -accelScale2;
                        finalGZ = accelScale1;
                        break;
                    case BUTTON_INSTALLATION_RIGHT:
                        finalGX = -accelScale0;
                        finalGY = -accelScale2;
                        finalGZ = accelScale1;
                        break;
                    case BUTTON_INSTALLATION_UP:
                        finalGX = -accelScale1;
                        finalGY = -accelScale2;
                        finalGZ = accelScale0;
                        break;
                    case BUTTON_INSTALLATION_DOWN:
                        finalGX = accelScale1;
                        finalGY = -accelScale2;
                        finalGZ = accelScale0;
                        break;
                    default:
                        finalGX = -accelScale1;
                        finalGY = -accelScale2;
                        finalGZ = accelScale0;
                        break;
                }
                break;
            case LENS_INSTALLATION_BACKWARD:
                switch (buttonInstallationDir)
                {
                    case BUTTON_INSTALLATION_LEFT:
                        finalGX = accelScale0;
                        finalGY = accelScale2;
                        finalGZ = accelScale1;
                        break;
                    case BUTTON_INSTALLATION_RIGHT:
                        finalGX = -accelScale0;
                        finalGY = accelScale2;
                        finalGZ = accelScale1;
                        break;
                    case BUTTON_INSTALLATION_DOWN:
                        finalGX = accelScale1;
                        finalGY = accelScale2;
                        finalGZ = accelScale0;
                        break;
                    default:
                        finalGX = -accelScale1;
                        finalGY = accelScale2;
                        finalGZ = accelScale0;
                        break;
                }
                break;
        }
    }
}
