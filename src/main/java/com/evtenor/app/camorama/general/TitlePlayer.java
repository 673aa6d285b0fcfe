/*
 * A player screen's top bar built from its own inflated layout, with a title, a back area and
 * share, edit-photo and edit-video labels. Every part starts hidden. Each setter assigns its text
 * or click listener and makes that one part visible, so a screen shows only the controls it wires
 * up. clean hides everything again but leaves the listeners attached.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class TitlePlayer extends RelativeLayout {

    private TextView title_name;
    private RelativeLayout back;
    private TextViewEx txt_share;
    private TextViewEx txt_edit_photo;
    private TextViewEx txt_edit_video;

    public TitlePlayer(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public TitlePlayer(Context context) {
        super(context);
        init();
    }

    /**
     * Reads the context through getContext() rather than storing it. Inflation into this view has
     * to happen before the lookups below, or they cannot find the children.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.title_player, this);

        title_name = (TextView) findViewById(R.id.title_name);
        back = (RelativeLayout) findViewById(R.id.back);
        txt_share = (TextViewEx)findViewById(R.id.txt_share);
        txt_edit_photo = (TextViewEx)findViewById(R.id.txt_edit_photo);
        txt_edit_video = (TextViewEx)findViewById(R.id.txt_edit_video);

        // Hides every part until a setter reveals it.
        clean();
    }

    public void clean(){
        title_name.setVisibility(GONE);
        back.setVisibility(GONE);
        txt_share.setVisibility(GONE);
        txt_edit_photo.setVisibility(GONE);
        txt_edit_video.setVisibility(GONE);
    }

    public void setTitleName(String text){
        title_name.setText(text);
        title_name.setVisibility(VISIBLE);

    }

    public void setBackOnClickListener(OnClickListener listener){
        back.setVisibility(VISIBLE);
        back.setOnClickListener(listener);
    }

    public void setShareOnClickListener(OnClickListener listener){
        txt_share.setVisibility(VISIBLE);
        txt_share.setOnClickListener(listener);
    }

    public void setEditPhotoOnClickListener(OnClickListener listener){
        txt_edit_photo.setVisibility(VISIBLE);
        txt_edit_photo.setOnClickListener(listener);
    }

    public void setEditVideoOnClickListener(OnClickListener listener){
        txt_edit_video.setVisibility(VISIBLE);
        txt_edit_video.setOnClickListener(listener);
    }
}
