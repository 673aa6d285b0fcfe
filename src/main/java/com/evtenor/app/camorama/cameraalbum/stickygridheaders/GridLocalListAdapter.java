/*
 * Backs a sticky-header grid of album files: a flat list of entities is shown as square cells, and
 * a list of header sections is derived from it in setData, each covering an inclusive begin..end
 * index range of that same list. In the activity's select mode, tapping a cell or a header's label
 * toggles check marks. It mirrors the change, matched by name, into the hosting album fragment's
 * local or edit file list, chosen by the fragment's curViewID. Outside select mode a tap records
 * the file name as the highlighted one and opens its details. Each click ends with
 * notifyDataSetChanged so cells and headers rebind from the updated flags.
 */
package com.evtenor.app.camorama.cameraalbum.stickygridheaders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseLocalFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.FragmentAlbum;

import java.util.ArrayList;
import java.util.List;

public class GridLocalListAdapter extends BaseAdapter implements
        StickyGridHeadersBaseAdapter {
    /**
     * Used only to size cells in the constructor; the grid's own column setting is not read here.
     */
    private final int numColumns = 4;
    private Context mContext;
    private Activity mActivity;
    /**
     * Public and read by index through header ranges, so header begin and end values hold only
     * while this list matches the data headerList was built from.
     */
    public List<CamoramaEntity> childList = new ArrayList<>();
    /**
     * One entry per section, rebuilt together with childList in setData; a header's bSelect true
     * means its label offers select because the section is not fully checked, and false means it
     * offers deselect.
     */
    public List<HeaderEntity> headerList = new ArrayList<>();
    private AbsListView.LayoutParams params;
    private String title_deselect;
    private String title_select;
    private int border_red;
    /**
     * Picks which saved-name constant drives the red highlight and is written on a normal tap: 1
     * uses CLICK_SAVE_LOCAL, 2 uses CLICK_SAVE_EDIT, and any other value uses neither.
     */
    public int adapterType;
    private FragmentAlbum fragmentAlbum;

    public GridLocalListAdapter(Context context, FragmentAlbum fragment, int type) {
        super();
        this.mContext = context;
        this.fragmentAlbum = fragment;
        // The cast throws unless the context is an Activity; the activity is later used for its
        // inflater and its select-mode flag.
        this.mActivity = (Activity) context;
        adapterType = type;
        title_select = context.getResources().getString(R.string.title_select);
        title_deselect = context.getResources().getString(R.string.title_deselect);
        border_red = ContextCompat.getColor(mContext, R.color.red);
        // square cells filling the screen width
        int width = (Constants.SCREEN_WIDTH - 6) / numColumns;
        // With a 1080 px screen width, (1080 - 6) / 4 truncates to 268, so each cell is 268 by
        // 268.
        int height = width;
        // Shared by every freshly inflated cell in getView.
        params = new AbsListView.LayoutParams(width, height);
    }

    /**
     * A null argument is ignored and the current lists stay as they are. Otherwise both lists are
     * replaced and the headers are recomputed from the new data, so their ranges index into the
     * new childList before the redraw.
     */
    public void setData(List<CamoramaEntity> data) {
        if (data != null) {
            childList.clear();
            childList.addAll(data);
            headerList.clear();
            headerList.addAll(Utils.childToHeaderList(data));
            this.notifyDataSetChanged();
        }
    }

    /**
     * Called at the end of every click handler so all visible cells and headers rebind from the
     * changed check and select flags.
     */
    private void refreshData() {
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list object, so changes made through it affect what the grid
     * shows.
     */
    public List<CamoramaEntity> getData() {
        return childList;
    }

    @Override
    public int getCountForHeader(int header) {
        // Guards the empty case. With headers present, the count is the section's inclusive range
        // size, e.g. begin 4 and end 7 give 4, or 0 if the range is unset.
        if (headerList.size() > 0) {
            return headerList.get(header).getCount();
        } else {
            return 0;
        }
    }

    @Override
    public int getNumHeaders() {
        return headerList.size();
    }

    @Override
    public View getHeaderView(final int headerPosition, View convertView,
                              ViewGroup parent) {
        // A recycled header keeps its holder in the view tag, so child-view lookups run only on
        // first inflation.
        HeaderHolder holder = null;
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(
                    R.layout.my_grid_view_headers, null);
            holder = new HeaderHolder();
            holder.time = (TextViewEx) convertView.findViewById(R.id.time);
            holder.textSeclect = (TextViewEx) convertView.findViewById(R.id.textSeclect);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // Captured as final so the listener below, reattached on each bind, acts on this section.
        final HeaderEntity entity = headerList.get(headerPosition);

        holder.time.setText(entity.getTime());
        // The label appears only in the activity's select mode; its text follows bSelect, so true
        // shows the select title and false the deselect title.
        if (((BaseLocalFragmentActivity) mActivity).isSelectClick) {
            holder.textSeclect.setVisibility(View.VISIBLE);
            if (entity.isbSelect()) {
                holder.textSeclect.setText(title_select);
            } else {
                holder.textSeclect.setText(title_deselect);
            }
        } else {
            holder.textSeclect.setVisibility(View.GONE);
        }
        // Toggling a header: when bSelect is true, every cell from begin to end inclusive is
        // checked and bSelect becomes false; otherwise every cell is unchecked and bSelect becomes
        // true. Example: a section with begin 4, end 7 and bSelect true checks cells 4, 5, 6 and
        // 7.
        holder.textSeclect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entity.isbSelect()) {
                    entity.setbSelect(false);
                    for (int i = entity.getBegin(); i <= entity.getEnd(); i++) {
                        childList.get(i).setCheck(true);
                        if (fragmentAlbum != null) {
                            // Mirrors each cell's new state into the fragment list chosen by
                            // curViewID, 0 for the local list and 1 for the edit list. A list is
                            // touched only while both its view and the list are non-null. Every
                            // name match is marked and passed to Utils.addClickList, whose
                            // returned list replaces the fragment's field.
                            switch (fragmentAlbum.curViewID) {
                                case 0:
                                    if (fragmentAlbum.localVideoView != null && fragmentAlbum.localVideoFileList != null) {
                                        for (int k = 0; k < fragmentAlbum.localVideoFileList.size(); k++) {
                                            if (fragmentAlbum.localVideoFileList.get(k).getName().equals(childList.get(i).getName())) {
                                                fragmentAlbum.localVideoFileList.get(k).setCheck(true);
                                                fragmentAlbum.localVideoFileList = Utils.addClickList(fragmentAlbum.localVideoFileList, k);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    if (fragmentAlbum.editVideoView != null && fragmentAlbum.editVideoFileList != null) {
                                        for (int k = 0; k < fragmentAlbum.editVideoFileList.size(); k++) {
                                            if (fragmentAlbum.editVideoFileList.get(k).getName().equals(childList.get(i).getName())) {
                                                fragmentAlbum.editVideoFileList.get(k).setCheck(true);
                                                fragmentAlbum.editVideoFileList = Utils.addClickList(fragmentAlbum.editVideoFileList, k);
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // Reverse path: unchecks the whole section and passes each name match in the
                    // fragment list to Utils.removeClickList.
                    entity.setbSelect(true);
                    for (int i = entity.getBegin(); i <= entity.getEnd(); i++) {
                        childList.get(i).setCheck(false);
                        if (fragmentAlbum != null) {
                            switch (fragmentAlbum.curViewID) {
                                case 0:
                                    if (fragmentAlbum.localVideoView != null && fragmentAlbum.localVideoFileList != null) {
                                        for (int k = 0; k < fragmentAlbum.localVideoFileList.size(); k++) {
                                            if (fragmentAlbum.localVideoFileList.get(k).getName().equals(childList.get(i).getName())) {
                                                fragmentAlbum.localVideoFileList.get(k).setCheck(false);
                                                fragmentAlbum.localVideoFileList = Utils.removeClickList(fragmentAlbum.localVideoFileList, k);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    if (fragmentAlbum.editVideoView != null && fragmentAlbum.editVideoFileList != null) {
                                        for (int k = 0; k < fragmentAlbum.editVideoFileList.size(); k++) {
                                            if (fragmentAlbum.editVideoFileList.get(k).getName().equals(childList.get(i).getName())) {
                                                fragmentAlbum.editVideoFileList.get(k).setCheck(false);
                                                fragmentAlbum.editVideoFileList = Utils.removeClickList(fragmentAlbum.editVideoFileList, k);
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                }
                // Redraws so cell badges and the header label reflect the new flags.
                refreshData();
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // Total cells across all sections: the same list whose indices the header ranges cover.
        return childList.size();
    }

    @Override
    public Object getItem(int position) {
        return childList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id changes whenever setData reorders or replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        // Layout params are applied only on first inflation; recycled cells keep the square size
        // already set.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.local_file_adapter, null, false);
            convertView.setLayoutParams(params);
            holder = new ChildHolder();
            holder.item_border = (RelativeLayout) convertView.findViewById(R.id.item_border);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.image);
            holder.video_div = (RelativeLayout) convertView.findViewById(R.id.video_div);
            holder.video_time  = (TextViewEx) convertView.findViewById(R.id.video_duration);
            holder.check_count = (TextViewEx) convertView.findViewById(R.id.check_count);
            holder.top_shooting_time = (TextView) convertView.findViewById(R.id.top_shooting_time);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        final CamoramaEntity file = childList.get(position);
        final ChildHolder finalHolder = holder;
        // Reset first because a recycled cell may still show the red highlight of the item it last
        // displayed. The switch then re-applies red only when the file name equals the saved name
        // for this adapter type.
        holder.item_border.setBackgroundColor(Color.TRANSPARENT);
        switch (adapterType) {
            case 1:
                if(Constants.CLICK_SAVE_LOCAL.equals(file.getName())){
                    holder.item_border.setBackgroundColor(border_red);
                }
                break;
            case 2:
                if(Constants.CLICK_SAVE_EDIT.equals(file.getName())){
                    holder.item_border.setBackgroundColor(border_red);
                }
                break;
        }
        // Types 101 and 103 show the duration overlay. All other types hide it and clear the text,
        // so a recycled cell does not keep an old duration.
        if (file.getType() == 101 || file.getType() == 103) {
            holder.video_div.setVisibility(View.VISIBLE);
            holder.video_time.setText(file.getVideoTime());
        } else {
            holder.video_div.setVisibility(View.GONE);
            holder.video_time.setText("");
        }

        // Type 102 takes its thumbnail from getShootThumbPath and any other type from
        // getThumbPath. When no bitmap comes back, the image is cleared so a recycled cell does
        // not show a previous thumbnail.
        if(file.getType() == 102){
            Bitmap bm = Utils.getFile(file.getShootThumbPath());
            if (bm != null) {
                holder.image.setImageBitmap(bm);
            }else{
                holder.image.setImageBitmap(null);
            }
        }else {
            Bitmap bm = Utils.getFile(file.getThumbPath());
            if (bm != null) {
                holder.image.setImageBitmap(bm);
            }else{
                holder.image.setImageBitmap(null);
            }

        }

        // Checked files show a badge carrying the entity's click-count text; unchecked files hide
        // it.
        if (file.isCheck()) {
            holder.check_count.setVisibility(View.VISIBLE);
            holder.check_count.setBackgroundResource(R.mipmap.check_index);
            holder.check_count.setText(file.getClickCountString());

        } else {
            holder.check_count.setVisibility(View.GONE);
        }
        long shootTime = file.getShootingTime();
        holder.top_shooting_time.setText(Utils.getPMTime(shootTime));
        // Rebuilt on each bind because it captures this position, file and holder. A tap does
        // nothing but the final redraw unless the activity is a BaseLocalFragmentActivity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity instanceof BaseLocalFragmentActivity) {
                    if (((BaseLocalFragmentActivity) mActivity).isSelectClick) {
                        // In select mode a tap flips the file's check flag and updates the badge
                        // at once. It mirrors the change by name into the fragment's local list
                        // (curViewID 0) or edit list (curViewID 1) through Utils.removeClickList
                        // or Utils.addClickList, as the header label does for a whole section.
                        if (file.isCheck()) {
                            file.setCheck(false);
                            finalHolder.check_count.setVisibility(View.GONE);
                            if (fragmentAlbum != null) {
                                switch (fragmentAlbum.curViewID) {
                                    case 0:
                                        if (fragmentAlbum.localVideoView != null && fragmentAlbum.localVideoFileList != null) {
                                            for (int i = 0; i < fragmentAlbum.localVideoFileList.size(); i++) {
                                                CamoramaEntity dest = fragmentAlbum.localVideoFileList.get(i);
                                                if (dest.getName().equals(file.getName())) {
                                                    dest.setCheck(false);
                                                    fragmentAlbum.localVideoFileList = Utils.removeClickList(fragmentAlbum.localVideoFileList, i);
                                                }
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (fragmentAlbum.editVideoView != null && fragmentAlbum.editVideoFileList != null) {
                                            for (int i = 0; i < fragmentAlbum.editVideoFileList.size(); i++) {
                                                CamoramaEntity dest = fragmentAlbum.editVideoFileList.get(i);
                                                if (dest.getName().equals(file.getName())) {
                                                    dest.setCheck(false);
                                                    fragmentAlbum.editVideoFileList = Utils.removeClickList(fragmentAlbum.editVideoFileList, i);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            file.setCheck(true);
                            finalHolder.check_count.setVisibility(View.VISIBLE);
                            if (fragmentAlbum != null) {
                                switch (fragmentAlbum.curViewID) {
                                    case 0:
                                        if (fragmentAlbum.localVideoView != null && fragmentAlbum.localVideoFileList != null) {
                                            for (int i = 0; i < fragmentAlbum.localVideoFileList.size(); i++) {
                                                if (fragmentAlbum.localVideoFileList.get(i).getName().equals(file.getName())) {
                                                    fragmentAlbum.localVideoFileList.get(i).setCheck(true);
                                                    fragmentAlbum.localVideoFileList = Utils.addClickList(fragmentAlbum.localVideoFileList, i);
                                                }
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (fragmentAlbum.editVideoView != null && fragmentAlbum.editVideoFileList != null) {
                                            for (int i = 0; i < fragmentAlbum.editVideoFileList.size(); i++) {
                                                if (fragmentAlbum.editVideoFileList.get(i).getName().equals(file.getName())) {
                                                    fragmentAlbum.editVideoFileList.get(i).setCheck(true);
                                                    fragmentAlbum.editVideoFileList = Utils.addClickList(fragmentAlbum.editVideoFileList, i);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Finds the section containing this position; if several ranges contain it
                        // the last one wins, and H stays 0 if none does.
                        int H = 0;
                        for(int i = 0; i< headerList.size(); i ++){
                            if(position >= headerList.get(i).getBegin() && position <= headerList.get(i).getEnd()){
                                H = i;
                            }
                        }
                        // Recomputes the section label: if every cell in begin..end is now
                        // checked, bSelect becomes false so the label offers deselect, and any
                        // unchecked cell makes it true. Example: in section 0..2 with cells 0 and
                        // 1 checked, tapping cell 2 checks it and bSelect becomes false.
                        boolean bAllCheck = true;
                        for (int i = headerList.get(H).getBegin(); i <= headerList.get(H).getEnd(); i++) {
                            if (childList.get(i).isCheck() == false) {
                                bAllCheck = false;
                            }
                        }
                        if (bAllCheck) {
                            headerList.get(H).setbSelect(false);
                        } else {
                            headerList.get(H).setbSelect(true);
                        }
                    } else {
                        // Outside select mode the tapped name is stored in the constant matching
                        // adapterType, which getView compares against to draw the red border, and
                        // then the activity shows the file's details; adapterType values other
                        // than 1 and 2 store nothing.
                        switch (adapterType) {
                            case 1:
                                Constants.CLICK_SAVE_LOCAL = file.getName();
                                break;
                            case 2:
                                Constants.CLICK_SAVE_EDIT = file.getName();
                                break;
                        }
                        ((BaseLocalFragmentActivity) mActivity)
                                .showFileDetail(file);
                    }
                }
                refreshData();
            }
        });
        return convertView;
    }

    /**
     * Holds a cell's child views in the view tag, so recycled cells skip findViewById.
     */
    class ChildHolder {
        RelativeLayout item_border;
        ImageView image;
        RelativeLayout video_div;
        TextViewEx video_time;
        TextViewEx check_count;
        TextView top_shooting_time;
    }

    /**
     * Does the same for header views: the date text and the select or deselect label.
     */
    class HeaderHolder {
        TextViewEx time;
        TextViewEx textSeclect;
    }
}
