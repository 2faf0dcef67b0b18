package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Root layout that reports a swipe over the whole screen once per gesture: 0 up, 1 right, 2 down,
 * 3 left. A gesture counts once it covers the length threshold along its longer axis; it is then
 * taken from the child it started on, so that child gets no click. Shorter gestures reach the
 * children as usual. No swipe is reported before a threshold is set.
 */
public class SwipeLayout extends LinearLayout
{
    private OnSwipeListener listener = null;
    private int threshold = 0;
    private float startX = 0;
    private float startY = 0;
    private boolean reported = false;

    public interface OnSwipeListener
    {
        void onSwipe(int direction);
    }

    public SwipeLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final void setOnSwipeListener(final OnSwipeListener listener)
    {
        this.listener = listener;
    }

    public final void setLengthThreshold(final int threshold)
    {
        this.threshold = threshold;
    }

    /**
     * Returns true from the event that completes a swipe until the gesture ends.
     */
    private boolean track(final MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            startX = event.getX();
            startY = event.getY();
            reported = false;
            return false;
        }
        if (reported || threshold <= 0
                || (event.getActionMasked() != MotionEvent.ACTION_MOVE && event.getActionMasked() != MotionEvent.ACTION_UP))
            return reported;

        final float dx = event.getX() - startX;
        final float dy = event.getY() - startY;
        if (Math.max(Math.abs(dx), Math.abs(dy)) < threshold)
            return false;

        reported = true;
        if (listener != null)
            listener.onSwipe(Math.abs(dy) > Math.abs(dx) ? (dy < 0 ? 0 : 2) : (dx > 0 ? 1 : 3));
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event)
    {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        track(event);
        return true;
    }
}
