package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * Turns phone-state and outgoing-call broadcasts into a small call-state machine. The last derived
 * state is kept in lastState across broadcasts, so results depend on the order in which broadcasts
 * arrive.
 */
public final class PhoneCallMonitor {
    public static final String IDLE_STATE = TelephonyManager.EXTRA_STATE_IDLE;
    /** Intent broadcasts. */
    private static final String INTENT_PHONE_STATE = "android.intent.action.PHONE_STATE";
    private static final String INTENT_NEW_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL";
    /** Current phone call state. */
    private static final String FIRST_INCOMING = "FIRST_INCOMING"; // in idle state, single ringing
    private static final String SECOND_INCOMING = "SECOND_INCOMING"; // in off-hook state, incoming
    public static final String OFFHOOK_STATE = TelephonyManager.EXTRA_STATE_OFFHOOK;
    private static final String OUTGOING = "OUTGOING";
    private static final String UNKNOWN_PHONE_NUMBER = "UNKNOWN_NUMBER";

    public Context context = null;
    public CallStateListener listener = null;
    public CallReceiver receiver = null;
    public IntentFilter filter = null;
    public boolean registered = false;
    /** Last known phone call state. */
    public String lastState = null;
    public String phoneNumber = null;

    /**
     * The receiver and filter are only built here. Registering them is left to the caller, and
     * registered starts false.
     */
    public PhoneCallMonitor (Context context) {
        this.context = context;
        this.receiver = new CallReceiver();
        this.filter = new IntentFilter();
        this.filter.addAction(INTENT_PHONE_STATE);
        this.filter.addAction(INTENT_NEW_OUTGOING_CALL);
        registered = false;
    }

    /** Listener for phone call state changed. */
    public interface CallStateListener {
        /**
         * Called first with the raw broadcast action and then with the derived call state
         * (IDLE, OFFHOOK, OUTGOING, FIRST_INCOMING or SECOND_INCOMING).
         *
         * @param state broadcast action or derived call state
         * @param hold whether the current call is on hold
         */
        void onCallStateChanged(String state, boolean hold);
    }

    public final class CallReceiver extends BroadcastReceiver {
        /** The current call state. */
        private String currentState;
        /** The last known call state. */
        private String previousState;
        /** Indicates whether the current call is on hold. */
        private boolean onHold = false;

        private CallReceiver() {}

        /**
         * Each accepted broadcast reaches the listener twice: first the raw action, then the
         * derived state. Nothing is reported while listener is null.
         */
        @Override public final void onReceive(Context context, Intent intent) {
            if ((context == null) || (intent == null)) return;
            if (listener == null) return;
            final String action = intent.getAction();
            // Pass the plain action, with the hold state as it stands before this broadcast
            listener.onCallStateChanged(action, onHold);

            if (!INTENT_PHONE_STATE.equals(action) && !INTENT_NEW_OUTGOING_CALL.equals(action))
                return;

            // The outgoing-call broadcast has no state extra, so it maps straight to OUTGOING.
            final String state = (INTENT_PHONE_STATE.equals(action))
                ? intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                : OUTGOING;

            // Before any broadcast has been seen, the previous state counts as idle.
            previousState = (lastState == null) ? IDLE_STATE : lastState;

            String number = (INTENT_PHONE_STATE.equals(action))
                ? intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                : intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // A broadcast without a number keeps the number from an earlier broadcast of the same
            // call.
            if (number != null) {
                // Incoming call or while dialing
                phoneNumber = number;
            }

            // A state pair not listed below reports IDLE, for example OUTGOING after OFFHOOK. A
            // null or unknown state extra sends no derived callback, but IDLE is still recorded at
            // the end.
            currentState = IDLE_STATE;
            if (OUTGOING.equals(state)) {
                // Outgoing call
                if (IDLE_STATE.equals(previousState) || OUTGOING.equals(previousState)) {
                    currentState = OUTGOING;
                    onHold = false;
                }
                listener.onCallStateChanged(currentState, onHold);
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // Incoming call ringing
                if (IDLE_STATE.equals(previousState) || FIRST_INCOMING.equals(previousState)) {
                    // IDLE, FIRST_INCOMING -> FIRST_INCOMING
                    currentState = FIRST_INCOMING;
                    onHold = false;
                }
                else if (OFFHOOK_STATE.equals(previousState) || SECOND_INCOMING.equals(previousState)) {
                    // OFFHOOK, SECOND_INCOMING -> SECOND_INCOMING
                    currentState = SECOND_INCOMING;
                }
                listener.onCallStateChanged(currentState, onHold);

            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                // Outgoing/Incoming call off-hook
                if (FIRST_INCOMING.equals(previousState) || OUTGOING.equals(previousState) ||
                    IDLE_STATE.equals(previousState) || OFFHOOK_STATE.equals(previousState)) {
                    // FIRST_INCOMING, OUTGOING, IDLE, OFFHOOK -> OFFHOOK
                    currentState = OFFHOOK_STATE;
                } else if (SECOND_INCOMING.equals(previousState)) {
                    // SECOND -> OFFHOOK, hold
                    currentState = OFFHOOK_STATE;
                    // The hold flag stays set until an idle broadcast or a new first ringing call
                    // clears it.
                    onHold = true;
                }
                listener.onCallStateChanged(currentState, onHold);

            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // All calls ended
                currentState = IDLE_STATE;
                // The listener gets the hold flag of the call that just ended, before the flag is
                // cleared.
                listener.onCallStateChanged(currentState, onHold);
                onHold = false;
                // Reset phone number
                phoneNumber = UNKNOWN_PHONE_NUMBER;
            }
            // lastState is written only on a real transition.
            if (!currentState.equals(previousState))
                lastState = currentState;
        }
    }
}
