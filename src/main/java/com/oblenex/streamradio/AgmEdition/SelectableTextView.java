package com.oblenex.streamradio.AgmEdition;

import android.content.Context;
import android.graphics.Color;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import android.support.v7.widget.AppCompatTextView;

/**
 * Keeps its own selection as two NoCopySpan markers on the Spannable text instead of the TextView
 * selection. A selection is [start, end), so one character has length 1.
 */
public class SelectableTextView extends AppCompatTextView {
    
    /**
     * The foreground span to use for highlighting. Since only one will ever be
     * present at a time, the same object can be reused.
     */
    private Object highlightSpan = null;
    
    /**
     * The user-defined color of the highlight span. This will be used whenever
     * the highlight span is created.
     */
    private int highlightColor = Color.WHITE;

    /**
     * The span used for the start of the selection. This span will never be
     * drawn into the text -- it simply marks the start of the selection.
     */
    private final Object selectionStartMarker = new SelectionStartMarker();

    /**
     * The span used for the end of the selection. This span will never be
     * drawn into the text -- it simply marks the end of the selection.
     */
    private final Object selectionEndMarker = new SelectionEndMarker();

    /*
     * Interface
     */

    /**
     * Selects the previous char in the displayed text, or the last char when
     * nothing is selected.
     */
    public final void selectPrevious() {
        if (getText() == null || getText().length() == 0) {
            return;
        }

        int selectionStart = getSelectionStart();
        int selectionLength = getSelectionLength();

        // With start 3 and length 1, the selection moves to 2..3. With start 0 and length 1, no
        // branch matches and the first character stays selected. With no selection (length -1),
        // the last character is selected.
        if (selectionStart > 0 && selectionLength > 0) {
            setSelection(selectionStart - 1);
        } else if (selectionStart == 0 && selectionLength > 1) {
            setSelection(0);
        } else if (selectionLength <= 0) {
            setSelection(getText().length() - 1);
        }
    }

    /**
     * Selects the next char in the displayed text. At the end of the text the
     * selection is cleared.
     */
    public final void selectNext() {
        if (getText() == null || getText().length() == 0) {
            return;
        }

        int selectionEnd = getSelectionEnd();
        int selectionLength = getSelectionLength();
        int length = getText().length();

        // In a 5-character text, 2..3 moves to 3..4. When the end is already 5, setSelection(5)
        // asks for 5..6, which setSelectionSpans rejects, so the selection is cleared. Having no
        // selection (length -1) also lands in the else branch and clears.
        if (selectionEnd < length && selectionLength > 0) {
            setSelection(selectionEnd);
        } else {
            setSelection(length);
        }
    }

    /**
     * Selects all text.
     */
    public final void selectAll() {
        if (getText() == null) {
            return;
        }

        // On empty text the range 0..0 is rejected, which only clears the selection.
        setSelectionSpans(0, getText().length());
    }

    /*
     * TextView method overrides
     */

    @Override
	public boolean getFreezesText() {
        return true;
    }

    @Override
	protected boolean getDefaultEditable() {
        return false;
    }

    @Override
	protected MovementMethod getDefaultMovementMethod() {
        return ArrowKeyMovementMethod.getInstance();
    }

    @Override
	public CharSequence getAccessibilityClassName() {
        return SelectableTextView.class.getName();
    }

    /*
     *
     * Cursor control overrides
     *
     * These methods read the positions from the marker spans rather than
     * calling the superclass method.
     */

    @Override
	public int getSelectionEnd() {
        CharSequence text = super.getText();

        if (text instanceof Spanned) {
            // getSpanStart returns -1 when the marker is not attached, so having no selection
            // reads as -1.
            return ((Spanned) text).getSpanStart(selectionEndMarker);
        }

        return -1;
    }

