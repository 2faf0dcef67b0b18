package unnamed;

import java.io.File;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads PLS playlists: the FileN and TitleN keys of one N make one entry.
 */
public final class PlsParser
{
	private static final Pattern keyPattern = Pattern.compile("(file|title)(\\d{1,9})", Pattern.CASE_INSENSITIVE);

	/**
	 * Accepts a file named .pls, or one whose first line is [playlist].
	 */
	public static boolean canParse(File file)
	{
		return file != null && file.isFile() && (file.getName().toLowerCase(Locale.ROOT).endsWith(".pls") || "[playlist]".equalsIgnoreCase(M3uParser.firstLine(file)));
	}

	/**
	 * Entries come in the order of N, whatever the order of the lines.
	 */
	public static PlsPlaylist parse(File file)
	{
		TreeMap<Integer, PlsEntry> found = new TreeMap<>();
		PlsPlaylist playlist = new PlsPlaylist();

		for (String line: M3uParser.readLines(file))
		{
			int split = line.indexOf('=');
			Matcher key = keyPattern.matcher(split > 0 ? line.substring(0, split).trim() : "");
			if (!key.matches()) continue;
			Integer n = Integer.valueOf(key.group(2));
			if (!found.containsKey(n)) found.put(n, new PlsEntry());
			if (key.group(1).equalsIgnoreCase("file"))
				found.get(n).url = line.substring(split + 1).trim();
			else
				found.get(n).title = line.substring(split + 1).trim();
		}
		playlist.entries.addAll(found.values());
		return playlist;
	}
}
