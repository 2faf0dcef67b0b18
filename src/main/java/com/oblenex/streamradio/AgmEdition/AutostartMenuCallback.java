/*
 * Handles choices in two list menus, chosen by mode: with mode 0 the items set the sleep timer,
 * and with any other mode they control autostart. Back clears pending work and goes home, and an
 * unconfirmed choice returns to the previous menu and restores playback. Sleep timer choices store
 * the value in CustomApplication and tell the player service over the media controller. Autostart
 * choices flip the sign of the stored mode or open the autostart timer dialog.
 */
package com.oblenex.streamradio.AgmEdition;

import android.os.Bundle;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.ListMenuDialog;

final class AutostartMenuCallback implements ListMenuDialog.Callback {
    
    private final MainActivity activity;
    /**
     * 0 selects the sleep timer menu; every other value is handled as the autostart menu.
     */
    private final int mode;
    
    AutostartMenuCallback(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }
    
    @Override
    public void onBack() {
        activity.cancelPending();
        activity.resetEditState();
        activity.navigator.cancel();
        AppUtils.goHome(activity.appContext);
    }
    
    @Override
    public void onItemSelected(String itemName, int itemIndex, boolean confirmed) {
        activity.resetEditState();
        activity.navigator.cancel();
        
        if (confirmed) {
            if (mode == 0) {
                // Values run one lower than item indexes: item 1 gives 0, which turns the timer
                // off, and item 4 gives 3.
                int value = itemIndex - 1;
                
                // Only a changed value reaches setSleepTimer and the player service.
                if (((CustomApplication) activity.getApplication())
                        .sleepTimer != value) {
                    ((CustomApplication) activity.getApplication())
                            .setSleepTimer(value);
                    
                    // A value of 0 or less sends the off action. A positive value sends the on
                    // action only while playing or paused by the dialog.
                    if (activity.mediaController != null && value <= 0) {
                        activity.mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_SLEEP_TIMER_OFF, new Bundle());
                    } else {
                        // Also reached when mediaController is null with a value of 0 or less; the
                        // null check here then sends nothing.
                        if (activity.mediaController != null
                                && (activity.mediaCallback.playing || activity.wasPlaying)) {
                            activity.mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_SLEEP_TIMER_ON, new Bundle());
                        }
                    }
                    
                    activity.showMessage(itemName, false);
                } else {
                    // Choosing the current value again changes nothing. It only re-sends the on
                    // action while the timer runs and goes back.
                    if (activity.mediaController != null && activity.mediaCallback.timerRunning) {
                        activity.mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_SLEEP_TIMER_ON, new Bundle());
                    }
                    
                    activity.showPreviousMenu(true);
                }
                
                // Both branches end here, restoring playback from wasPlaying whether or not the
                // value changed.
                activity.restorePlayback(activity.wasPlaying);
            } else {
                switch (itemIndex) {
                    case 1: {
                        // Get autostart mode
                        int mode = ((CustomApplication) activity.getApplication()).getAutostartMode();
                        
                        // Only 1, -1, 2 and -2 can be toggled; 0 or any other value opens the
                        // autostart timer dialog instead.
                        if (mode < -2 || mode > 2 || mode == 0) {
                            activity.showAutostartTimerDialog();
                        } else {
                            // Flip the sign to toggle the mode: 1 : -1 or 2 : -2
                            ((CustomApplication) activity.getApplication()).setAutostart(mode * -1,
                                    ((CustomApplication) activity.getApplication()).autostartHours,
                                    ((CustomApplication) activity.getApplication()).autostartMinutes);
                            
                            // Display appropriate msg
                            if (mode < 0) {
                                // mode still holds the value before the flip, so a negative old
                                // value means autostart is now on: -2 picks the mode 2 text and -1
                                // the mode 1 text, both with the stored hours and minutes.
                                if (mode == -2) {
                                    activity.showMessage(activity.getString(R.string.list_item_value,
                                            activity.getString(R.string.msg_enabled), 
                                            activity.getString(R.string.menu_autostart_item_2, 
                                                    activity.getString(R.string.dialog_autostart_mode_2),
                                                    ((CustomApplication) activity.getApplication())
                                                            .autostartHours,
                                                    ((CustomApplication) activity.getApplication())
                                                            .autostartMinutes)), false);
                                } else {
                                    activity.showMessage(activity.getString(R.string.list_item_value,
                                            activity.getString(R.string.msg_enabled), 
                                            activity.getString(R.string.menu_autostart_item_2,
                                                    activity.getString(R.string.dialog_autostart_mode_1),
                                                    ((CustomApplication) activity.getApplication())
                                                            .autostartHours,
                                                    ((CustomApplication) activity.getApplication())
                                                            .autostartMinutes)), false);
                                }
                            } else {
                                // A positive old value was just negated, so autostart is now off.
                                activity.showMessage(activity.getString(R.string.msg_disabled), false);
                            }
                            
                            // Only the toggle restores playback here; the dialog branch above does
                            // not call restorePlayback.
                            activity.restorePlayback(activity.wasPlaying);
                        }
                        break;
                    }
                    case 2: {
                        // Item 2 opens the timer dialog whatever the current mode.
                        activity.showAutostartTimerDialog();
                        break;
                    }
                    default: {
                        // Go to previous screen
                        activity.showPreviousMenu(false);
                        activity.restorePlayback(activity.wasPlaying);
                    }
                }
            }
        } else {
            // Go to previous screen
            activity.showPreviousMenu(true);
            activity.restorePlayback(activity.wasPlaying);
        }
    }
}
