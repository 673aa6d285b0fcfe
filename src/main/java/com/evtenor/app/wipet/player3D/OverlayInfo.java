/*
 * Public-field record that LibGL.EnableOverlay receives as an array.
 */
package com.evtenor.app.wipet.player3D;

public class OverlayInfo {
    public int texID;
    public int x, y, w, h;

    public void OverlayInfo() {
        texID = 0;
        x = y = w = h = 0;
    }
}
