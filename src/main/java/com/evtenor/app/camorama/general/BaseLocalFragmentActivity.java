/*
 * Adds a title field, a selection flag and empty album and file-detail hooks to the base activity.
 */
package com.evtenor.app.camorama.general;

import com.evtenor.app.camorama.entity.CamoramaEntity;

public class BaseLocalFragmentActivity extends BaseFragmentActivity {

    public Title title;
    public boolean isSelectClick = false;

    public void resetAlbum() {

    }

    public Title getMyTitle() {

        return title;

    }


    public void showFileDetail(CamoramaEntity file) {

    }
}
