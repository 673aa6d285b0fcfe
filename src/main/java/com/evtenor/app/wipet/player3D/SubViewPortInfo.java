/*
 * Plain holder for one sub viewport's placement, camera, projection and color settings, passed to
 * LibGL's picture-in-picture calls. It has a defaulting constructor, a copy constructor and a
 * logging helper.
 */
package com.evtenor.app.wipet.player3D;

import com.evtenor.app.camorama.general.Mylog;
import com.evtenor.app.camorama.renderview.USModel;

public class SubViewPortInfo {
    public boolean bSet;
    public boolean bLocalSave;

    public float fLeft;
    public float fTop;
    public float fWidth;
    public float fHeight;

    public int x;
    public int y;
    public int w;
    public int h;

    public float dx;
    public float dy;
    public float dz;

    public boolean bPIP;
    public int mode;
    public int direction;
    public float ext;
    public float fovy;

    public float Zn, Zf;
    public float[] MatWorld;
    public float[] MatView;

    /**
     * The default constructor leaves state null rather than allocating this many bytes.
     */
    public static final int ModelStateBufLength = 70;
    public byte []state;

    public float hue;
    public float brightness;
    public float saturation;
    public float contrast;
    public float sharpen;
    public float beautify;

    public SubViewPortInfo() {
        bSet = false;
        bLocalSave = false;
        // Each matrix gets 16 floats, enough for a 4x4 matrix.
        MatWorld = new float[16];
        MatView = new float[16];

        // Color settings start at 0.5, except beautify, which starts at 0.
        hue = 0.5f;
        brightness = 0.5f;
        saturation = 0.5f;
        contrast = 0.5f;
        sharpen = 0.5f;
        beautify = 0;

        bPIP = false;
        mode = USModel.MODEL[0];
        direction = 0;
        ext = 180;
        fovy = 65;

        Zn = 0.0001f;
        Zf = 200;
    }

    /**
     * Copies field by field but shares MatWorld, MatView and state with src instead of cloning
     * them, so writing into one object's arrays changes the other's. bSet and bLocalSave are not
     * copied and start false.
     */
    public SubViewPortInfo(SubViewPortInfo src) {
        fLeft = src.fLeft;
        fTop = src.fTop;
        fWidth = src.fWidth;
        fHeight = src.fHeight;

        x = src.x;
        y = src.y;
        w = src.w;
        h = src.h;

        bPIP = src.bPIP;
        mode = src.mode;
        direction = src.direction;
        ext = src.ext;
        dx = src.dx;
        dy = src.dy;
        dz = src.dz;
        fovy = src.fovy;

        Zn = src.Zn;
        Zf = src.Zf;
        MatWorld = src.MatWorld;
        MatView = src.MatView;

        state = src.state;

        hue = src.hue;
        brightness = src.brightness;
        saturation = src.saturation;
        contrast = src.contrast;
        sharpen = src.sharpen;
        beautify = src.beautify;
    }
    public void showLog() {
        Mylog.e("SubViewPortInfo " + "x:" + x + " y:" + y + "  w:" + w + "  h:" + h
                + "  bPIP:" + bPIP +  "  mode:"+mode +  "  fovy:"+ fovy
                + "  Zn:" + Zn +  "  Zf:"+ Zf +  "  MatWorld:"+ MatWorld
                + "  MatView:" + MatView +  "  state:"+ state
        );

    }
}
