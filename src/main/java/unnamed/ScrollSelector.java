/*
 * Turns key presses into slider-like moves of a value and a page index. The first down of a
 * configured key starts a 1000 ms timer; if it fires before release, a synthetic release marks the
 * press as long and starts a 100 ms repeater that moves the value (DPAD up/down) or the page (DPAD
 * left/right) until a bound or the real release. A short press moves one step on release. Events
 * arrive from a View listener, an AlertDialog listener, or callers forwarding to onKey, and all
 * three drive the shared pressed, longPressed and handled flags. setRange must run before
 * setStepListener, because the page count is taken from the value count when setStepListener is
 * called. Results go out through RangeListener, StepListener and SpecialKeyListener.
 */
package unnamed;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

/*
Emulates key input for the dialog.
*/
public final class ScrollSelector {

    // *********************************************************************************************

    public interface SpecialKeyListener {
        /**
         * longPress is the longPressed flag at dispatch time, so it is true only once the 1000 ms
         * timer has fired during this press.
         */
        void onKey(int action, int code, boolean longPress);
    }

    public interface RangeListener {
        /**
         * fraction comes from fractionOf, scaled 0 to 100. smooth is true only for moves made by
         * the 100 ms repeater.
         */
        void onChange(int position, int stepIndex, int stepIndexAfter, float fraction, boolean smooth);
        /**
         * onBound is sent on reaching maxValue and onEdge on reaching minValue. Both get the step
         * index before and after the move.
         */
        void onBound(int position, int stepIndex, int stepIndexAfter);
        void onEdge(int position, int stepIndex, int stepIndexAfter);
        /**
         * forward is true when the held key was DPAD_DOWN, the key that increments.
         */
        void onRepeatFinished(int position, int stepIndex, boolean forward);
        void onRepeatStarted();
        /**
         * Sent when the position enters the wrap point one below minValue, which exists only when
         * setRange was called with wrap and an integer range.
         */
        void onWrap();
    }

    public interface StepListener {
        /**
         * isChanged is true when the step comes from setValue and false for key-driven steps.
         */
        void onStep(int stepIndex, int stepIndexAfter, int position, boolean isChanged, boolean smooth);
        /**
         * onStepAt marks minIndex and onEdgeAt marks maxIndex. isEdge is true only when they come
         * from setValue.
         */
        void onStepAt(int stepIndex, int position, boolean isEdge);
        void onEdgeAt(int stepIndex, int position, boolean isEdge);
        void onStepEnd(int stepIndex, int position, boolean forward);
        void onRepeatStarted();
    }

    public interface LongPressCheck {
        /**
         * Polled every 100 ms while a DPAD key is held and its range or step listener is absent.
         * Returning false ends the repeat.
         */
        boolean check();
    }

    // *********************************************************************************************

