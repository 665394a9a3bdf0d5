/*
 * Stand-in for the radio station's SHOUTCAST server, which cannot be had here. It serves, on
 * localhost only:
 *   /listen.pls  the station's playlist, pointing at its own /stream
 *   /7.html      SHOUTCAST v1 stats: currentListeners,status,peakListeners,maxListeners,
 *                uniqueListeners,bitrate,songTitle (status 1 = online)
 *   /stream      a short spoken clip (stubs/station.ogg, made with espeak-ng and sox)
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

public final class ShoutcastStation
{
	public static final String TITLE = "Station Stand-in";
	public static final String STATS = "1,1,3,100,2,128," + TITLE + " - Live";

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
				("<html><body>" + STATS + "</body></html>").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/stream", exchange -> send(exchange, "audio/ogg",
				Files.readAllBytes(Paths.get("stubs", "station.ogg"))));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
