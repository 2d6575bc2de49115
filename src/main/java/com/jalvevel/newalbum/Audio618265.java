/*
 * Shows a RecyclerView of audio tracks with player controls, driving a bound AudioService for
 * playback and a bound AudioCacheService for downloaded copies. onCreate either asks
 * Audio618265_PlaylistManager to load a saved playlist, answered through PlaylistManagerReceiver
 * broadcasts, or builds one from resource arrays. onStart binds both services and registers three
 * local receivers; onStop undoes each step, first saving a stored playlist. Shuffle and repeat
 * modes live in shared preferences and are copied into both the activity's playlist and the
 * service's. Context-menu groups send a track to ringtone setting through permission steps, cache
 * downloads, playback commands, sharing or a track info lookup.
 */
package com.jalvevel.newalbum;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and refreshPlaylistView passes
 * it to PlaylistAdapter as both the item-click and the context-menu listener. Several fields are
 * package-visible, and the static helpers below take the activity as a parameter, so track info
 * state can be changed through an instance reference as well as from instance methods.
 */
public class Audio618265 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
	 * when no entry matches. ActivityNames.getTitle uses it for the fallback share text.
	 */
	int activityIndex = -1;
	private static boolean defaultFlag = true;

	/**
	 * Shared by every instance because it is static; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper =
			new AndromoActivity.ActivityHelper();

	/**
	 * Set in onCreate, before onStart registers the receivers with it and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The tracks shown in the list. Null until built from resources in onCreate or delivered by
	 * the playlist manager; onServiceConnected swaps in the service's own instance when the two
	 * match, so selection changes made through either are seen by both.
	 */
	private Playlist playlist;

	/**
	 * Refresh menu item whose action view is expanded to show progress; null before the menu
	 * exists or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a saved playlist existed at startup; then onStop saves the playlist and onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; saved with the instance state
	 * so a recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the first track should be played once the playlist and the
	 * audio service are ready.
	 */
	private boolean autoPlayPending;

	/**
	 * Track index requested by the launching intent, or -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set true while the activity hands over a retained instance for a configuration change, and
	 * reset in each onPause.
	 */
	private boolean retainingForConfigChange;

	/**
	 * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
	 * starts it, and it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * One Toast kept by showToast and given new text each time, so a new message reuses the same
	 * toast rather than creating another.
	 */
	private Toast toast = null;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Taken from the binder in playerConnection and cleared only in onDestroy, so between onStop
	 * and the next connection it can still refer to the earlier service object.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true on connection; serviceStarting is set before bindService so that a
	 * second onStart during a pending bind does not bind again. onStop unbinds when either is set
	 * and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Bound cache service, set in cacheConnection and cleared in onStop; callers fall back to
	 * startService intents while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Background reconciliation started on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Holds bindService's return value, so a failed bind leaves it false and the next onStart
	 * tries again.
	 */
	private boolean cacheBound;

	private CacheServiceApi cacheServiceApi;

	/**
	 * Ids for the managed dialogs: showDialog(STATE_GETTING_TRACK_INFO) shows a progress dialog
	 * whose onPrepareDialog starts the lookup, and showDialog(STATE_TRACK_INFO) shows the fields
	 * collected below.
	 */
	static final int STATE_TRACK_INFO = 2;
	static final int STATE_GETTING_TRACK_INFO = 3;
	/**
	 * True from showTrackInfo until the info dialog is dismissed by OK or cancel; onPrepareDialog
	 * fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	// Data for STATE_TRACK_INFO
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, read from its view in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Info dialog texts; a null or empty value hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Data for STATE_GETTING_TRACK_INFO
	AudioItem trackInfoItem;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	InfoTask infoTask;

	/**
	 * A live stream URL whose status lookup gave StreamStatus.none(); isNewUrl then skips the
	 * network fetch for it. It is kept across recreation through the saved instance state.
	 */
	volatile String lastBadUrl;

	// Set by TrackDownloadListener, TrackInfoOpener and BlankTrackInfoOpener; the tags themselves
	// go to the trackInfo fields above.
	String downloadMessage;
	String editPath;
	String editComment;
	String editName;

	/**
	 * ARGB tints for active and inactive controls; both start with the same value until
	 * applyThemeColors derives them from the theme or the toolbar swatch.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * Vibrant swatch color painted behind the music controls.
	 */
	private int toolbarColor;

	// Menu flags
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Track pending requests if the user has to allow an activity to write to external storage
	private int pendingRequestCode = -1;
	/**
	 * Codes 1, 2 and 3 stand for ringtone, notification and alarm; -1 means no request. Both
	 * values outlive the permission dialog and the system settings screen, so
	 * onRequestPermissionsResult and onActivityResult know which track and sound type to finish
	 * with.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle; saved with the instance state and compared with the
	 * no_track string to decide whether a new title or a blank should replace it.
	 */
	private String statusText;
	/**
	 * Visibility the blinker applies next; it flips on every toggle.
	 */
	private boolean blinkVisible = false;

	/**
	 * Rotation read in onCreate, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio618265_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the share text for a track. A non-empty title is followed by artist, album and year
	 * in parentheses, comma-separated and skipping empty ones, then a space and the URL if the
	 * item has one. Example: title "Song", artist "A", no album, year "1999", URL "u" gives "Song
	 * (A, 1999) u". With no title the URL alone is used, and with neither the listening_to string
	 * gets an empty argument.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(title);
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					sb.append(" (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) {
							sb.append(", ").append(album);
						}
						if (haveYear) {
							sb.append(", ").append(year);
						}
					} else if (haveAlbum) {
						sb.append(album);
						if (haveYear) {
							sb.append(", ").append(year);
						}
					} else if (haveYear) {
						sb.append(year);
					}
					sb.append(")");
				}
				if (item.hasUrl()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.url);
				}
				nowPlayingText = sb.toString();
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Sets the sound for requestCode 1, 2 or 3 once WRITE_EXTERNAL_STORAGE is granted. The pending
	 * fields are set first because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads the track from pendingTrackIndex. When a rationale
	 * is due, a confirm dialog asks first; OK requests the permission and any other answer or a
	 * cancel clears the pending request. With the permission already held it calls
	 * startSetRingtone at once.
	 */
	private void setSoundWithPermission(int requestCode,int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio618265.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// A code other than 1, 2 or 3 sets nothing, but the pending request is still cleared
			// below.
			switch (requestCode) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Clear pending request
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// The steps of the non-live lookup's ends, TrackInfoOpener and BlankTrackInfoOpener.

	/** The lookup has ended. */
	static void endInfoLookup(Audio618265 a) {
		a.infoTask = null;
	}

	/** The item's own title where the tags lack one, and its description. */
	static void fillTrackInfoFromItem(Audio618265 a) {
		// Consumes trackInfoItem, which must be non-null here: the field is cleared before the
		// title and description are read from the local copy.
		AudioItem item = a.trackInfoItem;
		a.trackInfoItem = null;
		if (a.trackInfoTitle == null || a.trackInfoTitle.length() == 0) {
			a.trackInfoTitle = item.title;
		}
		a.trackInfoDescription = item.description;
	}

	/** A track has no year or stream lines, and its dialog opens at the top. */
	static void resetTrackInfoExtras(Audio618265 a) {
		// Only these three fields are reset; title, artist, album and description keep whatever
		// the caller set.
		a.trackInfoYear = "";
		a.trackInfoShoutcast = "";
		a.trackInfoScrollY = 0;
	}

	/**
	 * TrackDownloadListener hands on a track download's result here. The app's downloads run
	 * through FileDownloader, so nothing calls it.
	 */
	static void onTrackDownloaded(Audio618265 a, AudioItem item, DownloadResult downloadResult) {
	}

	/**
	 * Asks the playlist manager service to load the playlist file. onCreate and onRestart pass
	 * 86,400,000 ms (1000*60*60*24, one day); onCreate passes 0 when a track info dialog was open
	 * or pending. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.jalvevel.newalbum.Audio618265.PlaylistManager.action.LOAD",
				null, this, Audio618265_PlaylistManager.class);
		loadIntent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.FILENAME", "Audio618265_playlist.json");
		loadIntent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Ends a lookup and shows the info dialog. The work is posted to handler so the dialog calls
	 * run on the main thread after the task callback returns. A status other than
	 * StreamStatus.none() adds the stream title two line separators after the item title, and
	 * fills the stream section with five lines: online state, current and unique listeners, peak,
	 * maximum listeners and bitrate. Artist, album and year are blanked.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus streamStatus) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(STATE_GETTING_TRACK_INFO);
					// Line separator
					String ls = System.getProperty("line.separator");
					String shoutcast = "";
					// none() is compared by reference, so it works as a sentinel meaning no
					// status.
					if (streamStatus != null && streamStatus != StreamStatus.none()) {
						if (streamStatus.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + ls + ls
									+ streamStatus.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(
								streamStatus.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline)
								+ ls
								+ getString(R.string.metadata_current_listeners,
									streamStatus.currentListeners,
									streamStatus.uniqueListeners)
								+ ls
								+ getString(R.string.metadata_peak_listeners,
									streamStatus.peakListeners)
								+ ls
								+ getString(R.string.metadata_max_listeners,
									streamStatus.maxListeners)
								+ ls
								+ getString(R.string.metadata_bitrate,
									streamStatus.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog reads the fields set above, so they must be assigned before
					// this call.
					showDialog(STATE_TRACK_INFO);
					// The result of isNewUrl is not used here.
					isNewUrl(item.url);
				}
			});
		}
	}


	/**
	 * Applies a shuffle mode to the activity's playlist and the service's. When shuffling, the
	 * service copies the activity's shuffled order if its list is null or empty, or the same size
	 * as the shuffled list, so both show one order; otherwise it reshuffles on its own. Example:
	 * 10 shuffled items against 10 service items copies; against 12 it reshuffles. The mode is
	 * then stored under PLAYLIST_MODE as the enum name with a synchronous commit, and a non-empty
	 * toast message is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copiedOrder = false;
				if (playlist != null
						&& playlist.shuffledItems != null
						&& (serviceList.items == null
							|| serviceList.items.size() == 0
							|| playlist.shuffledItems.size() == serviceList.items.size())
							) {
					serviceList.shuffledItems =
							new ArrayList<>(playlist.shuffledItems);
					copiedOrder = true;
				}
				if (!copiedOrder) {
					serviceList.reshuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
	 * value reset the plain shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}


	/**
	 * The service gets the mode first, then the local playlist, the indicator and the REPEAT_MODE
	 * preference, so getRepeatMode afterwards returns the new value from preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * ONE_TRACK uses the repeat-one icon with the active tint; ALL_TRACKS the plain repeat icon,
	 * active; OFF and any other value the plain icon, inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(this,R.attr.colorPrimary));
				imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				// Go on to the next case
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Both getters prefer the stored preference, so the indicators follow the last mode the user
	 * chose.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false here, unlike the check
	 * in CacheSyncTask.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 there is no per-app write-settings grant, so true is returned; from API 23 the
	 * system's canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device without a TelephonyManager is treated as having a cell radio; otherwise
	 * PHONE_TYPE_NONE means none. Without one the ringtone entry is left out and ringtone setting
	 * is refused.
	 */
	private boolean hasCellRadio() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument; dismissing
	 * with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Shows the refresh progress on the refresh menu item. Call
	 * {@link #stopRefreshAnimation()} to stop it.
	 */
	private void startRefreshAnimation() {
		// The menu may not exist yet; in that case onCreateOptionsMenu
		// starts the progress once the refresh item is available.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True for any non-null URL other than lastBadUrl. A live item whose URL equals lastBadUrl
	 * skips the network fetch.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Asks for the system write-settings grant before a sound can be set. OK opens this package's
	 * manage-write-settings screen with request code 50; onActivityResult then re-checks
	 * canWriteSettings and continues through setSoundWithPermission, which may ask for storage
	 * permission next. Negative, other buttons or a cancel clear the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener dialogListener =
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI names this app so the settings screen opens on its own
					// entry.
					intent.setData(Uri.parse("package:com.jalvevel.newalbum"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			dialogListener,
			cancelListener);
	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the index is valid, the track
	 * is not a live stream, and a ringtone needs a cell radio. Each failure shows a long toast.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type, and its outcome is broadcast to SetRingtoneReceiver.
	 */
	private void startSetRingtone(final int trackIndex, final int type) {
		if (isExternalStorageMounted()) {
			final AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItemAt(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellRadio()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.jalvevel.newalbum.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.jalvevel.newalbum.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra("com.jalvevel.newalbum.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * statusText is recorded even when the view cannot be found, so saved state and the no_track
	 * comparisons still see the latest text. The view is looked up lazily because onStop and
	 * playTrack set titleView to null.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Yields "audio_event": the lower-cased word followed by the suffix.
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called when the user selects a track in the list.
	 */
	@Override
	public void onItemClick(int whichItem) {
		// Negative positions are ignored; any other index goes to playTrack.
		if (whichItem < 0) {
			return;
		}
		playTrack(whichItem);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for a track in the list.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int whichItem) {
		// Each entry's group id names the action and its item id carries the track index, which is
		// how onContextItemSelected recovers both; all use order 0, so they appear in the order
		// added. Nothing is added for an index the playlist rejects.
		if (playlist != null && playlist.isValidIndex(whichItem)) {
			AudioItem item = playlist.getItemAt(whichItem);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, whichItem, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a cell radio, matching the refusal in
			// startSetRingtone.
			if (ringtoneMenuEnabled && hasCellRadio()) {
				menu.add(1, whichItem, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, whichItem, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, whichItem, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, whichItem, 0,
						R.string.audio_context_menu_share);
			}
			// Groups 11 to 19: each is offered under the condition onContextItemSelected checks.
			if (item != null && item.isRemote() && !item.source.isLive()) {
				menu.add(11, whichItem, 0,
						R.string.audio_context_menu_download_and_play);
				menu.add(12, whichItem, 0,
						R.string.audio_context_menu_download);
			}
			// Cancel is offered only while the cache reports the URL as QUEUED or DOWNLOADING; an
			// item without a URL, or with no cache service bound, gets no entry.
			if (item != null && cacheService != null && cacheService.cache != null
					&& item.url != null && item.url.length() > 0) {
				CacheItem.CacheState state = cacheService.cache.getState(item.url);
				if (state == CacheItem.CacheState.QUEUED
						|| state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, whichItem, 0,
							R.string.audio_context_menu_cancel_download);
				}
			}
			menu.add(14, whichItem, 0,
					R.string.audio_context_menu_play);
			menu.add(15, whichItem, 0,
					R.string.audio_context_menu_play_from_start);
			// Pause and stop are offered only for the service's current track, and only when the
			// service's playlist matches this one; playlist is non-null here because of the outer
			// check.
			boolean current = audioService != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(whichItem);
			if (current) {
				menu.add(16, whichItem, 0,
						R.string.audio_context_menu_pause);
				menu.add(17, whichItem, 0,
						R.string.audio_context_menu_stop);
			}
			// Reset needs the track to be current or both services to be bound, since it seeks the
			// player or clears the cached size.
			if (current || (audioService != null && cacheService != null)) {
				menu.add(18, whichItem, 0,
						R.string.audio_context_menu_reset);
			}
			if (item != null) {
				menu.add(19, whichItem, 0,
						R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Routes a context choice by group id; the item id is the track index set in
	 * onCreateItemContextMenu. Every listed group returns true, even when its conditions stop it
	 * from acting, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			// The ContextMenu and MenuItem don't have an item ID specified, so
			// the itemId is -1 and not the position of the item in the list.
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 pass their code to the storage-permission step when settings may already
		// be written, and to the write-settings request first otherwise.
		switch (item.getGroupId()) {
		case 1: // ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2: // notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		// Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent and
		// handed to the download request as its autoplay intent. Each PendingIntent gets its own
		// UniqueIds.next() request code, because PendingIntent.getService with flags 0 returns the
		// existing PendingIntent when an equal intent and request code were used before, keeping
		// its old extras. The play intent also carries a PendingIntent for a playlist load.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItemAt(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
					int downloadRequestCode = UniqueIds.next();
					final String title = audioItem.title;
					final Intent playIntent =
							new Intent("com.jalvevel.newalbum.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.jalvevel.newalbum.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.jalvevel.newalbum.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.jalvevel.newalbum.extra.PLAYLIST_MANAGER_PREFIX",
							Audio618265_PlaylistManager.getPreferencesName());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.jalvevel.newalbum.extra.TITLE", title);
					}
					Intent loadIntent = Audio618265_PlaylistManager.createLoadIntent(
							this, "Audio618265_playlist.json");
					PendingIntent loadPendingIntent =
							PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0);
					playIntent.putExtra("com.jalvevel.newalbum.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent pi =
							PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
					if (pi != null) {
						// A bound cache service takes the request directly; otherwise the same URL
						// and autoplay intent go to AudioCacheService through a DOWNLOAD intent.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.url, false, true, pi);
						} else {
							Intent serviceIntent = new Intent("com.jalvevel.newalbum.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.jalvevel.newalbum.extra.FROM_URI", audioItem.url);
							serviceIntent.putExtra("com.jalvevel.newalbum.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.jalvevel.newalbum.extra.AUTOPLAY_INTENT", pi);
							startService(serviceIntent);
						}
						getAudioEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Plain download: the same remote, non-live check, with autoplay false when the request
		// goes through an intent.
		case 12: // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItemAt(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.requestDownload(audioItem.url);
					} else {
						Intent serviceIntent = new Intent("com.jalvevel.newalbum.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.jalvevel.newalbum.extra.FROM_URI", audioItem.url);
						serviceIntent.putExtra("com.jalvevel.newalbum.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;
		// Both choices call playTrack, with no difference between them here.
		case 14: // play
		case 15: // play from start
			playTrack(itemId);
			getAudioEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause acts only on the service's current track in a matching playlist; the start index
		// is reset and auto start turned off before the pause action is sent.
		case 16: // pause current track
			if (audioService != null && playlist != null) {
				boolean match =
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId);
				if (match) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17: // stop current track
			if (audioService != null && playlist != null) {
				boolean match =
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId);
				if (match) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		// For the current track the player also seeks to 0; with a bound cache service the cached
		// size is set to 0 for any track. The list is redrawn only when one of these happened.
		case 18: // reset current track
			if (audioService != null && playlist != null) {
				boolean match =
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId);
				boolean reset = false;
				if (match) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUrl(itemId), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getItemUrl(itemId), 0);
					reset = true;
				}

				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Only records the item and shows the progress dialog; the lookup itself starts in
		// onPrepareDialog.
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItemAt(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(STATE_GETTING_TRACK_INFO);
				}
			}
			break;
		// The text comes from getNowPlayingText, with the activity title through listening_to as
		// the fallback when it is empty.
		case 4: // share
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItemAt(itemId);
					if (audioItem != null) {
						String nowPlayingText = getNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							String title = ActivityNames.getTitle(this, activityIndex);
							nowPlayingText = getString(R.string.listening_to, title);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Removes the cached copy through the bound service or, when unbound, through a DELETE
		// intent carrying the URL.
		case 19: // delete download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItemAt(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.url);
					} else {
						Intent serviceIntent = new Intent("com.jalvevel.newalbum.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.jalvevel.newalbum.extra.FROM_URI", audioItem.url);
						startService(serviceIntent);
					}
				}
			}
			break;
		// The cache state is read again because it may have changed since the menu was built; only
		// a QUEUED or DOWNLOADING URL gets a CANCEL intent to FileDownloader, carrying the URL,
		// the current time and the cache file name.
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItemAt(itemId);
				if (audioItem != null) {
					AudioCacheService service = cacheService;
					String url = audioItem.url;
					if (service.cache != null && url != null && url.length() > 0) {
						CacheItem.CacheState state = service.cache.getState(url);
						if (state == CacheItem.CacheState.QUEUED
								|| state == CacheItem.CacheState.DOWNLOADING) {
							Intent cancelIntent = new Intent(
									"com.jalvevel.newalbum.FileDownloader.action.CANCEL",
									null, service.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.jalvevel.newalbum.extra.FROM_URI", url);
							cancelIntent.putExtra("com.jalvevel.newalbum.extra.TIMESTAMP",
									System.currentTimeMillis());
							cancelIntent.putExtra("com.jalvevel.newalbum.extra.AUDIO_CACHE_FILENAME",
									service.currentFilename);
							service.startService(cancelIntent);
						}
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * One fixed preferences file holds the shuffle and repeat modes, separate from the
	 * getPreferences file used for the list position.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.jalvevel.newalbum.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored value wins; getSavedRepeatMode returns null only when no preferences object is
	 * available, so the playlist, service and OFF fallbacks apply just then.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * An absent key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getActivityPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	/**
	 * An absent key reads as SEQUENTIAL; an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getActivityPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	/**
	 * Restores the list position. Reads from the preferences and scrolls the
	 * list to the item at the index.
	 */
	private void restoreListIndex() {
		// Reads the per-activity preferences written by savePlaybackState; a missing key scrolls
		// to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible list position, 0 when none is fully visible, plus the
	 * playlist's playback state name and current index, committed synchronously. Nothing is
	 * written when the layout manager is absent.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen. When the grant is now held and
	 * both pending values are set, the sound flow resumes; without the grant the pending request
	 * is dropped. The superclass still sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The system answer does not carry the track, so it comes from pendingTrackIndex. Codes 1, 2
	 * and 3 set the matching sound only when the first result is granted; every code clears the
	 * pending request afterward.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keeps a pending lookup item, the last bad URL, the dialog flag and texts, the menu flags and
	 * the title text. The scroll offset is read from the live dialog view only while the info
	 * dialog is showing; otherwise no offset is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Start the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio618265_activity_title);

		// The control layout is inflated into the stub; an inflated id of NO_ID keeps the id from
		// the inflated layout, which onToolbarSwatchReady later looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated controls, so they can be found only after the stub
		// step.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Example: with entries "Other" and "Audio618265" and the prefix "com.jalvevel.newalbum.",
		// the second full name equals this class's name, giving index 1.
		if (activityIndex == -1) {
			String[] activityClassNames =
					getResources().getStringArray(R.array.activity_000_classes);
			String myClassName = getClass().getName();
			String prefix = getPackageName() + ".";
			int length = activityClassNames.length;
			for (int i=0; i<length; i++) {
				String activityClassName = prefix + activityClassNames[i];
				if (myClassName.equals(activityClassName)) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean gettingTrackInfo = false;
		// A saved state restores the dialog texts and flags; a saved lookup item marks a track
		// info lookup as pending, which shortens the playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// AutoPlayTrack names a track to play once the list and service are ready; -1 means none.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack =
					startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When no load is running, a saved playlist is loaded through the manager, or else a
		// playlist is built from the resource arrays and shown at once. When a load is already
		// running, its broadcast will deliver the playlist; a fresh start only recomputes the
		// flags, and a running expansion shows the refresh progress.
		boolean playlistLoading =
				Audio618265_PlaylistManager.isLoading(this);
		if (!playlistLoading) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000*60*60*24 is 86,400,000 ms, one day; 0 is passed while the info dialog is
				// open or its lookup pending.
				long maxAge = !(showingTrackInfo || gettingTrackInfo) ?
						1000*60*60*24 : 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio618265/playlist_1064645_872899_618265";
				builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
				Resources res = getResources();
				builder.setTracks(res.getStringArray(R.array.Audio618265_track_files),
				                  res.getStringArray(R.array.Audio618265_track_titles),
				                  res.getStringArray(R.array.Audio618265_track_descriptions),
				                  res.getStringArray(R.array.Audio618265_track_types));
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView(); // From resource arrays
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio618265_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation stays -1 if no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Tints the player controls. The active tint is the given color, or the
	 * toolbar theme's color when -1 is passed; the inactive tint is derived
	 * from the toolbar theme.
	 */
	private void applyThemeColors(int color) {
		// -1 means use the toolbar theme's color; a theme id of 0 leaves activeTint unchanged.
		// Because -1 is also opaque white as an ARGB int, a swatch color of opaque white takes the
		// theme path too.
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeFromResId(this, resId));
				activeTint = color;
			}
		} else {
			activeTint = color;
		}
		// The inactive tint defaults to the active one and is derived from the theme when a theme
		// id exists. Playback buttons and time texts get the active tint, and the shuffle and
		// repeat indicators the inactive one.
		inactiveTint = activeTint;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemeFromResId(this, resId), activeTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * A vibrant color other than -1 becomes the controls' background; the dominant color, possibly
	 * -1, sets the tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int dominantColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(
				R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(dominantColor);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, which is why the
	 * progress dialog is removed after each lookup: the next showDialog builds it again.
	 * trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the info dialog's
	 * views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case STATE_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case STATE_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling acts only while a task is set: it cancels the task with interruption,
				// drops the item and removes the dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(STATE_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on each showDialog. The info case fills the title, which falls back to
	 * track_has_no_title, and five optional sections: artist, album, year, stream status and
	 * description. The progress case starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case STATE_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView textView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View textHeaderView =
						trackInfoView.findViewById(R.id.artist_heading);
				View textLineView =
						trackInfoView.findViewById(R.id.artist_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.VISIBLE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.GONE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textHeaderView =
						trackInfoView.findViewById(R.id.album_heading);
				textLineView =
						trackInfoView.findViewById(R.id.album_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.VISIBLE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.GONE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textHeaderView =
						trackInfoView.findViewById(R.id.year_heading);
				textLineView =
						trackInfoView.findViewById(R.id.year_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.VISIBLE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.GONE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textHeaderView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				textLineView =
						trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.VISIBLE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.GONE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textHeaderView =
						trackInfoView.findViewById(R.id.description_heading);
				textLineView =
						trackInfoView.findViewById(R.id.description_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.VISIBLE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the view has laid out its new text.
						final ScrollView scroll =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textHeaderView != null) {
						textHeaderView.setVisibility(View.GONE);
					}
					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			// Live streams fetch stream status with LiveInfoTask unless the URL is the last bad
			// one; other tracks read tags, from the app's assets with LocalInfoTask or over the
			// network with RemoteInfoTask. Each task is kept in infoTask so the progress dialog
			// can cancel it.
			case STATE_GETTING_TRACK_INFO:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.source.isLive()) {
						if (isNewUrl(item.url)) {
							InfoCallback callback = new InfoCallback() {
								@Override
								public void doPreExecute(AudioItem taskItem) {
								}

								@Override
								public void doCancelled(AudioItem taskItem) {
								}

								@Override
								public void doPostExecute(AudioItem taskItem, Object infoContent) {
									// A page that can't be read or parsed is not fetched again.
									if (infoContent == StreamStatus.none()) {
										lastBadUrl = item.url;
									}
									showTrackInfo(item, infoContent instanceof StreamStatus
											? (StreamStatus) infoContent
											: StreamStatus.none());
								}
							};
							LiveInfoTask task = new LiveInfoTask(callback);
							infoTask = task;
							task.execute(new String[] {
								item.url
								});
						} else {
							showTrackInfo(item, StreamStatus.none());
						}
					} else {
						InfoCallback callback = new InfoCallback() {
							@Override
							public void doPreExecute(AudioItem taskItem) {
							}

							@Override
							public void doCancelled(AudioItem taskItem) {
							}

							@Override
							public void doPostExecute(AudioItem taskItem, Object infoContent) {
								// The tags read go to TrackInfoOpener, a track without tags to
								// BlankTrackInfoOpener, and one that can't be opened ends with
								// TrackInfoFailure's toast.
								if (infoContent == TrackInfo.none()) {
									new BlankTrackInfoOpener(Audio618265.this, item).run();
								} else if (infoContent instanceof TrackInfo) {
									new TrackInfoOpener(Audio618265.this, item)
											.onTrackInfo((TrackInfo) infoContent);
								} else {
									infoTask = null;
									trackInfoItem = null;
									new TrackInfoFailure(Audio618265.this).run();
								}
							}
						};
						if (item.isLocal()) {
							LocalInfoTask task = new LocalInfoTask(callback);
							infoTask = task;
							try {
								String path = item.url;
								String folder = playlist.folder;
								// Example: folder "music" and url "a.mp3" open "music/a.mp3" from
								// assets; an empty or null folder uses the url alone.
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path)
								});
							} catch (IOException ioe) {
								// An unreadable asset ends the lookup and posts the failure toast
								// instead of running a task.
								ioe.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											new TrackInfoFailure(Audio618265.this).run();
										}
									});
								}
							}
						} else {
							RemoteInfoTask task =
									new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(new String[] {
								item.url
							});
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed; posting defers the
					// removal until the current showDialog call has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(STATE_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The share item is forced onto the toolbar when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a progress request that came before the
	 * menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Pass to super for the remaining menu processing
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before each
	 * display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					// Shouldn't ever get here, but set default anyway
					resId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// Pass to the super for normal processing
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share builds its text from the service's title, unless it is the no_track string, plus the
	 * current URL; without a service track, from the playlist's current item; and with nothing,
	 * from the activity title. Shuffle entries leave handled false, so the superclass also
	 * receives them; repeat entries count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.url;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				String title = ActivityNames.getTitle(this, activityIndex);
				nowPlayingText = getString(R.string.listening_to, title);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Refresh saves the list position and playback state before re-expanding the playlist from
		// the resource arrays.
		case R.id.refresh:
			savePlaybackState();
			startPlaylistExpand();
			getAudioEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingForConfigChange = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only a stored playlist is revisited: an EXPANDED status expands it again and SAVED reloads
	 * it with a one-day age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio618265_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000*60*60*24);
			}
		}
	}

	/**
	 * Binds the player and cache services and registers the three receivers, each guarded so
	 * repeated onStart calls do not duplicate them; onStop reverses each step. The progress views
	 * are updated at the end with whatever service reference is current.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.jalvevel.newalbum.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.jalvevel.newalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// cacheBound is set while the bind is in progress, so a second onStart does not bind again.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.jalvevel.newalbum.AudioCache.action.START", null,
					this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvevel.newalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvevel.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvevel.newalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvevel.newalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvevel.newalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.jalvevel.newalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvevel.newalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateProgressViews();
	}

	/**
	 * The seek bar is looked up anew since onStop drops it. When the service plays this playlist
	 * and has a track, the bar's maximum is the duration, a position or duration of -1 shows as
	 * 0:00, and a playing service schedules progressUpdater after 1000 ms. Otherwise the bar is
	 * disabled, the times reset, the title becomes no_track and the list is redrawn.
	 */
	private void updateProgressViews() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isServicePlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				final int position = audioService.getPosition();
				String currentTimeString;
				if (position != -1) {
					seekBar.setProgress(position);
					currentTimeString = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					currentTimeString = "0:00";
				}
				setCurrentTime(currentTimeString);
				final int duration = audioService.getDuration();
				String totalTimeString;
				if (duration != -1) {
					totalTimeString = TimeFormatter.formatTime(duration);
				} else {
					totalTimeString = "0:00";
				}
				setTotalTime(totalTimeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// User drags always update the time text but seek the player only while the service
			// plays this playlist.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
			updateControls(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updateControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Leaves the total time as it is; only the bar and the current time return to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The manager takes the playlist from its static current-playlist slot, not from the intent,
	 * so that slot is set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.jalvevel.newalbum.Audio618265.PlaylistManager.action.SAVE",
				null,
				this,
				Audio618265_PlaylistManager.class);
		intent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.FILENAME",
				"Audio618265_playlist.json");
		Audio618265_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves a stored playlist unless a save is already running, cancels cache reconciliation,
	 * unbinds both services, unregisters the receivers and drops cached views. cacheService is
	 * cleared here, but audioService is kept until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio618265_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running lookup and drops the item and service references before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Starts the blink loop once: the toggle task is posted after its delay and marked running, so
	 * further calls do nothing until it is stopped.
	 */
	private void startBlink() {
		if (blinker != null) {
			Blinker timeBlinker = blinker;
			if (!timeBlinker.running) {
				timeBlinker.handler.postDelayed(timeBlinker.toggleTask, timeBlinker.delayMillis);
				timeBlinker.running = true;
			}
		}
	}

	/**
	 * Stops blinking and leaves the time visible; nothing happens until the time view has been
	 * found.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows and play hides only when playing and the service is on this playlist; in every
	 * other case play shows and pause hides.
	 */
	private void updateControls(boolean isPlaying) {
		boolean hidePlay = isPlaying && isServicePlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!hidePlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!hidePlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Marks the hand-over of a retained instance; the superclass provides the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True whenever the service is bound and its playlist matches this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isServicePlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Play sends the current index, or 0 with no playlist, after giving the service this playlist.
	 * Next and previous go to the service when it plays this playlist, and otherwise only move the
	 * local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", startIndex);
				playIntent.putExtra("com.jalvevel.newalbum.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.next) {
			if (isServicePlayingThisPlaylist()) {
				Intent intent =
					new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.prev) {
			if (isServicePlayingThisPlaylist()) {
				Intent intent =
					new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			}

		}
	}

	/**
	 * Display a message to the user using the toast form.
	 * @param text The text to display.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder's reference, which may be empty, hence the null
		// checks. A service list that matches this one replaces the local playlist so both share
		// one object; a service with no tracks gets this playlist. Then an AutoPlayTrack request
		// plays that track, or a pending auto play plays the first one.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService =
				(AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateProgressViews();
			if (audioService != null && isServicePlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null
					&& audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service list that has tracks but does not match is left alone, and the
				// activity keeps its own list.
				boolean hasList = servicePlaylist != null && servicePlaylist.size() != 0;
				if (hasList) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateIndicators();
		}

		// Only the flag changes; the old audioService reference stays until onDestroy or a new
		// connection.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Makes audio_cache.dat the service's active cache file. If another file is current it is
	 * registered and saved before switching; with no current name the switch passes true. Then,
	 * when this activity's own cache file exists and is not current, AudioCacheLoader merges it
	 * with MERGE_AND_DELETE set. Finally CacheSyncTask reconciles the list with storage.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			cacheService =
				(AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			AudioCacheService service = cacheService;
			if (!"audio_cache.dat".isEmpty()) {
				if (service.cache != null) {
					if (!"audio_cache.dat".equals(service.currentFilename)) {
						if (service.currentFilename == null || service.currentFilename.length() <= 0) {
							service.switchCache("audio_cache.dat", true);
						} else {
							AudioCacheService.registerCache(service.currentFilename, service.cache);
							service.saveCache(service.currentFilename);
							service.switchCache("audio_cache.dat", false);
						}
					}
				} else {
					service.switchCache("audio_cache.dat", false);
				}
			}
			if (!Audio618265_CACHE_NAME.isEmpty()) {
				if (!AudioCacheService.isNotFound(service, Audio618265_CACHE_NAME)) {
					if (!Audio618265_CACHE_NAME.equals(service.currentFilename)) {
						Intent loadIntent =
							new Intent(service, AudioCacheLoader.class);
						loadIntent.putExtra("com.jalvevel.newalbum.extra.FILENAME", Audio618265_CACHE_NAME);
						loadIntent.putExtra("com.jalvevel.newalbum.extra.MERGE_AND_DELETE", true);
						service.startService(loadIntent);
					}
				}
			}
			// Matches the items' cache flags and states to the files on storage.
			cacheTask = new CacheSyncTask();
			// The activity is set before execute because doInBackground reads its fields.
			cacheTask.activity = Audio618265.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceApi = null;
		}
	};

	/**
	 * Toggles the current time view so that it blinks while the player is
	 * paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each toggle applies blinkVisible and then flips it, so the time alternates
				// between visible and invisible.
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service plays, so pausing ends the chain; a missing
	 * seek bar or service ends it too.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String currentTimeString;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeString = TimeFormatter.formatTime(position);
					} else {
						seekBar.setProgress(position);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist's current index is set first, so the selection changes even when no service or
	 * adapter is available. A found item with a service reference gets this playlist and a PLAY
	 * intent with the index; if the connection is not marked bound, the same intent is also used
	 * to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Look the title view up again on the next update.
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateProgressViews();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

		}
		return getString(stringId);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Called from CacheSyncTask's background thread; a null or empty name or an unbound cache
	 * counts as missing.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Makes the service's playlist follow the given playlist, keeping the
	 * service's current track selected where it can be found.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has a list that is not the activity's current playlist, it must match
		// newPlaylist or nothing is handed over. The service's current index is kept if that slot
		// holds its current item; otherwise the item is searched in newPlaylist by equals, then by
		// case-insensitive URL. Example: a current URL "A.MP3" finds an item "a.mp3" at index 3.
		// The service's playback state is copied, and the new list goes to the service with start
		// index 0.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				boolean same = playlist == servicePlaylist
						|| (playlist != null && servicePlaylist.equals(playlist));
				if (!same) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(
							servicePlaylist.getItemAt(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						index = -1;
						if (current != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (current.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String url = current.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The receiver that handles events of interest that pertain to the active
	 * player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED's state
		 * name goes through valueOf, which throws for a missing or unknown name. Preparing shows
		 * the title and zeroes the time, Playing refreshes progress, Paused starts blinking,
		 * Stopped resets the bar and blanks a real title; each state change redraws the list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingThisPlaylist()) {
				return;
			}
			if ("com.jalvevel.newalbum.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
						intent.getStringExtra("com.jalvevel.newalbum.extra.STATE");
				intent.getIntExtra("com.jalvevel.newalbum.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					// Change the play button to the pause button
					updateControls(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updateProgressViews();
					updateControls(true);
					resetBlink();
					break;
				case Paused:
					updateControls(false);
					startBlink();
					break;
				case Stopped:
					resetProgress();
					updateControls(false);
					resetBlink();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalvevel.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.jalvevel.newalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.jalvevel.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; while stopped with a real title showing, the text
				// is blanked instead.
				String nowPlayingText = intent.getStringExtra("com.jalvevel.newalbum.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.jalvevel.newalbum.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalvevel.newalbum.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.jalvevel.newalbum.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService's success and error broadcasts; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalvevel.newalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalvevel.newalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED adopts the manager's playlist with the stored modes, syncs the service, redraws,
	 * saves and updates progress and blinking. NOT_LOADED starts an expansion from the resource
	 * arrays. EXPANDED adopts the playlist the same way without saving here, since the expand
	 * request asked the manager to save, and stops the progress. An ERROR carrying ERROR_EXPANDING
	 * stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous local one; a service without a list counts as the same, and no service
				// as different.
				boolean sameTracks =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				// Read before the swap, so the stored modes override whatever modes the loaded
				// playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =getShuffleMode();
				Playlist newList = Audio618265_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();
					savePlaylist();
					if (playlist != null
							&& audioService != null) {
						if (sameTracks) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					updateProgressViews();
					boolean canBlink =
							audioService != null
							&& isServicePlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
					if (canBlink) {
						startBlink();
					}
				}
			} else if ("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameTracks =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =getShuffleMode();
				Playlist newList = Audio618265_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();
					if (playlist != null
							&& audioService != null) {
						if (sameTracks) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
				}
				stopRefreshAnimation();
			} else if ("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalvevel.newalbum.Audio618265.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.jalvevel.newalbum.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager's current-playlist slot with a playlist carrying the id, modes and class
	 * name, then asks it to expand the four resource arrays and save the result to the playlist
	 * file. The refresh progress starts at once and stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(
			"com.jalvevel.newalbum.Audio618265.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio618265_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio618265/playlist_1064645_872899_618265";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio618265_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio618265_track_files);
		intent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio618265_track_titles);
		intent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio618265_track_descriptions);
		intent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio618265_track_types);
		intent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.FILENAME",
			"Audio618265_playlist.json");
		intent.putExtra("com.jalvevel.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. An AutoPlayTrack or pending auto play is acted on only when the service is
	 * preparing, or paused on a different playlist; the requested track is consumed either way,
	 * and the pending flag is cleared once either request was considered. Nothing is consumed
	 * while the playlist or service is missing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean sameTracks = playlist.matches(audioService.getPlaylist());
			// Play when the player is preparing, or paused on another playlist
			if (audioService.isPreparing()
					|| (audioService.isPaused() && !sameTracks)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean sameTracks = playlist.matches(audioService.getPlaylist());
			// Play when the player is preparing, or paused on another playlist
			if (audioService.isPreparing()
					|| (audioService.isPaused() && !sameTracks)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * Reconciles cache records with files on storage in the background and returns a Boolean
	 * telling whether anything changed. A flagged item whose file or media is missing loses its
	 * flag; an unflagged DOWNLOADED item gains it when media and file are present, or drops to
	 * NONE. With a service, QUEUED items are downloaded when auto download is on, PLAYING or
	 * STREAMING items that are not current become STOPPED, and the current item gets STREAMING,
	 * PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio618265 activity;
		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				String state = Environment.getExternalStorageState();
				// Read-only media counts as available here because only file existence is checked.
				boolean mediaCardAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameTracks = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem =
							sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int max = activity.playlist.size();
					for (int i=0; i<max && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItemAt(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean isCurrentItem = false;
						if (currentItem != null && item.url != null && currentItem.url != null) {
							// URLs are normalized and compared ignoring case, so two spellings of
							// one address mark the same item as current.
							String iUrl = AudioItem.normalizeUrl(item.url);
							String cUrl = AudioItem.normalizeUrl(currentItem.url);
							isCurrentItem = iUrl.equalsIgnoreCase(cUrl);
						}
						if (activity.cacheService.isItemDownloaded(url)) {
							CacheItem ci = activity.cacheService.getItem(url);
							if (ci.flagged) {
								if (!mediaCardAvailable || !activity.isCacheFileAvailable(ci.fileName)) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (mediaCardAvailable && activity.isCacheFileAvailable(ci.fileName)) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = ci.state;
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.source.isLive()) {
									activity.cacheService.requestDownload(item.url);
								}
							} else if (status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING) {
								if (!sameTracks || !isCurrentItem) {
									activity.cacheService.setItemStatus(
											url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (sameTracks && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(
											url,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(
											url,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(
										url,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file flags are reconciled.
					int max = activity.playlist.size();
					for (int i=0; i<max && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItemAt(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (activity.cacheService.isItemDownloaded(url)) {
							CacheItem ci = activity.cacheService.getItem(url);
							if (ci.flagged) {
								if (!mediaCardAvailable || !activity.isCacheFileAvailable(ci.fileName)) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (mediaCardAvailable && activity.isCacheFileAvailable(ci.fileName)) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task finished uncancelled and changed something;
		 * doInBackground returns a Boolean, so the cast holds.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The name of the cache file of this activity.
	 */
	private static final String Audio618265_CACHE_NAME = "Audio618265_cache.dat";
}
