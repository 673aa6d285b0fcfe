package com.evtenor.app.camorama.cameraalbum.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;

/**
 * Common adapter interface for HeaderGridView. You must implement this interface
 * in order to get headers displayed.
 * 
 * 
 */
public interface StickyGridHeadersBaseAdapter
        extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter {

    /**
     * 每个header内包含的view个数
     */
    int getCountForHeader(int header);

    /**
     * Number of headers.
     */
    int getNumHeaders();

    /**
     * Get a View that displays the given header for the given
     * section, similar to
     * {@link android.widget.BaseAdapter#getView(int, View, ViewGroup)} in
     * {@link android.widget.BaseAdapter}.
     * 
     * @param section The current section.
     * @param convertView The recyclable header view, or null.
     * @param parent The {@link android.view.ViewGroup} that this header View will be
     *        attached to.
     * @return The header View for the specified section.
     */
    View getHeaderView(int section, View convertView, ViewGroup parent);
}
