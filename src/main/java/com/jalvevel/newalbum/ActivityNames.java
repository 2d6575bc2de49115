package com.jalvevel.newalbum;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at index: the string named after its class with
     * "_activity_title" (Audio618265_activity_title), or "" when there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array gives "" rather than throwing.
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier returns 0 when no string has that name, which also yields "".
        int resId = context.getResources().getIdentifier(
                classes[index] + "_activity_title", "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : "";
    }
}
