/*
 * Runs a keypad-driven radio screen that shows the current page and station of either the station
 * playlist or the favorites list held by the application. It speaks changes through accessibility
 * events on a hidden message view. Key events go from onKeyDown and onKeyUp into handleKey, where
 * a one-second timer turns a held key into a long press: short digit presses play a slot on the
 * current page and long ones open the add or remove favorite dialog. Playback goes through a
 * MediaControllerCompat bound to PlayerService, whose state, metadata and extras arrive in
 * SessionCallback and feed back into showPage and the text colors. Both lists load asynchronously
 * after start, and their listeners bind the service, set the non-empty flags and choose what to
 * show first. Most actions are refused while a dialog is open or the shown list is loading.
 */
package com.oblenex.streamradio.ElariEdition;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.ConfirmDialogFragment;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.HelpDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.PeriodicHandler;
import unnamed.Playlist;
import unnamed.PlaylistManager;
import unnamed.StationPlaylistManager;

public class MainActivity extends BaseActivity
{
	// Current page information view.
	private LinearLayout pageInfoLayout;

	// Current page name view.
	private TextView pageNameView;

	// Current page number view.
	private TextView pageNumberView;

	// Station name view.
	private TextView stationNameView;
	
	/**
	 * Off-screen target for spoken messages; announce gives it a content description only while
	 * one accessibility event is sent.
	 */
	private TextView messageView;

	// Current page.
	private Playlist currentPage = null;

	// Current page index.
	private int currentPageIndex = -1;

	// Selected station position.
	private int selectedItem = -1;

	// Application context.
	private Context appContext;

	// Player connection.
	private PlayerService.PlayerBinder playerBinder;
	/**
	 * Bound from a list listener; when it connects it builds mediaController from the session
	 * token and sets isBound.
	 */
	private ServiceConnection playerConnection;
	/**
	 * Null until the service connects, and again after a disconnect or a failed setup; every
	 * transport call below checks it and does nothing while it is null.
	 */
	private MediaControllerCompat mediaController;
	/**
	 * Speaks a waiting message while the shown list loads and stops itself once loading ends;
	 * started after each fetch of both lists and nulled in onDestroy.
	 */
	private PeriodicHandler repeatTimer;

	/**
	 * Set once bindService succeeds or the connection completes; onDestroy unbinds only when it is
	 * true.
	 */
	private boolean isBound = false;

	// Session callback.
	private SessionCallback mediaCallback = new SessionCallback();

	// Action receiver.
	private BroadcastReceiver receiver = null;

	// Dialogs.
	private ConfirmDialogFragment favoriteDialog = ConfirmDialogFragment.newInstance();
	/**
	 * Both dialogs are created once and reused; dialogOpen, taken from show(), blocks playback,
	 * navigation and list switching while either one is up.
	 */
	private HelpDialogFragment helpDialog = HelpDialogFragment.newInstance();

	// Is dialog open?
	private boolean dialogOpen = false;

	// Is favorites list contain at least one station?
	private boolean favoritesNotEmpty = false;

	// Is playlist contain at least one station?
	private boolean playlistNotEmpty = false;
	
	// Is start radio automatically?
	boolean autoplay = false;

	// Pending a page name to speak.
	private boolean pendingAnnounce = false;

	// Waiting for the list mode to change.
	private boolean requestPending = false;

	/**
	 * Runs the 100 ms page stepping of a long-pressed up or down key; onKeyUp removes all its
	 * callbacks, which ends the stepping.
	 */
	private Handler handler = new Handler();
	/**
	 * Reposts itself through handler after each step, so a held key keeps turning pages until it
	 * is released.
	 */
	private Runnable repeatRunnable = null;

	/**
	 * Holds only the pending long-press runnable posted by onKeyDown; cancelLongPress clears it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Set by the long-press runnable before it calls handleKey, so handleKey takes the long-press
	 * branch; reset on each fresh key-down and on key-up.
	 */
	boolean longPressed = false;

	// Pressing a key.
	private boolean keyHeld = false;

	/**
	 * Callers treat a null page as empty and show a placeholder page instead.
	 */
	private Playlist getPage(int pageIndex)
	{
        return ((CustomApplication )getApplication()).getPage(pageIndex);
	}

	/**
	 * The text is set, an accessibility-focus event is sent so a screen reader speaks it, and the
	 * description is then cleared, so the view carries text only while the event goes out. Null
	 * messages are ignored.
	 */
	private void announce(String message)
	{
		if (message == null) return;

		messageView.setContentDescription(message);

		messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

		messageView.setContentDescription(null);
	}

