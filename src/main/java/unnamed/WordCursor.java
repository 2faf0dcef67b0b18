/*
 * Holds a text with a character cursor and a list of the words in it, each with the offset where
 * it starts. setText rebuilds the words and cached length from scratch. The cursor checks and
 * getCurrentSymbol read that cached length, so text must change through setText for them to stay
 * consistent.
 */
package unnamed;

import android.content.Context;

import java.text.BreakIterator;
import java.util.ArrayList;

public final class WordCursor {
    public String text = null;
    private WordToken[] words = null;
    private int wordCount = 0;
    public int textLength = 0;
    /**
    * Current cursor position in the text.
    */
    public int position = -1;

    public WordCursor() {
        super();
        // reset sets the cursor to 0, overriding the -1 field initializer.
        reset();
    }

    private void reset() {
        position = 0;
        words = new WordToken[]{};
        text = null;
        wordCount = textLength = 0;
    }

    public final String getCurrentSymbol(Context context) {
        // Out-of-range positions, including every position on empty text, give null instead of
        // throwing.
        if (textLength <= 0 || position < 0 || position >= textLength) return null;
        char symbol = text.charAt(position);
        return SymbolStrings.getSymbolText(context, symbol);
    }

    public final void setText(String text) {
        // reset runs first, so a null or empty text leaves an empty word list and zero length.
        reset();
        this.text = text;
        if (isTextEmpty() == false) {
            // Slice into words based on break iterator.
            BreakIterator iterator = BreakIterator.getWordInstance();
            ArrayList<WordToken> results = new ArrayList<WordToken>();
            iterator.setText(this.text);
            int boundary = iterator.first();
            int lastBoundary = iterator.next();
            while ((boundary != BreakIterator.DONE) && (lastBoundary != BreakIterator.DONE)) {
                // while there are boundaries
                String word = this.text.substring(boundary, lastBoundary);
                // Only segments starting with a letter or digit are kept, with their start offset.
                // For example, "Hi, you" splits into "Hi", ",", " " and "you", keeping Hi at 0 and
                // you at 4.
                if (word.isEmpty() || (!Character.isLetterOrDigit(word.charAt(0)))) {
                    // if it's not word - don't add in set
                }
                else {
                    results.add(new WordToken(word.trim(), boundary));
                }
                boundary = lastBoundary;
                lastBoundary = iterator.next();
            }
            if ((boundary != BreakIterator.DONE) && (lastBoundary == BreakIterator.DONE)) {
                // The segment from the final boundary to the end of the text is filtered by the
                // same rule.
                String word = this.text.substring(boundary);
                if (word.isEmpty() || (!Character.isLetterOrDigit(word.charAt(0)))) {
                    // if it's not word - don't add in set
                }
                else {
                    results.add(new WordToken(word.trim(), boundary));
                }
            }
            // Store and replace word array.
            this.words = results.toArray(new WordToken[results.size()]);
            results = null;
        }
        this.wordCount = this.words.length;
        this.textLength = (isTextEmpty()) ?  0 : this.text.length();
    }

    public final boolean isTextEmpty() {
        return (text == null || text.isEmpty());
    }

    public final boolean isAtStart() {
        return (position <= 0);
    }

    public final boolean isAtEnd() {
        // With empty text textLength is 0, so this is true for any position from -1 upward.
        return (position >= textLength - 1);
    }

    final class WordToken {
        private String text = null;
        private int offset = -1;

        public WordToken(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }
    }
}
