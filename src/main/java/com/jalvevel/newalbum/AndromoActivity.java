package com.jalvevel.newalbum;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities, on the platform Activity: it sets the subclass's content, shows
 * the action bar and hands the toolbar's colours to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends Activity {

    /** Whether the subclass colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the subclass's content view; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Read once in onCreate to show or hide the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Class names, relative to the package, of the activities that may lead here. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content is set before the action bar is read; getActionBar is null when the theme
        // has none, hence the check.
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no header image to take a palette from, so the toolbar's own colour is the
        // vibrant swatch, and -1 as the dominant one leaves the tints to the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its menu with the inflater.
     * The flag asks for the base's own items; this base adds none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The platform default returns true, so the menu the subclass inflated is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the ad container may be filled. */
    public void onDelayedAdLoad() {
    }

    /** Receives the toolbar's colours; -1 means none. */
    protected void onToolbarSwatchReady(int vibrantColor, int dominantColor) {
    }

    /** The object to keep across a configuration change; see onRetainNonConfigurationInstance. */
    public Object onRetainCustomNonConfigurationInstance() {
        // Null keeps nothing across the change.
        return null;
    }

    /**
     * Final, so subclasses override onRetainCustomNonConfigurationInstance instead of this.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The platform asks for this only on a configuration change, which is when subclasses
        // want to hear of it.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether an activity's parent can be reached. */
    public static class ActivityHelper {

        /**
         * A parent is reachable in the given navigation style ("material": up and back) when the
         * activity is not the root of its task, so going back leads to it.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The navigation style is not consulted; only whether the activity is its task's root
            // decides.
            return !activity.isTaskRoot();
        }
    }
}
