package com.evtenor.app.camorama.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the app's own font, Constants.typeface, applied once at construction.
 */
public class EditTextEx extends EditText {

    public EditTextEx(Context context) {
        super(context);
        setTypeface(Constants.typeface);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Constants.typeface);
    }

}