    public ScrollSelector(View view, int[] keys) {
        // Hooks the view's key events. This body, the dialog listener and onKey hold the same
        // press state machine, so a change to one has to go to all three.
        keyCodes = keys;
        if (view != null) {
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, final int code, final KeyEvent event) {
                    int action = event.getAction();
                    if (action == KeyEvent.ACTION_DOWN) {
                        // The timer is scheduled only on the first down of a press. Auto-repeat
                        // downs have a repeat count above 0, so they neither reschedule it nor
                        // dispatch.
                        if (isShortPress(event) && !pressed) {
                            scheduleLongPress(v, code);
                        }
                        pressed = true;
                        handled = false;
                        if (isShortPress(event) && dispatchKey(event)) return true;
                    }
                    else if (action == KeyEvent.ACTION_UP) {
                        if (isLongPress(event) && dispatchKey(event)) return true;
                        if (pressed) {
                            pressed = false;
                            if (rangeListener != null) {
                                // Stops the 100 ms repeater before the end is reported, so no
                                // extra step lands after onRepeatFinished.
                                handler.removeCallbacks(repeatRunnable);
                                if (valueRepeating) rangeListener.onRepeatFinished(position, stepIndex, code == KeyEvent.KEYCODE_DPAD_DOWN);
                            }
                            if (stepListener != null) {
                                handler.removeCallbacks(repeatRunnable);
                                if (indexRepeating) stepListener.onStepEnd(stepIndex, position, code == KeyEvent.KEYCODE_DPAD_RIGHT);
                            }
                            if (longPressCheck != null) {
                                handler.removeCallbacks(repeatRunnable);
                            }
                            valueRepeating = false;
                            indexRepeating = false;
                            // A release dispatches a single step only if the timer did not fire
                            // and no long-press release was handled, so a long press never also
                            // adds a single step.
                            if (!longPressed && !handled && isShortPress(event) && dispatchKey(event)) return true;
                        }
                        cancelDelayed();
                        longPressed = false;
                        handled = false;
                    }
                    // Configured keys are consumed even when nothing was dispatched, so the view
                    // gets no default handling for them.
                    return isKeyCode(code);
                }
            });
        }
    }

    /**
     * Runs the same state machine for keys that reach the dialog itself. No view is passed to
     * scheduleLongPress.
     */
    private ScrollSelector(final AlertDialog dialog, int[] keys) {
        keyCodes = keys;
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, final int code, final KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (isShortPress(event) && !pressed) {
                            scheduleLongPress(null, code);
                        }
                        pressed = true;
                        handled = false;
                        if (isShortPress(event) && dispatchKey(event)) return true;
                    }
                    else if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (isLongPress(event) && dispatchKey(event)) return true;
                        if (pressed) {
                            pressed = false;
                            if (rangeListener != null) {
                                handler.removeCallbacks(repeatRunnable);
                                if (valueRepeating) rangeListener.onRepeatFinished(position, stepIndex, code == KeyEvent.KEYCODE_DPAD_DOWN);
                            }
                            if (stepListener != null) {
                                handler.removeCallbacks(repeatRunnable);
                                if (indexRepeating) stepListener.onStepEnd(stepIndex, position, code == KeyEvent.KEYCODE_DPAD_RIGHT);
                            }
                            if (longPressCheck != null) {
                                handler.removeCallbacks(repeatRunnable);
                            }
                            valueRepeating = false;
                            indexRepeating = false;
                            if (!longPressed && !handled && isShortPress(event) && dispatchKey(event)) return true;
                        }
                        cancelDelayed();
                        longPressed = false;
                        handled = false;
                    }
                    return isKeyCode(code);
                }
            });
        }
    }

    /**
     * No listener is attached here; callers must forward key events to onKey.
     */
    private ScrollSelector(int[] keys) {
        keyCodes = keys;
    }

    public static ScrollSelector create(AlertDialog dialog, int[] keys) {
        return new ScrollSelector(dialog, keys);
    }

    public static ScrollSelector create(int[] keys) {
        return new ScrollSelector(keys);
    }

    /**
     * Only codes in this array are handled. If it is null or empty, isKeyCode is false for
     * everything, so onKey returns false and dispatchKey ignores every event.
     */
    private int[] keyCodes = null;

    // *********************************************************************************************

    public ScrollSelector reset() {
        // Drops the key listener and clears the three press flags, so the next down is treated as
        // a new press.
        keyListener = null;
        pressed = false;
        handled = false;
        longPressed = false;
        return this;
    }

    private SpecialKeyListener keyListener = null;

    public ScrollSelector setKeyListener(SpecialKeyListener listener) {
        keyListener = listener;
        pressed = false;
        handled = false;
        longPressed = false;
        return this;
    }

    RangeListener rangeListener = null;

    /**
     * Stays -1 until setRange or setValue clamps it into the range.
     */
    public int position = -1;

    /**
     * -1 here means no range is set, which is the state clearRange restores.
     */
    public int minValue = -1; public int maxValue = -1;
    int minIndex = -1; int maxIndex = -1;
    /**
     * 0 for non-integer or inverted ranges. That also turns off the wrap point, because minPoint
     * and maxPoint only extend the range when this is above 0.
     */
    private int valueCount = 0;
    private boolean wrapLower = false; private boolean wrapUpper = false;

    public ScrollSelector setRange(int minimum, int maximum, boolean isInteger, boolean wrap, RangeListener listener) {
        minValue = minimum;
        maxValue = maximum;
        wrapLower = wrap;
        // The upper wrap point is always off after setRange, so maxPoint equals maxValue.
        wrapUpper = false;
        rangeListener = listener;
        // Example: 1 to 12 as integers gives 12. A range of 5 to 3 gives 0.
        valueCount = isInteger && maxValue >= minValue ? maxValue - minValue + 1 : 0;
        valueRepeating = false;

        int minPoint = minValue - ((valueCount > 0) && wrapLower ? 1 : 0);
        int maxPoint = maxValue + ((valueCount > 0) && wrapUpper ? 1 : 0);
        // Example: setRange(1, 12, true, true, l) with position -1 gives minPoint 0 and maxPoint
        // 12, so position is clamped to 0, the wrap point.
        position = Math.max(minPoint, Math.min(position, maxPoint));
        return this;
    }

    private float fractionOf(int x) {
        // The value is divided by the spread, not by its offset from minValue. Values below
        // minValue, or a spread of 0, give 0.5.
        int spread = maxValue > minValue ? maxValue - minValue + 1 : 0;
        float percentage = x >= minValue && spread > 0 ? x * 1.0f / spread : 0.5f;
        percentage = Math.max(0, Math.min(percentage, 1));
        // Example: min 0, max 9, x 3 gives spread 10, percentage 0.3, round(3000) times 0.01, so
        // 30.0. The result runs from 0 to 100, not 0 to 1.
        return Math.round(percentage * 10000) * 0.01f;
    }

    public ScrollSelector setValue(int value, boolean isCause, boolean isResult) {
        int oldPosition = position; int oldStepIndex = stepIndex;
        int minPoint = minValue - ((valueCount > 0) && wrapLower ? 1 : 0);
        int maxPoint = maxValue + ((valueCount > 0) && wrapUpper ? 1 : 0);
        position = Math.max(minPoint, Math.min(value, maxPoint));
        // Integer division maps the position to its page. Example: pageSize 10 and position 57
        // give stepIndex 5. Without paging the index is 0.
        if (isResult) stepIndex = pageSize > 0 ? position / pageSize : 0;
        if (isCause && rangeListener != null) {
            // The order of checks depends on direction: moving down tests the wrap point first,
            // and moving up tests maxValue first. An unchanged position still reports onChange
            // with the old step index as both before and after.
            if (position < oldPosition) {
                if (wrapLower && position == minPoint) rangeListener.onWrap();
                else if (position == minValue) rangeListener.onEdge(position, oldStepIndex, stepIndex);
                else if (position == maxValue) rangeListener.onBound(position, oldStepIndex, stepIndex);
                else if (wrapUpper && position == maxPoint) rangeListener.onWrap();
                else rangeListener.onChange(position, oldStepIndex, stepIndex, fractionOf(position), false);
            }
            else if (position > oldPosition) {
                 if (wrapUpper && position == maxPoint) rangeListener.onWrap();
                 else if (position == maxValue) rangeListener.onBound(position, oldStepIndex, stepIndex);
                 else if (position == minValue) rangeListener.onEdge(position, oldStepIndex, stepIndex);
                 else if (wrapLower && position == minPoint) rangeListener.onWrap();
                 else rangeListener.onChange(position, oldStepIndex, stepIndex, fractionOf(position), false);
            }
            else rangeListener.onChange(oldPosition, oldStepIndex, oldStepIndex, fractionOf(oldPosition), false);
            // Step callbacks are sent only when the call is both a cause and a result. Example:
            // pages 0 to 9, stepIndex 2, setValue(57, true, true) sends onChange(57, 2, 5, ...)
            // and then onStep(2, 5, 57, true, false).
            if (isResult && stepListener != null) {
                if (stepIndex < oldStepIndex) {
                    if (stepIndex == minIndex) stepListener.onStepAt(stepIndex, position, true);
                    else if (stepIndex == maxIndex) stepListener.onEdgeAt(stepIndex, position, true);
                    else stepListener.onStep(oldStepIndex, stepIndex, position, true, false);
                }
                else if (stepIndex > oldStepIndex) {
                    if (stepIndex == maxIndex) stepListener.onEdgeAt(stepIndex, position, true);
                    else if (stepIndex == minIndex) stepListener.onStepAt(stepIndex, position, true);
                    else stepListener.onStep(oldStepIndex, stepIndex, position, true, false);
                }
                else stepListener.onStep(oldStepIndex, stepIndex, oldPosition, true, false);
            }
        }
        return this;
    }

    public ScrollSelector clearRange() {
        // Position, stepIndex and the step settings are left unchanged.
        minValue = -1; maxValue = -1;
        wrapLower = false; wrapUpper = false;
        rangeListener = null;
        valueCount = 0;
        valueRepeating = false;
        return this;
    }

    StepListener stepListener = null;

    public int stepIndex = -1;

    public int pageSize = 0;
    private int indexCount = 0;

    public ScrollSelector setStepListener(StepListener listener) {
        // Pages are always 10 values wide.
        pageSize = 10;
        stepListener = listener;
        // Example: valueCount 25 gives ceil(2.5), so 3 pages, indices 0 to 2. With valueCount 0,
        // minIndex and maxIndex are -1, which forces stepIndex to -1. A later setRange does not
        // recompute these.
        indexCount = valueCount > 0 && pageSize > 0 ? (int)Math.ceil(valueCount * 1.0 / pageSize) : 0;
        minIndex = indexCount > 0 ? 0 : -1; maxIndex = indexCount - 1;
        indexRepeating = false;
        stepIndex = Math.max(minIndex, Math.min(stepIndex, maxIndex));
        return this;
    }

    public ScrollSelector clearStep() {
        pageSize = 0;
        indexCount = 0; minIndex = -1; maxIndex = -1;
        stepListener = null;
        indexRepeating = false;
        return this;
    }

    LongPressCheck longPressCheck = null;

    /**
     * Both handlers bind to the Looper of the thread that builds this object, so it must be built
     * on a Looper thread, and the timer and repeater run there. The repeater is on this handler
     * and the timer on delayHandler, so cancelling one does not stop the other.
     */
    Handler handler = new Handler();
    Runnable repeatRunnable = null;
    /**
     * Set when a held key starts repeating and cleared on release. It decides whether
     * onRepeatFinished or onStepEnd is sent.
     */
    boolean valueRepeating = false;
    boolean indexRepeating = false;

    private Handler delayHandler = new Handler();

    /**
     * pressed lasts from the first down to the up. longPressed is set once the timer fires.
     * handled is set once a system long-press release has been dispatched during a press.
     */
    boolean longPressed = false; boolean pressed = false; boolean handled = false;

    static boolean isShortPress(KeyEvent event) {
        // A first down or a plain release has no long-press flag and repeat count 0, so it counts
        // as short.
        return event != null && !event.isLongPress() && event.getRepeatCount() == 0;
    }

    static boolean isLongPress(KeyEvent event) {
        // Both the long-press flag and a repeat count above 0 are required, so the synthetic
        // release from the timer does not match.
        return event != null && event.isLongPress() && event.getRepeatCount() > 0;
    }

    public boolean onKey(final int code, final KeyEvent event) {
        if (event == null) return false;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // This is the same state machine as the two listeners, for callers that forward events
            // themselves. It is the only path for an object built by create(int[]).
            if (isShortPress(event) && !pressed) {
                scheduleLongPress(null, code);
            }
            pressed = true;
            handled = false;
            if (isShortPress(event) && dispatchKey(event)) return true;
        }
        else if (action == KeyEvent.ACTION_UP) {
            if (isLongPress(event) && dispatchKey(event)) return true;
            if (pressed) {
                pressed = false;
                if (rangeListener != null) {
                    handler.removeCallbacks(repeatRunnable);
                    if (valueRepeating) rangeListener.onRepeatFinished(position, stepIndex, code == KeyEvent.KEYCODE_DPAD_DOWN);
                }
                if (stepListener != null) {
                    handler.removeCallbacks(repeatRunnable);
                    // forward is true when the held key was DPAD_RIGHT, the key that pages up.
                    if (indexRepeating) stepListener.onStepEnd(stepIndex, position, code == KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                if (longPressCheck != null) {
                    handler.removeCallbacks(repeatRunnable);
                }
                valueRepeating = false;
                indexRepeating = false;
                if (!longPressed && !handled && isShortPress(event) && dispatchKey(event)) return true;
            }
            // Cancelling the timer on every release stops a pending long press from firing after
            // the key is already up.
            cancelDelayed();
            longPressed = false;
            handled = false;
        }
        return isKeyCode(code);
    }

    final void scheduleLongPress(final View view, final int keyCode) {
        cancelDelayed();
        if (delayHandler == null) delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() { @Override public void run() {
            long time = SystemClock.uptimeMillis();
            // The synthetic event is a release with repeat count 0 and no long-press flag, so
            // dispatchKey takes the ordinary release path.
            final KeyEvent event = new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            // Set before dispatch so the DPAD branches start repeating. It stays true until the
            // real release resets it, which also stops that release from adding a single step.
            longPressed = true;
            dispatchKey(event);
        }}, 1000);

    } // scheduleLongPress

    final boolean dispatchKey(KeyEvent event) {
        if (event == null) return false;
        int action = event.getAction();
        int code = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN && isKeyCode(code)) {
            // Downs go straight to the key listener; moves happen only on release.
            if (keyListener != null) keyListener.onKey(action, code, longPressed);
            return true;
        }
        else if (action == KeyEvent.ACTION_UP && isKeyCode(code)) {
            // Returns false so the caller's release handling goes on without a second dispatch.
            if (handled) return false;
            if (isLongPress(event)) {
                // Marks the press as consumed only if one is in progress, so its real release does
                // not dispatch again.
                handled = pressed;
                cancelDelayed();
                // If the timer already fired, the key listener is not told a second time.
                if (longPressed) return true;
                if (keyListener != null) keyListener.onKey(action, code, true);
                return true;
            }

            // Range and page moves happen only while a key listener is set. Without one, a
            // configured release is still consumed but nothing moves.
            if (keyListener != null) {
                if (rangeListener != null && code == KeyEvent.KEYCODE_DPAD_UP) { // On press.
                    if (longPressed) {
                        valueRepeating = true;
                        rangeListener.onRepeatStarted();
                        // The repeater starts only if there is room below. Example: min 0,
                        // position 3: the run gives 2 and 1 and reposts, then 0 sends onEdge and
                        // stops, so the repeater never reaches the wrap point.
                        if (position <= maxValue && position > minValue) {
                            repeatRunnable = new Runnable() { @Override public void run() {
                                int position = decrement(true);
                                if (position > minValue && position < maxValue) handler.postDelayed(repeatRunnable, 100);
                            }}; // Repeater cycle interval.
                            repeatRunnable.run();
                        }
                        else {
                            if (wrapUpper && position > maxValue) {
                                // Halted.
                            }
                            else if (wrapLower && position < minValue) rangeListener.onWrap();
                            else if (position == minValue) rangeListener.onEdge(position, minIndex, minIndex);
                        }
                    }
                    else decrement(false);
                }
                else if (rangeListener == null && longPressCheck != null && code == KeyEvent.KEYCODE_DPAD_UP) { // On longPress.
                    if (longPressed) {
                        valueRepeating = true;
                        repeatRunnable = new Runnable() { @Override public void run() {
                            if (longPressCheck.check()) handler.postDelayed(repeatRunnable, 100);
                        }}; // Repeater cycle interval.
                        repeatRunnable.run();
                    }
                }
                else if (rangeListener != null && code == KeyEvent.KEYCODE_DPAD_DOWN) { // On press.
                    if (longPressed) {
                        valueRepeating = true;
                        rangeListener.onRepeatStarted();
                        // Example: max 20, position 18: the first run gives 19 and reposts, then
                        // 20 sends onBound and the repeat ends.
                        if (position >= minValue && position < maxValue) {
                            repeatRunnable = new Runnable() { @Override public void run() {
                                int position = increment(true);
                                if (position > minValue && position < maxValue) handler.postDelayed(repeatRunnable, 100);
                            }}; // Repeater cycle interval.
                            repeatRunnable.run();
                        }
                        else {
                            if (wrapLower && position < minValue) rangeListener.onWrap();
                            else if (wrapUpper && position > maxValue) {
                                // Halted.
                            }
                            else if (position == maxValue) rangeListener.onBound(position, maxIndex, maxIndex);
                        }
                    }
                    else increment(false);
                }
                else if (rangeListener == null && longPressCheck != null && code == KeyEvent.KEYCODE_DPAD_DOWN) { // On longPress.
                    if (longPressed) {
                        valueRepeating = true;
                        repeatRunnable = new Runnable() { @Override public void run() {
                            if (longPressCheck.check()) handler.postDelayed(repeatRunnable, 100);
                        }}; // Repeater cycle interval.
                        repeatRunnable.run();
                    }
                }
                else if (stepListener != null && code == KeyEvent.KEYCODE_DPAD_LEFT) { // On press.
                    if (longPressed) {
                        indexRepeating = true;
                        // onRepeatStarted is sent once, before the first page step of a held press.
                        stepListener.onRepeatStarted();
                        // Same pattern as the value repeater, over page indices. It stops once the
                        // index reaches minIndex.
                        if (stepIndex <= maxIndex && stepIndex > minIndex) {
                            repeatRunnable = new Runnable() { @Override public void run() {
                                int stepIndex = decrementIndex(true);
                                if (stepIndex > minIndex && stepIndex < maxIndex) handler.postDelayed(repeatRunnable, 100);
                            }}; // Repeater cycle interval.
                            repeatRunnable.run();
                        }
                        else if (stepIndex == minIndex) {
                            // The position given here is minValue, not the current position.
                            stepListener.onStepAt(minIndex, minValue, false);
                        }
                    }
                    else decrementIndex(false);
                }
                else if (stepListener == null && longPressCheck != null && code == KeyEvent.KEYCODE_DPAD_LEFT) { // On longPress.
                    if (longPressed) {
                        indexRepeating = true;
                        repeatRunnable = new Runnable() { @Override public void run() {
                            if (longPressCheck.check()) handler.postDelayed(repeatRunnable, 100);
                        }}; // Repeater cycle interval.
                        repeatRunnable.run();
                    }
                }
                else if (stepListener != null && code == KeyEvent.KEYCODE_DPAD_RIGHT) { // On press.
                    if (longPressed) {
                        indexRepeating = true;
                        stepListener.onRepeatStarted();
                        if (stepIndex >= minIndex && stepIndex < maxIndex) {
                            repeatRunnable = new Runnable() { @Override public void run() {
                                int stepIndex = incrementIndex(true);
                                if (stepIndex > minIndex && stepIndex < maxIndex) handler.postDelayed(repeatRunnable, 100);
                            }}; // Repeater cycle interval.
                            repeatRunnable.run();
                        }
                        else if (stepIndex == maxIndex) {
                            // The position given here is the first value of the last page, for
                            // example 20 when maxIndex is 2.
                            stepListener.onEdgeAt(maxIndex, pageSize > 0 ? maxIndex * pageSize : maxValue, false);
                        }
                    }
                    else incrementIndex(false);
                }
                else if (stepListener == null && longPressCheck != null && code == KeyEvent.KEYCODE_DPAD_RIGHT) { // On longPress.
                    if (longPressed) {
                        indexRepeating = true;
                        repeatRunnable = new Runnable() { @Override public void run() {
                            if (longPressCheck.check()) handler.postDelayed(repeatRunnable, 100);
                        }}; // Repeater cycle interval.
                        repeatRunnable.run();
                    }
                }
                else keyListener.onKey(action, code, longPressed);
            } // keyListener
            // The timer is cancelled after any handled release, so it cannot produce a second
            // synthetic release.
            cancelDelayed();
            return true;
        }
        return false;
    } // dispatchKey

    final int decrement(boolean isSliding) {
        if (rangeListener == null) return position;
        int oldPosition = position; int oldStepIndex = stepIndex;
        int minPoint = minValue - ((valueCount > 0) && wrapLower ? 1 : 0);
        int maxPoint = maxValue + ((valueCount > 0) && wrapUpper ? 1 : 0);
        if (position > maxPoint) position = maxPoint;
        // At minPoint the position stays put, so pressing again at minValue without wrap sends
        // onEdge again.
        if (position > minPoint) position--; else position = minPoint;
        // Moving down off a multiple of pageSize leaves that page. Example: pageSize 10, 20 to 19
        // moves stepIndex from 2 to 1, which matches position / pageSize.
        if (pageSize > 0 && position < oldPosition && oldPosition % pageSize == 0) stepIndex--;
        if (valueCount > 0 && wrapUpper && oldPosition == maxPoint && position == maxValue) {
            rangeListener.onBound(position, oldStepIndex, stepIndex);
        }
        else if (wrapLower && position == minPoint) {
            rangeListener.onWrap();
        }
        else if (valueCount > 0 && position == minValue) {
            rangeListener.onEdge(position, oldStepIndex, stepIndex);
        }
        else if (valueCount > 0 && position == maxValue) {
            rangeListener.onBound(position, oldStepIndex, stepIndex);
        }
        else if (wrapUpper && position == maxPoint) {
            // Nothing is reported past the upper bound.
        }
        else if (valueCount > 0 && wrapLower && oldPosition == minPoint && position == minValue) {
            rangeListener.onEdge(position, oldStepIndex, stepIndex);
        }
        else {
            // isSliding is true only from the repeater.
            rangeListener.onChange(position, oldStepIndex, stepIndex, fractionOf(position), isSliding);
        }
        return position;
    } // decrement

    final int increment(boolean isSliding) {
        if (rangeListener == null) return position;
        int oldPosition = position; int oldStepIndex = stepIndex;
        int minPoint = minValue - ((valueCount > 0) && wrapLower ? 1 : 0);
        int maxPoint = maxValue + ((valueCount > 0) && wrapUpper ? 1 : 0);
        if (position < minPoint) position = minPoint;
        if (position < maxPoint) position++; else position = maxPoint;
        // Example: pageSize 10, 19 to 20 moves stepIndex from 1 to 2.
        if (pageSize > 0 && oldPosition < position && position % pageSize == 0) stepIndex++;
        // Leaving the wrap point onto minValue is reported as an edge, not a change.
        if (valueCount > 0 && wrapLower && oldPosition == minPoint && position == minValue) {
            rangeListener.onEdge(position, oldStepIndex, stepIndex);
        }
        else if (wrapUpper && position == maxPoint) {
            // Nothing is reported past the upper bound.
        }
        else if (valueCount > 0 && position == maxValue) {
            rangeListener.onBound(position, oldStepIndex, stepIndex);
        }
        else if (valueCount > 0 && position == minValue) {
            rangeListener.onEdge(position, oldStepIndex, stepIndex);
        }
        else if (wrapLower && position == minPoint) {
            rangeListener.onWrap();
        }
        else if (valueCount > 0 && wrapUpper && oldPosition == maxPoint && position == maxValue) {
            rangeListener.onBound(position, oldStepIndex, stepIndex);
        }
        else {
            rangeListener.onChange(position, oldStepIndex, stepIndex, fractionOf(position), isSliding);
        }
        return position;
    } // increment

    public ScrollSelector cancelPending() {
        // Only the long-press timer is cancelled here. The press flags are cleared, so the next
        // down starts a new press.
        cancelDelayed();
        pressed = false;
        handled = false;
        longPressed = false;
        return this;
    }

    final void cancelDelayed() {
        // A null token removes everything posted on delayHandler, which only scheduleLongPress
        // uses.
        if (delayHandler != null) delayHandler.removeCallbacksAndMessages(null);
    }

    final boolean isKeyCode(int keyCode) {
        if (keyCodes == null || keyCodes.length == 0) return  false;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) return true;
        }
        return false;
    }

    public boolean isMinimum(int value) {
        // After clearRange minValue is -1, so isMinimum(-1) is then true.
        return value == minValue;
    }

    public boolean isMaximum(int value) {
        return value == maxValue;
    }

    public boolean isMinIndex(int index) {
        // With no pages set up, minIndex and maxIndex are -1, so both index checks match -1.
        return index == minIndex;
    }

    public boolean isMaxIndex(int index) {
        return index == maxIndex;
    }

    final int incrementIndex(boolean isSliding) {
        if (stepListener == null) return stepIndex;
        int oldStepIndex = stepIndex;
        // An index below minIndex, such as -1 before paging, is first raised to minIndex.
        if (stepIndex < minIndex) stepIndex = minIndex;
        if (stepIndex < maxIndex) stepIndex++; else stepIndex = maxIndex;
        // The position jumps to the first value of the new page with no range callbacks, and
        // stepIndex is not recomputed. Example: maxIndex 2, stepIndex 1 gives 2, position 20, then
        // onEdgeAt(2, 20, false).
        if (stepIndex > oldStepIndex) setValue(stepIndex * pageSize, false, false);
        // At the top the index stays at maxIndex, so each further call sends onEdgeAt again.
        if (indexCount > 0 && stepIndex == maxIndex) stepListener.onEdgeAt(stepIndex, position, false);
        else if (indexCount > 0 && stepIndex == minIndex) stepListener.onStepAt(stepIndex, position, false);
        else stepListener.onStep(oldStepIndex, stepIndex, position, false, isSliding);
        return stepIndex;
    }

    final int decrementIndex(boolean isSliding) {
        if (stepListener == null) return stepIndex;
        int oldStepIndex = stepIndex;
        if (stepIndex > maxIndex) stepIndex = maxIndex;
        if (stepIndex > minIndex) stepIndex--; else stepIndex = minIndex;
        // Moving down also puts the position at the first value of the page. Example: stepIndex 2
        // to 1 gives position 10.
        if (stepIndex < oldStepIndex) setValue(stepIndex * pageSize, false, false);
        if (indexCount > 0 && stepIndex == minIndex) stepListener.onStepAt(stepIndex, position, false);
        else if (indexCount > 0 && stepIndex == maxIndex) stepListener.onEdgeAt(stepIndex, position, false);
        else stepListener.onStep(oldStepIndex, stepIndex, position, false, isSliding);
        return stepIndex;
    }
} // ScrollSelector
