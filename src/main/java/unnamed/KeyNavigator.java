/*
 * Turns D-pad key presses into moves of an integer position inside a min to max range (up and down
 * keys) and of a coarser step index over that range in blocks of ten (left and right keys), and
 * reports each move and each edge to listener callbacks. Key events come from a listener installed
 * on a view or dialog, or are passed to onKey, and all three paths share the press flags keyDown,
 * longPressed and keyConsumed. A short press moves on release, and only while a KeyEventListener
 * is set; holding a key for one second starts a runnable that repeats the move every 100 ms until
 * an edge or the release. setRange must come before setStepListener, because the step count is
 * derived from the range size.
 */
package unnamed;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

/**
 * Both Handlers are created when an instance is built, so the building thread needs a Looper; the
 * long-press and repeat runnables then run on that thread.
 */
public final class KeyNavigator {
    /**
     * Needed for any navigation: handleKeyEvent moves position or step on key-up only when this is
     * non-null.
     */
    private KeyEventListener keyListener = null;
    /**
     * Set by setRange; while null the up and down keys move nothing, and stepForward and
     * stepBackward return position unchanged.
     */
    PositionListener positionListener = null;
    /**
     * Set by setStepListener; the step notices from setPosition are sent only while
     * positionListener is also set.
     */
    StepListener stepListener = null;
    /**
     * Consulted only when the listener for a direction is null: a held key then polls shouldRepeat
     * every 100 ms instead of moving anything.
     */
    EdgeChecker edgeChecker = null;

    /**
     * Keys this navigator claims; isNavigationKey searches it, and onKey returns true for these
     * keys whether or not anything moved.
     */
    private int[] keyCodes = null;
    /**
     * Starts at -1; setRange clamps it, and with lower wrapping it may sit at minValue - 1, the
     * wrap slot.
     */
    public int position = -1;
    /**
     * Normally position / stepSize, e.g. 37 / 10 = 3; stepForward and stepBackward adjust it by
     * one, and setPosition recomputes it only when updateStep is true.
     */
    public int stepIndex = -1;
    /**
     * Adds a slot at minValue - 1 below the range, which only counts while rangeSize is above
     * zero.
     */
    private boolean wrapLower = false;
    /**
     * Matching slot at maxValue + 1; setRange and clearRange both set it false.
     */
    private boolean wrapUpper = false;
    /**
     * Inclusive bounds, both -1 when no range is set.
     */
    public int minValue = -1;
    public int maxValue = -1;
    /**
     * Bounds of the step index: 0 and stepCount - 1, or both -1 when there are no steps.
     */
    int minStepIndex = -1;
    int maxStepIndex = -1;
    /**
     * Count of values in [minValue, maxValue], or 0 when setRange was told not to count or max <
     * min; zero turns off the wrap slots and gives no steps.
     */
    private int rangeSize = 0;
    /**
     * Values per step; setStepListener fixes it at 10 and clearStepListener sets 0, which stops
     * the position methods from touching stepIndex.
     */
    public int stepSize = 0;
    private int stepCount = 0;

    /**
     * Runs repeatTask; the release handling removes it from here.
     */
    Handler handler = new Handler();
    /**
     * The single repeat in flight; each long press replaces it, and its run() reposts this field
     * every 100 ms.
     */
    Runnable repeatTask = null;
    /**
     * These flags record that a long-press repeat began on the vertical or horizontal keys, so the
     * release knows to send onRepeatFinished.
     */
    boolean repeatingVertical = false;
    boolean repeatingHorizontal = false;
    /**
     * Holds only the one-second long-press runnable, so cancelPending can clear it without
     * touching repeatTask.
     */
    private Handler delayHandler = new Handler();
    /**
     * Set when the one-second timer fires; a release with it set skips the short-press move.
     */
    boolean longPressed = false;
    /**
     * True from the first down to its release; it stops a second down from re-arming the timer and
     * keeps the release work from running twice.
     */
    boolean keyDown = false;
    /**
     * Set when a framework long press arriving as an up is handled; later up handling in
     * handleKeyEvent then returns false.
     */
    boolean keyConsumed = false;

    /**
     * Returning false ends the polling repeat.
     */
    public interface EdgeChecker {
        boolean shouldRepeat();
    }

    /**
     * Receives downs of navigation keys and ups of keys the dispatch maps to no move; longPressed
     * tells whether the one-second timer had fired.
     */
    public interface KeyEventListener {
        void onKeyEvent(int action, int keyCode, boolean longPressed);
    }

    /**
     * At a bound an edge callback is sent instead of onPositionChanged.
     */
    public interface PositionListener {
        void onMinReached(int oldPosition, int newPosition, int oldStep, int newStep);

