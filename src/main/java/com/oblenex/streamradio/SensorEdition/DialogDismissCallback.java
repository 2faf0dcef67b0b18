package com.oblenex.streamradio.SensorEdition;

import unnamed.MessageDialog;

final class DialogDismissCallback implements MessageDialog.CloseListener {

    final MainActivity activity;

    DialogDismissCallback(MainActivity activity) {
        this.activity = activity;
    }


    /**
     * Closing the message only clears pad events and resumes the earlier playback state.
     */
    @Override
    public final void onClose() {
        activity.clearInputPadEvents();
        activity.continuePlaybackState(activity.playbackWasRunning);
    }
}
