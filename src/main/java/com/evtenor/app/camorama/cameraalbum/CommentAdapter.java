/*
 * Binds a list of comment records to list rows, reusing each row's views through a holder stored
 * in the row's tag. Each row shows the name, text and time, and either an avatar or a reply marker
 * depending on the comment's level. The list comes only from setData, so the adapter reports zero
 * rows until then. The context must be a CommentsActivity, because avatar loading and the delete
 * button both cast it to reach the shared image loader and deleteComment.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.comments.CommentsActivity;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.wipetcloud.CommentInfo;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private Context mContext;
    private List<CommentInfo> mList;

    /**
     * The list is not set here, so getCount returns 0 and no row is built until setData supplies
     * one.
     */
    public CommentAdapter(Context mContext) {
        this.mContext = mContext;

    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public CommentInfo getItem(int position) {
        // Reads the list directly, so calling it before setData has stored a list throws a
        // NullPointerException.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder;
        // A null convertView means there is no recycled row, so the layout is inflated once and
        // its child views are looked up and cached in a holder kept in the row's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.comment_item, null);
            holder = new CommentHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.uname = (TextViewEx) convertView.findViewById(R.id.uname);
            holder.contents = (TextViewEx) convertView.findViewById(R.id.contents);
            holder.reply = (TextViewEx) convertView.findViewById(R.id.reply);
            holder.btn_delete = (RelativeLayout) convertView.findViewById(R.id.btn_delete);
            holder.time = (TextViewEx) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else
            holder = (CommentHolder) convertView.getTag();

        final CommentInfo comment = mList.get(position);

        // Level "0" shows the avatar and hides the reply view; any other level, including null,
        // does the opposite.
        if ("0".equals(comment.getLevel())) {
            holder.image.setVisibility(View.VISIBLE);
            holder.reply.setVisibility(View.GONE);

            // With no avatar URL the default image is set explicitly, so a recycled row never
            // keeps an earlier comment's avatar.
            if (Utils.isNotEmpty(comment.getAvatar())) {
                ((ApplicaionEx) ((CommentsActivity) mContext).getApplication()).getImageResizer().loadImage(comment.getAvatar(), holder.image, R.mipmap.comment_avatar_default);
            } else {
                holder.image.setImageResource(R.mipmap.comment_avatar_default);
            }
        } else {
            holder.image.setVisibility(View.GONE);
            holder.reply.setVisibility(View.VISIBLE);

        }

        holder.uname.setText(comment.getUname());
        holder.contents.setText(comment.getContents());
        holder.time.setText(comment.getPtime());

        // A new listener is attached on every bind, so a recycled row's button deletes the comment
        // now shown rather than the one it showed before.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CommentsActivity) mContext).deleteComment(comment);

            }
        });
        return convertView;
    }

    /**
     * A null list is ignored and the previous rows stay on screen; otherwise the given list is
     * kept by reference, not copied.
     */
    public void setData(List<CommentInfo> list) {
        if (list != null) {
            mList = list;
            notifyDataSetChanged();
        }
    }


    public static class CommentHolder {
        RelativeLayout btn_delete;
        ImageView image;
        TextViewEx uname, contents, reply, time;
    }

}
