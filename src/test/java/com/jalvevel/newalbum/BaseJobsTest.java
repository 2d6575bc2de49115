/*
 * Robolectric tests that build Audio618265 through start(), which runs the activity's setup
 * lifecycle and then Host.idle(). They drive the activity through its options menu, toolbar
 * indicators and refresh action, and they measure a stand-alone AspectRatioImageView. setUp calls
 * Host.start before each test. Results are read back from Host.player, Robolectric's toast and
 * started-activity records, and the colour filters on the control views. Host.pump follows actions
 * that start or stop playback or run a refresh, and Host.idle follows setup and a sent broadcast.
 */
package com.jalvevel.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The base activity's jobs on the album screen: options menu, indicators, tints, and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class BaseJobsTest {
    /**
     * The tint expected on controls that are on, compared through tint().
     */
    private static final int WHITE = 0xffffffff; // ToolbarTheme's textColorPrimary
    /**
     * The colour expected on the control bar's background.
     */
    private static final int PRIMARY = 0xff3f51b5; // AppTheme's colorPrimary

    /**
     * Robolectric records the activities started from this application, so the share intents can
     * be read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start(2000);
    }

    @Test
    public void optionsMenuSharesStopsAndChecksTheSavedModes() {
        Audio618265 activity = start().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.refresh)); // no saved playlist: nothing to refresh

        // Nothing plays: the share text ends with the activity's title.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // getNextStartedActivity takes the intent off Robolectric's record, so the next share
        // check reads only the newer intent.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to New Album", share.getStringExtra(Intent.EXTRA_TEXT));

        // While a track plays, the service's title is shared.
        activity.findViewById(R.id.play).performClick();
        // Playback only shows as started after Host.pump.
        Host.pump();
        assertTrue(Host.player.isPlaying());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Track 1", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        Host.pump();
        assertFalse(Host.player.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Called directly so the menu's check marks are set from the modes the two clicks chose,
        // as when the menu is next shown.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With playback stopped, goto_current_track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsItsProgressUntilThePlaylistIsExpandedOrFails() throws Exception {
        // A saved playlist makes the screen offer refresh.
        PlaylistJobsTest.writeSaved(System.currentTimeMillis());
        // The saved timestamp is the current time.
        Audio618265 activity = start().get();
        Host.pump();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh action view stays collapsed until refresh is clicked, is expanded while the
        // refresh runs, and collapses once Host.pump lets it finish.
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        Host.pump();
        assertFalse(refresh.isActionViewExpanded());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // A failure is simulated by sending the manager's error broadcast with the status as its
        // enum name, the form the status is stored in.
        Intent error = new Intent(Audio618265_PlaylistManager.BROADCAST_ERROR);
        error.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name());
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        Host.idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void indicatorsCycleWithToastsAndTintsAndComeBackOnTheNextStart() {
        ActivityController<Audio618265> controller = start();
        Audio618265 activity = controller.get();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // onToolbarSwatchReady gives the control bar the toolbar's colour; the controls take the
        // toolbar theme's text colour, and the indicators that are off a faded one.
        assertEquals(PRIMARY, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(tint(WHITE), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();
        // Inactive indicators use ThemeUtils.getInactiveColor; for example, with a disabledAlpha
        // of 0.5, round(255 × 0.5) = 128 gives 0x80ffffff.
        assertNotEquals(tint(WHITE), off);
        // Both indicators start off and share the same faded tint.
        assertEquals(off, repeat.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(WHITE), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());
        // A third click turns shuffle back on, so the next start can check that it is restored.
        shuffle.performClick();

        // Repeat cycles from off to the current song, then to all songs, then back to off.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(WHITE), repeat.getColorFilter());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, repeat.getColorFilter());
        repeat.performClick();
        repeat.performClick(); // ALL_TRACKS

        // The first activity is destroyed and a new one is started, to check that shuffle on and
        // ALL_TRACKS come back on both the indicators and the player.
        controller.pause().stop().destroy();
        Audio618265 next = start().get();
        assertEquals(tint(WHITE), ((ImageView) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageView nextRepeat = next.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(nextRepeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(WHITE), nextRepeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.player.getRepeatMode());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableWithinTheRatioParent() {
        // The image is 100x50, a 2:1 ratio. With "height" and an exact width of 200, the height
        // becomes 100. With "width" and an exact height of 100, the width becomes 200. With both
        // flags and a 200 limit each way, the width limits the size to 200x100.
        assertEquals(200 + "x" + 100, measure("height", null, 200, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        assertEquals(200 + "x" + 100, measure("width", null, 1000, MeasureSpec.AT_MOST, 100, MeasureSpec.EXACTLY));
        assertEquals(200 + "x" + 100, measure("height|width", null, 200, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST));
        // A quarter of the 400 px wide ratio parent limits the width to 100.
        assertEquals(100 + "x" + 50, measure("height|width", "0.25", 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));
        // Without flags the specs pass unchanged.
        assertEquals(300 + "x" + 40, measure(null, null, 300, MeasureSpec.EXACTLY, 40, MeasureSpec.EXACTLY));
    }

    /** Measures an AspectRatioImageView showing a 100x50 image, inside a 400x300 ratio parent. */
    private String measure(String adjust, String widthRatio, int width, int widthMode, int height, int heightMode) {
        // The ratio parent is named by id and matched by the FrameLayout that gets the id recycler
        // below.
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_ratio_parent, "@id/recycler");
        if (adjust != null) {
            attrs.addAttribute(R.attr.ariv_adjust, adjust);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.ariv_width_ratio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(app);
        parent.setId(R.id.recycler);
        // The parent is never measured or laid out here; its 400x300 size comes only from these
        // layout params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        parent.addView(view);
        // The view is measured directly with the given specs, with no layout pass.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static ActivityController<Audio618265> start() {
        // setup() takes the activity through create, start, resume and visible before Host.idle
        // runs.
        ActivityController<Audio618265> controller = Robolectric.buildActivity(Audio618265.class).setup();
        Host.idle();
        return controller;
    }

    /**
     * The assertions compare filters by value, so a new filter with the same colour and SRC_IN
     * mode matches the one on the view.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
