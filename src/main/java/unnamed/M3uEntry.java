package unnamed;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.LinkedHashMap;

public final class M3uEntry
{
	public String title = null;
	public String url = null;
	public LinkedHashMap<String, String> attributes = new LinkedHashMap<>();	// written in insertion order

	public M3uEntry(String title, String url)
	{
		this.title = title;
		this.url = url;
	}

	/**
	 * Only web URLs count, as the favorites file keeps no other kind.
	 */
	public final boolean isInvalid()
	{
		return TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches();
	}
}
