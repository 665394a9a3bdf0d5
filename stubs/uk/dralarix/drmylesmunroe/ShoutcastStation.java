/*
 * Stand-in for the radio station's SHOUTCAST server, which cannot be had here. It serves, on
 * localhost only:
 *   /listen.pls  the station's playlist, pointing at its own /stream
 *   /7.html      SHOUTCAST v1 stats: currentListeners,status,peakListeners,maxListeners,
 *                uniqueListeners,bitrate,songTitle (status 1 = online), counted from /stream's clients
 *   /stream      the live stream: a short spoken clip (stubs/station.ogg, made with espeak-ng and
 *                sox) sent over and over at the station's bitrate until the listener hangs up
 * Start it from the project root: java stubs/uk/dralarix/drmylesmunroe/ShoutcastStation.java [port]
 * (port 8000 by default, the port Radio184720_track_files names).
 */
package uk.dralarix.drmylesmunroe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShoutcastStation
{
	public static final String TITLE = "Station Stand-in";
	public static final String SONG_TITLE = TITLE + " - Live";
	public static final int MAX_LISTENERS = 100;
	public static final int BITRATE_KBPS = 128;
	/** A quarter of a second of the stream at its bitrate. */
	private static final int CHUNK_BYTES = BITRATE_KBPS * 1000 / 8 / 4;

	private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	private ExecutorService executor;

	private final int requestedPort;
	private HttpServer server;

	public ShoutcastStation(int port) {
		this.requestedPort = port;
	}

	public static void main(String[] args) throws IOException {
		ShoutcastStation station = new ShoutcastStation(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		station.start();
		System.out.println("Station stand-in at http://localhost:" + station.getPort() + "/listen.pls");
	}

	/**
	 * Port 0 takes any free port; getPort tells which.
	 */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls", ("[playlist]\n"
				+ "NumberOfEntries=1\n"
				+ "File1=http://localhost:" + getPort() + "/stream\n"
				+ "Title1=" + TITLE + "\n"
				+ "Length1=-1\n"
				+ "Version=2\n").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/7.html", exchange -> send(exchange, "text/html",
				("<html><body>" + stats() + "</body></html>").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/stream", this::stream);
		// Each listener holds a thread for as long as it listens.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private String stats() {
		return listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size()
				+ "," + BITRATE_KBPS + "," + SONG_TITLE;
	}

	private void stream(HttpExchange exchange) throws IOException {
		byte[] clip = Files.readAllBytes(Paths.get("stubs", "station.ogg"));
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = 0; ; offset = (offset + CHUNK_BYTES) % clip.length) {
				out.write(clip, offset, Math.min(CHUNK_BYTES, clip.length - offset));
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// The listener hung up, or the station stopped.
		} finally {
			listeners.decrementAndGet();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
