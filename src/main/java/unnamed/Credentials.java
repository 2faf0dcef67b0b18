package unnamed;

/**
 * Encapsulate user and credentials in one class
 */
public final class Credentials
{
    /**
     * Fields are public and mutable; the user agent is optional and isIncomplete never checks it.
     */
    public String name = null;
    public String url = null;
    public String userAgent = null;

    /**
     * Class constructor.
     */
    public Credentials(final String name, final String url)
    {
        // Call the other constructor.
        this(name, url, null);
    }// Constructor

    /**
     * Class constructor.
     */
    public Credentials(final String name, final String url, final String userAgent)
    {
        // Set the name, URL and user agent.
        this.name = name;
        this.url = url;
        this.userAgent = userAgent;
    }// Constructor

    /**
     * Is the credentials missing information?
     *
     * @return True if some information is missing, false otherwise.
     */
    public final boolean isIncomplete()
    {
        // Setup the test. Check for null values.
        boolean result = (name == null || url == null);

        // Only reached when both values are non-null, so isEmpty cannot throw here.
        if (result == false)
        {
            // Check for empty values
            result = (name.isEmpty() || url.isEmpty());
        }// if

        // Return the test results.
        return (result);
    }// isIncomplete
}
