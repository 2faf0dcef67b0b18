/*
 * Keeps favorite stream stations split into pages of ten, with a flat list of their URLs in the
 * same order, and stores them as an XML file on external storage. Every edit follows one path:
 * collectStations flattens the pages, the flat list is changed, and rebuildPages splits it into
 * pages again while dropping repeated URLs. Loading, importing, exporting and clearing run on
 * daemon threads and report back through callbacks posted on the Handler; those callbacks also
 * clear the loading flag. Reordering needs beginEditing first, and finishEditing then either saves
 * the file or restores the snapshot taken at the start.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.XmlDocument.XmlAttribute;
import unnamed.XmlDocument.XmlComment;
import unnamed.XmlDocument.XmlElement;
import unnamed.XmlDocument.XmlSerializer;

public final class PlaylistManager
{
	/**
	 * Both loadFavorites and saveFavorites resolve this name through AppUtils.getExternalFile, so
	 * they read and write the same file.
	 */
	private final String fileName = "streamradio.fls";
	/**
	 * Together these tags give the file layout: a playlist root with an optional user-agent
	 * attribute, and station children whose text is the name and whose url and user-agent
	 * attributes hold the rest.
	 */
	private final String playlistTag = "playlist";
	private final String stationTag = "station";
	private final String urlTag = "url";
	private final String userAgentTag = "user-agent";
	Context context = null;
	/**
	 * Shared by every writer. Each one sets it to the current time just before formatting, so the
	 * file name and the header stamp of one export come from the same instant.
	 */
	Calendar calendar = Calendar.getInstance();
	
	/**
	 * Filled only by rebuildPages, or emptied directly. Every page except the last holds exactly
	 * ten stations.
	 */
	public ArrayList<Playlist> pages = new ArrayList<>();
	/**
	 * Kept parallel to pages: entry i is the station at page i / 10, position i % 10. Callers
	 * compare its size with collectStations() to detect that the two have drifted apart.
	 */
	ArrayList<String> urls = new ArrayList<>();
	
	/**
	 * Copy of the flat station list taken by beginEditing; finishEditing(false) rebuilds the pages
	 * from it.
	 */
	private ArrayList<Credentials> savedStations = new ArrayList<>();
	/**
	 * new Handler() takes the Looper of the thread that builds the manager, so every listener
	 * callback runs on that thread.
	 */
	private Handler handler = new Handler();
	public PlaylistListener listener = null;
	/**
	 * tens is the page index and units the position within the page, as getStation reads them.
	 */
	public DigitPair selection = new DigitPair();
	public String userAgent = null;			// USER-AGENT value of the whole playlist
	/**
	 * Maintained by the callers; rebuildPages does not update it.
	 */
	public int stationCount = 0;
	public int loadState = -1;				// -1: Not loaded yet, 0: Loaded, 1: File not found, 2: Parser or save error, 3: List is empty
	public boolean editing = false;
	/**
	 * Set to true before a worker starts, and set back to false only inside the posted
	 * dispatchResult, notifyRefreshed and notifySaved callbacks.
	 */
	public boolean loading = false;

	public static interface PlaylistListener
	{
		void onRefresh();
		void onLoaded(final int value, final Credentials[] stations);
		void onSaved(final boolean success);
	}

	/**
	 * Accepts only existing files whose name ends in m3u8, m3u or pls, in any letter case.
	 */
	public static final class PlaylistFileFilter implements FilenameFilter
	{
		/**
		 * The leading ".+" needs at least one character before the dot, so "a.PLS" matches but
		 * ".pls" does not.
		 */
		private Pattern pattern = Pattern.compile(".+\\.(m3u8|m3u|pls)$", Pattern.CASE_INSENSITIVE);
		
		@Override
		public final boolean accept(File dir, String filename)
		{
			File file;
			file = new File(dir, filename);
			// Directories fail isFile and are rejected. Only a null pattern would accept
			// everything.
			if (this.pattern != null && file.isFile()) return pattern.matcher(filename).matches();
			else if (this.pattern == null) return true;
			return false;
		}
	}
	
	/**
	 * Field initializers run before this body, so the Handler is already bound to the calling
	 * thread's Looper at this point.
	 */
	public PlaylistManager(Context context)
	{
		this.context = context;
		stationCount = 0;
		userAgent = null;
		editing = false;
		loading = false;
		loadState = -1;
	}

	private boolean updateStation(int page, int station, String newName)
	{
		int absIndex;
		ArrayList<Credentials> stations;

		// The two-digit selection becomes a flat index. Page 2, station 3 gives 23, which is
		// checked against urls.
		absIndex = page * 10 + station;
		if (newName == null || page <0 || page >= pages.size() || absIndex < 0 || absIndex >= urls.size()) return false;
		newName = newName.trim(); 
		if (newName.isEmpty()) return false;
		// Refuses to edit when the pages and urls disagree in size, because the flat index would
		// then point at the wrong station.
		stations = collectStations(); if (urls.size() != stations.size()) return false;
		// A new object, so the snapshot of beginEditing keeps the old name for a cancel.
		stations.set(absIndex, new Credentials(newName, stations.get(absIndex).url, stations.get(absIndex).userAgent));
		rebuildPages(stations);
		return true;
	}

	private boolean addStation(String name, String url, String agentWord)
	{
		ArrayList<Credentials> stations;

		if ((name == null || url == null)) return false;
		name = name.trim(); url = url.trim();
		// A blank user agent is stored as null, so saveFavorites writes no attribute for it.
		agentWord = (agentWord == null || agentWord.trim().isEmpty() ? null : agentWord.trim());
		if (name.isEmpty() || url.isEmpty()) return false;
		
		stations = collectStations(); if (urls.size() != stations.size()) return false;
		stations.add(new Credentials(name, url, agentWord));
		rebuildPages(stations);
		// rebuildPages drops a URL already in the list, so then nothing was added.
		return urls.size() == stations.size();
	}

	private boolean removeStation(int page, int station)
	{
		int absIndex;
		ArrayList<Credentials> stations;

		// Same flat index as in updateStation. The station is removed from the flattened list, and
		// the list is then paged again.
		absIndex = page * 10 + station;
		if (page <0 || page >= pages.size() || absIndex < 0 || absIndex >= urls.size()) return false;
		
		stations = collectStations(); if (urls.size() != stations.size()) return false;
		stations.remove(absIndex);
		rebuildPages(stations);
		return true;
	}

	private static String unescapeXml(String s)
	{
		// The two arrays run in parallel: each entity in str is replaced by the character at the
		// same index in subst.
		final String str[] = new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" },
			 subst[] = new String[] { "&", "<", ">", "\"", "'" };

		// Null, empty and whitespace-only input all give null. Element.getAttribute returns "" for
		// a missing attribute, so that case ends up null too.
		if (TextUtils.isEmpty(s)) return null;
		s = s.trim();
		if (TextUtils.isEmpty(s)) return null;
		// replaceAll takes a regex, but none of these entities contain regex metacharacters, so
		// each one matches literally.
		for (int i=0; i<str.length; i++)
			s = s.replaceAll(str[i], subst[i]);
		return s;
	}

	/**
	 * Walks the whole tree below directory and returns matching files from all subfolders. A
	 * missing or non-directory path gives an empty list.
	 */
	public final static ArrayList<File> findPlaylistFiles(File directory)
	{
		PlaylistFileFilter filter;
		File[] files;
		ArrayList<File> playlists = new ArrayList<>();

		if (directory == null || !directory.exists() || !directory.isDirectory()) return playlists;
		// File.listFiles returns null when the folder cannot be read, and that case is treated
		// like an empty folder.
		files = directory.listFiles(); if (files == null || files.length == 0) return playlists; 
		filter = new PlaylistFileFilter();
		for (File file: files)
		{
			if (file == null || !file.exists()) continue;
			if (file.isDirectory())
				playlists.addAll(findPlaylistFiles(file));
			else if (filter.accept(file.getParentFile(), file.getName()))
				playlists.add(file);
		}
		return playlists;
	}

	public final Playlist getPage(int index)
	{
		if (index >= 0 && index < pages.size())
			return pages.get(index);
		return null;
	}
	
	public final DigitPair getSelection()
	{
		// Recreates the selection if it was set to null, so callers always get an object.
		if (selection == null) selection = new DigitPair();
		return selection;
	}

	public final void select(int tens, int units)
	{
		selection.setDigits(tens, units);
	}

	/**
	 * Posts the outcome to the Handler thread. Callers pass 0 for failure and these codes for
	 * success: 1 or 7 after a rename, 1 or 3 after an append, 2 after a bulk load, 4 after a
	 * removal, 5 for parsed stations that were not added, and 6 after clearing.
	 */
	final void dispatchResult(final int value, final Credentials[] stations)
	{
		this.handler.post(
			new Runnable()
			{
				@Override
				public final void run()
				{
					// Any nonzero code becomes state 0, or 3 when stationCount is 0, and 0 becomes
					// 2. For example, a removal (4) that leaves no stations gives loadState 3.
					loadState = (value != 0 ? stationCount > 0 ? 0 : 3 : 2);
					loading = false;
					if (listener != null) listener.onLoaded(value, stations);
				}
			}
		);
	}

	/**
	 * Parses the file without touching the current list. The stations are handed to the listener
	 * with code 5, so the caller decides what to add.
	 */
	public final void importPlaylist(final File dataSource)
	{
		Thread importThread;

		importThread = new Thread(
			new Runnable()
			{
				@Override
				public final void run()
				{
					M3uPlaylist m3uList;
					PlsPlaylist plsList;
					M3uEntry m3uEntry;
					PlsEntry plsEntry;
					ArrayList<Credentials> newStations = new ArrayList<>();
					int entryCount;
					String titleAttrib, urlAttrib;
			
					// A file that the M3U parser accepts is never tried as PLS.
					if (M3uParser.canParse(dataSource))
					{
						m3uList = M3uParser.parse(dataSource);
						entryCount = m3uList.entries.size();
						if (entryCount > 0)
						{
							for (int i=0; i<entryCount; i++)
							{
								m3uEntry = m3uList.getEntry(i);
								if (m3uEntry == null || m3uEntry.isInvalid()) continue;
								titleAttrib = m3uEntry.title;
								urlAttrib = m3uEntry.url;
								// Entries without a title, or with the "Noname Track" title, get
								// the localized no-name label.
								if (TextUtils.isEmpty(titleAttrib) || "Noname Track".equals(titleAttrib)) titleAttrib = context.getString(R.string.msg_station_noname);
								newStations.add(new Credentials(titleAttrib, urlAttrib, null));
							}
							if (!newStations.isEmpty())
							{
								dispatchResult(5, newStations.toArray(new Credentials[newStations.size()]));
								return;
							}
						}
					}
					else if (PlsParser.canParse(dataSource))
					{
						plsList = PlsParser.parse(dataSource);
						entryCount = plsList.entries.size();
						if (entryCount > 0)
						{
							for (int i=0; i<entryCount; i++)
							{
								plsEntry = plsList.getEntry(i);
								if (plsEntry == null || plsEntry.isInvalid()) continue;
								titleAttrib = plsEntry.title;
								urlAttrib = plsEntry.url;
								if (TextUtils.isEmpty(titleAttrib) || "Noname Track".equals(titleAttrib)) titleAttrib = context.getString(R.string.msg_station_noname);
								newStations.add(new Credentials(titleAttrib, urlAttrib, null));
							}
							if (!newStations.isEmpty())
							{
								dispatchResult(5, newStations.toArray(new Credentials[newStations.size()]));
								return;
							}
						}
					}
					// Reached when the format is not recognised or no valid entry was found.
					dispatchResult(0, null);
				}
			}
		);
		
		// Daemon threads do not keep the process alive if it is shutting down.
		importThread.setDaemon(true);
		loading = true;
		// Without mounted external storage no thread starts, but the failure is still posted, so
		// loading is still reset.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			importThread.start();
		else
			dispatchResult(0, null);
	}
	
	/**
	 * Appends the stations of an M3U or PLS file to the list, or replaces the list when clearList
	 * is true, and then saves the favorites file.
	 */
	public final void loadPlaylist(final File dataSource, final boolean clearList)
	{
		Thread loadingThread;

		loadingThread = new Thread(
			new Runnable()
			{
				@Override
				public final void run()
				{
					M3uPlaylist m3uList;
					PlsPlaylist plsList;
					M3uEntry m3uEntry;
					PlsEntry plsEntry;
					ArrayList<Credentials> newStations;
					int entryCount;
					String titleAttrib, urlAttrib;
			
					// The list is cleared before parsing, so a file that fails to parse leaves an
					// empty list.
					if (clearList)
					{
						urls.clear();
						pages.clear();
						stationCount = 0;
						selection.setDigits(-1, -1);
					}
	
					if (M3uParser.canParse(dataSource))
					{
						m3uList = M3uParser.parse(dataSource);
						// Parsed entries are added after the current stations. A URL that is
						// already present keeps its old position and name.
						newStations = collectStations();
						entryCount = m3uList.entries.size();
						if (entryCount > 0 && urls.size() == newStations.size())
						{
							for (int i=0; i<entryCount; i++)
							{
								m3uEntry = m3uList.getEntry(i);
								if (m3uEntry == null || m3uEntry.isInvalid()) continue;
								titleAttrib = m3uEntry.title;
								urlAttrib = m3uEntry.url;
								if (TextUtils.isEmpty(titleAttrib) || "Noname Track".equals(titleAttrib)) titleAttrib = context.getString(R.string.msg_station_noname);
								newStations.add(new Credentials(titleAttrib, urlAttrib, null));
							}
							rebuildPages(newStations);
							// Taken from urls after rebuildPages, so repeated URLs are not
							// counted.
							stationCount = urls.size();
							// The first station is selected only when nothing was selected before.
							if (stationCount > 0 && selection.getValue() < 0) selection.setDigits(0, 0);
							// The stations are already in memory, so a failed save still reports
							// 0.
							dispatchResult(saveFavorites() ? 2 : 0, null);
							return;
						}
					}
					else if (PlsParser.canParse(dataSource))
					{
						plsList = PlsParser.parse(dataSource);
						newStations = collectStations();
						entryCount = plsList.entries.size();
						if (entryCount > 0 && urls.size() == newStations.size())
						{
							for (int i=0; i<entryCount; i++)
							{
								plsEntry = plsList.getEntry(i);
								if (plsEntry == null || plsEntry.isInvalid()) continue;
								titleAttrib = plsEntry.title;
								urlAttrib = plsEntry.url;
								if (TextUtils.isEmpty(titleAttrib) || "Noname Track".equals(titleAttrib)) titleAttrib = context.getString(R.string.msg_station_noname);
								newStations.add(new Credentials(titleAttrib, urlAttrib, null));
							}
							rebuildPages(newStations);
							stationCount = urls.size();
							if (stationCount > 0 && selection.getValue() < 0) selection.setDigits(0, 0);
							dispatchResult(saveFavorites() ? 2 : 0, null);
							return;
						}
					}
					dispatchResult(0, null);
				}
			}
		);
		
		loadingThread.setDaemon(true);
		loading = true;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			loadingThread.start();
		else
			dispatchResult(0, null);
	}

	/**
	 * Replaces pages and urls from the given list in its order. Null and incomplete entries are
	 * dropped. A URL already seen is also dropped, so urls never holds duplicates. Page titles
	 * count from 1. A null or empty list leaves both empty.
	 */
	final void rebuildPages(ArrayList<Credentials> newStations)
	{
		Credentials station;
		Playlist page;

		urls.clear();
		pages.clear();
		if (newStations == null || newStations.isEmpty()) return;
		// Page numbers shown to the user start at 1, while pages.size() + 1 gives the number of
		// the next page.
		page = new Playlist(this.context.getString(R.string.msg_page_title, 1));
		
		for (int i=0; i<newStations.size(); i++)
		{
			station = newStations.get(i);
			if (station == null || station.isIncomplete()) continue;
			// A page is closed before it would take an eleventh station. The 11th valid station
			// therefore opens page 2, and the page*10+position indexing stays valid.
			if (page.stations.size() == 10)
			{
				pages.add(page);
				page = new Playlist(this.context.getString(R.string.msg_page_title, pages.size() + 1));
			}
			// urls grows only when the page accepts the station, which keeps both lists in step.
			if (!urls.contains(station.url) && page.addStation(station.name, station.url, station.userAgent))
				urls.add(station.url);
		}
		// A last page that is still empty, for example after trailing duplicates, is not added.
		if (page.stations.size() > 0) pages.add(page);
	}

	public final void setSelection(DigitPair selection)
	{
		this.selection.copyFrom(selection);
	}

	/**
	 * Renames the station at selection and saves. The renamed station is reported with code 1
	 * while editing and 7 otherwise.
	 */
	public final void insertStation(DigitPair selection, String newName, final boolean wasEditing)
	{
		if (selection == null || selection.isUnset() || !updateStation(selection.tens, selection.units, newName))
		{
			dispatchResult(0, null);
			return;
		}
		dispatchResult(saveFavorites() ? (wasEditing ? 1 : 7) : 0, new Credentials[] { getStation(selection) });
	}
	
	/**
	 * Adds one station at the end of the list and saves. The reported code is 3 when the name was
	 * blank and had to be replaced, and 1 otherwise.
	 */
	public final void appendStation(Credentials defStation)
	{
		String name, url, useragent;
		boolean noname;

		if (defStation == null) { dispatchResult(0, null); return; }
		name = defStation.name;
		url = defStation.url;
		useragent = defStation.userAgent;
		noname = false;
		if (TextUtils.isEmpty(name)) 
		{
			name = this.context.getString(R.string.msg_station_noname);
			noname = true;
		}
		// This fails for a blank URL, and also for a URL that is already in the list, because
		// addStation then reports that nothing was added.
		if (TextUtils.isEmpty(url) || !addStation(name, url, useragent))
		{
			dispatchResult(0, null);
			return;
		}
		this.stationCount++;
		if (this.stationCount > 0 && selection.getValue() < 0)
			this.selection.setDigits(0, 0);
		// The listener receives the caller's object, so its name is still the original blank one.
		dispatchResult(saveFavorites() ? (noname ? 3 : 1) : 0, new Credentials[] { defStation });
	}

	/**
	 * Same flow as loadPlaylist, but the stations come from an array instead of a file. Stations
	 * without a URL are skipped.
	 */
	public final void importStations(final Credentials[] stations, final boolean clearList)
	{
		Thread updatingThread;

		updatingThread = new Thread(
			new Runnable()
			{
				@Override
				public final void run()
				{
					Credentials station;
					ArrayList<Credentials> newStations;
					String name, url;
					int entryCount;
			
					if (clearList)
					{
						urls.clear();
						pages.clear();
						stationCount = 0;
						selection.setDigits(-1, -1);
					}
	
					if (stations != null)
					{
						newStations = collectStations();
						entryCount = stations.length;
						if (entryCount > 0 && urls.size() == newStations.size())
						{
							for (int i=0; i<entryCount; i++)
							{
								station = stations[i];
								if (station == null) continue;
								url = station.url;
								if (TextUtils.isEmpty(url)) continue;
								name = station.name;
								if (TextUtils.isEmpty(name) || "Noname Track".equals(name)) name = context.getString(R.string.msg_station_noname);
								// Imported stations always lose their user agent.
								newStations.add(new Credentials(name, url, null));
							}
							rebuildPages(newStations);
							stationCount = urls.size();
							if (stationCount > 0 && selection.getValue() < 0) selection.setDigits(0, 0);
							dispatchResult(saveFavorites() ? 2 : 0, null);
							return;
						}
					}
					dispatchResult(0, null);
				}
			}
		);
		updatingThread.setDaemon(true);
		loading = true;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			updatingThread.start();
		else
			dispatchResult(0, null);
	}
	
	public final boolean containsUrl(String urlValue)
	{
		return urls.contains(urlValue);
	}

	public final boolean finishEditing(boolean saveChanges)
	{
		// Returns false when no edit session is open.
		if (!editing) return false;
		if (saveChanges)
		{
			this.savedStations.clear();
			editing = false;
			// Keeps the current pages as they are, and the result is whether the file was written.
			return saveFavorites();
		}
		else
		{
			// Restores the list as it was at beginEditing. The file is not written, because the
			// disk copy was never changed during editing.
			rebuildPages(this.savedStations);
			this.savedStations.clear();
			editing = false;
			return true;
		}
	}
	
	public final int moveStation(int fromPos, int toPos)
	{
		ArrayList<Credentials> stations;
		Credentials item;

		// Only allowed while editing. fromPos is checked against stationCount, and toPos is
		// clamped further down.
		if (!editing || fromPos < 0 || fromPos >= stationCount || fromPos == toPos) return -1;
		stations = collectStations();
		if (urls.size() != stations.size()) return -1;
		item = stations.remove(fromPos);
		// toPos is taken after the removal, and indexes outside the list put the station at either
		// end.
		if (toPos <= 0)
			stations.add(0, item);
		else if (toPos >= stations.size())
			stations.add(item);
		else
			stations.add(toPos, item);
		rebuildPages(stations);
		// Returns the index where the station ended up. With 5 stations, moving 1 to 9 appends it
		// and returns 4, and moving 3 to -2 returns 0.
		return Math.max(0, Math.min(toPos, stations.size() - 1));
	}
	
	public final DigitPair findPosition(String addr)
	{
		int absIndex, page, position;

		if (addr == null || addr.isEmpty()) return new DigitPair();
		absIndex = urls.indexOf(addr);
		if (absIndex < 0) return new DigitPair();
		// A flat index of 23 gives page 2, position 3. If the URL is not found, a new default
		// DigitPair is returned.
		page = absIndex / 10;
		if (page < 0 || page >= pages.size()) return new DigitPair();
		position = absIndex % 10;
		if (position < 0 || position >= pages.get(page).stations.size()) return new DigitPair();
		return new DigitPair(page, position);
	}
	
	public final Credentials getCurrentStation()
	{
		return getStation(selection);
	}

	public final Credentials getStation(DigitPair selection)
	{
		Playlist page;

		if (selection == null || selection.isUnset()) return null;
		page = getPage(selection.tens);
		// getPage already checks the page bounds. This check covers a position past the end of a
		// shorter last page.
		if (page == null || selection.units >= page.stations.size()) return null;
		return page.getStation(selection.units);
	}
	
	/**
	 * Posts the end of loadFavorites. It moves the selection back inside the new list, then stores
	 * value as loadState unchanged, unlike dispatchResult, which maps it.
	 */
	final void notifyRefreshed(final int value)
	{
		this.handler.post(
			new Runnable()
			{
				@Override
				public final void run()
				{
					int position;
					
					// getValue is used as a flat index, the same one that setDigits(position / 10,
					// position % 10) splits. With 25 stations and a value of 31 the result is 24,
					// which is page 2, position 4. A value of -1 with 5 stations gives 0, and 0
					// stations give -1, which resets the selection.
					position = Math.max(stationCount > 0 ? 0 : -1, Math.min(selection.getValue(), stationCount - 1));
					if (position < 0)
						selection.reset();
					else
						selection.setDigits(position / 10, position % 10);
					loading = false;
					loadState = value;
					if (listener != null) listener.onRefresh();
				}
			}
		);
	}
	
	final void notifySaved(final boolean success)
	{
		this.handler.post(
			new Runnable()
			{
				@Override
				public final void run()
				{
					loading = false;
					if (listener != null) listener.onSaved(success);
				}
			}
		);
	}
	
	/**
	 * Flattens the pages into one new list in display order, skipping null and incomplete
	 * stations. Edits change this list and hand it to rebuildPages.
	 */
	final ArrayList<Credentials> collectStations()
	{
		Playlist page;
		Credentials station;
		int i, j;
		ArrayList<Credentials> newStations;

		newStations = new ArrayList<>();
		if (pages.isEmpty()) return newStations;
		for (i=0; i<pages.size(); i++)
		{
			page = pages.get(i);
			if (page == null || page.isEmpty()) continue;
			for (j=0; j<page.stations.size(); j++)
			{
				station = page.getStation(j);
				if (station == null || station.isIncomplete()) continue;
				newStations.add(station);
			}
		}
		return newStations;
	}
	
	/**
	 * Removes the station at selection, keeps the selection on the same flat index or the new last
	 * station, and saves with code 4.
	 */
	public final void removeStationAt(DigitPair selection)
	{
		if (selection == null || selection.isUnset() || !removeStation(selection.tens, selection.units))
		{
			dispatchResult(0, null);
			return;
		}
		this.stationCount--;
		// Uses the index that was removed, not the current selection. Removing flat index 24 so
		// that 24 stations remain selects 23, which is page 2, position 3.
		int value = Math.min(selection.getValue(), this.stationCount - 1);
		if (value < 0)
			this.selection.reset();
		else
			this.selection.setDigits(value / 10, value % 10);
		dispatchResult(saveFavorites() ? 4 : 0, null);
	}
	
	/**
	 * Writes the selected station as a one-entry M3U file in the app's private files folder and
	 * returns it, or returns null on any failure.
	 */
	public final File exportStation(DigitPair selection)
	{
		Credentials station;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		M3uPlaylist m3uList;
		File file;

		station = getStation(selection); if (station == null || station.isIncomplete()) return null;
		calendar.setTimeInMillis(System.currentTimeMillis());
		file = new File(this.context.getFilesDir(), this.context.getString(R.string.import_export_share_file_name, sdf.format(calendar.getTime())));
		// An older file with the same name is deleted first, and if that fails the export is
		// abandoned.
		if (file.exists() && file.isFile() && !file.delete()) return null;
		m3uList = new M3uPlaylist();
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
		m3uList.setHeader(this.context.getString(R.string.list_item_str_hotkey, this.context.getString(R.string.app_name), sdf.format(calendar.getTime())));
		m3uList.addEntry(new M3uEntry(station.name.replaceAll(",", ""), station.url));
		// The file is returned only if the write and all three permission changes succeed.
		if (!m3uList.writeTo(file) || !file.setExecutable(true) || !file.setReadable(true) || !file.setWritable(true)) return null;
		return file;
	}

	/**
	 * Reads the favorites XML on a worker thread and replaces the pages with it. The state is 1
	 * when the file is missing, 2 for any parse exception, 3 for no usable station and 0
	 * otherwise.
	 */
	public final void loadFavorites()
	{
		Thread loadingThread;

		loadingThread = new Thread(
			new Runnable()
			{
				@Override
				public final void run()
				{
					File dataSource;
					Document xmlDoc;
					DocumentBuilderFactory factory;
					DocumentBuilder builder;
					Element root, elem;
					NodeList nodeList;
					ArrayList<Credentials> playlist = new ArrayList<>();
					String name = null, url = null, useragent = null;

					dataSource = AppUtils.getExternalFile(fileName);
					// Reset before the file check, so a missing or broken file leaves no playlist
					// user agent and a count of 0.
					userAgent = null;
					stationCount = 0;
					// When the file is missing, pages and urls are left as they were.
					if (!dataSource.exists() || !dataSource.isFile()) { notifyRefreshed(1); return; }
					try
					{
						factory = DocumentBuilderFactory.newInstance();
						try
						{
							// Refuse DTDs so that no external entity gets resolved
							factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						}
						catch (ParserConfigurationException ignored) { }
						builder = factory.newDocumentBuilder(); 
						xmlDoc = builder.parse(dataSource);
						root = xmlDoc.getDocumentElement();
						// Any other root element produces an empty list, which empties the pages
						// and reports state 3.
						if (root != null && root.getNodeName().equals(playlistTag))
						{
							if (root.hasAttribute(userAgentTag))
							{
								useragent = root.getAttribute(userAgentTag);
							}
							else
								useragent = null;
							// getElementsByTagName finds station elements at any depth below the
							// root, in document order.
							nodeList = root.getElementsByTagName(stationTag);
							userAgent = unescapeXml(useragent);
							for (int i=0; nodeList != null && i<nodeList.getLength(); i++)
							{
								elem = (Element) nodeList.item(i);
								if (elem == null) continue;
								name = unescapeXml(elem.getTextContent());
								url = unescapeXml(elem.getAttribute(urlTag));
								useragent = unescapeXml(elem.getAttribute(userAgentTag));
								// A station is kept only with a name and with a URL that
								// Patterns.WEB_URL accepts; any other station is skipped silently.
								if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches())
									playlist.add(new Credentials(name, url, useragent));
							}
						}
						rebuildPages(playlist);
						// Counted from the parsed list, before rebuildPages removes repeated URLs.
						stationCount = playlist.size();
						notifyRefreshed(stationCount > 0 ? 0 : 3);
					}
					catch (Exception e) { notifyRefreshed(2); }
				}
			}
		);
		
		loadingThread.setDaemon(true);
		loading = true;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			loadingThread.start();
		else
			notifyRefreshed(1);
	}
	
	public final String getStatusMessage()
	{
		String message = "";

		// States -1 and 0 give an empty message, just like any value not listed.
		switch (loadState)
		{
			case 0:
				break;
			case 1:
				message = this.context.getString(R.string.msg_favoritelist_loading_list_not_found);
				break;
			case 2:
				message = this.context.getString(R.string.msg_favoritelist_loading_parser_error);
				break;
			case 3:
				message = this.context.getString(R.string.msg_favoritelist_loading_list_empty);
				break;
		}
		return message;
	}
	
	/**
	 * Fails when a session is already open, so a second call cannot overwrite the snapshot.
	 */
	public final boolean beginEditing()
	{
		if (editing) return false;
		editing = true;
		this.savedStations.clear();
		savedStations.addAll(collectStations());
		return true;
	}
	
	/**
	 * Writes the current pages synchronously on the calling thread, and the worker threads call it
	 * from their own threads. Returns true only if the write and all three permission changes
	 * succeed.
	 */
	final boolean saveFavorites()
	{
		File dataSource;
		XmlDocument xmlDoc;
		XmlSerializer writer;
		XmlElement root, elem;
		String name, url, useragent;
		Credentials credentials;

		// Without mounted storage nothing is written and the result is false.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
		dataSource = AppUtils.getExternalFile(fileName);
		xmlDoc = new XmlDocument();
		root = new XmlElement(playlistTag);
		// The playlist-wide user agent is written as a root attribute only when it is not blank
		// after trimming.
		useragent = AppUtils.trimToNull(userAgent);
		calendar.setTimeInMillis(System.currentTimeMillis());
		xmlDoc.enableIndent();
		xmlDoc.addComment(new XmlComment(this.context.getString(R.string.favorites_file_commentary, AppUtils.getVersionName(this.context, CustomApplication.PACKAGE_NAME),
			new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(calendar.getTime()))));
		root.setIndent(true);
		if (!TextUtils.isEmpty(useragent)) root.addAttribute(new XmlAttribute(userAgentTag, useragent));
		for (int i=0; i<this.pages.size(); i++)
		{
			Playlist page = this.pages.get(i);
			if (page == null) continue;
			if (page.isEmpty()) continue;
			for (int j=0; j<page.stations.size(); j++)
			{
				credentials = page.getStation(j);
				if (credentials == null || credentials.isIncomplete()) continue;
				// The URL is written trimmed, while the trimmed name is only used to skip blank
				// names.
				url = AppUtils.trimToNull(credentials.url);
				name = AppUtils.trimToNull(credentials.name);
				if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) continue;
				elem = new XmlElement(stationTag);
				elem.addAttribute(new XmlAttribute(urlTag, url));
				useragent = AppUtils.trimToNull(credentials.userAgent);
				if (!TextUtils.isEmpty(useragent)) elem.addAttribute(new XmlAttribute(userAgentTag, useragent));
				// The name is written as stored, untrimmed.
				elem.text = credentials.name;
				root.addChild(elem);
			}
		}
		xmlDoc.addRootElement(root);
		writer = new XmlSerializer(xmlDoc);
		return (writer.writeToFile(dataSource) && dataSource.setExecutable(true) && dataSource.setReadable(true) && dataSource.setWritable(true));
	}

	/**
	 * Exports all stations as an M3U file with a timestamped name in a StreamRadio folder under
	 * the path AppUtils.getExternalFile gives for Backups, and reports the result through onSaved.
	 */
	public final void exportFavorites()
	{
		Thread savingThread;

		savingThread = new Thread(
			new Runnable()
			{
				@Override
				public final void run()
				{
					File outputFileDir, outputFile;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					M3uPlaylist m3uList;
					ArrayList<Credentials> newStations;
					int entryCount;
					Credentials station;

					outputFileDir = new File(AppUtils.getExternalFile("Backups"), "StreamRadio");
					if (!outputFileDir.exists() || !outputFileDir.isDirectory()) outputFileDir.mkdirs();
					calendar.setTimeInMillis(System.currentTimeMillis());
					outputFile = new File(outputFileDir, context.getString(R.string.import_export_favorites_file_name, sdf.format(calendar.getTime())));
					// An older file with the same second-stamped name is deleted first, and if
					// that fails the export reports false.
					if (outputFile.exists() && outputFile.isFile() && !outputFile.delete()) { notifySaved(false); return; }
					m3uList = new M3uPlaylist();
					// Uses the same flattened order as collectStations, so the file lists stations
					// as they are displayed.
					newStations = collectStations();
					entryCount = newStations.size();
					sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
					m3uList.setHeader(
						context.getString(R.string.list_item_str_hotkey,
							context.getString(R.string.msg_extreme_position, context.getString(R.string.app_name), context.getString(R.string.msg_favoritelist_title)),
							sdf.format(calendar.getTime()))
					);
					for (int i=0; i<entryCount; i++)
					{
						station = newStations.get(i);
						if (station == null) continue;
						if (station.isIncomplete()) continue;
						m3uList.addEntry(new M3uEntry(station.name.replaceAll(",", ""), station.url));
					}
					// Reports true only if the write and all three permission setters succeed.
					notifySaved(!m3uList.writeTo(outputFile) || !outputFile.setExecutable(true) || !outputFile.setReadable(true) || !outputFile.setWritable(true) ? false : true);
				}
			}
		);
		
		savingThread.setDaemon(true);
		loading = true;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			savingThread.start();
		else
			notifySaved(false);
	}
	
	/**
	 * Empties the list on a worker thread, saves the empty file and reports 6, or 0 if the save
	 * fails. Without mounted storage nothing is cleared and 0 is reported.
	 */
	public final void clearStations()
	{
		Thread updatingThread;

		updatingThread = new Thread(
			new Runnable()
			{
				@Override
				public final void run()
				{
					urls.clear();
					pages.clear();
					stationCount = 0;
					// This is the same reset selection that loadPlaylist and importStations set
					// when clearList is true.
					selection.setDigits(-1, -1);
					dispatchResult(saveFavorites() ? 6 : 0, null);
				}
			}
		);
		updatingThread.setDaemon(true);
		loading = true;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			updatingThread.start();
		else
			dispatchResult(0, null);
	}
}
