/*
 * Lays four frame views over the sub-viewports of the current video template, highlights the
 * selected one, and finds which frame contains a touch point. changeBorder turns each viewport's
 * pixel rectangle into the margins and size of a frame, and it hides every frame, so showBorder
 * must run afterwards to make the selected one visible. checkBorder reads the touch point and
 * template id from VideoTemplate's static fields and writes the chosen index back to
 * VideoTemplate.subViewIdx. It hit-tests against the layout params that changeBorder last set, so
 * changeBorder must run first.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;

public class SubViewBorder extends LinearLayout {
    private static final String TAG = "SubViewBorder";
    /**
     * Holds the frames border0 to border3 from the inflated layout, so indexes 0 to 3 match
     * sub-viewport indexes.
     */
    private LinearLayout[]  borders;
    /**
     * Offsets added to every frame margin and to the touch point in isInside. Their values are
     * read at call time, so they must be set before changeBorder.
     */
    private int topPadding = 0;
    private int leftPadding = 0;

    public SubViewBorder(Context context) {
        super(context);
        init();
    }

    public SubViewBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubViewBorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    /**
     * Inflating with this view as the parent attaches the layout's children, so findViewById can
     * find the four frames. clear() then starts every frame hidden and transparent.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subview_border, this);
        borders     = new LinearLayout[]{
                        (LinearLayout) findViewById(R.id.border0),
                        (LinearLayout) findViewById(R.id.border1),
                        (LinearLayout) findViewById(R.id.border2),
                        (LinearLayout) findViewById(R.id.border3)};
        clear();
    }

    /**
     * A hidden frame keeps its layout params, so isInside still tests it against its last
     * position.
     */
    public void clear() {
        for(int i=0; i<borders.length; i++) borders[i].setVisibility(View.GONE);
        clearBorder();
    }

    /**
     * Only the cases for templates 0 to 3 set positions. Any other id leaves all frames hidden
     * with their old params. vpInfos must hold at least as many entries as the template uses (2,
     * 2, 3 or 4). The layout params are fetched before clear() runs.
     */
    public void changeBorder(int templateIdx, SubViewPortInfo[] vpInfos, int h) {
        LayoutParams b0 = (LayoutParams) borders[0].getLayoutParams();
        LayoutParams b1 = (LayoutParams) borders[1].getLayoutParams();
        LayoutParams b2 = (LayoutParams) borders[2].getLayoutParams();
        LayoutParams b3 = (LayoutParams) borders[3].getLayoutParams();
        clear();
        switch (templateIdx) {
            case 0:
                b0.width = vpInfos[0].w;
                b0.height = vpInfos[0].h;
                b0.leftMargin = leftPadding;
                b0.topMargin = topPadding;
                borders[0].setLayoutParams(b0);

                b1.width = vpInfos[1].w;
                b1.height = vpInfos[1].h;
                // Case 0 treats the viewport y as measured from the bottom edge. Example: h=1080,
                // y=100, height 300 and topPadding 0 give a topMargin of 1080-100-300=680.
                b1.leftMargin = vpInfos[1].x + leftPadding;
                b1.topMargin = h - vpInfos[1].y - vpInfos[1].h + topPadding;

                borders[1].setLayoutParams(b1);
                Log.d(TAG,"id="+templateIdx+" h="+h
                        +" b0.width="+b0.width
                        +" b0.height="+b0.height
                        +" b1.width="+b1.width
                        +" b1.height="+b1.height
                        +" b1.leftMargin="+b1.leftMargin
                        +" b1.topMargin="+b1.topMargin);
                break;
            case 1:
                b0.width = vpInfos[0].w;
                b0.height = vpInfos[0].h;
                b0.leftMargin = leftPadding;
                // In case 1, frame 1 sits at the top and frame 0 sits directly below it, offset by
                // frame 1's height.
                b0.topMargin = vpInfos[1].h + topPadding;
                borders[0].setLayoutParams(b0);

                b1.width = vpInfos[1].w;
                b1.height = vpInfos[1].h;
                b1.leftMargin = leftPadding;
                b1.topMargin = topPadding;
                borders[1].setLayoutParams(b1);
                break;
            case 2:
                b0.width = vpInfos[0].w;
                b0.height = vpInfos[0].h;
                b0.leftMargin = leftPadding;
                // In case 2, frames 0 and 1 sit side by side along the bottom edge, and frame 2
                // sits at the top-left.
                b0.topMargin = h-vpInfos[0].h + topPadding;
                borders[0].setLayoutParams(b0);

                b1.width = vpInfos[1].w;
                b1.height = vpInfos[1].h;
                b1.leftMargin = vpInfos[0].w + leftPadding;
                b1.topMargin = h-vpInfos[0].h + topPadding;
                borders[1].setLayoutParams(b1);

                b2.width = vpInfos[2].w;
                b2.height = vpInfos[2].h;
                b2.leftMargin = leftPadding;
                b2.topMargin = topPadding;
                borders[2].setLayoutParams(b2);
                break;
            case 3:
                b0.width = vpInfos[0].w;
                b0.height = vpInfos[0].h;
                b0.leftMargin = leftPadding;
                // In case 3, frames 2 and 3 form the top row, and frames 0 and 1 form a row below
                // it, offset by frame 2's height.
                b0.topMargin = vpInfos[2].h+topPadding;
                borders[0].setLayoutParams(b0);

                b1.width = vpInfos[1].w;
                b1.height = vpInfos[1].h;
                b1.leftMargin = vpInfos[0].w + leftPadding;
                b1.topMargin = vpInfos[2].h+topPadding;
                borders[1].setLayoutParams(b1);

                b2.width = vpInfos[2].w;
                b2.height = vpInfos[2].h;
                b2.leftMargin = leftPadding;
                b2.topMargin = 0+topPadding;
                borders[2].setLayoutParams(b2);

                b3.width = vpInfos[3].w;
                b3.height = vpInfos[3].h;
                b3.leftMargin = vpInfos[2].w + leftPadding;
                b3.topMargin = topPadding;
                borders[3].setLayoutParams(b3);
                break;
            default:
                break;
        }
    }

    /**
     * For MULTIVIEW, isPIP is false, so every frame stays hidden. Otherwise subViewIdx indexes
     * borders directly and must be 0 to 3.
     */
    public void showBorder() {
        clear();
        if (!VideoTemplate.isPIP()) return;
        borders[VideoTemplate.subViewIdx].setVisibility(View.VISIBLE);
        borders[VideoTemplate.subViewIdx].setBackgroundResource(R.drawable.border_red);
    }

    public void clearBorder() {
        for(int i=0; i<borders.length; i++)
            borders[i].setBackgroundResource(R.drawable.border_transparent);
    }

    /**
     * Frames are tested in a fixed priority order, and the last one is the fallback when the point
     * falls in no tested frame. Example: for template 3, a point outside frames 0, 1 and 3 selects
     * 2. An unknown id selects 0.
     */
    public void checkBorder() {
        switch (VideoTemplate.Id) {
            case 0:
                VideoTemplate.subViewIdx = isInside(1) ? 1 : 0;
                break;
            case 1:
                VideoTemplate.subViewIdx = isInside(0) ? 0 : 1;
                break;
            case 2:
                if (isInside(0))      VideoTemplate.subViewIdx = 0;
                else if (isInside(1)) VideoTemplate.subViewIdx = 1;
                else                  VideoTemplate.subViewIdx = 2;
                break;
            case 3:
                if (isInside(0))      VideoTemplate.subViewIdx = 0;
                else if (isInside(1)) VideoTemplate.subViewIdx = 1;
                else if (isInside(3)) VideoTemplate.subViewIdx = 3;
                else                  VideoTemplate.subViewIdx = 2;
                break;
            default:
                VideoTemplate.subViewIdx = 0;
                break;
        }
    }

    /**
     * The padding is added to the touch point because every frame margin already includes it.
     * Edges are inclusive: with leftMargin 10 and width 200, right is 210 and x=210 counts as
     * inside. A point on a shared edge therefore goes to whichever frame checkBorder tests first.
     */
    private boolean isInside(int index) {
        int x = VideoTemplate.x + leftPadding;
        int y = VideoTemplate.y + topPadding;
        LayoutParams b = (LayoutParams) borders[index].getLayoutParams();
        int left = b.leftMargin;
        int right = b.leftMargin + b.width;
        int top = b.topMargin;
        int bottom= b.topMargin + b.height;
        Log.d(TAG,"x="+x+" y="+y+" left="+left+" right="+right+" top="+top+" bottom="+bottom);
        return (x >= left && x <= right && y >= top && y <= bottom);
    }
}
