package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the minified MenuItemCompat ({@code android.support.v4.view.g}): {@link #b} expands
 * the item's collapsible action view (the refresh item's ProgressBar) and {@link #a} collapses it,
 * handing on to the platform's MenuItem as MenuItemCompat does from API 14.
 */
public final class g {
    private g() {
    }

    /** Expands the item's action view: the progress shows in place of the item. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view: the item shows again. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