	/**
	 * Acts only on the slot that is currently playing and otherwise only speaks that no station is
	 * selected. In playlist mode a station not yet in favorites gets the add dialog, and one
	 * already in favorites is answered by speaking its favorites position. In favorites mode the
	 * remove dialog opens. Returns true whenever the slot holds a complete station, and false for
	 * a bad index, an open dialog or an empty slot.
	 */
	private boolean toggleFavorite(int pageIndex, int index)
	{
		if (!dialogOpen && favoriteDialog != null)
		{
			Playlist page = getPage(pageIndex);

			if (page != null)
			{
				// The index is bounds-checked before getStation is called.
				if (index < 0 || index >= page.stations.size()) return false;

				final Credentials info = page.getStation(index);

				if (info != null && !info.isIncomplete())
				{
					if (getCurrentPosition().tens == pageIndex && getCurrentPosition().units == index)
					{
						// Favorites are matched by the station's url field.
						if (isPlaylistMode() && !getFavorites().containsUrl(info.url))
						{
							// Playback is paused for the dialog; wasPlaying lets the listener
							// resume afterwards only if something had been playing.
							final boolean wasPlaying = stopPlayback();

							dialogOpen = favoriteDialog.show(this, getString(R.string.dialog_add_favorite_title), getString(R.string.dialog_add_favorite_message, info.name), longPressed);

							// The title is cleared while the dialog is shown; announceDelayed
							// later puts the app name back.
							if (dialogOpen)
							{
								setTitle(null);
								playSound(R.raw.favorites_in_open);
							}

							// The listener is attached after show() and runs once the user
							// answers. It adds the station on confirm and speaks the cancel text
							// otherwise, then replays the current position with autoplay only if
							// playback had been paused.
							favoriteDialog.listener = new ConfirmDialogFragment.OnResultListener()
						    {
                                @Override
                                public void onResult(boolean result)
                                {
                                    if (result)
                                    {
                                        getFavorites().appendStation(info);
                                    }
                                    else
                                    {
                                        announceDelayed(getString(R.string.dialog_result_cancel));
                                    }

                                    dialogOpen = false;

                                    // Adding a station can turn an empty favorites list non-empty,
                                    // so the flag is raised here instead of waiting for a reload.
                                    if (!favoritesNotEmpty && getFavorites().stationCount > 0) favoritesNotEmpty = true;

                                    playWithBundle(getCurrentPosition(), wasPlaying, false);
                                }
                            };
						}
						else if (isFavoritesMode())
						{
							final boolean wasPlaying = stopPlayback();

							dialogOpen = favoriteDialog.show(this, getString(R.string.dialog_remove_favorite_title), getString(R.string.dialog_remove_favorite_message, info.name), longPressed);

							if (dialogOpen)
							{
								setTitle(null);
								playSound(R.raw.favorites_out_open);
							}

							// The removal targets the current position, which the check above made
							// equal to (pageIndex, index).
							favoriteDialog.listener = new ConfirmDialogFragment.OnResultListener()
							{
							    @Override
							    public void onResult(boolean result)
                                {
                                    if (result)
                                    {
                                        getFavorites().removeStationAt(getCurrentPosition());
                                    }
                                    else
                                    {
                                        announceDelayed(getString(R.string.dialog_result_cancel));
                                    }

                                    dialogOpen = false;

                                    if (getFavorites().stationCount <= 0) favoritesNotEmpty = false;

                                    // Once the last favorite is gone nothing is replayed, because
                                    // this mode has no station left.
                                    if (favoritesNotEmpty) playWithBundle(getCurrentPosition(), wasPlaying, false);
                                }
                            };
						}
						else
						{
							// Key 1 maps to unit 0 and key 0 to unit 9, so (units + 1) % 10 gives
							// the key digit: units 9 gives 0 and units 3 gives 4. tens + 1 is the
							// one-based page number.
							DigitPair favoritePosition = getFavorites().findPosition(info.url);

							announce(getString(R.string.dialog_favorite_exists, favoritePosition.tens + 1, (favoritePosition.units + 1) % 10));
						}
					}
					else
					{
						announceResource(R.string.msg_station_unselected);
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows the position first and asks the session to play it only when showPage found a station
	 * there; the media id is the decimal string of position.getValue(). Refused while a dialog is
	 * open or before the controller exists.
	 */
	private boolean playPosition(DigitPair position, Bundle extras, boolean isShowMessageWhenListModeChanges)
	{
		if (!dialogOpen && mediaController != null)
		{
			if (showPage(position, true, isShowMessageWhenListModeChanges))
			{
				mediaController.getTransportControls().playFromMediaId(String.valueOf(position.getValue()), extras);

				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * The bundle's autoplay is the field AND the argument, because the parameter shadows the
	 * field. With the field false and the argument true the bundle carries false, so nothing
	 * starts on its own until a list listener has seen the network.
	 */
	private boolean playWithBundle(DigitPair position, boolean autoplay, boolean isShowMessageWhenListModeChanges)
	{
		Bundle extras = new Bundle();

		extras.putBoolean("autoplay", this.autoplay && autoplay);

		return playPosition(position, extras, isShowMessageWhenListModeChanges);
	}

	/**
	 * Replays the application's current position and speaks the list mode together with the
	 * station.
	 */
	private boolean playCurrent(boolean autoplay)
	{
		return playWithBundle(getCurrentPosition(), autoplay, true);
	}

	/**
	 * Both names get the disabled color when not enabled. Otherwise the page name always gets the
	 * plain color, and the station name gets the plain color when its slot is not selected, the
	 * checked color when it is selected and playing, and the checked-disabled color when selected
	 * but stopped. Always returns true.
	 */
	private boolean updateControls(boolean enabled, boolean current, boolean playing)
	{
		if (enabled)
		{
			if (!current)
			{
                pageNameView.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
                stationNameView.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
			}
			else if (playing)
			{
	            pageNameView.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
	            stationNameView.setTextColor(resolveColor(R.color.checked_color, Color.CYAN));
			}
			else
			{
	            pageNameView.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
	            stationNameView.setTextColor(resolveColor(R.color.checked_disabled_color, Color.CYAN));
			}
		}
		else
		{
            pageNameView.setTextColor(resolveColor(R.color.text_disabled_color, Color.WHITE));
            stationNameView.setTextColor(resolveColor(R.color.text_disabled_color, Color.WHITE));
		}

		return true;
	}

	/**
	 * The annotation lets the two-argument getColor compile behind the SDK check; def is returned
	 * only when there is no context or the id is negative.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private int resolveColor(int res, int def)
	{
		if (appContext == null || res < 0) return def;

	    // Before API 23 only the overload without a theme exists.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	    {
	        return appContext.getResources().getColor(res);
	    }
	    else
	    {
	        return appContext.getResources().getColor(res, appContext.getTheme());
	    }
	}

	private void playSound(int id)
	{
	    ((CustomApplication )getApplication()).playSound(id);
	}

    /**
     * Speaks after 250 ms on a Handler of the calling thread, then sets the app name as title,
     * undoing the setTitle(null) done when a dialog opened.
     */
    private void announceDelayed(final String message)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				announce(message);

				setTitle(R.string.app_name);
			}
		}, 250);
	}

	/**
	 * Handles both real events and the synthetic ACTION_UP posted for long presses. On key-down it
	 * only swallows call, up, down, enter and center so they skip default handling, and it passes
	 * everything through while the list loads. All actions happen on key-up, and the result is
	 * true when the event is consumed.
	 */
	private boolean handleKey(KeyEvent event)
	{
		if (event == null) return false;

		int keyCode = event.getKeyCode();

		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// While loading, key-down events are left unconsumed.
			if (isLoading()) return false;

			switch (keyCode)
			{
				case KeyEvent.KEYCODE_CALL:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					return true;

				default: break;
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (isLoading())
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_CALL:
                        announce(getString(R.string.msg_playlist_loading_description));
						break;

					default:
                        announce(getString(R.string.msg_playlist_waiting));
						break;
				}
				playSound(R.raw.disabled);
				cancelLongPress();
				// While the shown list loads, every key-up gets a spoken hint and the disabled
				// sound. Back is consumed so the screen stays; other keys fall through to default
				// handling by returning false.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}

            // Each branch that acts also calls cancelLongPress, so the pending one-second runnable
            // cannot fire after the key has been handled.
            switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				{
					// A long back press does nothing here, and onKeyUp consumes its real release.
					if (!longPressed)
					{
						// Leaving is refused while either list loads, not only the shown one.
						if (getFavorites().loading || getPlaylist().loading)
						{
                            announce(getString(R.string.msg_playlist_loading_description));
						}
						else
						{
							finish();
						}
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_CALL:
				{
					if (!longPressed)
					{
						// A short call press with the shown list flagged empty and nothing loading
						// reloads both lists and resets the screen to the waiting state, exactly
						// as the delayed start in onCreate does. With a non-empty list the same
						// press toggles playback.
						if (!getFavorites().loading && !getPlaylist().loading && ((!favoritesNotEmpty && isFavoritesMode()) || (!playlistNotEmpty && isPlaylistMode())))
						{
					        autoplay = false;
							pendingAnnounce = false;
							favoritesNotEmpty = false;
                            playlistNotEmpty = false;
                            pageNameView.setText(R.string.msg_playlist_waiting);
                            pageNumberView.setText(R.string.msg_playlist_loading);
                            pageInfoLayout.setContentDescription(getString(R.string.msg_playlist_loading_description));
							stationNameView.setText(R.string.msg_empty);
							stationNameView.setVisibility(View.INVISIBLE);
							updateControls(false, false, false);
							pageInfoLayout.clearFocus();
							((LinearLayout )pageInfoLayout.getParent()).requestFocus();
							pageInfoLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							getPlaylist().fetchPlaylist(false);
							getFavorites().loadFavorites();
							if (repeatTimer != null)
							repeatTimer.start(3000, 5000);
						}
						else if ((favoritesNotEmpty && isFavoritesMode()) || (playlistNotEmpty && isPlaylistMode()))
						{
							togglePlayback();
						}
						else
						{
							playSound(R.raw.disabled);
						}
					}
					else
					{
						// A long call press speaks the stream title from metadata, or the station
						// name when no title has arrived.
						if ((favoritesNotEmpty && isFavoritesMode()) || (playlistNotEmpty && isPlaylistMode()))
						{
                            announce(getCurrentTitle());
						}
						else
						{
							playSound(R.raw.disabled);
						}
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_POUND:
				{
					if (!longPressed)
					{
						skipForward();
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_STAR:
				{
					if (!longPressed)
					{
						skipBack();
					}

					cancelLongPress();

					return true;
				}

				// Digit keys address slots on the current page: keys 1 to 9 are units 0 to 8 and
				// key 0 is unit 9. A short press plays the slot and a long press toggles it as a
				// favorite.
				case KeyEvent.KEYCODE_0:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 9);

						// selectedItem is set before playing so that showPage colors this slot as
						// selected.
						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 9);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_1:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 0);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 0);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_2:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 1);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 1);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_3:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 2);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 2);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_4:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 3);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 3);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_5:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 4);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 4);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_6:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 5);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 5);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_7:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 6);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 6);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_8:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 7);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 7);
					}

					cancelLongPress();

					return true;
				}

				case KeyEvent.KEYCODE_9:
				{
					if (!longPressed)
					{
						DigitPair position = new DigitPair(currentPageIndex, 8);

						selectedItem = position.getValue();

						playPosition(position, null, false);
					}
					else
					{
						toggleFavorite(currentPageIndex, 8);
					}

					cancelLongPress();

					return true;
				}

				// A long press starts a runnable that steps back one page and reposts itself every
				// 100 ms, and onKeyUp ends it by clearing handler. A short press steps once.
				case KeyEvent.KEYCODE_DPAD_UP:
				{
					if ((favoritesNotEmpty && isFavoritesMode()) || (playlistNotEmpty && isPlaylistMode()))
					{
						if (!longPressed)
						{
							previousPage();
						}
						else
						{
							repeatRunnable = new Runnable()
							{
								public void run()
								{
									previousPage();

									handler.postDelayed(repeatRunnable, 100);
								}
							};
							repeatRunnable.run();
						}
					}
					else
					{
						playSound(R.raw.disabled);
					}

					cancelLongPress();

					return true;
				}

				// Same as the up key, moving forward one page at a time.
				case KeyEvent.KEYCODE_DPAD_DOWN:
				{
					if ((favoritesNotEmpty && isFavoritesMode()) || (playlistNotEmpty && isPlaylistMode()))
					{
						if (!longPressed)
						{
							nextPage();
						}
						else
						{
							repeatRunnable = new Runnable()
							{
								public void run()
								{
									nextPage();

									handler.postDelayed(repeatRunnable, 100);
								}
							};
							repeatRunnable.run();
						}
					}
					else
					{
						playSound(R.raw.disabled);
					}

					cancelLongPress();

					return true;
				}

				// A short center press opens help, and a long one switches between the station
				// list and favorites.
				case KeyEvent.KEYCODE_DPAD_CENTER:
				{
					if (!longPressed)
					{
						if (!isLoading())
						{
							showHelp();
						}
						else
						{
							playSound(R.raw.disabled);
						}
					}
					else
					{
						// Switching to the station list needs it loaded, and switching to
						// favorites also needs at least one favorite. Each refusal is explained by
						// speech or by the disabled sound.
						if ((isFavoritesMode() && !getPlaylist().loading) || (isPlaylistMode() && favoritesNotEmpty && !getFavorites().loading))
						{
							requestFavoriteList();
						}
						else if ((isFavoritesMode() && getPlaylist().loading) || (isPlaylistMode() && getFavorites().loading))
						{
							announceResource(R.string.msg_playlist_loading_description);
						}
						else if (isPlaylistMode() && !favoritesNotEmpty)
						{
						    announceResource(R.string.msg_favoritelist_loading_list_empty);
						}
						else
						{
							playSound(R.raw.disabled);
						}
					}

					cancelLongPress();

					return true;
				}

				// Other keys only drop the pending long press and go on to default handling.
				default:
					cancelLongPress();

					break;
			}
		}

		return false;
	}

