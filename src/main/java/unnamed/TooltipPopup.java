package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.support.v7.appcompat.R;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A tooltip window added directly through WindowManager as a sub-panel of the anchor's window. One
 * instance reuses its view and layout params each time it is shown.
 */
final class TooltipPopup {

    private final View tooltipView;
    private final TextView messageView;
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private final Context context;
    private final Rect visibleFrame = new Rect();
    private final int[] anchorLocation = new int[2];
    private final int[] rootLocation = new int[2];

    TooltipPopup(Context context) {
        this.context = context;

        // Inflated with no parent, so the root's layout attributes are ignored and the window
        // params set below decide its size.
        tooltipView = LayoutInflater.from(this.context).inflate(R.layout.abc_tooltip, null);
        messageView = tooltipView.findViewById(R.id.message);

        layoutParams.setTitle(this.getClass().getSimpleName());
        layoutParams.packageName = this.context.getPackageName();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.Animation_AppCompat_Tooltip;
        // The tooltip never takes focus or touches, so input keeps going to the window under it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    /**
     * Returns the view whose window frame bounds the tooltip: the root itself for a regular
     * application window, otherwise the hosting activity's decor view.
     */
    private static View findWindowRoot(View view) {
        final View windowRoot = view.getRootView();
        final ViewGroup.LayoutParams lp = windowRoot.getLayoutParams();
        if (lp instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) lp).type == WindowManager.LayoutParams.TYPE_APPLICATION) {
            // This covers regular top-level windows.
            return windowRoot;
        }

        // For other window types (such as dialogs and popups) prefer the decor view
        // of the hosting activity, if one can be found.
        Context context = view.getContext();
        // Unwraps nested wrappers until an Activity is found or the chain ends in a non-wrapper
        // context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow().getDecorView();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        // Couldn't find a contextual content view, fallback to the original.
        return windowRoot;
    }

    /**
     * Fills outParams only; the window is added by show(). With CENTER_HORIZONTAL gravity, x is an
     * offset from the root's centre. For example, root width 1080, anchor left 100 and touch x 40
     * give 100 + 40 - 540 = -400.
     */
    private void computePosition(View anchorView, int x, int y, boolean fromTouch,
                                 WindowManager.LayoutParams outParams) {
        // A sub-panel window has to be attached to the anchor's application window token.
        outParams.token = anchorView.getApplicationWindowToken();

        // Narrow anchors get the tooltip centered horizontally on them.
        final int preciseThreshold = context.getResources().getDimensionPixelOffset(
                R.dimen.tooltip_precise_anchor_threshold);
        // A narrow anchor ignores the given x and uses its own centre.
        if (anchorView.getWidth() < preciseThreshold) {
            x = anchorView.getWidth() / 2;
        }

        final int offsetBase, offsetExtra;
        // Tall anchors place the tooltip around the touch point, y plus or minus the thumb size.
        // Short anchors place it below the bottom edge or above the top edge.
        if (anchorView.getHeight() >= preciseThreshold) {
            final int anchorThumbSize = context.getResources().getDimensionPixelOffset(
                    R.dimen.tooltip_precise_anchor_extra_offset);
            offsetBase = y + anchorThumbSize;
            offsetExtra = y - anchorThumbSize;
        } else {
            offsetBase = anchorView.getHeight();
            offsetExtra = 0;
        }

        outParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        final int offsetY = context.getResources().getDimensionPixelOffset(fromTouch ?
                R.dimen.tooltip_y_offset_touch : R.dimen.tooltip_y_offset_non_touch);

        // Find the window surface that we're going to be positioning our
        // tooltip within.
        final View rootView = findWindowRoot(anchorView);
        if (rootView == null) {
            return;
        }

        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        // The frame is replaced only when both left and top are negative.
        final boolean invalid = (visibleFrame.left < 0) && (visibleFrame.top < 0);
        if (invalid) {
            // Negative coordinates - fall back to the display size below the status bar.
            final Resources resources = context.getResources();
            final int statusBarHeight;
            // getIdentifier returns 0 when the resource is absent, and then no status bar height
            // is subtracted.
            final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId != 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
            } else {
                statusBarHeight = 0;
            }
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            visibleFrame.set(0, statusBarHeight, metrics.widthPixels, metrics.heightPixels);
        }

        rootView.getLocationOnScreen(rootLocation);
        anchorView.getLocationOnScreen(anchorLocation);

        // The anchor position is made relative to the root window, the same space that outParams
        // uses.
        anchorLocation[0] -= rootLocation[0];
        anchorLocation[1] -= rootLocation[1];

        outParams.x = anchorLocation[0] + x - rootView.getWidth() / 2;
        final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The window does not exist yet, so its natural height is measured here to work out the
        // position above the anchor.
        tooltipView.measure(measureSpec, measureSpec);

        final int tooltipHeight = tooltipView.getMeasuredHeight();
        final int belowY = anchorLocation[1] + offsetBase + offsetY;
        final int aboveY = anchorLocation[1] + offsetExtra - offsetY - tooltipHeight;

        // Touch puts the tooltip above when its top stays at 0 or more, otherwise below. Non-touch
        // puts it below when its bottom fits in the visible frame, otherwise above, even if that
        // is negative.
        if (fromTouch) {
            if (aboveY >= 0) {
                // For touch, prefer placing the tooltip above when it fits.
                outParams.y = aboveY;
            } else {
                outParams.y = belowY;
            }
        } else if (belowY + tooltipHeight <= visibleFrame.height()) {
            // If this is a non-touch event and the full height is visible at
            // the proposed position, use it.
            outParams.y = belowY;
        } else {
            outParams.y = aboveY;
        }
    }

    /**
     * The tooltip counts as showing while its view is attached to a window.
     */
    private boolean isShowing() {
        return tooltipView.getParent() != null;
    }

    final void hide() {
        if (!isShowing()) {
            return;
        }

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(tooltipView);
    }

    /**
     * Any current tooltip is removed first, because WindowManager rejects adding a view that is
     * already added.
     */
    final void show(View anchorView, int x, int y, boolean fromTouch, CharSequence tooltipText) {
        if (isShowing()) {
            hide();
        }

        messageView.setText(tooltipText);

        computePosition(anchorView, x, y, fromTouch, layoutParams);

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(tooltipView, layoutParams);
    }
}
