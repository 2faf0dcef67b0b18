package unnamed;

import java.util.ArrayList;

public final class PlsPlaylist
{
	public ArrayList<PlsEntry> entries = new ArrayList<>();

	public final PlsEntry getEntry(int index)
	{
		return (index >= 0 && index < entries.size() ? entries.get(index) : null);
	}
}
