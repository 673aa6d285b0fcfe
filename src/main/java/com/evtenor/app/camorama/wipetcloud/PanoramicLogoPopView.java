/*
 * A pop-up panel for choosing a logo, with four buttons: pick from the local album, take a photo,
 * restore the default, or cancel. It inflates its layout into itself and sends each click straight
 * to a method on the host activity. That host must be a PersonActivity, because the constructor
 * casts the context; any other context throws ClassCastException when the view is built.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.settings.PersonActivity;

/**
 * 图标选择
 *
 */
public class PanoramicLogoPopView extends RelativeLayout {

    private TextViewEx btn_chooseLocal;
    private TextViewEx btn_takePhoto;
    private TextViewEx btn_cancel;
    private TextViewEx btn_default;
    /**
     * Receives every button action; it is set once from the constructor's context.
     */
    private PersonActivity activity;

    public PanoramicLogoPopView(Context context) {
        super(context);
        activity = (PersonActivity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById calls below search it; a
        // missing id gives null and the following setOnClickListener throws.
        inflater.inflate(R.layout.choose_panoramic_logo, this);

        btn_chooseLocal = (TextViewEx) findViewById(R.id.btn_localalbum);
        btn_chooseLocal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.doDiyLogoLocal();
            }
        });
        btn_takePhoto = (TextViewEx) findViewById(R.id.btn_takephoto);
        btn_takePhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.doTakePhotoDiyLogo();
            }
        });
        btn_default = (TextViewEx) findViewById(R.id.btn_default);
        btn_default.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.doDefaultDiyLogo();
            }
        });
        // button btn_cancel
        btn_cancel = (TextViewEx) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only asks the activity to dismiss the pop-up; this view holds no
                // reference to the window that shows it.
                activity.dismissPopUpWindow();
            }
        });

    }

}
