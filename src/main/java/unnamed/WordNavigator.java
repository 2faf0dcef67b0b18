package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.text.BreakIterator;
import java.util.ArrayList;

/** Helper class for word cursor functions. */
public final class WordNavigator {
    public String text = null;
    public int textLength = 0;
    public WordSpan[] words = null;
    public int wordCount = 0;
    /**
    * Cursor on the supplied text.
    */
    public int position = -1;

    public WordNavigator() {
        reset();
    }

    private void reset() {
        // -1 places the cursor before the first character.
        position = -1; // Should be no selection
        words = new WordSpan[]{};
        text = null;
        textLength = wordCount = 0;
    }

    /**
    * Replaces the text, resets the cursor and splits the text into words.
    *
    * @param text Text to open.
    */
    public void setText(String text) {
        reset();
        // Save whole string.
        this.text = text;
        // Null or empty text leaves words empty and textLength 0.
        if (TextUtils.isEmpty(this.text) == false) {
            // Slice into words based on break iterator.
            BreakIterator iterator = BreakIterator.getWordInstance();
            ArrayList<WordSpan> results = new ArrayList<WordSpan>();
            iterator.setText(this.text);
            int boundary = iterator.first();
            int lastBoundary = iterator.next();
            // Each pair of neighbouring boundaries is one segment. Segments starting with anything
            // but a letter or digit are dropped. For example "Hi, you" gives "Hi" at 0 and "you"
            // at 4.
            while ((boundary != BreakIterator.DONE) && (lastBoundary != BreakIterator.DONE)) {
                // while there are boundaries
                String word = this.text.substring(boundary, lastBoundary);
                if (word.isEmpty() || (!Character.isLetterOrDigit(word.charAt(0)))) {
                    // if it's not word - don't add in set
                }
                else {
                    results.add(new WordSpan(word.trim(), boundary));
                }
                boundary = lastBoundary;
                lastBoundary = iterator.next();
            }
            // Here boundary is normally the text end, so the substring is empty and nothing is
            // added.
            if ((boundary != BreakIterator.DONE) && (lastBoundary == BreakIterator.DONE)) {
                String word = this.text.substring(boundary);
                if (word.isEmpty() || (!Character.isLetterOrDigit(word.charAt(0)))) {
                    // if it's not word - don't add in set
                }
                else {
                    results.add(new WordSpan(word.trim(), boundary));
                }
            }

            this.words = results.toArray(new WordSpan[results.size()]);
            results = null;
        }
        // Update words count and text length.
        this.wordCount = this.words.length;
        this.textLength = (TextUtils.isEmpty(this.text)) ?  0 : this.text.length();
    }

    /**
    * Moves the cursor past the last character of text.
    *
    * @return false if there is no text.
    */
    public boolean moveToEnd() {
        if (textLength <= 0) return false;
        position = textLength;
        return true;
    }

    /**
     * Reset cursor and position to the provided position of text.
     *
     * @param position Zero-base position to go.
     */
    public boolean moveTo(int position) {
        if (textLength <= 0) return false;
        // Negative positions clamp to -1 and positions past the end clamp to textLength. For
        // example, with length 5, moveTo(9) sets the cursor to 5.
        if (position < 0)
            position = -1;
        else {
            if (position >= textLength) {
                this.position = textLength;
                return true;
            }
        }
        this.position = position;
        return true;
    }

    /** Indicates cursor is at end. */
    public boolean isAtEnd() {
        return (position >= textLength);
    }

    /** Indicates cursor is at the last character or beyond. */
    public boolean isAtLast() {
        // With text length 5 this is true from position 4 on. It is also true for empty text.
        return (position >= (textLength - 1));
    }

    /** Indicates cursor is at start. */
    public boolean isAtStart() {
        return (position <= 0);
    }

    /**
     * Moves the cursor one character forward and returns the text for that character,
     * or null when the cursor is already at the last character.
     */
    public String nextSymbol(Context context) {
        if (textLength <= 0 || position >= (textLength - 1)) return null;
        // From -1 the first step lands on position 0.
        position = Math.max(-1, position) + 1;
        return getCurrentSymbol(context);
    }

    /**
     * Moves the cursor one character back and returns the text for that character,
     * or null when the cursor is already at the start.
     */
    public String previousSymbol(Context context) {
        if (textLength <= 0 || position <= 0) return null;
        // From textLength, as set by moveToEnd, one step back lands on the last character.
        position = Math.min(position, textLength) - 1;
        return getCurrentSymbol(context);
    }

    /**
     * Returns the text for the first character.
     *
     * @param markPosition Also move the cursor to the first character.
     */
    public String getFirstSymbol(Context context, boolean markPosition) {
        if (textLength <= 0) return null;
        if (markPosition) {
            position = 0;
        }
        else {
            // Just read string without change cursor location.
            return getSymbolAt(context, 0);
        }
        return getCurrentSymbol(context);
    }

    /**
     * Returns the last word that starts at or before the cursor, or the first word if none does.
     *
     * @param markPosition Also move the cursor to the start of the found word.
     */
    public String getWordBefore(boolean markPosition) {
        if (wordCount <= 0 || textLength <= 0) return null;
        // Words available and cursor has a valid position.
        if (position < -1 || position > textLength) return null;
        int wordIndex = wordCount - 1;
        WordSpan wordSpan = words[wordIndex];
        // Walk back to the last word starting at or before the cursor.
        while (wordIndex > 0 && wordSpan.offset > position)
            wordSpan = words[--wordIndex];
        if (markPosition) {
            // Move cursor to first character of found word.
            position = wordSpan.offset;
        }
        return wordSpan.text;
    }

    public String getLastSymbol(Context context) {
        if (textLength <= 0) return null;
        return getSymbolAt(context, textLength - 1);
    }

    public String getCurrentSymbol(Context context) {
        // Validate cursor position
        if (textLength <= 0 || position < 0 || position >= textLength) return null;
        // Returns the symbol text for the single character under the cursor, not a whole word.
        char symbolToken = text.charAt(position);
        return SymbolStrings.getSymbolText(context, symbolToken);
    }
    private String getSymbolAt(Context context, int position) {
        // Validate cursor position
        if (textLength <= 0 || position < 0 || position >= textLength) return null;
        char symbolToken = text.charAt(position);
        return SymbolStrings.getSymbolText(context, symbolToken);
    }

    /**
    * Class for storing word and offset.
    */
    public final class WordSpan {
        public String text = null;
        public int offset = -1;

        public WordSpan(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }
    }
}