        /**
         * fraction comes from computeFraction, a percentage from 0 to 100 in hundredths; repeating
         * is true only for moves made by the long-press repeat.
         */
        void onPositionChanged(int oldPosition, int newPosition, int oldStep, int newStep, float fraction, boolean repeating);

        /**
         * forward is true when the released key is DPAD_DOWN.
         */
        void onRepeatFinished(int position, int step, boolean forward);

        void onMaxReached(int oldPosition, int newPosition, int oldStep, int newStep);

        void onWrapSlotReached();

        void onRepeatStarted();
    }

    /**
     * fromPosition is true when the change came through setPosition and false when it came from
     * the left and right keys.
     */
    public interface StepListener {
        void onStepChanged(int oldStep, int newStep, int position, boolean fromPosition, boolean repeating);

        void onRepeatStarted();

        void onMinStepReached(int step, int position, boolean fromPosition);

        void onMaxStepReached(int step, int position, boolean fromPosition);

        /**
         * forward is true when the released key is DPAD_RIGHT.
         */
        void onRepeatFinished(int step, int position, boolean forward);
    }

    /**
     * With a null parent no listener is installed and events must go through onKey; the listener
     * below runs the same sequence as onKey(int, KeyEvent).
     */
    public KeyNavigator(View parent, int[] keys) {
        keyCodes = keys;
        if (parent != null) {
            parent.setOnKeyListener(new View.OnKeyListener() {
                public final boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only the first down of a press arms the long-press timer; auto-repeat
                        // downs have a repeat count above zero and are ignored, and keyDown stops
                        // a second down before the release from re-arming it.
                        if (KeyNavigator.isInitialPress(event) && !keyDown) {
                            postLongPress(view, keyCode);
                        }
                        keyDown = true;
                        keyConsumed = false;
                        // Reports the down of a navigation key to keyListener; returning true ends
                        // handling here.
                        if (KeyNavigator.isInitialPress(event) && handleKeyEvent(event)) {
                            return true;
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        // A framework long press that arrives as an up goes straight to
                        // handleKeyEvent.
                        if (isRepeatingLongPress(event) && handleKeyEvent(event)) {
                            return true;
                        }
                        if (keyDown) {
                            keyDown = false;
                            if (positionListener != null) {
                                // The repeat is removed before onRepeatFinished, so the listener
                                // sees the final position with no step still pending.
                                handler.removeCallbacks(repeatTask);
                                if (repeatingVertical) {
                                    positionListener.onRepeatFinished(position, stepIndex, keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                                }
                            }
                            if (stepListener != null) {
                                handler.removeCallbacks(repeatTask);
                                if (repeatingHorizontal) {
                                    stepListener.onRepeatFinished(stepIndex, position, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                                }
                            }
                            if (edgeChecker != null) {
                                handler.removeCallbacks(repeatTask);
                            }
                            repeatingVertical = false;
                            repeatingHorizontal = false;
                            // A short press moves only here, on release, when the timer did not
                            // fire and nothing consumed the press.
                            if (!longPressed && !keyConsumed && isInitialPress(event) && handleKeyEvent(event)) {
                                return true;
                            }
                        }
                        // Drops the long-press timer when the key comes up within one second.
                        cancelPending();
                        longPressed = false;
                        keyConsumed = false;
                    }

                    // Returning true for navigation keys consumes them for the view even when
                    // nothing moved.
                    return isNavigationKey(keyCode);
                }
            });
        }

    }

    /**
     * This installs the same key handling as the view constructor, but on the dialog. A change to
     * one copy belongs in the other and in onKey(int, KeyEvent) too.
     */
    private KeyNavigator(AlertDialog dialog, int[] keys) {
        keyCodes = keys;
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (KeyNavigator.isInitialPress(event) && !keyDown) {
                            postLongPress(null, keyCode);
                        }
                        keyDown = true;
                        keyConsumed = false;
                        if (KeyNavigator.isInitialPress(event) && handleKeyEvent(event)) {
                            return true;
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (KeyNavigator.isRepeatingLongPress(event) && handleKeyEvent(event)) {
                            return true;
                        }
                        if (keyDown) {
                            keyDown = false;
                            if (positionListener != null){
                                handler.removeCallbacks(repeatTask);
                                if (repeatingVertical) {
                                    positionListener.onRepeatFinished(position, stepIndex, keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                                }
                            }
                            if (stepListener != null) {
                                handler.removeCallbacks(repeatTask);
                                if (repeatingHorizontal) {
                                    stepListener.onRepeatFinished(stepIndex, position, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                                }
                            }
                            if (edgeChecker != null) {
                                handler.removeCallbacks(repeatTask);
                            }
                            repeatingVertical = false;
                            repeatingHorizontal = false;
                            if (!longPressed && !keyConsumed && isInitialPress(event) && handleKeyEvent(event)) {
                                return true;
                            }
                        }
                        cancelPending();
                        longPressed = false;
                        keyConsumed = false;
                    }
                    return isNavigationKey(keyCode);
                }
            });
        }
    }

    /**
     * No key listener is installed, so events have to be fed through onKey.
     */
    private KeyNavigator(int[] keys) {
        keyCodes = keys;
    }

    /**
     * Matches only a framework long press that has auto-repeated at least once; the synthetic
     * event from postLongPress never matches, as it carries neither the flag nor repeats.
     */
    static boolean isRepeatingLongPress(KeyEvent event) {
        return event != null &&  event.isLongPress() &&  event.getRepeatCount() > 0;

    }

    /**
     * An up with repeat count 0 matches as well, which lets the short-press check at release pass.
     */
    static boolean isInitialPress(KeyEvent event) {
        return event != null &&  !event.isLongPress() &&  event.getRepeatCount() == 0;
    }

    /**
     * A null dialog gives a navigator that works only through onKey.
     */
    public static KeyNavigator forDialog(AlertDialog dialogPage, int[] keys) {
        return new KeyNavigator(dialogPage, keys);
    }

    /**
     * The caller must pass events to onKey, since nothing listens for them.
     */
    public static KeyNavigator forKeys(int[] keys) {
        return new KeyNavigator(keys);
    }

    /**
     * Clamps newPosition to the range plus any wrap slots, optionally recomputes stepIndex, and
     * when fireListener is set and positionListener exists sends one position callback, then with
     * updateStep and a stepListener one step callback. Example: range 0..49 with lower wrapping,
     * from 5, newPosition -20 clamps to -1 and sends onWrapSlotReached. Returns this in every
     * case.
     */
    public final KeyNavigator setPosition(int newPosition, boolean fireListener, boolean updateStep) {
        int oldPosition = position;
        int oldStep = stepIndex;
        // the wrap slots lie one below the minimum and one above the maximum
        int min = minValue;
        if (rangeSize > 0 && wrapLower) {
            min--;
        }
        int max = maxValue;
        if (rangeSize > 0 && wrapUpper) {
            max++;
        }
        // Without wrapping, range 0..49 and newPosition 60 give 49.
        position = Math.max(min, Math.min(newPosition, max));
        if (updateStep) {
            // Integer division, e.g. 49 / 10 = 4; with no steps the index becomes 0, not -1.
            stepIndex = stepSize > 0 ? position / stepSize : 0;
        }
        if (fireListener && positionListener != null) {
            // Moving down checks the lower edges first and moving up the upper ones; a position at
            // no edge gets onPositionChanged.
            if (position < oldPosition) {
                if (wrapLower && position == min) {
                    positionListener.onWrapSlotReached();
                } else if (position == minValue) {
                    positionListener.onMinReached(oldPosition, position, oldStep, stepIndex);
                } else if (position == maxValue) {
                    positionListener.onMaxReached(oldPosition, position, oldStep, stepIndex);
                } else if (wrapUpper && position == max) {
                    positionListener.onWrapSlotReached();
                } else {
                    positionListener.onPositionChanged(oldPosition, position, oldStep, stepIndex, computeFraction(position), false);
                }
            } else if (position > oldPosition) {
                if (wrapUpper && position == max) {
                    positionListener.onWrapSlotReached();
                } else if (position == maxValue) {
                    positionListener.onMaxReached(oldPosition, position, oldStep, stepIndex);
                } else if (position == minValue) {
                    positionListener.onMinReached(oldPosition, position, oldStep, stepIndex);
                } else if (wrapLower && position == min) {
                    positionListener.onWrapSlotReached();
                } else {
                    positionListener.onPositionChanged(oldPosition, position, oldStep, stepIndex, computeFraction(position), false);
                }
            } else {
                // An unchanged position still sends onPositionChanged, with oldStep as both old
                // and new step even if updateStep changed stepIndex.
                positionListener.onPositionChanged(oldPosition, position, oldStep, oldStep, computeFraction(oldPosition), false);
            }

            // Step callbacks sit inside the positionListener check, so none are sent without it;
            // each of them carries fromPosition true.
            if (updateStep && stepListener != null) {
                if (stepIndex < oldStep) {
                    if (stepIndex == minStepIndex) {
                        stepListener.onMinStepReached(stepIndex, position, true);
                    } else if (stepIndex == maxStepIndex) {
                        stepListener.onMaxStepReached(stepIndex, position, true);
                    } else {
                        stepListener.onStepChanged(oldStep, stepIndex, position, true, false);
                        computeFraction(stepIndex);
                    }
                } else if (stepIndex > oldStep) {
                    if (stepIndex == maxStepIndex) {
                        stepListener.onMaxStepReached(stepIndex, position, true);
                    } else if (stepIndex == minStepIndex) {
                        stepListener.onMinStepReached(stepIndex, position, true);
                    } else {
                        stepListener.onStepChanged(oldStep, stepIndex, position, true, false);
                        computeFraction(stepIndex);
                    }
                } else {
                    // An unchanged step still sends onStepChanged, with oldPosition as the
                    // position.
                    stepListener.onStepChanged(oldStep, stepIndex, oldPosition, true, false);
                    computeFraction(stepIndex);
                }
            }
            return this;
        } else {
            return this;
        }
    }

    /**
     * Sets the inclusive range and its listener, turns lower wrapping on or off, and clamps the
     * current position into the result; stepIndex is left alone. Example: min 0, max 49 with
     * counting gives rangeSize 50; with updateRangeSize false rangeSize is 0 and wrap has no
     * effect.
     */
    public final KeyNavigator setRange(int min, int max, boolean updateRangeSize, boolean wrap, PositionListener listener) {
        minValue = min;
        maxValue = max;
        wrapLower = wrap;
        wrapUpper = false;
        positionListener = listener;
        rangeSize =  updateRangeSize && max >= min ? max - min + 1 : 0;

        // Clearing this means a later release sends no onRepeatFinished for a vertical repeat
        // begun before the range change.
        repeatingVertical = false;
        min = minValue;
        if (rangeSize > 0 && wrapLower) {
            min--;
        }

        max = maxValue;
        if (rangeSize > 0 && wrapUpper) {
            max++;
        }

        // From the starting -1 with min 0, wrapping keeps -1 as the wrap slot; otherwise it
        // becomes 0.
        position = Math.max(min, Math.min(position, max));
        return this;
    }

    /**
     * Call after setRange with counting on: with rangeSize 0 there are no steps and both step
     * bounds are -1.
     */
    public final KeyNavigator setStepListener(StepListener listener) {
        stepSize = 10;
        stepListener = listener;
        // Ceiling division: rangeSize 45 gives 5 steps, 0..4, the last covering 40..44; rangeSize
        // 50 also gives 5.
        stepCount = rangeSize > 0 && stepSize > 0 ? (int)Math.ceil(1.0D * rangeSize / stepSize) : 0;
        minStepIndex = stepCount > 0 ? 0 : -1;
        maxStepIndex = stepCount - 1;
        repeatingHorizontal = false;
        // From the starting -1 with five steps the index becomes 0.
        stepIndex = Math.max(minStepIndex, Math.min(stepIndex, maxStepIndex));
        return this;
    }

    /**
     * Forgets any press in progress so the next release is not taken as the end of an earlier
     * press; a pending long-press timer stays posted, and cancel drops it.
     */
    public final KeyNavigator setKeyListener(KeyEventListener listener) {
        keyListener = listener;
        keyDown = false;
        keyConsumed = false;
        longPressed = false;
        return this;
    }

    /**
     * Drops keyListener and the press flags; ranges, the other listeners and any pending timer are
     * kept.
     */
    public final KeyNavigator reset() {
        keyListener = null;
        keyDown = false;
        keyConsumed = false;
        longPressed = false;
        return this;
    }

    /**
     * Drops the pending long-press timer and the press flags; repeatTask is not removed here.
     */
    public final KeyNavigator cancel() {
        cancelPending();
        keyDown = false;
        keyConsumed = false;
        longPressed = false;
        return this;
    }

    /**
     * position and stepIndex keep their values; with positionListener null the up and down keys
     * fall through to the edge checker or to keyListener.
     */
    public final KeyNavigator clearRange() {
        minValue = -1;
        maxValue = -1;
        wrapLower = false;
        wrapUpper = false;
        positionListener = null;
        rangeSize = 0;
        repeatingVertical = false;
        return this;
    }

    /**
     * With stepSize 0, stepForward and stepBackward leave stepIndex alone; stepIndex itself keeps
     * its value.
     */
    public final KeyNavigator clearStepListener() {
        stepSize = 0;
        stepCount = 0;
        minStepIndex = -1;
        maxStepIndex = -1;
        stepListener = null;
        repeatingHorizontal = false;
        return this;
    }

    public final boolean isMinValue(int position) {
        return position == minValue;
    }

    public final boolean isMaxValue(int position) {
        return position == maxValue;
    }

    /**
     * Compares the current position, so the wrap slot at minValue - 1 does not count as the
     * minimum.
     */
    public final boolean atMinimum() {
        return position == minValue;
    }

    public final boolean atMaximum() {
        return position == maxValue;
    }

    /**
     * With no steps both bounds are -1, so the starting stepIndex of -1 counts as both the first
     * and the last step.
     */
    public final boolean isMinStep(int stepIndex) {
        return stepIndex == minStepIndex;
    }

    public final boolean isMaxStep(int stepIndex) {
        return stepIndex == maxStepIndex;
    }

    /**
     * Moves position up by one inside the range plus wrap slots and sends exactly one callback
     * unless it lands on the upper wrap slot; returns the new position, and with no
     * positionListener nothing changes.
     */
    final int stepForward(boolean longPressed) {
        if (positionListener == null) {
            return position;
        } else {
            int oldPosition = position;
            int oldStepIndex = stepIndex;
            int min = minValue;
            if (rangeSize > 0 && wrapLower) {
                min--;
            }

            int wrapMax = maxValue;
            if (rangeSize > 0 && wrapUpper) {
                wrapMax++;
            }

            // A position below the lower limit, such as the starting -1 on a range from 5, first
            // snaps up to it.
            if (position < min) {
                position = min;
            }

            // At the top the position stays put, so each call at maxValue sends onMaxReached
            // again.
            if (position < wrapMax) {
                position++;
            } else {
                position = wrapMax;
            }

            // stepIndex rises when the move lands on a multiple of stepSize: with steps of 10, 9
            // to 10 moves index 0 to 1, while 10 to 11 leaves it.
            if (stepSize > 0 && oldPosition < position && position % stepSize == 0) {
                stepIndex++;
            }

            // Leaving the lower wrap slot for minValue counts as reaching the minimum, not as a
            // plain change.
            if (rangeSize > 0 && wrapLower && oldPosition == min && position == minValue) {
                positionListener.onMinReached(oldPosition, position, oldStepIndex, stepIndex);
            } else if (!wrapUpper || position != wrapMax) {
                // reaching the upper wrap slot is not reported
                if (rangeSize > 0 && position == maxValue) {
                    positionListener.onMaxReached(oldPosition, position, oldStepIndex, stepIndex);
                } else if (rangeSize > 0 && position == minValue) {
                    positionListener.onMinReached(oldPosition, position, oldStepIndex, stepIndex);
                } else {
                    if (wrapLower && position == min) {
                        positionListener.onWrapSlotReached();
                    } else if (rangeSize > 0 && wrapUpper && oldPosition == wrapMax && position == maxValue) {
                        positionListener.onMaxReached(oldPosition, position, oldStepIndex, stepIndex);
                    } else {
                        // longPressed becomes the repeating flag, true only when the repeat
                        // runnable makes the call.
                        positionListener.onPositionChanged(oldPosition, position, oldStepIndex, stepIndex, computeFraction(position), longPressed);
                    }

                }
            }
            return position;
        }
    }

    /**
     * Moves position down by one, as far as the lower wrap slot when wrapLower is on, and sends at
     * most one callback; at the floor it stays, so each call at minValue - 1 sends
     * onWrapSlotReached again and, without wrapping, each call at minValue sends onMinReached.
     */
    final int stepBackward(boolean longPressed) {
        if (positionListener == null) {
            return position;
        } else {
            int oldPosition = position;
            int oldStepIndex = stepIndex;
            int wrapMin = minValue;
            if (rangeSize > 0 && wrapLower) {
                --wrapMin;
            }

            int max = maxValue;
            if (rangeSize > 0 && wrapUpper) {
                ++max;
            }

            if (position > max) {
                position = max;
            }

            if (position > wrapMin) {
                --position;
            } else {
                position = wrapMin;
            }

            // Keyed on the old position: 10 to 9 moves index 1 to 0, while 9 to 8 leaves it.
            if (stepSize > 0 && oldPosition > position && oldPosition % stepSize == 0) {
                --stepIndex;
            }

            if (rangeSize > 0 && wrapUpper && oldPosition == max && position == maxValue) {
                positionListener.onMaxReached(oldPosition, position, oldStepIndex, stepIndex);
            } else if (wrapLower && position == wrapMin) {
                positionListener.onWrapSlotReached();
            } else {
                if (rangeSize > 0 && position == minValue) {
                    positionListener.onMinReached(oldPosition, position, oldStepIndex, stepIndex);
                } else if (rangeSize > 0 && position == maxValue) {
                    positionListener.onMaxReached(oldPosition, position, oldStepIndex, stepIndex);
                } else if (!wrapUpper || position != max) {
                    // staying on the upper wrap slot is not reported
                    if (rangeSize > 0 && wrapLower && oldPosition == wrapMin && position == minValue) {
                        positionListener.onMinReached(oldPosition, position, oldStepIndex, stepIndex);
                    } else {
                        positionListener.onPositionChanged(oldPosition, position, oldStepIndex, stepIndex, computeFraction(position), longPressed);
                    }

                }
            }
            return position;
        }
    }

    /**
     * Moves stepIndex up one, moves position to the first value of the new step, then sends one
     * StepListener callback with fromPosition false. Example: steps of 10, index 2 becomes 3 and
     * position becomes 30, clamped into the range. At the last step nothing moves and
     * onMaxStepReached is sent again.
     */
    final int stepIndexForward(boolean longPressed) {
        if (stepListener == null) {
            return stepIndex;
        } else {
            int oldStepIndex = stepIndex;
            if (stepIndex < minStepIndex) {
                stepIndex = minStepIndex;
            }

            if (stepIndex < maxStepIndex) {
                stepIndex++;
            } else {
                stepIndex = maxStepIndex;
            }

            if (oldStepIndex < stepIndex) {
                // Both flags are false, so position listeners stay silent and stepIndex is not
                // recomputed from the clamped position.
                setPosition(stepIndex * stepSize, false, false);
            }

            // With no steps both bounds are -1, the stepCount checks fail, and onStepChanged(-1,
            // -1, ...) is sent although nothing moved.
            if (stepCount > 0 && stepIndex == maxStepIndex) {
                stepListener.onMaxStepReached(stepIndex, position, false);
            } else if (stepCount > 0 && stepIndex == minStepIndex) {
                stepListener.onMinStepReached(stepIndex, position, false);
            } else {
                stepListener.onStepChanged(oldStepIndex, stepIndex, position, false, longPressed);
                computeFraction(stepIndex);
            }

            return stepIndex;
        }
    }

    /**
     * Mirror of stepIndexForward: with steps of 10, index 3 goes to 2 and position to 20; at index
     * 0 it stays and onMinStepReached is sent again.
     */
    final int stepIndexBackward(boolean longPressed) {
        if (stepListener == null) {
            return stepIndex;
        } else {
            int oldStepIndex = stepIndex;
            if (stepIndex > maxStepIndex) {
                stepIndex = maxStepIndex;
            }

            if (stepIndex > minStepIndex) {
                --stepIndex;
            } else {
                stepIndex = minStepIndex;
            }

            if (oldStepIndex > stepIndex) {
                setPosition(stepIndex * stepSize, false, false);
            }

            if (stepCount > 0 && stepIndex == minStepIndex) {
                stepListener.onMinStepReached(stepIndex, position, false);
            } else if (stepCount > 0 && stepIndex == maxStepIndex) {
                stepListener.onMaxStepReached(stepIndex, position, false);
            } else {
                stepListener.onStepChanged(oldStepIndex, stepIndex, position, false, longPressed);
                computeFraction(stepIndex);
            }

            return stepIndex;
        }
    }

    // position relative to the range size, clamped to [0, 1] and scaled to a percentage
    private float computeFraction(int position) {
        int valueRange = 0;
        // Yields 50.0 when position is below minValue or when the range holds one value or none.
        float fraction = 0.5F;
        if (maxValue > minValue) {
            valueRange = maxValue - minValue + 1;
        }

        if (position >= minValue && valueRange > 0) {
            // position is divided by the size itself: range 0..49 and position 10 give 0.2, range
            // 10..59 and position 40 give 0.8.
            fraction = 1.0F * position / valueRange;
        }

        fraction = Math.max(0.0F, Math.min(fraction, 1.0F));
        // Hundredths of a percent: 0.2 gives round(2000) * 0.01 = 20.0, and 0.12345 gives 1235 *
        // 0.01, about 12.35.
        return Math.round(fraction * 10000.0F) * 0.01F;
    }

    /**
     * For callers who route events themselves; returns false only for a null event or a key
     * outside keyCodes.
     */
    public final boolean onKey(int keyCode, KeyEvent event) {
        if (event != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Arms the one-second long-press timer on the first down of a press.
                if (isInitialPress(event) && !keyDown) {
                    postLongPress(null, keyCode);
                }

                keyDown = true;
                keyConsumed = false;
                if (isInitialPress(event) && handleKeyEvent(event)) {
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // A framework long press that arrives as an up; handleKeyEvent sets keyConsumed
                // for it.
                if (isRepeatingLongPress(event) && handleKeyEvent(event)) {
                    return true;
                }

                // keyDown makes the release work run once per press.
                if (keyDown) {
                    keyDown = false;
                    if (positionListener != null) {
                        // Removing the repeat first means onRepeatFinished reports where the
                        // repeat stopped.
                        handler.removeCallbacks(repeatTask);
                        if (repeatingVertical) {
                            // forward is true for DPAD_DOWN, the key that raises position.
                            positionListener.onRepeatFinished(position, stepIndex, keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                        }
                    }

                    if (stepListener != null) {
                        handler.removeCallbacks(repeatTask);
                        if (repeatingHorizontal) {
                            stepListener.onRepeatFinished(stepIndex, position, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                        }
                    }

                    if (edgeChecker != null) {
                        handler.removeCallbacks(repeatTask);
                    }

                    repeatingVertical = false;
                    repeatingHorizontal = false;
                    // After a long press longPressed skips this, since the repeat already did the
                    // moving.
                    if (!longPressed && !keyConsumed && isInitialPress(event) && handleKeyEvent(event)) {
                        return true;
                    }
                }

                // Clears the timer and press flags on every release, even when keyDown was already
                // false.
                cancelPending();
                longPressed = false;
                keyConsumed = false;
            }

            return isNavigationKey(keyCode);
        } else {
            return false;
        }
    }

    /**
     * Downs of navigation keys only notify keyListener. Ups are refused once keyConsumed is set,
     * turn a framework long press into a keyListener notice, and otherwise, with a keyListener
     * present, map UP and DOWN to position moves and LEFT and RIGHT to step moves, starting the
     * 100 ms repeat when longPressed is set. Keys outside keyCodes and other actions return false.
     */
    final boolean handleKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        } else {
            int action = event.getAction();
            final int keyCode = event.getKeyCode();
            if (action == KeyEvent.ACTION_DOWN && isNavigationKey(keyCode)) {
                if (keyListener != null) {
                    keyListener.onKeyEvent(action, keyCode, longPressed);
                }

                // Returns true even with no keyListener, so the down counts as handled.
                return true;
            } else if (action == KeyEvent.ACTION_UP && isNavigationKey(keyCode)) {
                if (keyConsumed) {
                    return false;
                } else if (isRepeatingLongPress(event)) {
                    // The press is marked consumed only if a down was seen, so the short-press
                    // move at release is skipped.
                    keyConsumed = keyDown;
                    cancelPending();
                    // If the timer already fired, the repeat owns the press and no second notice
                    // goes out.
                    if (longPressed) {
                        return true;
                    } else {
                        if (keyListener != null) {
                            keyListener.onKeyEvent(action, keyCode, true);
                        }

                        return true;
                    }
                } else {
                    // Without a keyListener none of these moves happen, yet the up is still
                    // reported as handled.
                    if (keyListener != null) {
                        if (positionListener != null && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (!longPressed) {
                                stepBackward(false);
                            } else {
                                repeatingVertical = true;
                                positionListener.onRepeatStarted();
                                // The repeat starts only above minValue, so at the minimum a held
                                // key reports the edge instead of moving. Example: range 0..49 at
                                // 3, the first run moves to 2 at once, 1 and 0 follow 100 ms
                                // apart, and the repeat stops at 0.
                                if (position <= maxValue && position > minValue) {
                                    repeatTask = new Runnable() {
                                        public void run() {
                                            int position = stepBackward(true);
                                            // Reposts only while strictly inside the range, so the
                                            // move that lands on an edge is the last.
                                            if (position > minValue && position < maxValue) {
                                                handler.postDelayed(repeatTask, 100L);
                                            }

                                        }
                                    };
                                    repeatTask.run();
                                } else if (wrapUpper && position > maxValue) {
                                    // on the upper wrap slot: nothing to report
                                } else if (wrapLower && position < minValue) {
                                    positionListener.onWrapSlotReached();
                                } else if (position == minValue) {
                                    // Old and new values are both the edge, as nothing moved.
                                    positionListener.onMinReached(minValue, minValue, minStepIndex, minStepIndex);
                                }
                            }
                        } else if (positionListener == null && edgeChecker != null && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            // With no positionListener but an edge checker, a held key only polls
                            // shouldRepeat and a short press does nothing.
                            if (longPressed) {
                                repeatingVertical = true;
                                repeatTask = new Runnable() {
                                    public void run() {
                                        if (edgeChecker.shouldRepeat()) {
                                            handler.postDelayed(repeatTask, 100L);
                                        }
                                    }
                                };
                                repeatTask.run();
                            }
                        } else if (positionListener != null && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (!longPressed) {
                                stepForward(false);
                            } else {
                                repeatingVertical = true;
                                positionListener.onRepeatStarted();
                                // Starting at minValue is allowed here, so holding the key at 0 in
                                // 0..49 runs 1, 2 and on up to 49.
                                if (position >= minValue && position < maxValue) {
                                    repeatTask = new Runnable() {
                                        public void run() {
                                            int position = stepForward(true);
                                            if (position > minValue && position < maxValue) {
                                                handler.postDelayed(repeatTask, 100L);
                                            }

                                        }
                                    };
                                    repeatTask.run();
                                } else if (wrapLower && position < minValue) {
                                    // From the lower wrap slot a held DPAD_DOWN reports the slot
                                    // and does not move.
                                    positionListener.onWrapSlotReached();
                                } else if (wrapUpper && position > maxValue) {
                                    // on the upper wrap slot: nothing to report
                                } else if (position == maxValue) {
                                    positionListener.onMaxReached(maxValue, maxValue, maxStepIndex, maxStepIndex);
                                }
                            }
                        } else if (positionListener == null && edgeChecker != null && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (longPressed) {
                                repeatingVertical = true;
                                repeatTask = new Runnable() {
                                    public void run() {
                                        if (edgeChecker.shouldRepeat()) {
                                            handler.postDelayed(repeatTask, 100L);
                                        }
                                    }
                                };
                                repeatTask.run();
                            }
                        } else if (stepListener != null && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (longPressed) {
                                repeatingHorizontal = true;
                                stepListener.onRepeatStarted();
                                // The left repeat needs an index above the first step; at the
                                // first step onMinStepReached is sent with minValue as the
                                // position.
                                if (stepIndex <= maxStepIndex && stepIndex > minStepIndex) {
                                    repeatTask = new Runnable() {
                                        public void run() {
                                            int stepIndex = stepIndexBackward(true);
                                            if (stepIndex > minStepIndex && stepIndex < maxStepIndex) {
                                                handler.postDelayed(repeatTask, 100L);
                                            }

                                        }
                                    };
                                    repeatTask.run();
                                } else if (stepIndex == minStepIndex) {
                                    stepListener.onMinStepReached(minStepIndex, minValue, false);
                                }
                            } else {
                                stepIndexBackward(false);
                            }
                        } else if (stepListener == null && edgeChecker != null && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (longPressed) {
                                repeatingHorizontal = true;
                                repeatTask = new Runnable() {
                                    public void run() {
                                        if (edgeChecker.shouldRepeat()) {
                                            handler.postDelayed(repeatTask, 100L);
                                        }
                                    }
                                };
                                repeatTask.run();
                            }
                        } else if (stepListener != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (!longPressed) {
                                stepIndexForward(false);
                            } else {
                                repeatingHorizontal = true;
                                stepListener.onRepeatStarted();
                                if (stepIndex >= minStepIndex && stepIndex < maxStepIndex) {
                                    repeatTask = new Runnable() {
                                        public void run() {
                                            int stepIndex = stepIndexForward(true);
                                            if (stepIndex > minStepIndex && stepIndex < maxStepIndex) {
                                                handler.postDelayed(repeatTask, 100L);
                                            }

                                        }
                                    };
                                    repeatTask.run();
                                } else if (stepIndex == maxStepIndex) {
                                    // The reported position is maxStepIndex * stepSize, e.g. 4 *
                                    // 10 = 40, or maxValue when stepSize is 0.
                                    stepListener.onMaxStepReached(maxStepIndex, stepSize > 0 ? maxStepIndex * stepSize : maxValue, false);
                                }
                            }
                        } else if (stepListener == null && edgeChecker != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (longPressed) {
                                repeatingHorizontal = true;
                                repeatTask = new Runnable() {
                                    public void run() {
                                        if (edgeChecker.shouldRepeat()) {
                                            handler.postDelayed(repeatTask, 100L);
                                        }
                                    }
                                };
                                repeatTask.run();
                            }
                        } else {
                            // Keys with no mapped move, including a direction whose listener and
                            // edge checker are both null, are passed on as an up with the
                            // longPressed flag.
                            keyListener.onKeyEvent(action, keyCode, longPressed);
                        }
                    }
                    // Clears the timer so a short-press release cannot fire later as a long press.
                    cancelPending();
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    // after one second of holding the key, a synthetic key-up is handled as a long press
    final void postLongPress(final View view, final int keyCode) {
        // At most one timer is pending, since any earlier one is removed first.
        cancelPending();
        if (delayHandler == null) {
            delayHandler = new Handler();
        }

        delayHandler.postDelayed(new Runnable() {
            public void run() {
                long time = SystemClock.uptimeMillis();
                // The synthetic up has repeat count 0 and no long-press flag, so handleKeyEvent
                // takes it as a plain release and, with longPressed set, runs the repeat branch
                // for the key.
                KeyEvent event = new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                // Set before the dispatch so handleKeyEvent treats the press as long.
                longPressed = true;
                handleKeyEvent(event);
            }
        }, 1000L);
    }

    /**
     * Linear search; null or empty keyCodes means no key is claimed.
     */
    final boolean isNavigationKey(int keyCode) {
        if (keyCodes != null && keyCodes.length != 0) {
            for(int i = 0; i < keyCodes.length; ++i) {
                if (keyCodes[i] == keyCode) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Removes every callback and message on delayHandler, which holds only the long-press timer;
     * repeatTask on handler is untouched.
     */
    final void cancelPending() {
        if (delayHandler != null){
            delayHandler.removeCallbacksAndMessages(null);
        }

    }
}
