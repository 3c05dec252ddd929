package com.garlerex.navDrawer.Utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform NumberPicker, usable from layouts under this name; AppUtility.setDividerColor and
 * the value-change listeners see it as an android.widget.NumberPicker.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
