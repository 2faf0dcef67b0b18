package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * A class that encapsulates a radio station.
 */
public final class StationSimple
        implements Parcelable
{
    /**
     * A comparator that compares station names.
     */
    public static final class StationComparator
            implements Comparator<StationSimple>
    {
        /**
         * Order is null stations first, then stations with a null name, then named stations by
         * name ignoring case. Unnamed stations fall back to id order, e.g. ids 3 and 7 give -4.
         * Names that differ only in case compare as equal.
         */
        @Override
        public final int compare(StationSimple lhs, StationSimple rhs)
        {
            // Setup the test.
            int result = 0;

            // Are the items valid entries?
            if (lhs == null && rhs == null)
            {
                // Station entries are equal(both null).
                result = 0;
            }
            else if (lhs != null && rhs == null)
            {
                // Left value is greater then right.
                result = 1;
            }
            else if (lhs == null && rhs != null)
            {
                // Right value is greater then left.
                result = -1;
            }
            else
            {
                // Are the items valid entries?
                if (lhs.name == null && rhs.name == null)
                {
                    // Station names are equal(both null).
                    result = lhs.id - rhs.id;
                }
                else if (lhs.name != null && rhs.name == null)
                {
                    // Left value is greater then right.
                    result = 1;
                }
                else if (lhs.name == null && rhs.name != null)
                {
                    // Right value is greater then left.
                    result = -1;
                }
                else
                {
                    // Compare names.
                    result = lhs.name.compareToIgnoreCase(rhs.name);
                }// if
            }// if

            // Return the test result.
            return (result);
        }// compare
    }// StationComparator

    /**
     * Declare the parcel creator.
     */
    public static final Parcelable.Creator<StationSimple> CREATOR =
            new Parcelable.Creator<StationSimple>()
            {
                /**
                 * Create a radio station object from the parcel data.
                 *
                 * @param p A parcel that holds data about a radio station.
                 *
                 * @return A radio station object.
                 */
                @Override
                public final StationSimple createFromParcel(Parcel p)
                {
                    // Return a radio station.
                    return (new StationSimple(p));
                }// createFromParcel

                /**
                 * Create an array of radio stations.
                 *
                 * @param size The size of the array of radio stations to create.
                 *
                 * @return An array of radio stations.
                 */
                @Override
                public final StationSimple[] newArray(int size)
                {
                    // Slots start out null; the caller fills them.
                    return (new StationSimple[size]);
                }// newArray

            };

    /**
     * A negative id marks an unset station; isIncomplete treats it as missing.
     */
    public int id = -1;

    public String name = null;

    public String url = null;

    /**
     * Package-private, unlike the other fields, and not checked by isIncomplete.
     */
    String userAgent = null;

    /**
     * Class constructor.
     */
    public StationSimple()
    {
        // Reset the parameters.
        id = -1;
        name = null;
        url = null;
        userAgent = null;
        // Field initializers, including the one for page declared further down, run before this
        // body, so these assignments set the final values.
        page = null;
    }// Constructor

    /**
     * Class constructor.
     *
     * @param p A parcel that contains station data.
     */
    public StationSimple(Parcel p)
    {
        // Is there parcel data?
        if (p != null)
        {
            // Get the station information.
            id = p.readInt();
            // Read order must match writeToParcel exactly: id, name, url, userAgent, page. Parcel
            // values are positional, so any change here must be mirrored there.
            name = p.readString();
            url = p.readString();
            userAgent = p.readString();
            page = p.readString();
        }
        else
        {
            // Reset the values(no data).
            id = -1;
            // A null parcel gives the same state as the default constructor, which isIncomplete
            // reports as incomplete.
            name = null;
            url = null;
            userAgent = null;
            page = null;
        }// if
    }// Constructor

    /**
     * Radio station page.
     */
    public String page = null;

    /**
     * Is the station missing information?
     *
     * @return True if some information is missing, false otherwise.
     */
    public final boolean isIncomplete()
    {
        // Setup the test.
        boolean result = (id < 0 || url == null || url.isEmpty() ||
                name == null || name.isEmpty() ||
                page == null || page.isEmpty());

        // Return the test results.
        return (result);
    }// isIncomplete

    /**
     * Describe the types of contents in the class.
     *
     * @return The code representing the contents held in the class.
     */
    @Override
    public final int describeContents()
    {
        // Return the default. There are no special contents for this class.
        return (0);
    }// describeContents

    /**
     * Format the radio station information to be human readable.
     *
     * @return The formatted record element.
     */
    @Override
    public final String toString()
    {
        // Format the record information.
        String record = "StationSimple=[ID:" + id + ", Name:\"" + name + "\", URL:\"" + url
                + "\", UserAgent:\"" + userAgent + "\", Page:\"" + page + "\"]";

        // Return the formatted record.
        return (record);
    }// toString

    /**
     * Write out the station information as a stream of bytes.
     *
     * @param p     A destination parcel for the station information.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public final void writeToParcel(Parcel p, int flags)
    {
        // Write the station information.
        p.writeInt(id);
        // Keep this order in step with the Parcel constructor; reordering or adding a field on one
        // side only shifts every later value.
        p.writeString(name);
        p.writeString(url);
        p.writeString(userAgent);
        p.writeString(page);
    }// writeToParcel
}
