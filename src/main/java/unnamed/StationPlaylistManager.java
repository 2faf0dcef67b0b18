/*
 * Keeps the station playlist in sync with a server and exposes it as pages of at most ten
 * stations, each addressed by a tens/units pair. The app calls fetchPlaylist, which asks for a
 * checksum. When the local file differs, a second fetcher downloads the full list, checks it
 * against that checksum and a month key, and replaces the local XML file. A background thread then
 * parses the file and posts the new pages, search entries, user agent and station count to the
 * handler, where PlaylistCompletion clamps the position and records the status. Search, lookups
 * and M3U export all read the same shared pages list.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;

public final class StationPlaylistManager
{
	/**
	 * onPlaylistUpdated is called after every parse. onPlaylistLoaded is called through
	 * notifyFinished when an export ends, with true only on success.
	 */
	public interface PlaylistListener
	{
		public void onPlaylistUpdated();

		public void onPlaylistLoaded(boolean fileChanged);
	}

	/**
	 * Orders hits by descending score, then by ascending tens, then by ascending units. After
	 * sorting, the first element is the best match on the earliest page; for equal scores, (1,4)
	 * comes before (3,1).
	 */
	final class HitComparator implements Comparator
	{
		public final int compare(Object obj0, Object obj1)
		{
			SearchHit h0 = (SearchHit) obj0;
			SearchHit h1 = (SearchHit) obj1;

			if(h0.score < h1.score) return 1;

			if(h0.score > h1.score) return -1;

			if(h0.score == h1.score)
			{
				if(h0.getPosition().tens > h1.getPosition().tens) return 1;

				if(h0.getPosition().tens < h1.getPosition().tens) return -1;

				if(h0.getPosition().tens == h1.getPosition().tens)
				{
					if(h0.getPosition().units > h1.getPosition().units) return 1;

					if(h0.getPosition().units < h1.getPosition().units) return -1;
				}
			}

			return 0;
		}
	}

	/**
	 * The text holds the piped word string from buildSearchQuery, and score is overwritten on each
	 * findPage call.
	 */
	public static final class SearchHit
	{
		private DigitPair position = null;
		String text = null;
		int score = 0;

		public SearchHit(DigitPair p, String str)
		{
			// The hit keeps its own copy of the pair instead of sharing the caller's object.
			position = new DigitPair();
			position.copyFrom(p);

			text = str;
			score = 0;
		}

		public final DigitPair getPosition()
		{
			if(position == null) position = new DigitPair();

			return position;
		}
	}

	/**
	 * Works in one of two modes. In checksum mode (fullPlaylist false) it compares the server's
	 * checksum with the local file. In full mode it downloads, verifies and installs the playlist.
	 * withSignature picks the host and the response layout.
	 */
	final class PlaylistFetcher extends AsyncTask
	{
		/**
		 * Set in onPreExecute; it stays null when the URL is empty or the bundled playlist could
		 * not be copied, and fetchFromServer then reports no server.
		 */
		private HttpUrl.Builder endpoint = null;
		private String url = null;

		private boolean fullPlaylist = false;
		private boolean verifyServer = true;
		private boolean withSignature = false;

		private final String tempFileName = "playlist.tmp";

		private final String checksumKey = "checksum";
		private final String playlistKey = "playlist";

		private final String adminUser = "admin";
		private final String playerUser = "player";

		private final String appName = "Internet-radio";
		private final String adminAppName = "Internet-radio (admin version)";

		/**
		 * Sentinel bodies returned by fetchFromServer; onPostExecute maps them to status codes 1
		 * and 2.
		 */
		private final String noServerMessage = "No_connection_to_server";
		private final String noInternetMessage = "No_connection_to_internet";

		public PlaylistFetcher(boolean fullPlaylist, boolean verifyServer, boolean withSignature)
		{
			this.fullPlaylist = fullPlaylist;
			this.verifyServer = verifyServer;
			this.withSignature = withSignature;
			this.url = (withSignature ? CustomApplication.SECONDARY_HOST : CustomApplication.PRIMARY_HOST) + "/playlist.php";
		}

		/**
		 * Runs on the worker thread and returns a sentinel, the response body, or null on an HTTP
		 * error or exception. onPostExecute treats null as server error 3.
		 */
		private String fetchFromServer()
		{
			// check internet connection
			if(!isNetworkAvailable()) return noInternetMessage;

			// check domain url
			if(endpoint == null || (verifyServer && !isHostReachable(endpoint.build().host()))) return noServerMessage;

			// build http client
			OkHttpClient.Builder bu = new OkHttpClient.Builder();
			// No redirects or retries, and the timeouts of 3 seconds to connect and 5 seconds to
			// read or write keep a failed request short.
			bu.followRedirects(false);
			bu.retryOnConnectionFailure(false);

			OkHttpClient client = bu.connectTimeout(3L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).writeTimeout(5L, TimeUnit.SECONDS).build();

			// build http request
			FormBody.Builder fb = new FormBody.Builder();

			// add app signature hash
			String pn = MainBroadcastReceiver.PACKAGE_NAME;
			// Only the first signature hash is sent, and the field is left out when none is
			// available.
			String[] arr = AppUtils.getSignatureHashes(context, pn);
			String sh = arr != null && arr.length > 0 ? arr[0] : null;
			if(sh != null) fb.add("fingerprint", sh);

			// The query names the payload wanted; the user field becomes the admin user whenever
			// isElevated is true.
			fb.add("query", fullPlaylist ? playlistKey : checksumKey);
			fb.add("user", isElevated() ? adminUser : playerUser);
			fb.add("app-version", String.valueOf(AppUtils.getVersionCode(context, CustomApplication.PACKAGE_NAME)));
			fb.add("os-version", String.valueOf(Build.VERSION.SDK_INT));

			String os_manufacturer = Build.MANUFACTURER;
			String os_model = Build.MODEL;
			String os_device = Build.DEVICE;
			String os_brand = Build.BRAND;

			// The edition is one of two fixed labels, chosen by the launcher checks.
			String edition = LauncherDetector.isElaryLauncher(context) || LauncherDetector.isQingguoLauncher(context) || LauncherDetector.isSlepsungLauncher(context) ? "Slepsung" : "Original";


			// Device fields are sent Base64 encoded using the platform's default charset, and each
			// is left out when empty.
			if(!TextUtils.isEmpty(os_manufacturer)) fb.add("manufacturer", new String(Base64.encodeBase64(os_manufacturer.getBytes())));

			if(!TextUtils.isEmpty(os_model)) fb.add("model", new String(Base64.encodeBase64(os_model.getBytes())));

			if(!TextUtils.isEmpty(os_device)) fb.add("device", new String(Base64.encodeBase64(os_device.getBytes())));

			if(!TextUtils.isEmpty(os_brand)) fb.add("brand", new String(Base64.encodeBase64(os_brand.getBytes())));

			if(!TextUtils.isEmpty(edition)) fb.add("edition", new String(Base64.encodeBase64(edition.getBytes())));

			// execute http request
			try
			{
				Call call = client.newCall(new Request.Builder().url(endpoint.build()).header("User-Agent", isElevated() ? adminAppName : appName).method("POST", fb.build()).build());
				Response resp = call.execute();
				// A non-2xx status closes the response and yields null.
				if(!resp.isSuccessful()) { resp.close(); return null; }

				return resp.body().string();
			}
			catch(Exception e)
			{
				return null;
			}
		}

		/**
		 * Splits the package name on dots. Only when there are exactly three parts are they woven
		 * as literal text between the English month name and the year of now plus addMonths; the
		 * result is then hashed with SHA-256. With any other part count, the bare package name is
		 * hashed. An offset of -1 gives the previous month's key.
		 */
		private String computeDateKey(int addMonths)
		{
			String str = CustomApplication.PACKAGE_NAME;
			String[] arr = str.split("\\.", -1);
			if(arr != null && arr.length == 3)
			{
				calendar.setTimeInMillis(System.currentTimeMillis());
				if(addMonths != 0) calendar.add(Calendar.MONTH, addMonths);
				str = new SimpleDateFormat("'" + arr[0] + "'MMMM'" + arr[1] + "'yyyy'" + arr[2] + "'", Locale.ENGLISH).format(calendar.getTime());
			}
			str = AppUtils.sha256String(str.getBytes());

			return str;
		}

		protected final Object doInBackground(Object params[])
		{
			return fetchFromServer();
		}

		/**
		 * Runs on the main thread. Status 0 means success, 1 no internet, 2 no server and 3 server
		 * error. A checksum mismatch starts the full download and returns at once; every other
		 * path parses whatever local file exists.
		 */
		protected final void onPostExecute(Object result)
		{
			int code = 0;
			String str = (String) result;
			File file = new File(context.getFilesDir(), "playlist.xml");
			boolean fileChanged = false;

			if(noInternetMessage.equals(str))
				code = 1;
			else if(noServerMessage.equals(str)) code = 2;

			if(code == 0 && !TextUtils.isEmpty(str))
			{
				boolean buildSignature = LauncherDetector.isSlepsungLauncher(context);

				if(!fullPlaylist)
				{
					// compare local and remote checksum
					byte arr[] = AppUtils.readFileBytes(file);
					// The response is compared with the SHA-256 hex of the local file, so any
					// local edit also forces a download.
					String checksum = AppUtils.sha256String(arr);
					int n = str.length();

					// validate local checksum
					if(!TextUtils.isEmpty(checksum))
					{
						// With the launcher check true and withSignature set, a 128-character body
						// is the 64-character checksum followed by the 64-character date key.
						// Otherwise a 64-character body is the checksum alone. A body of any other
						// length, or a matching checksum, falls through and the current file is
						// parsed with code 0.
						if((buildSignature && withSignature && n == 64 + 64 && !str.substring(0, n - 64).equalsIgnoreCase(checksum)) || (!buildSignature || !withSignature) && n == 64 && !str.equalsIgnoreCase(checksum))
						{
							// The checksum and date key are kept on the manager so the full-mode
							// fetcher started next can check the download against them.
							playlistChecksum = buildSignature && withSignature ? str.substring(0, n - 64) : new String(str);
							playlistDate = buildSignature && withSignature ? str.substring(n - 64) : computeDateKey(0);
							// Server reachability was just proven, so the full fetch skips the
							// socket check.
							new PlaylistFetcher(true, false, withSignature).execute(new Void[0]);

							return;
						}
					}
				}
				else
				{
					// Full mode needs the 64-character checksum from a preceding checksum
					// response; without it, the download is rejected.
					if(TextUtils.isEmpty(playlistChecksum) || playlistChecksum.length() != 64)
						code = 3;
					else
					{
						// write temporary file
						File temp_file = new File(context.getFilesDir(), tempFileName);
						// The body is written to a temporary file first, so a rejected download
						// never touches the live playlist.
						byte arr[] = str.getBytes();
						AppUtils.writeBytes(temp_file, arr);
						String checksum;

						// validate date key and temporary file checksum
						if(!TextUtils.isEmpty(playlistDate) && (playlistDate.equalsIgnoreCase(computeDateKey(0)) || playlistDate.equalsIgnoreCase(computeDateKey(-1))) && !playlistChecksum.equalsIgnoreCase(str) && !TextUtils.isEmpty(checksum = AppUtils.sha256String(arr)) && playlistChecksum.equalsIgnoreCase(checksum))
						{
							// replace old file with temporary one on success
							fileChanged = file.delete() ? temp_file.renameTo(file) : false;
						}
						else
							code = 3;

						// delete temporary file
						if(temp_file.exists()) temp_file.delete();

						// dispose variables
						playlistChecksum = null;
					}
				}
			}
			else
				code = TextUtils.isEmpty(str) ? 3 : code;

			// On any server error, the bundled playlist overwrites the local file before parsing,
			// so the app falls back to the shipped station list.
			if(code == 3)
			{
				// copy asset file to internal files dir
				byte arr[] = AppUtils.readAssetBytes(context, "playlist.xml");
				if(arr != null) AppUtils.writeBytes(file, arr);
			}

			// Final copies are needed so the parsing thread below can capture them.
			final StationPlaylistManager manager = StationPlaylistManager.this;
			final boolean fileHasChanged = fileChanged;
			final int fetchCode = code;
			Thread t = new Thread(new Runnable()
			{
				// Filled on this thread alone and handed to the manager on the handler's thread,
				// where the lists are read, so no reader sees them half built.
				ArrayList<Playlist> pages;
				ArrayList<SearchHit> searchHits;
				String userAgent;
				int stationCount;

				// The handler post swaps all four values into the manager together, then runs
				// PlaylistCompletion inline so its clamping sees the new pages.
				final void publish(final int code)
				{
					handler.post(new Runnable()
					{
						public final void run()
						{
							manager.pages = pages;
							manager.searchHits = searchHits;
							manager.userAgent = userAgent;
							manager.stationCount = stationCount;
							new PlaylistCompletion(manager, code).run();
						}
					});
				}

				public final void run()
				{
					File file = new File(context.getFilesDir(), "playlist.xml");
					StringBuilder sb = new StringBuilder();

					// Fresh lists on every parse keep the manager's current lists untouched until
					// publish replaces them.
					pages = new ArrayList();
					searchHits = new ArrayList();
					userAgent = null;
					stationCount = 0;

					/*
					 * read playlist xml
					 */
					if(developMode && fileHasChanged)
					{
						// In develop mode, after a file replacement, rejected URLs are gathered
						// under a timestamp header and appended to a log on external storage.
						calendar.setTimeInMillis(System.currentTimeMillis());
						sb.append("-----[").append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(calendar.getTime())).append("]-----\n");
					}

					// A missing file reports 4, unless the fetch already has a nonzero code.
					if(file.exists() && file.isFile())
					{
						try
						{
							DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							Document doc = builder.parse(file);
							Element rootElem = doc.getDocumentElement();

							// When the root is not the playlist tag, no pages are read,
							// stationCount stays 0 and the parse reports 6.
							if(rootElem != null && rootElem.getNodeName().equals(playlistTag))
							{
								String playlistAgent = rootElem.getAttribute(userAgentAttribute);
								NodeList pageNodes = rootElem.getElementsByTagName(pageTag);

								userAgent = AppUtils.trimToNull(new String(Base64.decodeBase64(playlistAgent.getBytes()), "UTF-8"));

								// i is the page's index in the XML, not in pages, because unnamed
								// and empty pages are skipped; j numbers the rejected URLs across
								// the whole file for the log.
								for(int i = 0, j = 0; i < pageNodes.getLength(); i++)
								{
									Element pageElem = (Element) pageNodes.item(i);
									if(pageElem == null) continue;

									String pageName = pageElem.getAttribute(nameAttribute);
									if(TextUtils.isEmpty(pageName)) continue;

									// Names, URLs and agents in the XML are Base64 encoded in
									// UTF-8.
									pageName = new String(Base64.decodeBase64(pageName.getBytes()), "UTF-8");
									Playlist page = new Playlist(AppUtils.trimToNull(pageName));
									NodeList stationNodes = pageElem.getElementsByTagName(stationTag);

									for(int k = 0; k < stationNodes.getLength(); k++)
									{
										Element stationElem = (Element) stationNodes.item(k);
										if(stationElem == null) continue;

										String stationName = stationElem.getAttribute(nameAttribute);
										String stationUrl = stationElem.getAttribute(urlAttribute);
										String stationAgent = stationElem.getAttribute(userAgentAttribute);
										if(TextUtils.isEmpty(stationName) || TextUtils.isEmpty(stationUrl)) continue;

										stationName = AppUtils.trimToNull(new String(Base64.decodeBase64(stationName.getBytes()), "UTF-8"));
										stationUrl = AppUtils.trimToNull(new String(Base64.decodeBase64(stationUrl.getBytes()), "UTF-8"));
										stationAgent = !TextUtils.isEmpty(stationAgent) ? AppUtils.trimToNull(new String(Base64.decodeBase64(stationAgent.getBytes()), "UTF-8")) : null;
										// The limit of ten is checked after decoding and enforces
										// the tens/units addressing scheme; any extra stations on
										// a page are dropped.
										if(page.stations.size() >= 10 || TextUtils.isEmpty(stationName) || TextUtils.isEmpty(stationUrl)) continue;

										if(!Patterns.WEB_URL.matcher(stationUrl).matches())
										{
											if(developMode && fileHasChanged) sb.append("[").append(++j).append(". P#").append(i + 1).append(", S#").append(k + 1).append("] ").append(stationUrl).append("\n");
											continue;
										}

										// pages.size() is the index this page will get, since only
										// non-empty pages are added. For example, the fifth
										// station kept on the third kept page is recorded as
										// (2,4).
										if(page.addStation(stationName, stationUrl, stationAgent)) searchHits.add(new SearchHit(new DigitPair(pages.size(), page.stations.size() - 1), buildSearchQuery(manager, stationName.trim())));
									}

									// Because empty pages are left out, page indexes stay
									// contiguous.
									if(!page.isEmpty()) pages.add(page);

									stationCount += page.stations.size();
								}
							}

							if(developMode && fileHasChanged) AppUtils.appendText(AppUtils.getExternalFile("streamradio.log"), sb.append("----------\n").toString());

							// Any nonzero fetch code wins even when stations were read, so an
							// offline start still shows the cached list along with the no-internet
							// message.
							if(stationCount > 0) publish(fetchCode);
							else
								publish(fetchCode != 0 ? fetchCode : 6);
						}
						catch(Exception e)
						{
							publish(fetchCode != 0 ? fetchCode : 5);
						}
					}
					else
					{
						publish(fetchCode != 0 ? fetchCode : 4);
					}
				}
			});
			// Daemon, so the parse does not keep the process alive.
			t.setDaemon(true);

			loading = true;
			t.start();
		}

		protected final void onPreExecute()
		{
			super.onPreExecute();

			// onPreExecute runs on the main thread before doInBackground, so endpoint and the
			// seeded file are ready when the fetch starts.
			endpoint = !TextUtils.isEmpty(url) ? HttpUrl.parse(url).newBuilder() : null;
			File file = new File(context.getFilesDir(), "playlist.xml");
			loading = true;

			// On first use, the bundled playlist is copied in so there is always a file to
			// checksum and to parse.
			if(!file.exists() || !file.isFile())
			{
				byte arr[] = AppUtils.readAssetBytes(context, "playlist.xml");
				if(arr == null || !AppUtils.writeBytes(file, arr)) endpoint = null;
			}
		}
	}

	Context context = null;
	/**
	 * Shared and reset to the current time before each use.
	 */
	Calendar calendar = Calendar.getInstance();
	public ArrayList<Playlist> pages = new ArrayList();
	ArrayList<SearchHit> searchHits = new ArrayList();
	/**
	 * Created with the constructing thread's Looper, so posted results run on that thread.
	 */
	Handler handler = new Handler();
	public PlaylistListener listener = null;
	/**
	 * The selected station, as page index (tens) and station index within the page (units).
	 */
	public DigitPair position = new DigitPair();
	public String userAgent = null;
	/**
	 * These carry the checksum and date key from the checksum response to the full-mode fetcher;
	 * the checksum is cleared once the download has been handled.
	 */
	String playlistChecksum = null;
	String playlistDate = null;
	public int stationCount = 0;
	// 1: no internet, 2: no server, 3: server error, 4: list not found, 5: parser error, 6: list empty
	int status = -1;
	/**
	 * Set only by readFlags, from flag files on external storage.
	 */
	private boolean adminMode = false;
	public boolean developMode = false;
	public boolean loading = false;

	private final String adminFlagFile = "streamradio.admin";
	private final String developFlagFile = "streamradio.develop";

	private final String playlistFileName = "playlist.xml";
	private final String playlistTag = "playlist";
	private final String pageTag = "page";
	private final String stationTag = "station";
	private final String nameAttribute = "name";
	private final String urlAttribute = "url";
	private final String userAgentAttribute = "user-agent";

	public StationPlaylistManager(Context context)
	{
		this.context = context;
		loading = false;
		status = -1;
		stationCount = 0;
		userAgent = null;
		readFlags();
	}

	/**
	 * Replaces every character that is not a letter or digit with a space, lowercases the result
	 * and splits it into words. Each word is wrapped in pipes, and a word equal to the
	 * replace-from resource is swapped for the replace-to one. For example, "Jazz-Cafe 24" becomes
	 * "|jazz||cafe||24|" when neither word matches. It returns null when no words remain.
	 */
	static String buildSearchQuery(StationPlaylistManager manager, String text)
	{
		String replaceFrom = manager.context.getString(R.string.search_fm_replace_from);
		String replaceTo = manager.context.getString(R.string.search_fm_replace_to);

		if(text != null && !text.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			String arr[] = text.replaceAll("[^\\p{L}\\p{N}]", " ").toLowerCase(Locale.getDefault()).split("\\s+");

			for(int i = 0; i < arr.length; i++)
				if(arr[i] != null)
				{
					String str = arr[i].trim();
					if(!str.isEmpty()) sb.append("|").append(str.equals(replaceFrom) ? replaceTo : str).append("|");
				}

			if(sb.length() > 0) return sb.toString();
		}

		return null;
	}

	/**
	 * Counts a TCP connect to port 80 within 1.5 seconds as reachable. An empty host falls back to
	 * a fixed public host, and try-with-resources closes the socket.
	 */
	static boolean isHostReachable(String host)
	{
		host = !TextUtils.isEmpty(host) ? host : "google.com";

		try(Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, 80), 1500);

			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Uses the same normalisation as buildSearchQuery but without pipes or replacement, and
	 * returns an empty array for null or empty text.
	 */
	private static String[] splitSearchTerms(String text)
	{
		if(text == null || text.isEmpty()) return new String[0];

		ArrayList list = new ArrayList();
		text = text.replaceAll("[^\\p{L}\\p{N}]", " ").toLowerCase(Locale.getDefault());
		String arr[] = text.split("\\s+");

		for(int i = 0; i < arr.length; i++)
			if(arr[i] != null)
			{
				String str = arr[i].trim();
				if(!str.isEmpty()) list.add(str);
			}

		return (String[]) list.toArray(new String[list.size()]);
	}

	public final Playlist getPage(int index)
	{
		return index >= 0 && index < pages.size() ? pages.get(index) : null;
	}

	/**
	 * Each hit scores the number of terms found as substrings of its text; a repeated term counts
	 * once per repeat. For example, "rock fm" against "|rock||radio|" scores 1. The manager's
	 * searchHits list is sorted in place, and the top hit is returned only if its score is
	 * positive.
	 */
	public final SearchHit findPage(String text)
	{
		String[] terms = splitSearchTerms(text);
		if(terms.length == 0) return null;

		if(searchHits.isEmpty()) return null;

		for(int i = 0; i < searchHits.size(); i++)
		{
			String str = searchHits.get(i).text;
			int n = 0;

			for(int j = 0; j < terms.length; j++)
				if(!TextUtils.isEmpty(terms[j]) && str != null && str.contains(terms[j])) n++;

			searchHits.get(i).score = n;
		}

		Collections.sort(searchHits, new HitComparator());
		SearchHit hit = searchHits.get(0);

		return hit.score > 0 ? hit : null;
	}

	/**
	 * Both flags are cleared first, so deleting a flag file takes effect on the next call. Without
	 * mounted external storage, both stay false.
	 */
	public final void readFlags()
	{
		adminMode = false;
		developMode = false;

		if("mounted".equals(Environment.getExternalStorageState()))
		{
			File flag = AppUtils.getExternalFile(adminFlagFile);
			if(flag.exists() && flag.isFile()) adminMode = true;

			flag = AppUtils.getExternalFile(developFlagFile);
			if(flag.exists() && flag.isFile()) developMode = true;
		}
	}

	public final void setPosition(int tens, int units)
	{
		position.setDigits(tens, units);
	}

	public final void setPosition(DigitPair position)
	{
		this.position.copyFrom(position);
	}

	public final void fetchPlaylist(boolean withSignature)
	{
		new PlaylistFetcher(false, true, withSignature).execute(new Void[0]);
	}

	/**
	 * Returns null for a null or unset pair, a page index out of range, or a station index past
	 * the page's end.
	 */
	public final Credentials getStation(DigitPair position)
	{
		if(position == null || position.isUnset()) return null;

		Playlist page = getPage(position.tens);

		return page != null && position.units < page.stations.size() ? page.getStation(position.units) : null;
	}

	public final boolean isElevated()
	{
		boolean elevated = false;

		if(developMode) return true;

		if(adminMode) elevated = true;

		return elevated;
	}

	/**
	 * The id is page index times ten plus station index, matching the digit addressing: page 2,
	 * station 3 gives 23. Incomplete stations are skipped.
	 */
	public final StationSimple[] getAllStations(boolean sort)
	{
		ArrayList list = new ArrayList();

		for(int i = 0; i < pages.size(); i++)
		{
			Playlist page = pages.get(i);
			if(page == null || page.isEmpty()) continue;

			for(int j = 0; j < page.stations.size(); j++)
			{
				Credentials station = page.getStation(j);
				if(station == null || station.isIncomplete()) continue;

				StationSimple item = new StationSimple();
				item.id = i * 10 + j;
				item.name = station.name;
				item.url = station.url;
				item.userAgent = station.userAgent;
				item.page = page.name;

				if(!item.isIncomplete()) list.add(item);
			}
		}

		if(sort) Collections.sort(list, new StationSimple.StationComparator());

		return (StationSimple[]) list.toArray(new StationSimple[list.size()]);
	}

	/**
	 * Writes a one-entry M3U file with a timestamped name into the internal files directory, with
	 * commas removed from the station name. It returns null if an old file of that name cannot be
	 * deleted, if writing fails, or if any permission call fails.
	 */
	public final File exportStation(DigitPair position)
	{
		Credentials station = getStation(position);
		if(station == null || station.isIncomplete()) return null;

		// create target file
		calendar.setTimeInMillis(System.currentTimeMillis());
		File file = new File(context.getFilesDir(), context.getString(R.string.import_export_share_file_name, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(calendar.getTime())));
		if(file.exists() && file.isFile() && !file.delete()) return null;

		// add single station entry
		M3uPlaylist m3u = new M3uPlaylist();
		m3u.setHeader(context.getString(R.string.list_item_str_hotkey, context.getString(R.string.app_name), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(calendar.getTime())));
		m3u.addEntry(new M3uEntry(station.name.replaceAll(",", ""), station.url));

		if(!m3u.writeTo(file) || !file.setExecutable(true) || !file.setReadable(true) || !file.setWritable(true)) return null;

		return file;
	}

	public final DigitPair getPosition()
	{
		if(position == null) position = new DigitPair();

		return position;
	}

	/**
	 * Posting to the handler runs the callback on the handler thread even when called from a
	 * worker; loading is cleared before the listener is told.
	 */
	final void notifyFinished(final boolean fileChanged)
	{
		handler.post(new Runnable()
		{
			public final void run()
			{
				StationPlaylistManager.this.loading = false;
				if(listener != null) listener.onPlaylistLoaded(fileChanged);
			}
		});
	}

	public final Credentials getCurrentStation()
	{
		return getStation(position);
	}

	/**
	 * Maps statuses 1 to 6 to their message resources; -1, 0 and any other value give an empty
	 * string.
	 */
	public final String getErrorMessage()
	{
		int id;
		switch(status)
		{
			case 1:
				id = R.string.msg_playlist_loading_no_internet_connection;
				break;
			case 2:
				id = R.string.msg_playlist_loading_no_server_connection;
				break;
			case 3:
				id = R.string.msg_playlist_loading_server_error;
				break;
			case 4:
				id = R.string.msg_playlist_loading_list_not_found;
				break;
			case 5:
				id = R.string.msg_playlist_loading_parser_error;
				break;
			case 6:
				id = R.string.msg_playlist_loading_list_empty;
				break;
			default:
				return "";
		}

		return context.getString(id);
	}

	/**
	 * Reports true only when a Wi-Fi or mobile network reports itself connected; other network
	 * types do not count. On Lollipop and later it walks getAllNetworks, and on older versions
	 * getAllNetworkInfo.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi_connected = false;
		boolean mobile_connected = false;

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			Network[] allNetworks = cm.getAllNetworks();

			for(int i = 0; i < allNetworks.length; i++)
			{
				Network net = allNetworks[i];
				if(net == null) continue;

				NetworkInfo netInfo = cm.getNetworkInfo(net);
				if(netInfo == null) continue;

				if("WIFI".equalsIgnoreCase(netInfo.getTypeName()) && netInfo.isConnected())
				{
					wifi_connected = true;
				}

				if("MOBILE".equalsIgnoreCase(netInfo.getTypeName()) && netInfo.isConnected())
				{
					mobile_connected = true;
				}
			}
		}
		else
		{
			NetworkInfo netInfo[] = cm.getAllNetworkInfo();

			for(int i = 0; i < netInfo.length; i++)
			{
				if(netInfo[i] == null) continue;

				if("WIFI".equalsIgnoreCase(netInfo[i].getTypeName()) && netInfo[i].isConnected())
				{
					wifi_connected = true;
				}

				if("MOBILE".equalsIgnoreCase(netInfo[i].getTypeName()) && netInfo[i].isConnected())
				{
					mobile_connected = true;
				}
			}
		}

		return wifi_connected || mobile_connected;
	}

	/**
	 * Writes every complete station, in page order, to a timestamped M3U file under
	 * Backups/StreamRadio on external storage, using a daemon thread. Each entry's group-title
	 * attribute is its page name with double quotes removed. loading stays true until
	 * notifyFinished reports the outcome. Without mounted storage, failure is reported at once.
	 */
	public final void exportPlaylist()
	{
		Thread runner = new Thread(new Runnable()
		{
			public final void run()
			{
				// create target directory
				File dir = AppUtils.getExternalFile("Backups");
				dir = new File(dir, "StreamRadio");
				// The target directory is created on first export.
				if(!dir.exists() || !dir.isDirectory()) dir.mkdirs();

				// create target file
				calendar.setTimeInMillis(System.currentTimeMillis());
				File file = new File(dir, context.getString(R.string.import_export_playlist_file_name, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(calendar.getTime())));
				if(file.exists() && file.isFile() && !file.delete())
				{
					notifyFinished(false);

					return;
				}

				// add entries
				M3uPlaylist m3u = new M3uPlaylist();
				StationSimple[] stations = getAllStations(false);
				int i = 0;
				int n = stations.length;
				m3u.setHeader(context.getString(R.string.list_item_str_hotkey, context.getString(R.string.msg_extreme_position, context.getString(R.string.app_name), context.getString(R.string.msg_playlist_title)), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(calendar.getTime())));

				while(i < n)
				{
					StationSimple station = stations[i++];
					if(station == null || station.isIncomplete()) continue;

					M3uEntry entry = new M3uEntry(station.name.replaceAll(",", ""), station.url);
					String page = station.page.replaceAll("\"", "");
					if(page != null) entry.attributes.put("group-title", page);
					m3u.addEntry(entry);
				}

				if(!m3u.writeTo(file) || !file.setExecutable(true) || !file.setReadable(true) || !file.setWritable(true))
				{
					notifyFinished(false);

					return;
				}

				notifyFinished(true);
			}
		});
		runner.setDaemon(true);

		loading = true;

		if("mounted".equals(Environment.getExternalStorageState()))
			runner.start();
		else
			notifyFinished(false);
	}
}
