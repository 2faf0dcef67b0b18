package unnamed;

import android.text.TextUtils;

/**
 * A list row: the title and summary lines, and their spoken form from toString().
 */
public final class DisplayItem {
    public final String title;
    public final String summary;

    public DisplayItem(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }

    @Override
    public String toString() {
        // A summary that only repeats the title, as in the "empty" placeholder row, is spoken once.
        return TextUtils.isEmpty(summary) || summary.equals(title) ? title : title + ", " + summary;
    }
}
