/*
 * Stand-in for the project's station-list and error-report server, for runs and tests on this
 * machine only (it never reaches an outside address). It serves, on 127.0.0.1:
 *   POST .../playlist.php      query=checksum: SHA-256 hex of the list (+ date key in the signed mode)
 *                              query=playlist: the station list XML, built from the data file
 *   POST .../stationerror.php  decodes and keeps the error report, answers 200 "OK"
 *   GET  /stream/<anything>    an endless audio/mpeg stream of silent MP3 frames at its bit rate, with
 *                              ICY metadata (StreamTitle) when asked for; /stream/broken: 404
 * Start by itself: java stationserver.StationServer [port (80)] [data file] [report log file]
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer
{
	/** One received error report, with its Base64 fields decoded. */
	public record Report(String host, String fingerprint, String user, String stationName, String stationUrl, String stationError, String userAgent)
	{
	}

	public static final String DEFAULT_DATA_FILE = "stubs/stationserver/stations.txt";
	// CustomApplication.PRIMARY_HOST ends in /streamradio, SECONDARY_HOST in /radio
	private static final String SECONDARY_PATH = "/radio/";
	private static final String PACKAGE_NAME = "com.oblenex.streamradio";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stationserver"); t.setDaemon(true); return t; });
	private final List<Report> reports = new ArrayList<>();
	private final List<Map<String, String>> listRequests = new ArrayList<>();
	private final Path reportLog;
	private final byte[] audioBlock = silentMp3(38);
	private volatile Path dataFile;
	private volatile byte[] playlistXml;
	private volatile int failStatus = -1;
	private volatile boolean stopped = false;

	private StationServer(int port, Path dataFile, Path reportLog) throws IOException
	{
		this.reportLog = reportLog;
		load(dataFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static StationServer start(int port) throws IOException
	{
		return start(port, Paths.get(System.getProperty("stationserver.data", DEFAULT_DATA_FILE)), null);
	}

	/** reportLog may be null: the reports are then kept in memory only. */
	public static StationServer start(int port, Path dataFile, Path reportLog) throws IOException
	{
		return new StationServer(port, dataFile, reportLog);
	}

	public void stop()
	{
		stopped = true;
		server.stop(0);
		executor.shutdownNow();
	}

	/** Reads a data file and serves its list from now on (the checksum changes with it). */
	public void load(Path file) throws IOException
	{
		playlistXml = buildXml(Files.readAllLines(file, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		dataFile = file;
	}

	public void reload() throws IOException
	{
		load(dataFile);
	}

	/** status >= 100: every request gets that status; 0: the connection is closed without an answer; -1: normal answers again. */
	public void failWith(int status)
	{
		failStatus = status;
	}

	public synchronized List<Report> reports()
	{
		return new ArrayList<>(reports);
	}

	/** The decoded form of every playlist.php request, in order (the "query" field tells the stage). */
	public synchronized List<Map<String, String>> listRequests()
	{
		return new ArrayList<>(listRequests);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try(ex)
		{
			String path = ex.getRequestURI().getPath();
			int fail = failStatus;
			if(fail == 0) return; // closed without response headers: the client sees no answer
			if(fail >= 100)
			{
				reply(ex, fail, "text/plain", "Failing on purpose (" + fail + ")");
				return;
			}

			if(path.startsWith("/stream/") && "GET".equals(ex.getRequestMethod()))
			{
				stream(ex, path);
				return;
			}

			boolean playlist = path.endsWith("/playlist.php");
			if(!"POST".equals(ex.getRequestMethod()) || !playlist && !path.endsWith("/stationerror.php"))
			{
				reply(ex, 404, "text/plain", "Not found");
				return;
			}

			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean secondary = path.startsWith(SECONDARY_PATH);
			if(playlist)
				playlist(ex, form, secondary);
			else
				errorReport(ex, form, secondary);
		}
	}

	private void playlist(HttpExchange ex, Map<String, String> form, boolean secondary) throws IOException
	{
		synchronized(this)
		{
			listRequests.add(form);
		}
		byte[] xml = playlistXml;
		String query = form.get("query");

		if("checksum".equals(query))
		{
			// StationPlaylistManager.onPostExecute: 128 characters (checksum + date key) only when
			// withSignature (SECONDARY_HOST) and isSlepsungLauncher; the form tells the latter, as
			// edition "Slepsung" together with the AGM M7 identity holds only there.
			String body = sha256Hex(xml);
			if(secondary && isSlepsungLauncher(form)) body += dateKey();
			reply(ex, 200, "text/plain; charset=utf-8", body);
		}
		else if("playlist".equals(query))
			reply(ex, 200, "text/xml; charset=utf-8", xml);
		else
			reply(ex, 400, "text/plain", "Unknown query");
	}

	private void errorReport(HttpExchange ex, Map<String, String> form, boolean secondary) throws IOException
	{
		Report r = new Report(secondary ? "secondary" : "primary", form.get("fingerprint"), decode(form.get("user")), decode(form.get("StationName")),
				decode(form.get("StationUrl")), decode(form.get("StationError")), decode(form.get("UserAgent")));
		synchronized(this)
		{
			reports.add(r);
			if(reportLog != null) Files.writeString(reportLog, r.toString().replace("\n", "\\n") + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		reply(ex, 200, "text/plain; charset=utf-8", "OK");
	}

	private void stream(HttpExchange ex, String path) throws IOException
	{
		if(path.equals("/stream/broken"))
		{
			reply(ex, 404, "text/plain", "No such stream");
			return;
		}
		boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if(icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(audioBlock.length));
		ex.sendResponseHeaders(200, 0); // chunked, no length: it ends when the client closes
		OutputStream out = ex.getResponseBody();
		// after each block an ICY metadata block: the title first, then empty ones (title unchanged)
		byte[] title = icyBlock("StreamTitle='Test track on " + path.substring("/stream/".length()) + "';");
		try
		{
			while(!stopped)
			{
				out.write(audioBlock);
				if(icy) out.write(title);
				title = new byte[1];
				out.flush();
				Thread.sleep(1000); // a block is about one second of audio
			}
		}
		catch(IOException | InterruptedException e)
		{
			// the client closed the stream, or the server stops
		}
	}

	/** Length byte (in 16-byte units), then the text padded with zeros. */
	private static byte[] icyBlock(String text)
	{
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		byte[] block = new byte[1 + (t.length + 15) / 16 * 16];
		block[0] = (byte) ((t.length + 15) / 16);
		System.arraycopy(t, 0, block, 1, t.length);

		return block;
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException
	{
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/** The list as StationPlaylistManager parses it: root "playlist", "page" and "station" elements, every text Base64 (UTF-8). */
	static String buildXml(List<String> lines)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		String agent = null;
		int count = 0;
		boolean inPage = false;
		StringBuilder pages = new StringBuilder();

		for(String line : lines)
		{
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#")) continue;

			if(line.startsWith("[") && line.endsWith("]"))
			{
				if(inPage) pages.append("  </page>\n");
				pages.append("  <page name=\"").append(b64(line.substring(1, line.length() - 1).trim())).append("\">\n");
				inPage = true;
				count = 0;
			}
			else if(!inPage && line.startsWith("user-agent") && line.contains("="))
				agent = line.substring(line.indexOf('=') + 1).trim();
			else
			{
				String[] f = line.split("\\|", -1);
				if(!inPage || f.length < 2 || f.length > 3) throw new IllegalArgumentException("Bad line in data file: " + line);
				if(++count > 10) throw new IllegalArgumentException("More than 10 stations on a page: " + line);
				pages.append("    <station name=\"").append(b64(f[0].trim())).append("\" url=\"").append(b64(f[1].trim())).append('"');
				if(f.length == 3 && !f[2].isBlank()) pages.append(" user-agent=\"").append(b64(f[2].trim())).append('"');
				pages.append("/>\n");
			}
		}
		if(inPage) pages.append("  </page>\n");

		sb.append("<playlist");
		if(agent != null && !agent.isEmpty()) sb.append(" user-agent=\"").append(b64(agent)).append('"');

		return sb.append(">\n").append(pages).append("</playlist>\n").toString();
	}

	private static boolean isSlepsungLauncher(Map<String, String> form)
	{
		return "Slepsung".equals(decode(form.get("edition"))) && "droi".equalsIgnoreCase(decode(form.get("manufacturer")))
				&& "AGM M7".equalsIgnoreCase(decode(form.get("model"))) && "AGM_M7".equalsIgnoreCase(decode(form.get("device")))
				&& "AGM".equalsIgnoreCase(decode(form.get("brand")));
	}

	/** As StationPlaylistManager.PlaylistFetcher.computeDateKey(0): this month, English, this machine's time zone. */
	static String dateKey()
	{
		String[] arr = PACKAGE_NAME.split("\\.", -1);
		String str = new SimpleDateFormat("'" + arr[0] + "'MMMM'" + arr[1] + "'yyyy'" + arr[2] + "'", Locale.ENGLISH).format(Calendar.getInstance().getTime());

		return sha256Hex(str.getBytes(StandardCharsets.UTF_8));
	}

	static String sha256Hex(byte[] data)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-256").digest(data))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String b64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String b64)
	{
		return b64 == null ? null : new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String body)
	{
		Map<String, String> form = new LinkedHashMap<>();
		for(String pair : body.split("&"))
		{
			if(pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			form.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}

		return form;
	}

	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono frames (417 bytes) with empty side info: silence. */
	private static byte[] silentMp3(int frames)
	{
		byte[] block = new byte[417 * frames];
		for(int i = 0; i < block.length; i += 417)
		{
			block[i] = (byte) 0xFF;
			block[i + 1] = (byte) 0xFB;
			block[i + 2] = (byte) 0x90;
			block[i + 3] = (byte) 0xC0;
		}

		return block;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty("stationserver.data", DEFAULT_DATA_FILE));
		StationServer s = start(port, data, args.length > 2 ? Paths.get(args[2]) : null);
		System.out.println("Station-list stand-in on http://127.0.0.1:" + port + "/ serving " + data);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
	}
}
