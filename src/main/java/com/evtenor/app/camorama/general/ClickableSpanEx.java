/*
 * A clickable text span drawn without ClickableSpan's default underline; its click handler does
 * nothing.
 */
package com.evtenor.app.camorama.general;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableSpanEx extends ClickableSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {

    }
}
