/*
 * A named list of Credentials stations. addStation appends only entries that are not incomplete,
 * and getStation returns null for an index out of range or an incomplete entry. isEmpty is true
 * when the name is null or empty or the list has no stations.
 */
package unnamed;

import java.util.ArrayList;

public final class Playlist
{
    public String name = null;
    public ArrayList<Credentials> stations = new ArrayList<>();

    public Playlist(final String name)
    {
        this.name = name;

        stations.clear();
    }

    /**
     * stations is public, so entries added straight to it skip addStation's check; this method
     * checks them again.
     */
    public final Credentials getStation(final int index)
    {
        //PRECONDITION
        if (index < 0 || index >= stations.size())
            return null;

        //INIT
        final Credentials station = stations.get(index);

        //CHECK
        if (station.isIncomplete())
            return null;

        //RETURN
        return station;
    }

    public final boolean isEmpty()
    {
        return
                name == null ||
                name.isEmpty() ||
                stations.isEmpty();
    }

    /**
     * userAgent is trimmed, and a null stays null. Returns false, and adds nothing, when the new
     * entry is incomplete.
     */
    public final boolean addStation(final String name, final String url, final String userAgent)
    {
        //INIT
        final Credentials station = new Credentials(name, url, (userAgent != null)? userAgent.trim(): null);

        //CHECK
        if (station.isIncomplete())
            return false;

        //APPEND
        return stations.add(station);
    }
}
