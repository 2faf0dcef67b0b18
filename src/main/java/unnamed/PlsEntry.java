package unnamed;

import android.text.TextUtils;
import android.util.Patterns;

public final class PlsEntry
{
	public String title = null;
	public String url = null;

	/**
	 * Only web URLs count, as the favorites file keeps no other kind.
	 */
	public final boolean isInvalid()
	{
		return TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches();
	}
}
