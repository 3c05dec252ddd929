package com.garlerex.util;

import android.view.View;

/**
 * View position and alpha access used by the press-and-slide voice record buttons.
 */
public class ViewProxy {

    public static float getX(View view) {
        return view.getX();
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
