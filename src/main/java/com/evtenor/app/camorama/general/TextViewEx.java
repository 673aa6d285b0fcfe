package com.evtenor.app.camorama.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's own font, Constants.typeface, applied once at construction.
 */
public class TextViewEx extends TextView {

    public TextViewEx(Context context) {
        super(context);
        setTypeface(Constants.typeface);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Constants.typeface);
    }

}
