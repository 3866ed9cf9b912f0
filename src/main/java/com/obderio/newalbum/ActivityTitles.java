/*
 * Looks up a title string whose resource name is built from one entry of the activity_000_classes
 * array, and falls back to the app's label when the index is out of range or no such string
 * exists.
 */
package com.obderio.newalbum;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    // title of the activity at this index of activity_000_classes, or the app's name
    static String getTitle(Context context, int activityIndex) {
        Resources res = context.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            // getIdentifier returns 0 when no string of that name exists, e.g. an entry "main"
            // with no main_activity_title string, which leads to the label below.
            int id = res.getIdentifier(classNames[activityIndex] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
