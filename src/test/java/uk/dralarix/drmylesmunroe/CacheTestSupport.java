/*
 * Serves fixed bytes from a loopback HTTP server for download tests, records local broadcasts, and
 * polls a condition while running the main looper. /talk.mp3 sends the whole 5000-byte body as
 * audio/mpeg, /page.html sends 100 bytes as text/html, /missing.mp3 answers 404, and /slow.mp3
 * sends 10 bytes and then blocks until release is counted down. Tests create one instance per
 * test, build request addresses with url(), and call stop() afterwards, which also frees a blocked
 * slow response.
 */
package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A loopback HTTP server, a local broadcast recorder and a wait that runs the main looper. */
final class CacheTestSupport {

    /**
     * The payload that every 200 response is cut from, so tests can compare downloaded files
     * against it.
     */
    static final byte[] BODY = new byte[5000];

    final HttpServer server;
    /** /slow.mp3 counts this down after its first bytes and waits for release before the rest. */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);

    CacheTestSupport() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a handler blocked in send keep its thread while other requests, such
        // as a later /talk.mp3, are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/talk.mp3", ex -> send(ex, "audio/mpeg", BODY.length, BODY.length));
        server.createContext("/page.html", ex -> send(ex, "text/html; charset=utf-8", 100, 100));
        server.createContext("/missing.mp3", ex -> {
            // A length of -1 means the 404 has no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", 10, BODY.length));
        server.start();
    }

    /**
     * Declares the full length, then writes and flushes the first bytes so the client already sees
     * data. When first is below length, it signals slowStarted and waits for release before
     * writing the rest.
     */
    private void send(HttpExchange ex, String type, int first, int length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, length);
        OutputStream out = ex.getResponseBody();
        out.write(BODY, 0, first);
        out.flush();
        if (first < length) {
            slowStarted.countDown();
            try {
                // The wait gives up after 10 seconds, and the rest of the body is written either
                // way.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(BODY, first, length - first);
        }
        out.close();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Releases first so a handler waiting in send finishes at once instead of sitting out its
        // timeout.
        release.countDown();
        server.stop(0);
    }

    /** Records the intent of every local broadcast of one of the given actions. */
    static List<Intent> listen(Context context, String... actions) {
        // A copy-on-write list, so the receiver can add to it while the test reads it without
        // locking.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must hold every category of an intent, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static String names(List<Intent> intents) {
        StringBuilder names = new StringBuilder();
        for (Intent intent : intents) {
            String action = intent.getAction();
            // Keeps the text after the last dot, so "prefix.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED", joined by single spaces.
            names.append(names.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return names.toString();
    }

    /**
     * Fails with "timed out" if the condition is still false after 10 seconds, and checks about
     * every 10 ms.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs queued main-looper work, such as pending local broadcast deliveries, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
