/*
 * Reads colours and resource ids from the theme and derives active and inactive colours by
 * replacing the alpha byte.
 */
package com.obderio.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    // resource id behind a theme attribute, 0 if none
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // 0 when the attribute holds a literal value rather than a resource
            return value.resourceId;
        }
        return 0;
    }

    // colour of a theme attribute
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return Color.BLACK;
    }

    // primary text colour of a theme
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    static int getActiveColor(int themeColor) {
        // keeps the rgb and sets alpha 0xdf, e.g. 0xff336699 becomes 0xdf336699
        return (themeColor & 0x00ffffff) | 0xdf000000;
    }

    static int getInactiveColor(int themeColor, int activeColor) {
        // alpha 0x61 over the active colour's rgb, e.g. 0xdf336699 becomes 0x61336699
        return (activeColor & 0x00ffffff) | 0x61000000;
    }
}
