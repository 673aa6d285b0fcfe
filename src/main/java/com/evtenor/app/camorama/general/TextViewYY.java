/*
 * A text view that applies the shared typeface held in Constants.typeface_yy, whether it is built
 * in code or inflated from layout XML.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewYY extends TextView {

    public TextViewYY(Context context) {
        super(context);
        setTypeface(Constants.typeface_yy);
    }

    public TextViewYY(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Constants.typeface_yy);
    }

}
