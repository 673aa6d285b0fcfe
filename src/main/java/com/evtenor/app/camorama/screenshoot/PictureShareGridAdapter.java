/*
 * Supplies the cells of a grid that previews filter effects on the image being edited. setData
 * stores a list of filter names and refreshes the grid. getView then inflates a square cell for
 * each name, decodes the image file named by the owning PictureShareEditActivity, and lets
 * switchFilterTo attach the matching filter and its strength. The name-to-filter pairs and
 * strengths match those in SaveImageDetailActivity.changeImageFileter, so a preview shows the same
 * effect the activity applies when that name is chosen.
 */
package com.evtenor.app.camorama.screenshoot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Constants;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import com.evtenor.app.camorama.gpuimage.GPUImageViewBottom;

import java.util.List;

/**   
 * @Description: 编辑页面底部滤镜效果栏适配器
 */
public class PictureShareGridAdapter extends BaseAdapter {
	/**
	 * Filter display names; null until setData is called, which getCount reports as an empty grid.
	 */
	private List<String> mList;
	private Context mContext;
	/**
	 * The same object as mContext, cast once in the constructor, so any other kind of context
	 * throws ClassCastException at construction; getView reads its filename and string resources.
	 */
	private PictureShareEditActivity mActivity;

	public PictureShareGridAdapter(Context context) {
		this.mContext = context;
		this.mActivity = (PictureShareEditActivity) this.mContext;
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
		return null;
	}

	@Override
	public long getItemId(int position) {
		return mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a new cell and builds a new holder instead of reusing convertView,
		// so each cell owns its own image view and filter.
		GViewHolder holder = new GViewHolder();
		convertView = LayoutInflater.from(mContext).inflate(R.layout.filterlist_top, null, false);
		// Cells are squares a third of the screen wide; integer division truncates, so a width of
		// 1080 gives 360 by 360 and 1081 also gives 360.
		int size = Constants.SCREEN_WIDTH / 3;
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(size, size);
		convertView.setLayoutParams(param);
		holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
		holder.giv = (GPUImageViewBottom) convertView.findViewById(R.id.iv);

		holder.timeText.setText(mList.get(position));
		// The image is decoded from disk again, at full size, for every cell.
		Bitmap bmp_ = BitmapFactory.decodeFile(mActivity.filename);
		holder.giv.setImage(bmp_);
		// Names are matched against localized string resources, so list entries must come from the
		// same resources; a name that matches none gets no filter set here but still shows the
		// image and label.
		if (mList.get(position).equals(mActivity.getString(R.string.original))) {
			switchFilterTo(mList.get(position), new GPUImageContrastFilter(2.0f), holder.giv);
			holder.giv.requestRender();
		} else if (mList.get(position).equals(mActivity.getString(R.string.black_white))) {
			switchFilterTo(mList.get(position), new GPUImageGrayscaleFilter(), holder.giv);
			holder.giv.requestRender();
		} else if (mList.get(position).equals(mActivity.getString(R.string.fleeting_time))) {
			switchFilterTo(mList.get(position), new GPUImageMonochromeFilter(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.0f }), holder.giv);
			holder.giv.requestRender();
		} else if (mList.get(position).equals(mActivity.getString(R.string.retro))) {
			switchFilterTo(mList.get(position), new GPUImageSepiaFilter(), holder.giv);
			holder.giv.requestRender();
		} else if (mList.get(position).equals(mActivity.getString(R.string.classical))) {
			switchFilterTo(mList.get(position), new GPUImageBrightnessFilter(1.5f), holder.giv);
			holder.giv.requestRender();
		} else if (mList.get(position).equals(mActivity.getString(R.string.cold))) {
			GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
			// The tone curve is read from a raw resource stream each time this branch runs.
			filter.setFromCurveFileInputStream(mActivity.getResources().openRawResource(R.raw.tone_cuver_sample));
			switchFilterTo(mList.get(position), filter, holder.giv);
			holder.giv.requestRender();
		} else if (mList.get(position).equals(mActivity.getString(R.string.sketch))) {
			switchFilterTo(mList.get(position), new GPUImageSobelEdgeDetection(), holder.giv);
			holder.giv.requestRender();
		} else if (mList.get(position).equals(mActivity.getString(R.string.passion))) {
			switchFilterTo(mList.get(position), new GPUImageColorBalanceFilter(), holder.giv);
			holder.giv.requestRender();
		}

		holder.timeText.setText(mList.get(position));

		convertView.setTag(holder);

		return convertView;
	}

	public static class GViewHolder {
		TextView timeText;
		GPUImageViewBottom giv;
	}

	/**
	 * Attaches the filter to the given view first, then wraps that same filter object in an
	 * adjuster and sets its strength by name: 40 for classical, 10 for sketch, 30 for passion and
	 * 50 for the other five; a name outside these keeps the filter with no adjustment.
	 */
	private void switchFilterTo(final String string, final GPUImageFilter filter, GPUImageViewBottom mImageView) {

		mImageView.setFilter(filter);
		GPUImageFilterTools.FilterAdjuster mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(filter);
		if (string.equals(mActivity.getString(R.string.original))) {
			mFilterAdjuster.adjust(50);
		} else if (string.equals(mActivity.getString(R.string.black_white))) {
			mFilterAdjuster.adjust(50);
		} else if (string.equals(mActivity.getString(R.string.fleeting_time))) {
			mFilterAdjuster.adjust(50);
		} else if (string.equals(mActivity.getString(R.string.retro))) {
			mFilterAdjuster.adjust(50);
		} else if (string.equals(mActivity.getString(R.string.classical))) {
			mFilterAdjuster.adjust(40);
		} else if (string.equals(mActivity.getString(R.string.cold))) {
			mFilterAdjuster.adjust(50);
		} else if (string.equals(mActivity.getString(R.string.sketch))) {
			mFilterAdjuster.adjust(10);
		} else if (string.equals(mActivity.getString(R.string.passion))) {
			mFilterAdjuster.adjust(30);
		}
	}

	/**
	 * Replaces the list reference and asks the grid to redraw, which calls getCount and getView
	 * again.
	 */
	public void setData(List<String> data) {
		this.mList = data;
		notifyDataSetChanged();
	}
}
