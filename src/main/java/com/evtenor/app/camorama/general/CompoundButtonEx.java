package com.evtenor.app.camorama.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.evtenor.app.camorama.R;

/**
 * An on/off switch in the app's own font. As a CompoundButton it toggles in performClick before
 * the click listener runs, so an onClick reads the new state from isChecked(). Without an
 * android:button in the layout it draws R.drawable.compound_button_ex.
 */
public class CompoundButtonEx extends CompoundButton {

    public CompoundButtonEx(Context context) {
        this(context, null);
    }

    public CompoundButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "button") == null)
            setButtonDrawable(R.drawable.compound_button_ex);
        setTypeface(Constants.typeface);
    }

}
