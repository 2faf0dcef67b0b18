package com.oblenex.streamradio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A relative layout holding a title and a summary text view.
 */
public class TwoLineListItem extends RelativeLayout {
    /**
     * Set in onFinishInflate(). Null before then, or when the layout lacks android.R.id.title or
     * android.R.id.summary.
     */
    private TextView titleView;
    private TextView summaryView;

    public TwoLineListItem(Context context) {
        this(context, null);
    }

    public TwoLineListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoLineListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All other constructors delegate to this one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TwoLineListItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.TwoLineListItem,
                defStyleAttr, defStyleRes);
        // Recycled right after it is obtained, as a TypedArray must be.
        attributes.recycle();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Accessibility services see this class name rather than RelativeLayout.
        return TwoLineListItem.class.getName();
    }

    /**
     * @return the View for the summary line of the list item
     */
    public TextView getSummaryView() {
        return summaryView;
    }

    /**
     * @return the View for the title line of the list item
     */
    public TextView getTitleView() {
        return titleView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = findViewById(android.R.id.title);
        summaryView = findViewById(android.R.id.summary);
    }
}
