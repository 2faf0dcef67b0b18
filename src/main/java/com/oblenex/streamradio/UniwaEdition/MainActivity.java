package com.oblenex.streamradio.UniwaEdition;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AccessibilityUtils;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.StationPlaylistManager;

/**
 * Host of the edition: loads the lists, keeps the player service, opens the search screen, which
 * is the whole station browser, and applies the station it sends back.
 */
public class MainActivity extends BaseActivity
{
    /**
     * Echoed back by the search screen in PlayRequest.requestCode.
     */
    static final int REQUEST_SELECT_STATION = 111;

    private CustomApplication app;
    private TextView stationView;
    private ServiceConnection serviceConnection;
    MediaControllerCompat mediaController;
    private boolean serviceBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.app = (CustomApplication) getApplication();

        this.stationView = new TextView(this);
        this.stationView.setFocusable(true);
        setContentView(this.stationView);
        setTitle(R.string.app_name);
        showStation();

        EventBus.getDefault().register(this);

        // The search screen reads the station list once when it opens, so it is opened only when
        // the list is loaded.
        this.app.getStationStore().listener = new StationPlaylistManager.PlaylistListener()
        {
            @Override
            public void onPlaylistUpdated()
            {
                MainActivity.this.showStation();
                MainActivity.this.openSearch();
            }

            @Override
            public void onPlaylistLoaded(boolean fileChanged)
            {}
        };
        // The search screen appends favourites to the loaded list; unloaded, the file would be
        // overwritten.
        this.app.getFavoritesStore().loadFavorites();
        if (!this.app.getStationStore().loading)
            this.app.getStationStore().fetchPlaylist(false);

        this.serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                try
                {
                    MainActivity.this.mediaController = new MediaControllerCompat(MainActivity.this, ((PlayerService.PlayerBinder) service).getSessionToken());
                    MainActivity.this.serviceBound = true;
                }
                catch (Exception e)
                {
                    MainActivity.this.mediaController = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                MainActivity.this.serviceBound = false;
                MainActivity.this.mediaController = null;
            }
        };
        if (!AppUtils.isServiceRunning(this))
            PlayerService.start(this);
        bindService(new Intent(this, PlayerService.class), this.serviceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Shows the current station, or the app name when there is none.
     */
    void showStation()
    {
        Credentials station = this.app.getCurrentItem();
        this.stationView.setText(station != null ? station.name : getString(R.string.app_name));
        this.stationView.requestFocus();
        this.stationView.announceForAccessibility(this.stationView.getText());
    }

    /**
     * Not while the list is loading: the screen would get a partial list.
     */
    void openSearch()
    {
        if (this.app.getStationStore().loading) return;

        startActivity(new Intent(this, SearchActivity.class)
                .setAction(SearchActivity.ACTION_SELECT_STATION)
                .putExtra("current_playlist_station_id", this.app.getStationStore().getPosition().getValue())
                .putExtra("request_code", REQUEST_SELECT_STATION));
    }

    /**
     * Back and F1 return the station the screen was opened with, F1 with autoplay; Menu returns
     * the chosen row, which is played.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayRequest(SearchActivity.PlayRequest request)
    {
        if (request.requestCode != REQUEST_SELECT_STATION || request.stationId < 0) return;

        this.app.selectStation(new DigitPair(request.stationId));
        if (this.mediaController != null)
        {
            Bundle extras = new Bundle();
            extras.putBoolean("autoplay", request.autoplay || request.finishAfter);
            this.mediaController.getTransportControls().playFromMediaId(String.valueOf(request.stationId), extras);
        }
        showStation();
    }

    /**
     * Centre, Enter and Menu open the search again; Back is left to the platform, which finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MENU)
        {
            openSearch();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        AccessibilityUtils.requestSwipeNavigation(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AccessibilityUtils.requestKeyboardNavigation(this);
    }

    /**
     * The player is stopped with this screen, so it does not outlive the app.
     */
    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        this.app.getStationStore().listener = null;
        this.mediaController = null;
        if (this.serviceBound)
            unbindService(this.serviceConnection);
        this.serviceBound = false;
        if (AppUtils.isServiceRunning(this))
            PlayerService.stop(this);
        super.onDestroy();
    }
}
