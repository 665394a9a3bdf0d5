package uk.dralarix.drmylesmunroe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP for FileDownloader: opening a checked connection and streaming its body to a file.
 */
public final class HttpHelper {

    public interface DownloadCallback {
        int getBufferSize();

        /** Returns true when the download is to stop. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * Connects and returns the connection; a failure or an HTTP error status throws instead.
     * The Accept and User-Agent headers are set when given.
     */
    public static HttpURLConnection openConnection(String spec, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + spec);
        }
        return connection;
    }

    /**
     * True when the response's media type (without parameters, any case) is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into a ".part" file beside dest and renames it to dest once complete.
     * Progress is reported every getBufferSize() bytes and at the end; when a report asks to
     * stop, or on an error, the partial file is removed and dest is left untouched.
     */
    public static void downloadToFile(HttpURLConnection connection, File dest, DownloadCallback callback) throws IOException {
        callback.setTotalBytes(connection.getContentLength());
        File part = new File(dest.getPath() + ".part");
        InputStream in = connection.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long done = 0;
            long nextReport = callback.getBufferSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (done >= nextReport) {
                    nextReport = done + callback.getBufferSize();
                    if (callback.reportProgress(done)) {
                        return;
                    }
                }
            }
            if (callback.reportProgress(done)) {
                return;
            }
            out.close();
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            in.close();
            connection.disconnect();
            part.delete();
        }
    }
}