/**
 * Displays the page and station at position and speaks them. Returns true only when that slot
 * holds a station, which is what lets playPosition send its play request. A pending load warning
 * is built once from the favorites status and the playlist error and put in front of the spoken
 * text. With isStationSelected false, speech happens only when such a warning exists.
 */
private boolean showPage(DigitPair position, boolean isStationSelected, boolean isShowMessageWhenListModeChanges)
	{
		if (!dialogOpen && position != null)
		{
			boolean listNotEmpty;
			String message = null;

			// listNotEmpty reflects only the list of the current mode.
			if ((isFavoritesMode() && favoritesNotEmpty) || (isPlaylistMode() && playlistNotEmpty))
			{
				listNotEmpty = true;
			}
			else
			{
				listNotEmpty = false;
			}

			if (pendingAnnounce)
			{
				String favoritesWarning = getFavorites().getStatusMessage();

				if (isPlaylistMode())
				{
					String playlistWarning = getPlaylist().getErrorMessage();

					if (!TextUtils.isEmpty(favoritesWarning) && !TextUtils.isEmpty(playlistWarning))
					{
						message = getString(R.string.msg_pattern_two_lines, favoritesWarning, playlistWarning);
					}
					else if (!TextUtils.isEmpty(favoritesWarning))
					{
						message = favoritesWarning;
					}
					else if (!TextUtils.isEmpty(playlistWarning))
					{
						message = playlistWarning;
					}
				}
				else if (isFavoritesMode() && TextUtils.isEmpty(favoritesWarning) && !autoplay)
				{
					// autoplay stays false until a list listener finds the network available, so
					// in favorites mode with no status text the no-connection message is spoken.
					message = getString(R.string.msg_playlist_loading_no_internet_connection);
				}

				// Cleared so the warnings are spoken once per load or list switch.
				pendingAnnounce = false;
			}

			Playlist page = getPage(position.tens);

			if (page != null)
			{
				Credentials station = page.getStation(position.units);

				if (station != null)
				{
					// Page state changes only when the slot holds a station; for an empty slot
					// currentPageIndex keeps its old value.
					currentPage = page;
					currentPageIndex = position.tens;
                    pageNameView.setText(currentPage.name);

					// Page numbers are shown one-based: position.tens 2 is shown as 3, with
					// getPageCount() as the total.
					pageNumberView.setText(getString(R.string.msg_page_number, currentPageIndex + 1, getPageCount()));
                    pageInfoLayout.setContentDescription(getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));

					stationNameView.setText(station.name);

					// Compares getValue() with selectedItem, which digit keys set and which is
					// also set whenever playback starts.
					boolean itemSelected = position.getValue() == selectedItem;

					updateControls(true, itemSelected, mediaCallback != null && mediaCallback.playing);

					String text;

					if (isStationSelected)
					{
						// With the list-change flag, page and station names are joined by the
						// two-items pattern inside the mode's title pattern; in normal playback
						// only the station name is spoken.
						if (isShowMessageWhenListModeChanges && listNotEmpty)
						{
							if (isFavoritesMode())
							{
								text = getString(R.string.msg_favoritelist_station_title, getString(R.string.msg_pattern_two_items, page.name, station.name));
							}
							else
							{
								text = getString(R.string.msg_playlist_station_title, getString(R.string.msg_pattern_two_items, page.name, station.name));
							}
						}
						else if (listNotEmpty)
						{
							text = station.name;
						}
						else
						{
							// When the mode's list is flagged empty, the mode title is always part
							// of the speech.
							if (isFavoritesMode())
							{
								text = getString(R.string.msg_favoritelist_station_title, station.name);
							}
							else
							{
								text = getString(R.string.msg_playlist_station_title, station.name);
							}
						}

						if (!TextUtils.isEmpty(message)) text = getString(R.string.msg_pattern_two_lines, message, text);
					}
					else
					{
						// A silent update with nothing pending still counts as success.
						if (TextUtils.isEmpty(message)) return true;

						if (isFavoritesMode())
						{
							text = getString(R.string.msg_favoritelist_station_title, message);
						}
						else
						{
							text = getString(R.string.msg_playlist_station_title, message);
						}
					}

					announce(text);

					return true;
				}
			}


			// For an empty slot a null page is replaced by a placeholder titled with its one-based
			// number, and the empty text stands in for the station name, with the controls shown
			// disabled.
			if (page == null)
			{
				currentPage = new Playlist(getString(R.string.msg_page_title, position.tens + 1));
			}
			else currentPage = page;

			pageNameView.setText(currentPage.name);
			pageNumberView.setText(getString(R.string.msg_page_number, position.tens + 1, getPageCount()));
			pageInfoLayout.setContentDescription(getString(R.string.msg_page_name, currentPage.name, position.tens + 1, getPageCount()));
			
			stationNameView.setText(R.string.msg_empty);

			updateControls(false, false, false);

			String text;

			if (isStationSelected)
			{
				if (isShowMessageWhenListModeChanges && listNotEmpty)
				{
					if (isFavoritesMode())
					{
						text = getString(R.string.msg_favoritelist_station_title, getString(R.string.msg_pattern_two_items, currentPage.name, getString(R.string.msg_empty)));
					}
					else
					{
						text = getString(R.string.msg_playlist_station_title, getString(R.string.msg_pattern_two_items, currentPage.name, getString(R.string.msg_empty)));
					}
				}
				else if (listNotEmpty)
				{
					text = getString(R.string.msg_empty);
				}
				else
				{
                    if (isFavoritesMode())
					{
						text = getString(R.string.msg_favoritelist_station_title, getString(R.string.msg_empty));
					}
					else
					{
						text = getString(R.string.msg_playlist_station_title, getString(R.string.msg_empty));
					}
				}

				if (!TextUtils.isEmpty(message)) text = getString(R.string.msg_pattern_two_lines, message, text);
			}
			else
			{
				// This path returns false whether or not it speaks, so no play request follows for
				// an empty slot.
				if (TextUtils.isEmpty(message)) return false;

				if (isFavoritesMode())
				{
					text = getString(R.string.msg_favoritelist_station_title, message);
				}
				else
				{
					text = getString(R.string.msg_playlist_station_title, message);
				}
			}
			
			announce(text);
		}

		return false;
	}
	/**
	 * Ids of zero or less are ignored; appContext is set in onCreate, so this works only after it.
	 */
	private void announceResource(int resId)
	{
	    if (resId <= 0) return;

		announce(appContext.getString(resId));
	}
	/**
	 * Plays a station found by name in the station list. In favorites mode it first asks the
	 * session to switch lists and plays the hit 1000 ms later. An unmatched name replays the
	 * current position and then speaks that nothing was found. An empty query, the fixed literal
	 * or a loading playlist only replay the current position. Returns false only while a dialog is
	 * open.
	 */
	private boolean handleSearch(String query)
	{
		if (dialogOpen) return false;

		if (!getPlaylist().loading && !(TextUtils.isEmpty(query) || "xx123yy456zz".equals(query)))
		{
			final StationPlaylistManager.SearchHit hit = getPlaylist().findPage(query);

			if (hit != null)
			{
				if (isFavoritesMode())
				{
					requestStationList();

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							playWithBundle(hit.getPosition(), autoplay, true);
						}
					}, 1000);
				}
				else
				{
					// Passing true here is still gated by the autoplay field inside
					// playWithBundle.
					playWithBundle(hit.getPosition(), true, true);
				}
			}
			else
			{
				playCurrent(false);

				announceDelayed(getString(R.string.msg_search_result_empty, query == null ? "" : query));
			}
		}
		else
		{
			playCurrent(autoplay);
		}

		return true;
	}

	/**
	 * Sends the station name and url, the stream format and the user agent to the application's
	 * error reporter. An empty or missing user agent from the session is replaced by
	 * PlayerService's default, and nothing is sent when there is no current station.
	 */
	private void reportStreamError(String type)
	{
		Credentials station = getCurrentStation();

		if (station != null)
		{
		    if (mediaCallback != null)
		    {
			    ((CustomApplication )getApplication()).getErrorReporter().reportError(station.name, station.url, mediaCallback != null ? mediaCallback.streamFormat : null, mediaCallback != null ? (mediaCallback.userAgent == null || mediaCallback.userAgent.isEmpty() ? PlayerService.getUserAgent(appContext) : mediaCallback.userAgent) : null, type);
		    }
		    else
		    {
		        ((CustomApplication )getApplication()).getErrorReporter().reportError(station.name, station.url, null, null, type);
		    }
		}
	}

	/**
	 * Drops the pending long-press runnable only; handler is not touched, so page stepping goes on
	 * until key-up.
	 */
	private void cancelLongPress()
	{
		if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
	}

    /**
     * Both stores are held by the application; this activity reads them and installs their
     * listeners in onCreate.
     */
    private StationPlaylistManager getPlaylist()
    {
        return ((CustomApplication )getApplication()).getStationStore();
    }

    private PlaylistManager getFavorites()
    {
        return ((CustomApplication )getApplication()).getFavoritesStore();
    }

    /**
     * Favorites mode is a field and playlist mode a method of the application, and the code tests
     * them separately throughout.
     */
    private boolean isFavoritesMode()
    {
        return ((CustomApplication )getApplication()).favoritesOn;
    }

    private boolean isPlaylistMode()
    {
        return ((CustomApplication )getApplication()).isStationMode();
    }

	private int getPageCount()
	{
		return ((CustomApplication )getApplication()).getPageCount();
	}

	/**
	 * The tens of the position is the page index and the units the slot on that page.
	 */
	private DigitPair getCurrentPosition()
	{
		return ((CustomApplication )getApplication()).getCurrentStation();
	}

	private Credentials getCurrentStation()
	{
		return ((CustomApplication )getApplication()).getCurrentItem();
	}
	/**
	 * Clamps currentPageIndex into 0..count-1, steps back one page unless it is already on the
	 * first, shows that page and speaks its name, marking the first and last pages. With 5 pages,
	 * index 7 is clamped to 4 and becomes 3, spoken as page 4 of 5, while index 0 stays 0 and is
	 * spoken with the home prefix. Only the display changes; nothing is played.
	 */
	private boolean previousPage()
	{
		if (isLoading() || dialogOpen) return false;

        if (currentPageIndex < 0 && getPageCount() > 0)
        {
            currentPageIndex = 0;
        }
        else if (currentPageIndex >= getPageCount())
        {
            currentPageIndex = getPageCount() - 1;
        }

        if (currentPageIndex > 0) currentPageIndex--;

		Playlist page = getPage(currentPageIndex);

		if (page != null)
		{
			currentPage = page;
		}
		else
		{
			// A missing page is shown under a placeholder title numbered 0.
			currentPage = new Playlist(getString(R.string.msg_page_title, 0));
		}

		pageNameView.setText(currentPage.name);

		pageNumberView.setText(getString(R.string.msg_page_number, currentPageIndex + 1, getPageCount()));
		pageInfoLayout.setContentDescription(getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));

		String message;

		if (currentPageIndex <= 0)
        {
            message = getString(R.string.msg_extreme_position, getString(R.string.msg_list_home), getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
        }
        else
        {
    		if (currentPageIndex < getPageCount() - 1)
    		{
                message = getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount());
    		}
    		else
    		{
                message = getString(R.string.msg_extreme_position, getString(R.string.msg_list_end), getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
    		}
        }

		announce(message);

		return true;
	}

	/**
	 * Mirrors previousPage: clamp, then step forward unless already on the last page. With 5
	 * pages, index 3 becomes 4 and is spoken with the end-of-list prefix; index -1 becomes 0 and
	 * then 1.
	 */
	private boolean nextPage()
	{
		if (isLoading() || dialogOpen) return false;

        if (currentPageIndex >= getPageCount())
        {
            currentPageIndex = getPageCount() - 1;
        }
        else if (currentPageIndex < 0)
        {
            if ((getPageCount() > 0))
            {
                currentPageIndex = 0;
            }
        }

        if (currentPageIndex < getPageCount() - 1) currentPageIndex++;

        Playlist page = getPage(currentPageIndex);

		if (page != null)
		{
			currentPage = page;
		}
		else
		{
			currentPage = new Playlist(getString(R.string.msg_page_title, 0));
		}

        pageNameView.setText(currentPage.name);

		pageNumberView.setText(getString(R.string.msg_page_number, currentPageIndex + 1, getPageCount()));
		pageInfoLayout.setContentDescription(getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));

		String message;

		if (currentPageIndex >= getPageCount() - 1)
		{
			message = getString(R.string.msg_extreme_position, getString(R.string.msg_list_end), getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
		}
		else
		{
    		if (currentPageIndex > 0)
    		{
                message = getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount());
    		}
    		else
    		{
    			message = getString(R.string.msg_extreme_position, getString(R.string.msg_list_home), getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
    		}
		}

		announce(message);

		return true;
	}

	private String getStationName()
	{
		Credentials station = getCurrentStation();

		if (station == null) return getString(R.string.msg_empty);

		return station.name;
	}

	/**
	 * Prefers the stream title from session metadata over the station name.
	 */
	private String getCurrentTitle()
	{
		if (mediaCallback != null && mediaCallback.title != null && !mediaCallback.title.isEmpty()) return mediaCallback.title;

		return getStationName();
	}

	/**
	 * Loading refers only to the list of the current mode.
	 */
	private boolean isLoading()
	{
		if (isFavoritesMode()) return getFavorites().loading;

		return getPlaylist().loading;
	}

	/**
	 * Plays or stops the current position with a matching sound, forcing autoplay in the play
	 * extras. It needs the autoplay flag set and the current mode's list non-empty; otherwise only
	 * the disabled sound plays.
	 */
	private void togglePlayback()
	{
		if (dialogOpen || mediaController == null) return;

		int id;

		if (autoplay && (playlistNotEmpty || !isPlaylistMode()) && (favoritesNotEmpty || !isFavoritesMode()))
		{
			if (!mediaCallback.playing)
			{
				Bundle extras = new Bundle();

				extras.putBoolean("autoplay", true);

				mediaController.getTransportControls().playFromMediaId(String.valueOf(getCurrentPosition().getValue()), extras);

				id = R.raw.play;
			}
			else
			{
				mediaController.getTransportControls().stop();

				id = R.raw.stop;
			}
		}
		else
		{
			id = R.raw.disabled;
		}

		playSound(id);
	}

	/**
	 * Pauses only while playing; a true result tells dialog callers to resume once the dialog
	 * closes.
	 */
	private boolean stopPlayback()
	{
		if (dialogOpen || mediaController == null || !mediaCallback.playing) return false;

		mediaController.getTransportControls().pause();

		return true;
	}

	/**
	 * The service performs the skip, and the skipping state it reports makes SessionCallback call
	 * showPage without speaking a station.
	 */
	private void skipBack()
	{
		if (dialogOpen || mediaController == null) return;

		mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_PREVIOUS, new Bundle());
	}

	private void skipForward()
	{
		if (dialogOpen || mediaController == null) return;

		mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_NEXT, new Bundle());
	}

	/**
	 * requestPending blocks repeat requests until the session's extras report the switch, where
	 * SessionCallback clears it. pendingAnnounce makes the next showPage speak load warnings, but
	 * only if the playlist has finished loading.
	 */
	private void requestStationList()
	{
		if (requestPending || dialogOpen || mediaController == null) return;

		Bundle extras = new Bundle();

		requestPending = true;

		pendingAnnounce = !getPlaylist().loading;

		extras.putBoolean("is_favoritelist_mode", false);

		mediaController.getTransportControls().sendCustomAction(PlayerService.SWITCH_LIST_ACTION, extras);
	}

	/**
	 * Sends the switch without the mode key; pendingAnnounce is set when the list being switched
	 * to has finished loading.
	 */
	private void requestFavoriteList()
	{
		if (requestPending || dialogOpen || mediaController == null) return;

		Bundle extras = new Bundle();

        requestPending = true;

        pendingAnnounce = (isFavoritesMode() && !getPlaylist().loading) || (!isFavoritesMode() && !getFavorites().loading);

        mediaController.getTransportControls().sendCustomAction(PlayerService.SWITCH_LIST_ACTION, extras);
	}

	/**
	 * Pauses playback and shows help. On confirm it speaks the title of the current list and
	 * replays the current position, resuming only if playback had been paused. Returns true even
	 * when show reported the dialog as not open.
	 */
	private boolean showHelp()
	{
		if (dialogOpen || helpDialog == null) return false;

		final boolean wasPlaying = stopPlayback();

		dialogOpen = helpDialog.show(this, getString(R.string.dialog_help_title), getString(R.string.dialog_help_message), longPressed);

		if (dialogOpen) setTitle(null);

		helpDialog.listener = new HelpDialogFragment.OnConfirmListener()
		{
			@Override
			public void onConfirm()
			{
				announceDelayed(getString(isFavoritesMode() ? R.string.msg_favoritelist_title : R.string.msg_playlist_title));

				dialogOpen = false;

				playWithBundle(getCurrentPosition(), wasPlaying, false);
			}
		};
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // The launch intent is kept for the list listeners, which start playback from a play
        // action once a list is ready; setIntent replaces it, so getIntent no longer carries that
        // action.
        final Intent intentWithAction = getIntent();
        
        setIntent(new Intent());
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main_elari);

		appContext = getApplicationContext();

		pageInfoLayout = findViewById(R.id.llPageInfo);

		pageNameView = findViewById(R.id.tvPageName);
		pageNumberView = findViewById(R.id.tvPageNumber);
		stationNameView = findViewById(R.id.tvStationName);
		messageView = findViewById(R.id.tvMsg);

		// The title stays empty until announceDelayed sets the app name.
		setTitle(null);

        // The station name stays hidden until a list listener shows a loaded list.
        stationNameView.setVisibility(View.INVISIBLE);

		playerConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				playerBinder = (PlayerService.PlayerBinder )service;

				try
				{
					mediaController = new MediaControllerCompat(appContext, playerBinder.getSessionToken());

					mediaController.registerCallback(mediaCallback);
														
					// The present state, metadata and extras are passed to the callback by hand,
					// so its fields start from the session's current values.
					mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
					mediaCallback.onMetadataChanged(mediaController.getMetadata());
	                mediaCallback.onExtrasChanged(mediaController.getExtras());

					isBound = true;
				}
				catch (Exception ignore)
				{
					// On failure the controller stays null and this path leaves isBound unchanged,
					// so transport calls do nothing.
					mediaController = null;

					return;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				playerBinder = null;

				if (mediaController != null)
				{
					// The callback is unregistered so a later controller does not share it with a
					// dead one.
					mediaController.unregisterCallback(mediaCallback);
					mediaController = null;
				}
			}
		};

		repeatTimer = new PeriodicHandler(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs periodically after each fetch: it speaks while loading and stops the timer
				// on the first run after loading ends.
				if (isLoading())
				{
                    announce(getString(R.string.msg_playlist_waiting));
				}
				else if (repeatTimer.running)
				{
					repeatTimer.stop();
				}
			}
		});

		getFavorites().listener = new PlaylistManager.PlaylistListener()
		{
			@Override
			public void onLoaded(int result, final Credentials[] stationList)
			{
			    // Called after a favorites change; the count is read back from the store rather
			    // than from stationList.
			    int count = getFavorites().stationCount;

			    if (repeatTimer != null && repeatTimer.running) repeatTimer.stop();
			    
				favoritesNotEmpty = count > 0;

				// Result 1 with exactly one station speaks the add success with the new position,
				// using the same (units + 1) % 10 key mapping as toggleFavorite. Result 4 speaks a
				// plain success with the removal sound, and any other result speaks failure.
				if (result == 1 && stationList != null && stationList.length == 1)
				{
					DigitPair position = getFavorites().findPosition(stationList[0].url);

					announceDelayed(getString(R.string.dialog_add_favorite_success, stationList[0].name, position.tens + 1, (position.units + 1) % 10));

					playSound(R.raw.favorites_in_success);
				}
				else if (result == 4)
				{
					announceDelayed(getString(R.string.dialog_result_success));

					playSound(R.raw.favorites_out_success);
				}
				else
				{
					announceDelayed(getString(R.string.dialog_result_unsuccess));
				}
			}

			@Override
			public void onRefresh()
			{
			    // The timer is stopped only once the playlist has finished too.
			    if (!getPlaylist().loading && repeatTimer != null && repeatTimer.running) repeatTimer.stop();

				// autoplay latches true once the network is seen; only a reload resets it to
				// false.
				if (!autoplay) autoplay = getPlaylist().isNetworkAvailable();

				favoritesNotEmpty = getFavorites().stationCount > 0;

			    if (getPlaylist().loading)
			    {
				    // The service is started and bound in whichever list callback runs while the
				    // other list is still loading.
				    if (!AppUtils.isServiceRunning(appContext))
				    {
				        PlayerService.start(appContext);
				    }
				    
					// OR-ing with isBound keeps an earlier successful bind recorded if this call
					// fails.
					isBound = appContext.bindService(new Intent(appContext, PlayerService.class), playerConnection, Context.BIND_IMPORTANT) || isBound;
			    }

                if (!isPlaylistMode())
                {
                    stationNameView.setVisibility(View.VISIBLE);

                    // After 500 ms a non-empty favorites list is either played from a launch play
                    // action or shown, with load warnings pending.
                    if (favoritesNotEmpty)
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pendingAnnounce = true;

                                if (intentWithAction != null && MainBroadcastReceiver.PLAY_ACTION.equals(intentWithAction.getAction()) && intentWithAction.hasExtra("STATION_NAME"))
                                {
                                    playCurrent(true);
                                }
                                else
                                {
                                    // endOfStream is set when the session reports
                                    // STATE_CONNECTING. In that case the current position is
                                    // played again rather than only shown, once.
                                    if (mediaCallback.endOfStream)
                                    {
                                        mediaCallback.endOfStream = false;
                                        playPosition(getCurrentPosition(), null, true);
                                    }
                                    else
                                    {
                                        showPage(getCurrentPosition(), true, true);
                                    }
                                }
                            }
                        }, 500);
                    }
                    else
                    {
                        // With no favorites the screen asks the session to switch to the station
                        // list instead.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                requestStationList();
                            }
                        }, 500);
                    }
                }
			}

			@Override
			public void onSaved(boolean updated)
			{
			}
		};

		getPlaylist().listener = new StationPlaylistManager.PlaylistListener()
		{
			@Override
			public void onPlaylistLoaded(boolean result)
			{
			}

			@Override
			public void onPlaylistUpdated()
			{
                if (!getFavorites().loading && repeatTimer != null && repeatTimer.running) repeatTimer.stop();

                if (!autoplay) autoplay = getPlaylist().isNetworkAvailable();

				// Mirrors the favorites onRefresh for the station list; it returns early in
				// favorites mode, so the station list is shown only when it is the active list.
				playlistNotEmpty = getPlaylist().stationCount > 0;

                if (getFavorites().loading)
                {
                    if (!AppUtils.isServiceRunning(appContext))
                    {
                        PlayerService.start(appContext);
                    }
                    
                    isBound = appContext.bindService(new Intent(appContext, PlayerService.class), playerConnection, Context.BIND_IMPORTANT) || isBound;
                }

				if (isFavoritesMode()) return;

				stationNameView.setVisibility(View.VISIBLE);

				if (playlistNotEmpty)
				{
					pendingAnnounce = true;

					if (intentWithAction != null && MainBroadcastReceiver.PLAY_ACTION.equals(intentWithAction.getAction()) && intentWithAction.hasExtra("STATION_NAME"))
					{
						// A launch intent carrying a station name searches for it as soon as the
						// playlist is ready.
						handleSearch(intentWithAction.getStringExtra("STATION_NAME"));
					}
					else
					{
						if (mediaCallback.endOfStream)
						{
							mediaCallback.endOfStream = false;
							playPosition(getCurrentPosition(), null, true);
						}
						else
						{
							showPage(getCurrentPosition(), true, true);
						}
					}
				}
				else
				{
					// An empty playlist is still shown so that its empty page and any warnings are
					// spoken.
					pendingAnnounce = true;

					showPage(getCurrentPosition(), true, true);
				}
			}
		};

		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Local play, stop and play-stop actions reach the same paths as the keys: play
				// searches by name or replays the current position, stop leaves unless a list is
				// loading, and play-stop toggles.
				if (context == null || intent == null) return;

				String action = intent.getAction();

				if (MainBroadcastReceiver.PLAY_ACTION.equals(action))
				{
					if (intent.hasExtra("STATION_NAME"))
					{
						handleSearch(intent.getStringExtra("STATION_NAME"));
					}
					else
					{
						playCurrent(true);
					}
				}
				else if (MainBroadcastReceiver.STOP_ACTION.equals(action))
				{
					if (getPlaylist().loading || getFavorites().loading)
					{
						announceResource(R.string.msg_playlist_loading_description);
					}
					else
					{
						finish();
					}
				}
				else if (MainBroadcastReceiver.PLAY_STOP_ACTION.equals(action))
				{
					togglePlayback();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(MainBroadcastReceiver.PLAY_ACTION);
		filter.addAction(MainBroadcastReceiver.PLAY_STOP_ACTION);

		filter.addAction(MainBroadcastReceiver.STOP_ACTION);
		
		// Registered through LocalBroadcastManager, so only broadcasts sent through it inside this
		// app arrive; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
		
		// The first load starts 100 ms after creation and is skipped when the shown list is
		// already loading.
		pageInfoLayout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (isLoading()) return;

				autoplay = false;
				pendingAnnounce = false;
				favoritesNotEmpty = false;
				playlistNotEmpty = false;
				pageNameView.setText(R.string.msg_playlist_waiting);
				pageNumberView.setText(R.string.msg_playlist_loading);
				pageInfoLayout.setContentDescription(getString(R.string.msg_playlist_loading_description));
				stationNameView.setText(R.string.msg_empty);
				stationNameView.setVisibility(View.INVISIBLE);
				updateControls(false, false, false);
				pageInfoLayout.clearFocus();
				((LinearLayout )pageInfoLayout.getParent()).requestFocus();
				pageInfoLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
				getPlaylist().fetchPlaylist(false);
				getFavorites().loadFavorites();
				if (repeatTimer != null)
				repeatTimer.start(3000, 5000);
			}
		}, 100);
	}

	@Override
	public void onDestroy()
	{
		// Teardown runs in reverse of setup: timer, session callback, binding, service and then
		// the local receiver, so no callback reaches this activity afterwards.
		if (repeatTimer != null && repeatTimer.running) repeatTimer.stop();
		repeatTimer = null;
		
		playerBinder = null;

		if (mediaController != null) mediaController.unregisterCallback(mediaCallback);
		mediaController = null;
		
		if (isBound) appContext.unbindService(playerConnection);
		isBound = false;
		
		// The player service is stopped together with this screen whenever it is still running.
		if (AppUtils.isServiceRunning(appContext))
		{
            PlayerService.stop(appContext);
		}

		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event)
	{
		// keyHeld keeps auto-repeated key-downs from restarting the one-second timer, so holding a
		// key yields one long press.
		if (!keyHeld)
		{
			cancelLongPress();

			longPressed = false;

			if (uiHandler == null) uiHandler = new Handler();

			// After a second of holding, handle the key as a long press.
			uiHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					longPressed = true;

					// The synthetic ACTION_UP runs the key's long-press branch while the key is
					// still down.
					handleKey(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
				}
			}, 1000);
		}

		keyHeld = true;

		// Real key-downs still pass through handleKey so selected keys are swallowed.
		if (handleKey(event)) return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		keyHeld = false;

		// Any key release ends the page stepping started by a long up or down press.
		handler.removeCallbacksAndMessages(null);
		
		// Once a long press has been handled, the real release is not handled again.
		if (!longPressed && handleKey(event)) return true;

		// Nor may the real release of a long back press reach the default back action.
		if (longPressed && keyCode == KeyEvent.KEYCODE_BACK)
		{
			longPressed = false;

			return true;
		}

		longPressed = false;
		
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onPause()
	{
	    // On pause a global broadcast with the swipe-navigation action is sent; on resume the
	    // keyboard-navigation action and a special-keys action with the zero-key extra follow.
	    sendBroadcast(new Intent("use_talkback_swipes_navigation"));
	    
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		sendBroadcast(new Intent("use_keyboard_navigation"));
		
		final Intent extra = new Intent("keyboard.use_keyboard_special_keys");
		extra.putExtra("extra_special_key_zero", true);
		
		sendBroadcast(extra);
	}

	/**
	 * Mirrors the session into fields read by the activity: title for the long call press, format
	 * and user agent for error reports, endOfStream for the list listeners, and playing for colors
	 * and toggling.
	 */
	final class SessionCallback extends MediaControllerCompat.Callback
	{
		String title = null;
		String streamFormat = null;
		String userAgent = null;
		boolean endOfStream = false;
		boolean playing = false;

		@Override
		public void onExtrasChanged(Bundle extras)
		{
			super.onExtrasChanged(extras);

			// Only the first matching key of a bundle is handled, in this order.
			if (extras != null)
			{
				if (extras.containsKey("is_show_message_when_list_mode_changes"))
				{
					// This key marks a finished list switch: the new list's position is shown and
					// further switch requests are allowed again.
					showPage(getCurrentPosition(), extras.getBoolean("is_show_message_when_list_mode_changes"), true);

					requestPending = false;
				}
				else if (extras.containsKey("stream_format"))
				{
					streamFormat = extras.getString("stream_format");
				}
				else if (extras.containsKey("user_agent"))
				{
					userAgent = extras.getString("user_agent");
				}
			}
		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state)
		{
			super.onPlaybackStateChanged(state);

			if (state != null)
			{
				// Only STATE_PLAYING counts as playing; paused, buffering and the rest count as
				// stopped.
				playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
				
                if (playing)
                {
                    // A playing session makes its position the selected one, so showPage colors it
                    // as checked.
                    selectedItem = getCurrentPosition().getValue();
                    
                    updateControls(selectedItem >= 0, true, true);
                }
                else
                {
                    updateControls(selectedItem >= 0, true, false);
                }

				if (state.getState() == PlaybackStateCompat.STATE_ERROR)
                {
                    // Session errors are reported with their message, or with TYPE_UNKNOWN when
                    // the session gives none.
                    reportStreamError(state.getErrorMessage() != null ? state.getErrorMessage().toString() : "TYPE_UNKNOWN");
                }
				else if (state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS || state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT || state.getState() == PlaybackStateCompat.STATE_REWINDING || state.getState() == PlaybackStateCompat.STATE_FAST_FORWARDING)
                {
                    // Skips and seeks refresh the display without speaking a station name; only a
                    // pending warning is spoken.
                    showPage(getCurrentPosition(), false, false);
                }
				else if (state.getState() == PlaybackStateCompat.STATE_CONNECTING)
                {
                    // Set on connecting and cleared by whichever list listener replays the
                    // position.
                    endOfStream = true;
				}
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata)
		{
			super.onMetadataChanged(metadata);

			if (metadata != null)
			{
				// Missing metadata leaves the previous title in place.
				title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
			}
		}
	}
}
