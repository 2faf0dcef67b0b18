package unnamed;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

public final class M3uPlaylist
{
	public ArrayList<M3uEntry> entries = new ArrayList<>();
	private String header = null;

	public final M3uEntry getEntry(int index)
	{
		return (index >= 0 && index < entries.size() ? entries.get(index) : null);
	}

	public final void setHeader(String header)
	{
		this.header = header;
	}

	public final void addEntry(M3uEntry entry)
	{
		entries.add(entry);
	}

	/**
	 * Writes #EXTM3U, the header as #PLAYLIST, then per entry an #EXTINF line with the attributes
	 * and the title, and the URL, in UTF-8. Returns false when the file cannot be written.
	 */
	public final boolean writeTo(File file)
	{
		StringBuilder sb = new StringBuilder("#EXTM3U\n");

		if (header != null) sb.append("#PLAYLIST:").append(header).append("\n");
		for (M3uEntry entry: entries)
		{
			sb.append("#EXTINF:-1");
			for (Map.Entry<String, String> attribute: entry.attributes.entrySet())
				sb.append(" ").append(attribute.getKey()).append("=\"").append(attribute.getValue()).append("\"");
			sb.append(",").append(entry.title != null ? entry.title : "").append("\n").append(entry.url).append("\n");
		}
		return AppUtils.writeBytes(file, sb.toString().getBytes(Charset.forName("UTF-8")));
	}
}
