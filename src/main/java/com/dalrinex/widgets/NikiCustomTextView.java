/*
 * A plain TextView with only the constructor that layout inflation calls.
 */
package com.dalrinex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NikiCustomTextView extends TextView {

    public NikiCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
