/*
 * Runs on the handler's thread after each playlist parse: it pulls the stored position back inside
 * the loaded pages, or resets it if there are no stations, then ends loading, stores the status
 * and notifies the listener.
 */
package unnamed;

final class PlaylistCompletion implements Runnable
{
	final StationPlaylistManager manager;
	final int code;

	PlaylistCompletion(StationPlaylistManager manager, int code)
	{
		this.manager = manager;
		this.code = code;
	}

	public final void run()
	{
		/*
		 * correct station position
		 */
		int pos = -1;

		// The upper bound is the last slot of the last page, so a value of 37 with 3 pages becomes
		// 29.
		if(manager.stationCount > 0) pos = Math.max(0, Math.min(manager.position.getValue(), manager.pages.size() * 10 - 1));

		if(pos >= 0)
		{
			int tens = pos / 10;
			int units = pos % 10;
			manager.position.setDigits(tens, Math.max(0, Math.min(units, manager.pages.get(tens).stations.size() - 1)));
		}
		else
		{
			manager.position.reset();
		}

		manager.loading = false;
		manager.status = code;
		if(manager.listener != null) manager.listener.onPlaylistUpdated();
	}
}
