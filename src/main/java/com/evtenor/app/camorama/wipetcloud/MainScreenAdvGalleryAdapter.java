/*
 * Supplies PictureInfo entries to the gallery as image pages that seem to loop without end. With
 * two or more entries the count is Integer.MAX_VALUE, and each position is folded back onto the
 * list with a modulo. Each page is inflated once, with a height taken from the screen width, and
 * tagged with a ViewHolder. On reuse it is bound again: the entry's file_name is URL-decoded and
 * passed to the application's card image loader.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.main.ApplicaionEx;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MainScreenAdvGalleryAdapter extends BaseAdapter {
    private List<PictureInfo> mData = null;
    private BaseActivity mParent;
    private LayoutInflater mInflater = null;

    public MainScreenAdvGalleryAdapter(BaseActivity parent, List<PictureInfo> data) {
        mParent = parent;
        mData = data;
        mInflater = LayoutInflater.from(mParent);
    }

    private void initEmptyADV() {
        PictureInfo info = new PictureInfo();
        mData.add(info);
    }

    /**
     * 更新数据并刷新显示
     *
     * @param data
     */
    public void updateData(List<PictureInfo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero or one entry reports a single page, so the gallery cannot wrap around; two or more
        // report a huge count so scrolling never reaches an end.
        return (mData.size() == 0 || mData.size() == 1) ? 1 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int i) {
        if (mData == null || mData.size() <= 0) {
            return null;
        }
        // Positions wrap around the list; for example, with 5 entries position 12 returns entry 2.
        return mData.get(i % mData.size());
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A negative position is moved up by one list length before it is bound.
        if (position < 0) {
            position += mData.size();
        }
        View view = null;
        // Only a new view is inflated and sized; a recycled view already holds the ViewHolder tag
        // that bindView reads.
        if (convertView == null) {
            view = createView(position);
        } else {
            view = convertView;
        }
        bindView(view, position);
        return view;
    }

    private View createView(int position) {
        ViewHolder holder = new ViewHolder();
        View view = null;
        view = mInflater.inflate(R.layout.main_store_top_item, null);
        int height = getProductGalleryHeight();
        Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,height);
        view.setLayoutParams(lp);
        holder.card_image = (ImageView) view.findViewById(R.id.store_item);
        holder.card_name = (TextView) view.findViewById(R.id.store_name);
        view.setTag(holder);
        return view;
    }

    private void bindView(View view, int position) {
        // With no entries nothing is loaded and the inflated layout is shown as it is, which
        // covers the single page getCount reports for an empty list.
        if (mData == null || mData.size() <= 0) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        // Folding the position here lets any position up to Integer.MAX_VALUE map to a real entry.
        position = position % mData.size();
        // A null or empty file_name skips loading, so the image view keeps whatever it showed
        // before.
        if (mData.get(position).file_name != null && !mData.get(position).file_name.equals("")) {
            try {
                ((ApplicaionEx) mParent.getApplication()).getCardImageResizer().loadImage(URLDecoder.decode(mData.get(position).file_name, "UTF-8"),holder.card_image);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The name label is hidden on every page, so only the picture shows.
        holder.card_name.setVisibility(View.GONE);
    }

    // GALLERY高度
    public int getProductGalleryHeight() {
        DisplayMetrics d1 = new DisplayMetrics();
        mParent.getWindowManager().getDefaultDisplay().getMetrics(d1);
        // The integer division happens before the 0.5 is added, so the result is truncated: a
        // width of 1080 gives 720, and a width of 1000 gives 666.
        return (int) ((d1.widthPixels * 320) / 480 + 0.5);
    }

    public class ViewHolder {
        public ImageView card_image;
        public TextView card_name;
    }
}
