/*
 * Moves focus from the label to the play/stop button. The page info and the station name become
 * focusable, in touch mode too. The label drops its content description and its focus before it is
 * made unfocusable.
 */
package com.oblenex.streamradio.SensorEdition;

final class FocusResetRunnable implements Runnable {

    final MainActivity activity;

    FocusResetRunnable(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        activity.labelLayout.setContentDescription(null);
        activity.labelLayout.clearFocus();
        activity.playStopButton.requestFocus();
        activity.pageInfoLayout.setFocusable(true);
        activity.pageInfoLayout.setFocusableInTouchMode(true);
        activity.stationNameView.setFocusable(true);
        activity.stationNameView.setFocusableInTouchMode(true);
        activity.labelLayout.setFocusable(false);
        activity.labelLayout.setFocusableInTouchMode(false);
    }
}
