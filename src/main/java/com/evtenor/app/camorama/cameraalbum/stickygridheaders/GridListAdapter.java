/*
 * Feeds a four-column grid with sticky section headers for the album screen of
 * CameraAlbumActivity. It keeps a flat list of entries plus a header list derived from it, where
 * each header covers an inclusive begin..end range of child indices. setData must run before
 * anything is shown, since it fills both lists. In selection mode, tapping a tile or a header's
 * select text flips check flags on the adapter's entries. It copies them by name onto the
 * activity's fileLists[curViewID], updating its click list through Utils.addClickList and
 * Utils.removeClickList. Outside selection mode, a tile tap records the entry's name in a per-type
 * Constants field, which later draws a red border, and opens the detail view.
 */
package com.evtenor.app.camorama.cameraalbum.stickygridheaders;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridListAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    private List<CamoramaEntity> childList = new ArrayList<>();  // 子视图组
    private final int numColumns = 4; // 固定四列视图
    /**
     * Each header's getBegin and getEnd are inclusive indices into childList, so both lists must
     * come from the same setData call to stay aligned.
     */
    private List<HeaderEntity> headerList = new ArrayList<>(); // 头视图组
    /**
     * One square size shared by every tile view, computed once in the constructor.
     */
    private AbsListView.LayoutParams mParams;
    private CameraAlbumActivity mActivity;
    private String title_select;
    private String title_deselect;
    private int border_red;
    /**
     * Values 0, 1 and 2 pick which Constants click field marks the red border. Only 0 shows the
     * download icon and a plain checkmark instead of a click-order number.
     */
    private int mType;

    // 设置大小。
    public GridListAdapter(CameraAlbumActivity activity, int type) {
        this.mActivity = activity;
        this.mType = type;
        title_select = mActivity.getResources().getString(R.string.title_select);
        title_deselect = mActivity.getResources().getString(R.string.title_deselect);
        border_red = ContextCompat.getColor(activity, R.color.red);
        // Integer division drops the remainder; for example a SCREEN_WIDTH of 1080 gives (1080 -
        // 6) / 4 = 268 pixels per side.
        int columnWidth = (Constants.SCREEN_WIDTH - 6) / numColumns; // - 各个元素间隔，自己的间隔
        mParams = new AbsListView.LayoutParams(columnWidth, columnWidth);
    }

    // 设置数据。
    public void setData(List<CamoramaEntity> list) {
        // A null list is ignored, so the previous data stays on screen and no refresh happens.
        if (list != null) {
            childList.clear();
            childList.addAll(list);
            headerList.clear();
            // Headers are rebuilt from the same list just copied into childList, so their index
            // ranges match the new children.
            headerList.addAll(Utils.childToHeaderList(list));

            notifyDataSetChanged();
        }
    }

    // 返回数据组
    public List<CamoramaEntity> getData() {
        // Returns the adapter's own list rather than a copy, so changes made by a caller show up
        // on the next redraw without going through setData.
        return childList;
    }


    // 整个StickyGridHeader中，有多少个不同的头。
    @Override
    public int getNumHeaders() {
        return headerList.size();
    }

    // 返回每一个头布局下有多少个子布局。
    @Override
    public int getCountForHeader(int header) {
        // Returns 0 when there are no headers. An out-of-range header index with a non-empty list
        // still throws.
        if (headerList.size() > 0) {
            HeaderEntity entity = headerList.get(header);
            return entity.getCount();
        }
        return 0;
    }

    // 这个函数的含义是拿到某分区的头View方便我们更改样式。
    @Override
    public View getHeaderView(final int section, View convertView, ViewGroup parent) {
        HeaderHolder headerHolder;
        if (convertView == null) {

            convertView = mActivity.getLayoutInflater()
                    .inflate(R.layout.my_grid_view_headers, null);

            headerHolder = new HeaderHolder();

            headerHolder.time = (TextViewEx) convertView.findViewById(R.id.time);
            headerHolder.textSeclect = (TextViewEx) convertView.findViewById(R.id.textSeclect);

            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderHolder) convertView.getTag();
        }

        // Captured by the click listener below, so a tap always acts on the header that was bound
        // to this view.
        final HeaderEntity entity = headerList.get(section);

        headerHolder.time.setText(entity.getTime());
        // The select text appears only in selection mode. Its label follows the header's flag:
        // title_select while the flag is true, title_deselect otherwise.
        if (mActivity.isSelectClick) {
            headerHolder.textSeclect.setVisibility(View.VISIBLE);
            if (entity.isbSelect()) {
                headerHolder.textSeclect.setText(title_select);
            } else {
                headerHolder.textSeclect.setText(title_deselect);
            }
        } else {
            headerHolder.textSeclect.setVisibility(View.GONE);
        }

        headerHolder.textSeclect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A true flag means the next tap should check every child in begin..end. The flag
                // is then cleared so the following tap unchecks them again.
                if (entity.isbSelect()) {
                    entity.setbSelect(false);
                    for (int m = entity.getBegin(); m <= entity.getEnd(); m++) {
                        childList.get(m).setCheck(true);

                        // Each checked child is matched by name against the whole activity list,
                        // and every match gets its index added to the click list. A header
                        // spanning 4..7 therefore scans the activity list four times.
                        List<CamoramaEntity> mList = mActivity.fileLists[mActivity.curViewID];
                        for (int n = 0; n < mList.size(); n++) {
                            if (mList.get(n).getName().equals(childList.get(m).getName())) {
                                mList.get(n).setCheck(true);
                                mActivity.fileLists[mActivity.curViewID] = Utils.addClickList(mActivity.fileLists[mActivity.curViewID], n);
                            }
                        }
                    }
                } else {
                    entity.setbSelect(true);
                    for (int m = entity.getBegin(); m <= entity.getEnd(); m++) {
                        // Mirror of the branch above: every child in the range is unchecked and
                        // matching indices are removed from the activity's click list.
                        childList.get(m).setCheck(false);

                        List<CamoramaEntity> mList = mActivity.fileLists[mActivity.curViewID];
                        for (int n = 0; n < mList.size(); n++) {
                            if (mList.get(n).getName().equals(childList.get(m).getName())) {
                                mList.get(n).setCheck(false);
                                mActivity.fileLists[mActivity.curViewID] = Utils.removeClickList(mActivity.fileLists[mActivity.curViewID], n);
                            }
                        }
                    }
                }
                // Redraws both the header labels and the tile check marks after the flags change.
                refreshData();
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return childList.size();
    }

    @Override
    public Object getItem(int position) {
        return childList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ChildHolder childHolder;
        if (convertView == null) {

            convertView = mActivity.getLayoutInflater().inflate(R.layout.camera_folder_adapter, null, false);

            // Layout params are set only on freshly inflated views; recycled views keep the size
            // they were given here.
            convertView.setLayoutParams(mParams);

            childHolder = new ChildHolder();
            childHolder.item_border = (RelativeLayout) convertView.findViewById(R.id.item_border);
            childHolder.image = (ImageView) convertView.findViewById(R.id.image);
            childHolder.video_div = (RelativeLayout) convertView.findViewById(R.id.video_div);
            childHolder.video_time = (TextView) convertView.findViewById(R.id.video_duration);
            childHolder.check_count = (TextViewEx) convertView.findViewById(R.id.check_count);
            childHolder.download_view = (ImageView) convertView.findViewById(R.id.download_btn);
            childHolder.bottom_icon = (RelativeLayout) convertView.findViewById(R.id.bottom_icon);
            childHolder.top_shooting_time = (TextView) convertView.findViewById(R.id.top_shooting_time);
            childHolder.speed_max_icon = (RelativeLayout) convertView.findViewById(R.id.speed_max_icon);
            childHolder.gps_speed_max = (TextView) convertView.findViewById(R.id.gps_speed_max);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }

        final CamoramaEntity file = childList.get(position);

        // Cleared first because a recycled view may still carry the red border of another entry.
        childHolder.item_border.setBackgroundColor(0);
        if (mType == 0) {
            if (Constants.CLICK_SAVE_CAMORA.equals(file.getName())) {
                childHolder.item_border.setBackgroundColor(border_red);
            }
        } else if (mType == 1) {
            if (Constants.CLICK_SAVE_LOCAL.equals(file.getName())) {
                childHolder.item_border.setBackgroundColor(border_red);
            }
        } else if (mType == 2) {
            if (Constants.CLICK_SAVE_EDIT.equals(file.getName())) {
                childHolder.item_border.setBackgroundColor(border_red);
            }
        }

        // The download icon shows when no local file exists at getCamearLocalFile; any mType other
        // than 0 hides it again just below.
        File local = new File(file.getCamearLocalFile());
        if (local.exists() && local.isFile()) {
            childHolder.download_view.setVisibility(View.GONE);
        } else {
            childHolder.download_view.setVisibility(View.VISIBLE);
        }
        if (mType != 0) {
            childHolder.download_view.setVisibility(View.GONE);
        }

        childHolder.top_shooting_time.setText(Utils.getPMTime(file.getShootingTime()));

        // Types 12, 101 and 103 get the video overlay with a duration. Types 11 and 13 get a
        // folder icon with a child count, and every other type hides the overlay.
        if (file.getType() == 12 || 101 == file.getType() || 103 == file.getType()) { // 视频.
            childHolder.video_div.setVisibility(View.VISIBLE);
            childHolder.video_time.setText(file.getVideoTime());
            childHolder.bottom_icon.setBackgroundResource(R.mipmap.list_video);

        } else if (file.getType() == 11) {
            childHolder.video_div.setVisibility(View.VISIBLE);
            childHolder.video_time.setText(file.getFolderCount() + "");
            childHolder.bottom_icon.setBackgroundResource(R.mipmap.folder_icon);
            // For type 11 folders the first child's file replaces the folder's own download
            // decision only when a child exists. A null or empty child list keeps the result
            // computed above.
            if (mType == 0 && file.getChildList() != null && file.getChildList().size() > 0) {
                local = new File(file.getChildList().get(0).getCamearLocalFile());
                if (local.exists() && local.isFile()) {
                    childHolder.download_view.setVisibility(View.GONE);
                } else {
                    childHolder.download_view.setVisibility(View.VISIBLE);
                }
            }
        } else if (file.getType() == 13) {
            childHolder.video_div.setVisibility(View.VISIBLE);
            childHolder.video_time.setText(file.getFolderCount() + "");
            childHolder.bottom_icon.setBackgroundResource(R.mipmap.folder_icon);
            // This runs after the mType check, so in mType 0 a folder with children uses the first
            // child's local file alone to decide the download icon.
            if (mType == 0 && file.getChildList() != null && file.getChildList().size() > 0) {
                local = new File(file.getChildList().get(0).getCamearLocalFile());
                if (local.exists() && local.isFile()) {
                    childHolder.download_view.setVisibility(View.GONE);
                } else {
                    childHolder.download_view.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Clearing the text and hiding the overlay stops a recycled view from showing a stale
            // duration or count.
            childHolder.video_div.setVisibility(View.GONE);
            childHolder.video_time.setText("");
        }

        // Folders show only their first child's camera thumbnail. Other entries fall back from the
        // camera thumbnail to getThumbPath. Any null result clears the image so a recycled bitmap
        // does not linger.
        if (file.getType() == 11 || file.getType() == 13) {
            if (file.getChildList() != null && file.getChildList().size() > 0) {
                CamoramaEntity child = file.getChildList().get(0);
                Bitmap cameraThumbBitmap = Utils.getFile(child.getCameraThumbFile());
                if (cameraThumbBitmap != null) {
                    childHolder.image.setImageBitmap(cameraThumbBitmap);
                } else {
                    childHolder.image.setImageBitmap(null);
                }
            } else {
                childHolder.image.setImageBitmap(null);
            }
        } else {
            Bitmap cameraThumbBitmap = Utils.getFile(file.getCameraThumbFile());
            if (cameraThumbBitmap == null) {
                cameraThumbBitmap = Utils.getFile(file.getThumbPath());
            }
            if (cameraThumbBitmap != null) {
                childHolder.image.setImageBitmap(cameraThumbBitmap);
            } else {
                childHolder.image.setImageBitmap(null);
            }
        }

        // Checked entries in mType 0 show a plain checkmark; other types show getClickCountString,
        // the entry's place in the click order.
        if (file.isCheck()) {
            childHolder.check_count.setVisibility(View.VISIBLE);
            if (mType == 0) {
                childHolder.check_count.setBackgroundResource(R.mipmap.check_selected);
                childHolder.check_count.setText("");
            } else {
                childHolder.check_count.setBackgroundResource(R.mipmap.check_index);
                childHolder.check_count.setText(file.getClickCountString());
            }
        } else {
            childHolder.check_count.setVisibility(View.GONE);
        }

        if (file.isSpeedMax()) {
            childHolder.speed_max_icon.setVisibility(View.VISIBLE);
        } else {
            childHolder.speed_max_icon.setVisibility(View.GONE);
        }

        final ChildHolder holder = childHolder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check view is toggled at once on the captured holder, and the whole grid is
                // redrawn at the end anyway.
                if (mActivity.isSelectClick) {
                    boolean bCheck = file.isCheck();
                    if (bCheck) {
                        holder.check_count.setVisibility(View.GONE);
                    } else {
                        holder.check_count.setVisibility(View.VISIBLE);
                    }
                    file.setCheck(!bCheck);

                    // Copies the new state by name onto the activity list, adding index lo to the
                    // click list on check or removing it on uncheck.
                    List<CamoramaEntity> mList = mActivity.fileLists[mActivity.curViewID];
                    for (int lo = 0; lo < mList.size(); lo++) {
                        if (mList.get(lo).getName().equals(file.getName())) {
                            mList.get(lo).setCheck(!bCheck);
                            if (!bCheck) {
                                mActivity.fileLists[mActivity.curViewID] = Utils.addClickList(mActivity.fileLists[mActivity.curViewID], lo);
                            } else {
                                mActivity.fileLists[mActivity.curViewID] = Utils.removeClickList(mActivity.fileLists[mActivity.curViewID], lo);
                            }
                        }
                    }

                    // Finds the header whose range holds this position. If several match, the last
                    // wins; if none match, lineNo stays 0.
                    int lineNo = 0;
                    for (int m = 0; m < headerList.size(); m++) {
                        if (position >= headerList.get(m).getBegin() && position <= headerList.get(m).getEnd()) {
                            lineNo = m;
                        }
                    }

                    // b stays true only if every child in the header's range is checked. For
                    // example, with a header of 0..3, children 0 to 2 checked and 3 just tapped, b
                    // is true, so the header flag goes false and shows title_deselect.
                    boolean b = true;
                    for (int n = headerList.get(lineNo).getBegin(); n <= headerList.get(lineNo).getEnd(); n++) {
                        if (!childList.get(n).isCheck()) {
                            b = false;
                        }
                    }

                    if (b) {
                        headerList.get(lineNo).setbSelect(false);
                    } else {
                        headerList.get(lineNo).setbSelect(true);
                    }

                } else {
                    // The tapped name is stored in the Constants field for this mType, which is
                    // what getView compares against to draw the red border.
                    if (mType == 0) {
                        Constants.CLICK_SAVE_CAMORA = file.getName();
                    } else if (mType == 1) {
                        Constants.CLICK_SAVE_LOCAL = file.getName();
                    } else if (mType == 2) {
                        Constants.CLICK_SAVE_EDIT = file.getName();
                    }
                    mActivity.showFileDetail(file);
                }
                // Runs in both branches so the border, check marks and header labels all reflect
                // the tap.
                refreshData();
            }
        });

        return convertView;
    }

    /**
     * Caches the two header text views on the header view through setTag, so recycled headers skip
     * findViewById.
     */
    class HeaderHolder {
        TextViewEx time;
        TextViewEx textSeclect;
    }

    /**
     * Caches the tile's subviews on the view through setTag; getView rebinds every field it uses
     * on each call because views are recycled.
     */
    class ChildHolder {
        RelativeLayout item_border; // 边框色
        TextViewEx check_count;
        ImageView image; // 左图.

        RelativeLayout video_div; //  视频图标与时间.
        TextView video_time; // 时间.

        ImageView download_view;

        RelativeLayout speed_max_icon; /**速度最大的图标*/
        TextView gps_speed_max; /**速度最大的文字*/

        RelativeLayout bottom_icon;
        TextView top_shooting_time;
    }

    /**
     * Single place where click handlers request a redraw of the whole grid.
     */
    private void refreshData() {
        notifyDataSetChanged();
    }
}
