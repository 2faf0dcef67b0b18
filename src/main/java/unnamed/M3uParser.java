package unnamed;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads extended M3U playlists. An #EXTINF line gives the title of the URL line after it; other
 * lines starting with # are skipped.
 */
public final class M3uParser
{
	/**
	 * Lines of a UTF-8 text file without a leading byte order mark, none when it cannot be read.
	 */
	static String[] readLines(File file)
	{
		byte[] data = (file != null && file.isFile() ? AppUtils.readFileBytes(file) : null);
		if (data == null) return new String[0];
		String text = new String(data, Charset.forName("UTF-8"));
		if (text.startsWith("\uFEFF")) text = text.substring(1);
		return text.split("\r\n|\r|\n");
	}

	static String firstLine(File file)
	{
		for (String line: readLines(file))
			if (!line.trim().isEmpty()) return line.trim();
		return null;
	}

	/**
	 * Accepts a file named .m3u or .m3u8, or one starting with #EXTM3U, unless it starts as a PLS
	 * playlist.
	 */
	public static boolean canParse(File file)
	{
		String first = firstLine(file);
		if (file == null || !file.isFile() || "[playlist]".equalsIgnoreCase(first)) return false;
		return file.getName().toLowerCase(Locale.ROOT).matches(".+\\.m3u8?") || (first != null && first.startsWith("#EXTM3U"));
	}

	public static M3uPlaylist parse(File file)
	{
		M3uPlaylist playlist = new M3uPlaylist();
		String title = null;

		for (String line: readLines(file))
		{
			line = line.trim();
			if (line.startsWith("#EXTINF:"))
				title = titleOf(line);
			else if (!line.isEmpty() && !line.startsWith("#"))
			{
				playlist.addEntry(new M3uEntry(title, line));
				title = null;
			}
		}
		return playlist;
	}

	// The title follows the first comma outside a quoted attribute value.
	private static String titleOf(String line)
	{
		boolean quoted = false;

		for (int i=0; i<line.length(); i++)
		{
			if (line.charAt(i) == '"') quoted = !quoted;
			else if (line.charAt(i) == ',' && !quoted) return line.substring(i + 1).trim();
		}
		return null;
	}
}
