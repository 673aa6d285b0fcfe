/*
 * A reusable top bar whose parts come from its own inflated layout and all start hidden, so each
 * screen shows only what it configures: a title, back, setting, help and submit areas, a select
 * label, a right-hand button and a horizontal tab strip. Most setters assign text or a click
 * listener and reveal their part in the same call. The select and right-button listener setters do
 * not change visibility, so their text or show methods must also be called. setTabList sizes the
 * tab strip to its tab count and passes the tabs to a TabAdapter, and onClickTab forwards
 * selections to that same adapter.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.TabAdapter;
import com.evtenor.app.camorama.entity.TabInfo;

import java.util.List;

public class Title extends RelativeLayout {

    /**
     * Kept so setTabList can read dimension resources after construction.
     */
    private Context mContext;
    private TextView title_name;
    private RelativeLayout back;
    private RelativeLayout setting;
    private RelativeLayout title_help;
    private RelativeLayout submit;
    private TextViewEx txt_select;
    private TextViewEx btn_right;
    private HorizontalListView tabListView;

    private TabAdapter tabAdapter;

    public Title(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    public Title(Context context) {
        super(context);
        init(context);
    }

    /**
     * The layout must be inflated into this view before any findViewById below, because those
     * lookups search only its children. The adapter is attached once here and reused by every
     * later setTabList call.
     */
    private void init(Context context) {
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.title, this);

        title_name = (TextView) findViewById(R.id.title_name);
        back = (RelativeLayout) findViewById(R.id.back);
        setting = (RelativeLayout) findViewById(R.id.setting);
        title_help = (RelativeLayout) findViewById(R.id.title_help);
        submit = (RelativeLayout) findViewById(R.id.submit);
        txt_select = (TextViewEx)findViewById(R.id.txt_select);
        btn_right = (TextViewEx)findViewById(R.id.btn_right);

        tabListView = (HorizontalListView)findViewById(R.id.tabListView);
        tabAdapter = new TabAdapter(mContext);
        tabListView.setAdapter(tabAdapter);


        // Starts with every part hidden until a setter reveals it.
        clean();
    }

    /**
     * Can be called again later to reset the bar. Only visibility changes; text and listeners
     * already set stay in place.
     */
    public void clean(){
        title_name.setVisibility(GONE);
        back.setVisibility(GONE);
        setting.setVisibility(GONE);
        title_help.setVisibility(GONE);
        submit.setVisibility(GONE);
        txt_select.setVisibility(GONE);
        btn_right.setVisibility(GONE);
        tabListView.setVisibility(GONE);
    }

    public void setTitleName(String text){
        title_name.setText(text);
        title_name.setVisibility(VISIBLE);

    }

    public void setBackOnClickListener(OnClickListener listener){
        back.setVisibility(VISIBLE);
        back.setOnClickListener(listener);
    }

    /**
     * Takes VISIBLE, INVISIBLE or GONE, so the back area can be hidden again after
     * setBackOnClickListener revealed it.
     */
    public void setBackVisibility(int visibility){
        back.setVisibility(visibility);
    }

    public void setHelpOnClickListener(OnClickListener listener){
        title_help.setVisibility(VISIBLE);
        title_help.setOnClickListener(listener);
    }

    public void setHelpShow(){
        title_help.setVisibility(VISIBLE);
    }

    public void setSettingOnClickListener(OnClickListener listener){
        setting.setVisibility(VISIBLE);
        setting.setOnClickListener(listener);
    }

    public void setSettingShow(){
        setting.setVisibility(VISIBLE);
    }

    public void setSubmitOnClickListener(OnClickListener listener){
        submit.setVisibility(VISIBLE);
        submit.setOnClickListener(listener);
    }

    public void setAlbumShow(){
        txt_select.setVisibility(VISIBLE);
    }

    /**
     * Unlike most listener setters, this leaves visibility alone; setAlbumShow or setSelectText is
     * what shows the label.
     */
    public void setSelectOnClickListener(OnClickListener listener){
        txt_select.setOnClickListener(listener);
    }

    public void setSelectVisibility(int visibility){
        txt_select.setVisibility(visibility);
    }

    public void setSelectText(String text){
        txt_select.setVisibility(VISIBLE);
        txt_select.setText(text);
    }

    public void setBtnRightText(String text){
        btn_right.setText(text);
        btn_right.setVisibility(VISIBLE);
    }

    /**
     * Does not show the button; setBtnRightText is what makes it visible.
     */
    public void setBtnRightOnClickListener(OnClickListener listener){
        btn_right.setOnClickListener(listener);
    }

    /**
     * A null list is ignored and leaves the tab strip exactly as it was.
     */
    public void setTabList(List<TabInfo> tabList){

        if(tabList != null){
            tabListView.setVisibility(VISIBLE);

            // Exactly two tabs get dp110 cells and any other count gets dp80. getDimension returns
            // pixels as a float, and the cast drops any fraction.
            int cellWidth = (int) (tabList.size() == 2 ? mContext.getResources().getDimension(R.dimen.dp110) : mContext.getResources().getDimension(R.dimen.dp80));
            int cellHeight = (int) mContext.getResources().getDimension(R.dimen.dp30);

            ViewGroup.LayoutParams linearParams = tabListView.getLayoutParams();
            // The strip is as wide as all its cells together; if dp80 resolves to 160 pixels,
            // three tabs make it 480 pixels wide.
            linearParams.width = cellWidth * tabList.size();
            linearParams.height = cellHeight;
            tabListView.setLayoutParams(linearParams);

            // The tabs reach the adapter only after the strip has been resized.
            tabAdapter.initList(tabList);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        tabListView.setOnItemClickListener(listener);
    }

    /**
     * Only forwards the index; the adapter decides how the selection is shown.
     */
    public void onClickTab(int index){
        tabAdapter.onClickTab(index);
    }
}
