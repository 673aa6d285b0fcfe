/*
 * Stacks a zoomable image view under a clip border view, with both filling this layout, and hands
 * cropping to the image view. getHLA reads the image view's scale matrix together with the
 * border's padding and width, and turns the image's horizontal position into a clamped angle.
 */
package com.evtenor.app.camorama.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {

    private ClipZoomImageView mZoomImageView;
    private ClipImageBorderView mClipImageView;

    private float originalWidth;

    public static final int VERTICAL_PADDING = 100;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mZoomImageView = new ClipZoomImageView(context);
        mClipImageView = new ClipImageBorderView(context);

        android.view.ViewGroup.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added in this order, so the border is drawn over the image.
        this.addView(mZoomImageView, lp);
        this.addView(mClipImageView, lp);
        mZoomImageView.setHorizontalPadding();
        mClipImageView.setHorizontalPadding();

    }

    public void addSrc(Bitmap mSrc) {
        // Stored for getHLA; until a bitmap is added it stays 0, and getHLA returns 0.
        originalWidth = mSrc.getWidth();
        mZoomImageView.setImageBitmap(mSrc);
    }

    public void setHorizontalPadding(int mHorizontalPadding) {
        mZoomImageView.setHorizontalPadding();
        mClipImageView.setHorizontalPadding();
    }

    /**
     * 裁剪图片
     */
    public Bitmap clip() {
        return mZoomImageView.clip();
    }

    // Horizontal offset of the image from the clip border, as an angle limited to [-180, 180]
    public int getHLA() {
        if (originalWidth == 0)
            return 0;
        float mHorizontalPadding = mClipImageView.mHorizontalPadding;
        float mWidth = mClipImageView.mWidth;

        float[] v = new float[9];
        mZoomImageView.mScaleMatrix.getValues(v);
        float scaleX = v[Matrix.MSCALE_X];
        float scrollX = v[Matrix.MTRANS_X];
        // For example, width 1000, scale 0.5, padding 100 and a border width of 1080 give
        // originalScrollX -150. A translation of 390 makes valueX 0, giving angle 0, while a
        // translation of 265 makes valueX 125, giving angle 90.
        float originalScrollX = mHorizontalPadding - (originalWidth * scaleX)/ 2;

        float valueX = (originalScrollX - (scrollX - mWidth / 2F));
        // The offset as a fraction of the scaled width, times 360; the int cast truncates toward
        // zero before clamping.
        int angle = (int)((valueX * 360F)/( originalWidth * scaleX));
        if(angle > 180){
            angle = 180;
        }else if(angle<-180){
            angle = -180;
        }
        return angle;
    }
}
