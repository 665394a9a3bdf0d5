package uk.dralarix.drmylesmunroe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stats of a live stream from its SHOUTCAST v1 server: the page 7.html at the stream's
 * scheme, host and port, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle" (the
 * title may itself hold commas). It always ends in onResponse on the main thread, with
 * ShoutcastInfo.empty() when the page cannot be read or parsed; onBadResponse is called before
 * that with the stream URL whose page failed.
 */
public class ShoutcastInfoTask extends InfoTask<String, ShoutcastInfo> {

  public interface Callbacks {
    void onResponse(ShoutcastInfo info);

    void onBadResponse(String url);
  }

  private static final int TIMEOUT_MS = 10000;
  private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final Callbacks callbacks;
  private String badUrl;

  public ShoutcastInfoTask(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    try {
      return parse(fetch(urls[0]));
    } catch (IOException | RuntimeException e) {
      badUrl = urls[0];
      return ShoutcastInfo.empty();
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    if (badUrl != null)
      callbacks.onBadResponse(badUrl);
    callbacks.onResponse(info);
  }

  private static String fetch(String streamUrl) throws IOException {
    URL stream = new URL(streamUrl);
    URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    HttpURLConnection connection = (HttpURLConnection) page.openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // A SHOUTCAST v1 server answers other clients with the stream instead of the page.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1)
        out.write(buffer, 0, n);
      return out.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  private static ShoutcastInfo parse(String html) throws IOException {
    Matcher body = BODY.matcher(html);
    if (!body.find())
      throw new IOException("No body in the 7.html page");
    String[] fields = body.group(1).split(",", 7);
    if (fields.length < 7)
      throw new IOException("Too few fields in the 7.html page");
    return new ShoutcastInfo(
        Integer.parseInt(fields[1].trim()),
        Integer.parseInt(fields[0].trim()),
        Integer.parseInt(fields[4].trim()),
        Integer.parseInt(fields[2].trim()),
        Integer.parseInt(fields[3].trim()),
        Integer.parseInt(fields[5].trim()),
        fields[6]);
  }
}
