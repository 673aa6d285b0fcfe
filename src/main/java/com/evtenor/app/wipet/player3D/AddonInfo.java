/*
 * Public-field record that LibGL.SetAddonImages receives as an array.
 */
package com.evtenor.app.wipet.player3D;

public class AddonInfo {
    public int texid;
    public float phi0, theta0, thetaH;
    public float aspect;
}
