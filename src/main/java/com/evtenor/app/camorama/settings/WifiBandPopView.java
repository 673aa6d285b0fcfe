/*
 * Inflates the choosewifiband layout into a pop-up with three buttons labelled 2.4G, 5G and
 * cancel. The band buttons call wifiBand on the hosting SettingsCameraActivity, passing false for
 * 2.4G and true for 5G. Every button then dismisses the pop-up through that same activity, and all
 * three click handlers cast the stored context to SettingsCameraActivity.
 */
package com.evtenor.app.camorama.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.TextViewEx;

//选择 Wi-Fi 频段的弹出视图

public class WifiBandPopView extends RelativeLayout {

    private TextViewEx btn_takePhoto; // 2.4G wifi
    private TextViewEx btn_chooseLocal; // 5G wifi
    private TextViewEx btn_cancel; // 取消
    /**
     * Kept for the click handlers, which cast it to SettingsCameraActivity to reach wifiBand and
     * dismissPopUpWindow.
     */
    private Context mContext;

    public WifiBandPopView(Context context) {
        super(context);
        mContext = context;
        //初始化界面
        init();
    }


    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.choosewifiband, this);
        btn_takePhoto = (TextViewEx) findViewById(R.id.btn_takephoto);
        btn_takePhoto.setText("2.4G");
        // 2.4G applies the band first and dismisses the pop-up afterwards.
        btn_takePhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换到2.4G频段
                if (mContext instanceof SettingsCameraActivity) {
                    ((SettingsCameraActivity) mContext).wifiBand(false);
                }
                ((SettingsCameraActivity) mContext).dismissPopUpWindow();
            }
        });
        btn_chooseLocal = (TextViewEx) findViewById(R.id.btn_localalbum);
        btn_chooseLocal.setText("5G");
        // 5G dismisses the pop-up first and then applies the band, which is the reverse of the
        // 2.4G button's order.
        btn_chooseLocal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsCameraActivity) mContext).dismissPopUpWindow();
                //切换到5G频段
                if (mContext instanceof SettingsCameraActivity) {
                    ((SettingsCameraActivity) mContext).wifiBand(true);
                }
            }
        });

        btn_cancel = (TextViewEx) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsCameraActivity) mContext).dismissPopUpWindow();
            }
        });
    }
}
