/*
 * Forces masked text input after the superclass has applied the layout attributes, so any input
 * type set in the layout is replaced.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A password field.
 */
public class PasswdEditText extends EditText {

    public PasswdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