    /**
     * Returns the length of the selection.
     *
     * @return The length of the selection, or -1 if no selection is set.
     */
    public int getSelectionLength() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start < 0 || end < 0) {
            return -1;
        }

        return Math.abs(end - start);
    }

    @Override
	public int getSelectionStart() {
        CharSequence text = super.getText();

        if (text instanceof Spanned) {
            return ((Spanned) text).getSpanStart(selectionStartMarker);
        }

        return -1;
    }

    @Override
	public boolean hasSelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // One character, as setSelection makes it, is a selection.
        return start >= 0 && end >= 0 && Math.abs(end - start) > 0;
    }

    @Override
	public Spannable getText() {
        CharSequence text = super.getText();

        if (text == null) {
            return null;
        }

        // Non-spannable text is replaced by a spannable copy, so even a read can change the stored
        // buffer.
        if (!(text instanceof Spannable)) {
            super.setText(text, BufferType.SPANNABLE);
        }

        return (Spannable) super.getText();
    }

	public String getSelectedText() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // Equal positions give null rather than an empty string. Reversed positions are swapped
        // before the substring is taken.
        if (start < 0 || end < 0 || start == end) {
            return null;
        }

        CharSequence selectedText;

        if (start > end) {
            selectedText = getText().subSequence(end, start);
        } else {
            selectedText = getText().subSequence(start, end);
        }

        return String.valueOf(selectedText);
    }

    /*
     * Cursor control
     */

	public void setSelection(int index) {
        // Selects exactly one character. The second argument of setSelectionSpans is an exclusive
        // end index.
        setSelectionSpans(index, index + 1);
    }

    /**
     * Sets the color used for new highlight spans. The current highlight span
     * is removed from the text.
     *
     * @param color The highlight color.
     */
    public void setSelectionColor(int color) {
        // The new span is not applied here. The current selection stays unhighlighted until the
        // next setSelectionSpans call, while the markers remain.
        if (getText() != null && highlightSpan != null) {
            getText().removeSpan(highlightSpan);
        }

        highlightColor = color;
        highlightSpan = new ForegroundColorSpan(highlightColor);
    }

    /*
     * View overrides
     */

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Remove the highlight and selection spans from the old buffer.
        clearSelectionSpans();

        // Always store the text as Spannable so the selection spans can be
        // attached to it.
        super.setText(text, BufferType.SPANNABLE);
    }


    /**
     * Constructor to create a new instance of this view.
     *
     * @param context The current {@link Context}.
     */
    public SelectableTextView(Context context) {
        this(context, null);
    }

    /**
     * Constructor to create a new instance of this view.
     *
     * @param context The current {@link Context}.
     * @param attrs   The {@link android.util.AttributeSet} set up from XML.
     */
    public SelectableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor to create a new instance of this view.
     *
     * @param context      The current {@link Context}.
     * @param attrs        The {@link android.util.AttributeSet} set up from XML.
     * @param defStyleAttr The default style resource to apply to this view from
     *                     the current theme.
     */
    public SelectableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Seeded from the TextView highlight color, so the default follows the style until
        // setSelectionColor is called.
        highlightColor = getHighlightColor();
        highlightSpan = new ForegroundColorSpan(highlightColor);

        // Default to no ellipses
        setEllipsize(null);

        // Disable the built-in "select all on focus" behaviour.
        setSelectAllOnFocus(false);

        // This is the view's selected state, which drives marquee and drawable state. It is not
        // the text selection.
        setSelected(false);

        // Disable selection in this TextView, as we are using our own.
        setTextIsSelectable(false);
    }

    /*
     * Private helpers
     */

    /**
     * Sets the selection start and end locations. The location returned from
     * getSelectionStart() will be the start index, and the location returned
     * from getSelectionEnd() will be the end index.
     * <p>
     * If the text is null or the range is invalid, this method only clears
     * the current selection.
     *
     * @param start  The start location of the selection.
     * @param end    The end location of the selection (exclusive).
     */
    private void setSelectionSpans(int start, int end) {
        // Cleared first, so a rejected range leaves no selection rather than the previous one.
        clearSelectionSpans();

        if (getText() == null || highlightSpan == null) {
            return;
        }

        int textLength = getText().length();

        // Accepts 0 <= start < end <= textLength. In "abcd", (3, 4) is accepted, while (4, 5) and
        // (2, 2) are rejected.
        if (textLength <= 0 || start < 0 || end > textLength
                || end <= start) {
            // Invalid start or end value.
            return;
        }

        // Set the selection by adding the appropriate spans.
        getText().setSpan(selectionStartMarker, start, start,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE | Spanned.SPAN_INTERMEDIATE);

        // Set without SPAN_INTERMEDIATE, so span watchers are told of the change only once both
        // markers are in place. The start marker must be set first.
        getText().setSpan(selectionEndMarker, end, end,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        getText().setSpan(highlightSpan, start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Removes the highlight and selection marker spans from the text's buffer.
     */
    private void clearSelectionSpans() {
        if (getText() == null) {
            return;
        }

        // Removing a span that is not attached does nothing, so this is harmless when no selection
        // exists.
        getText().removeSpan(selectionStartMarker);
        getText().removeSpan(selectionEndMarker);

        if (highlightSpan != null) {
            getText().removeSpan(highlightSpan);
        }
    }

    /*
     * Helper classes
     */

    /**
     * The marker for the start of the selection.
     */
    final static class SelectionStartMarker implements NoCopySpan {
    }

    /**
     * The marker for the end of the selection.
     */
    final static class SelectionEndMarker implements NoCopySpan {
    }
}
