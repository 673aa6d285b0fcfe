/*
 * Supplies square tiles for a picture grid owned by a PictureListView. Each tile shows a
 * thumbnail, view and praise counts, and delete, comment and praise buttons that call back into
 * that owner. getView inflates a new tile on every call, makes it half the screen width on each
 * side, and loads the thumbnail from the thumbnail server under the owner's user id. The list
 * stays null until setData is called, and getCount reports zero until then.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.main.MainActivity;

import java.util.List;

public class PictureInfoGridAdapter extends BaseAdapter {
    private Context mContext;
    private List<PictureInfo> mList;
    private PictureListView mActivity;
    private String mVersion;

    /**
     * The version string must not be null, because getView calls equals on it for every tile.
     */
    public PictureInfoGridAdapter(Context context, PictureListView pictureListView, String version) {
        mContext = context;
        mActivity = pictureListView;
        mVersion = version;
    }

    @Override
    public int getCount() {
        if (mList != null) {
            return mList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through the adapter; every position gives null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return mList.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new holder and view are made on every call; the recycled view passed in is replaced,
        // and the holder is never set as a tag.
        GViewHolder holder = new GViewHolder();
        final PictureInfo fileInfo = mList.get(position);
        view = LayoutInflater.from(mContext).inflate(R.layout.wipet_cloud_picture_item, null, false);
        // Half the screen width is used for both sides; for example, a 1080-pixel screen gives 540
        // by 540 tiles.
        int width = Utils.getScreenWidth(mContext) / 2;
        AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(width, width);
        view.setLayoutParams(lParams);
        holder.moreImage = (ImageView) view.findViewById(R.id.more_img);
        holder.viewText = (TextView) view.findViewById(R.id.view_text);
        holder.zanText = (TextView) view.findViewById(R.id.zan_text);
        holder.zanBtn = (RelativeLayout)view.findViewById(R.id.zan_btn);
        holder.deleteBtn = (RelativeLayout)view.findViewById(R.id.delete_btn);
        holder.giv = (ImageView) view.findViewById(R.id.iv);
        holder.comment_btn = (RelativeLayout)view.findViewById(R.id.comment_btn);

        holder.moreImage.setVisibility(View.GONE);
        holder.viewText.setText(fileInfo.view_num);
        holder.zanText.setText(fileInfo.praise_num);
        // The URL is the server prefix, the owner's user id, "/" and the thumbnail name, with
        // default_list as the placeholder; the image loads only when the context is a BaseActivity
        // or a MainActivity.
        if (fileInfo.thumbnail != null){
            if (mContext instanceof BaseActivity){
                ((ApplicaionEx) ((BaseActivity)mContext).getApplication()).getImageResizer()
                        .loadImage(Constants.HTTP_DATA_THUMBTAIL_SERVER + mActivity.userInfo.id + "/" + fileInfo.thumbnail,holder.giv,R.mipmap.default_list);
            }else if (mContext instanceof MainActivity){
                ((ApplicaionEx) ((MainActivity)mContext).getApplication()).getImageResizer()
                        .loadImage(Constants.HTTP_DATA_THUMBTAIL_SERVER + mActivity.userInfo.id + "/" + fileInfo.thumbnail,holder.giv,R.mipmap.default_list);
            }
        } else {
            // With no thumbnail the bitmap is cleared and the default picture is set as the
            // background instead.
            holder.giv.setImageBitmap(null);
            holder.giv.setBackgroundResource(R.mipmap.default_list);
        }
        // Each listener captures this tile's fileInfo, so delete, comment and praise act on the
        // entry the tile was built for, using its resource_id where an id is needed.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.mView.showDeleteFilePopUpWindow(fileInfo);
            }
        });
        holder.comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.parent.showComment(fileInfo.resource_id);
            }
        });
        holder.zanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.zan(fileInfo.resource_id);
            }
        });
        // Only "zh" shows the comment button; "en", "jp" and every other value hide it.
        if(mVersion.equals("zh")){//中文
        	holder.comment_btn.setVisibility(View.VISIBLE);
        } else if(mVersion.equals("en")){//英文
        	holder.comment_btn.setVisibility(View.GONE);
        }else if(mVersion.equals("jp")){//日文
        	holder.comment_btn.setVisibility(View.GONE);
        }else{
        	holder.comment_btn.setVisibility(View.GONE);//其他
        }
        return view;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show up
     * at the next redraw.
     */
    public void setData(List<PictureInfo> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * chooseImg is never assigned in this adapter.
     */
    public static class GViewHolder {
        ImageView giv;
        ImageView moreImage;
        TextView viewText;
        TextView zanText;
        ImageView chooseImg;
        RelativeLayout zanBtn;
        RelativeLayout deleteBtn;
        RelativeLayout comment_btn;
    }
}
