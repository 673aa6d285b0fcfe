/*
 * Holds one integer x/y track point; both start at zero.
 */
package com.evtenor.app.camorama.gdata;

public class TrackData {
    public int x,y;

    public TrackData(){
        x=0;
        y=0;
    }
}
