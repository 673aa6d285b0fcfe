/*
 * Holds global static state for the playback layout template: which template is active, which
 * sub-viewport is selected, the last touch point, the output size and the orientation. showPIP
 * reads each sub-viewport's fractional rectangle from Configs, scales it to pixels, and passes it
 * to the renderer and to SubViewBorder. subViewCount is set only by showPIP, so getVP and
 * getSubViewPortInfoForEdit return empty arrays until it has run.
 */
package com.evtenor.app.camorama.editor;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.renderview.GLRenderer;
import com.evtenor.app.camorama.renderview.USPlayBackView;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;

public class VideoTemplate {
    public static final int PIP    = 0;
    public static final int VIEW2  = 1;
    public static final int VIEW3  = 2;
    public static final int VIEW4  = 3;
    public static final int MULTIVIEW  = 4;
    /**
     * Indexed by Id, so it needs one entry per template constant, 0 to 4.
     */
    public  static final int[] RES_BUTTON = {
                R.drawable.pip,
                R.drawable.view2,
                R.drawable.view3,
                R.drawable.view4,
                R.drawable.multiview
            };
    private static int subViewCount = 0;
    public static int subViewIdx = 0;
    public static int Id = PIP;
    /**
     * The last touch point, which SubViewBorder.isInside tests against the frames.
     */
    public static int x=0, y=0;
    /**
     * The pixel size that fractional viewports are scaled by. It is 0 until set, which makes every
     * rectangle zero.
     */
    public static int width=0, height=0;
    private static int orientation=0;

    public static void setOrientation(int orientation) {
        VideoTemplate.orientation = orientation;
    }

    public static int getRes() {
        return RES_BUTTON[Id];
    }

    public static boolean isPIP() {
        return Id != MULTIVIEW;
    }

    /**
     * Each rectangle is its fraction times the output size, truncated. Example: fLeft 0.5 with
     * width 1920 gives x 960. For template 0, orientation 1 or 2 overrides sub-viewport 1's width
     * with half or a third of the width, so the array needs at least two entries then.
     */
    public static void updateVPRect(SubViewPortInfo[] vpInfo) {
        for(int i=0; i<vpInfo.length; i++) {
            vpInfo[i].x = (int)(vpInfo[i].fLeft*width);
            vpInfo[i].y = (int)(vpInfo[i].fTop*height);
            vpInfo[i].w = (int)(vpInfo[i].fWidth*width);
            vpInfo[i].h = (int)(vpInfo[i].fHeight*height);
        }
        if (orientation==1 && Id==0) {
            vpInfo[1].w = width/2;
        }
        if (orientation==2 && Id==0) {
            vpInfo[1].w = width/3;
        }
    }

    /**
     * The order matters. The rectangles are scaled before the renderer and the frames receive
     * them, and changeBorder hides every frame, so showBorder must follow it. MULTIVIEW turns the
     * sub-viewports off instead.
     */
    public static void showPIP(Configs appConfig, USPlayBackView playbackView, SubViewBorder border) {
        GLRenderer renderer = playbackView.glRenderer;
        if (!isPIP()) renderer.setVP(false, null);
        else {
            subViewCount = 0;
            switch (Id) {
                // These set the number of sub-viewports for each template and the sub-viewport
                // selected first.
                case 0: subViewCount = 2; subViewIdx = 0; break;
                case 1: subViewCount = 2; subViewIdx = 0; break;
                case 2: subViewCount = 3; subViewIdx = 2; break;
                case 3: subViewCount = 4; subViewIdx = 2; break;
                default: break;
            }

            SubViewPortInfo[] vpInfo = new SubViewPortInfo[subViewCount];
            for(int i=0; i< subViewCount; i++)
                vpInfo[i] = appConfig.getVPInfo(Id, i, appConfig.getLensDir());
            updateVPRect(vpInfo);
            renderer.setVP(true, vpInfo);
            border.changeBorder(Id, vpInfo, height);
            renderer.setPIPFocus();
            border.showBorder();
            playbackView.requestRender();
        }
    }

    public static SubViewPortInfo[] getVP(Configs config, int lensDir) {
        SubViewPortInfo[] vp = new SubViewPortInfo[subViewCount];
        for (int i=0; i<subViewCount; i++)
            vp[i] = config.getVPInfo(Id, i, lensDir);
        return vp;
    }

    /**
     * Cycles through the five templates and wraps from 4 back to 0.
     */
    public static void nextPIP() {
        Id += 1;
        if (Id>4) Id = 0;
    }

    /**
     * Rebuilds the default viewport data on first run, or when the first PIP entry is not marked
     * as saved locally.
     */
    public static void initSubViewData(Configs config) {
        if(config.isAppFirstRun() ||
                !config.getVPInfo(PIP, 0, config.getLensDir()).bLocalSave)
            new VideoTemplateData().initData(config);
    }

    /**
     * Replaces the selected sub-viewport's stored info with the renderer's current state for it,
     * so the next read from Configs returns the edited values.
     */
    public static void changeVP(Configs config, GLRenderer renderer) {
        SubViewPortInfo vp = config.getVPInfo(Id, subViewIdx, config.getLensDir());
        vp = renderer.getPIPState(vp, subViewIdx);
        config.setVPInfo(Id, subViewIdx, vp);
    }

    /**
     * The pixel rectangles are scaled again by the given ratios and truncated at each step.
     * Example: x 960 with ratioW 0.5 becomes 480.
     */
    public static SubViewPortInfo[] getSubViewPortInfoForEdit(float ratioW, float ratioH, Configs config, GLRenderer renderer) {
        SubViewPortInfo[] infos = new SubViewPortInfo[subViewCount];
        for (int i=0; i<subViewCount; i++)
            infos[i] = config.getVPInfo(Id, i, config.getLensDir());
        updateVPRect(infos);
        for(int i=0; i < subViewCount; i++) {
            infos[i].x = (int)(infos[i].x * ratioW);
            infos[i].y = (int)(infos[i].y * ratioH);
            infos[i].w = (int)(infos[i].w * ratioW);
            infos[i].h = (int)(infos[i].h * ratioH);
        }
        return infos;
    }
}
