/*
 * Sends a station playback error report to a remote script and, when logging is on, mirrors the
 * report and the server's reply into a log file on external storage. reportError checks the
 * required fields, writes the log entry, Base64-encodes the fields and starts an ErrorReportTask.
 * The task builds the form in its constructor and parses the URL in onPreExecute. In
 * doInBackground it checks that the host accepts a TCP connection and posts the form, then
 * onPostExecute logs any non-empty reply. Network failures in sendReport are caught and yield
 * null, so no error reaches the caller.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;

public final class StationErrorReporter {
  Context context = null;
  /**
   * Enables local log writes of reports and replies.
   */
  boolean logEnabled = false;

  public StationErrorReporter(Context context, boolean debug) {
    this.context = context;
    this.logEnabled = debug;
  }

  /**
   * Probes with a plain TCP connect and a 1.5 s timeout; any exception, including an unknown host
   * or a timeout, yields false. try-with-resources closes the socket either way.
   */
  static boolean isHostReachable(String host) {
    int port = 80;
    if (TextUtils.isEmpty(host)) {
      // Falls back to a public DNS server
      host = "8.8.8.8";
      port = 53;
    }
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, port), 1500);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void reportError(String stationName, String stationUrl,
                              String mediaFormat, String androidUserAgent,
                              String errorLogMessage) {
    // Defaults to the primary host.
    reportError(stationName, stationUrl,
                            mediaFormat, androidUserAgent,
                            errorLogMessage, false);
  }
  public void reportError(String stationName, String stationUrl,
                              String mediaFormat, String androidUserAgent,
                              String errorLogMessage,
                              boolean useStandbyServer) {
    // Name, URL and error text are required. Media format and user agent are optional and left out
    // when null or empty.
    if (stationName == null || stationUrl == null || errorLogMessage == null ||
        stationName.isEmpty() || stationUrl.isEmpty() || errorLogMessage.isEmpty())
      return;

    // Identifies the device's Android release and API level, e.g. "8.1.0 (API 27)".
    String userId = Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";

    if (logEnabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // A plain-text entry, written before encoding and closed by a dashed separator line.
      File file = AppUtils.getExternalFile("streamradio.log");
      final StringBuilder sb = new StringBuilder();
      sb.append("[StationName] \"").append(stationName).append("\"\n");
      sb.append("[StationUrl] \"").append(stationUrl).append("\"\n");
      if (mediaFormat != null && !mediaFormat.isEmpty()) {
        sb.append("[Formats]\n");
        sb.append(mediaFormat).append("\n");
      }
      if (androidUserAgent != null && !androidUserAgent.isEmpty()) {
        sb.append("[User-Agent] \"").append(androidUserAgent).append("\"\n");
      }
      sb.append("[Error] ").append(errorLogMessage).append("\n");
      sb.append("----------\n");
      AppUtils.appendText(file, sb.toString());
    }

    // Encode the fields before sending
    stationName = new String(Base64.encodeBase64(stationName.getBytes()));
    // Each value is encoded from its default-charset bytes, e.g. "abc" becomes "YWJj".
    stationUrl = new String(Base64.encodeBase64(stationUrl.getBytes()));
    errorLogMessage = new String(Base64.encodeBase64(errorLogMessage.getBytes()));
    // With userId encoded too, every form value except the fingerprint is Base64 text.
    userId = new String(Base64.encodeBase64(userId.getBytes()));
    String userAgent = null;
    if (androidUserAgent != null && !androidUserAgent.isEmpty())
      userAgent = new String(Base64.encodeBase64(androidUserAgent.getBytes()));
    // The AsyncTask does the network work off the main thread, and reportError returns at once.
    new ErrorReportTask(stationName, stationUrl, errorLogMessage, userId, userAgent, useStandbyServer)
        .execute();
  }

  final class ErrorReportTask extends AsyncTask {
    /**
     * Sent as the request's User-Agent header; separate from the androidUserAgent form field.
     */
    private final String userAgent = "Internet-radio (error manager)";
    private HttpUrl.Builder endpoint = null;
    private String url = null;
    private FormBody.Builder form = null;

    public ErrorReportTask(String stationName, String stationUrl, String message,
                           String userId,
                           String androidUserAgent,
                           boolean useStandbyServer) {
      // The script path is appended to whichever host constant useStandbyServer selects.
      url = (useStandbyServer ? CustomApplication.SECONDARY_HOST : CustomApplication.PRIMARY_HOST) + "/stationerror.php";
      form = new FormBody.Builder();
      final String[] fingerprints = AppUtils.getSignatureHashes(context, MainBroadcastReceiver.PACKAGE_NAME);
      // Only the first signature hash is sent, and the field is omitted when no hash is available.
      final String fingerprint = fingerprints != null && fingerprints.length > 0 ? fingerprints[0] : null;
      if (fingerprint != null)
        form.add("fingerprint", fingerprint);
      form.add("user", userId);
      form.add("StationName", stationName);
      form.add("StationUrl", stationUrl);
      form.add("StationError", message);
      if (androidUserAgent != null && !androidUserAgent.isEmpty())
        form.add("UserAgent", androidUserAgent);
    }

    private String sendReport() {
      // endpoint is null unless onPreExecute ran with a non-empty URL. Reachability is tested on
      // port 80 of the endpoint's host before any request.
      if (endpoint == null || form == null || !isHostReachable(endpoint.build().host()))
        return null;
      final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
      // Redirects are not followed, so a 3xx reply counts as unsuccessful and yields null.
      clientBuilder.followRedirects(false);
      clientBuilder.followSslRedirects(false);
      final OkHttpClient runningClient = clientBuilder
          .connectTimeout(3, TimeUnit.SECONDS)
          .readTimeout(5, TimeUnit.SECONDS)
          .writeTimeout(5, TimeUnit.SECONDS)
          .build();
      try {
        final Response response = runningClient.newCall(
                      new Request.Builder()
                          .url(endpoint.build())
                          .header("User-Agent", userAgent)
                          .method("POST",
                                     form.build())
                          .build()
                    ).execute();
        // The body string becomes the task result; non-2xx responses are closed and give null.
        if (response.isSuccessful())
          return response.body().string();
        response.close();
      } catch (Exception ex) {
        // The report is best-effort; failures are ignored
      }
      return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return sendReport();
    }

    @Override
    protected void onPostExecute(Object result) {
      // Runs on the main thread after doInBackground; only a non-empty reply is logged.
      if (result != null && !((String)result).isEmpty())
        if (logEnabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          AppUtils.appendText(AppUtils.getExternalFile("streamradio.log"),
            (String)result + "\n" +
            "----------\n"
          );
        }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Parsed here, on the main thread before doInBackground, so sendReport finds the builder
      // ready.
      endpoint = (!TextUtils.isEmpty(url) ? HttpUrl.parse(url).newBuilder() : null);
    }
  }
}
