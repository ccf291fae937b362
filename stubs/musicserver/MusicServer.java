/*
 * Server stand-in for the music servers the app talks to: charts (box.zhangmen.baidu.com),
 * qmfl.js and album pictures (cache.music.soso.com), search and lyrics (cgi.music.soso.com) and
 * the song files (stream.music.soso.com). It listens on 127.0.0.1:80, stubs/hosts points those
 * host names here, and every answer is computed from the catalog file stubs/catalog.txt.
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class MusicServer {

	private static final Charset GBK = Charset.forName("GBK");
	private static final String SONG_HOST = "http://stream.music.soso.com";
	private static final int SMALL_FILE = 100000;

	private final HttpServer server;
	/** Catalog rows: title, artist, album, album id, bytes, charts. */
	private final List<String[]> songs = new ArrayList<String[]>();
	/** Fresh at each start: song files are given only to a cookie that carries it. */
	private final String sosokey = UUID.randomUUID().toString().replace("-", "");

	public MusicServer(File catalog, int port) throws IOException {
		for (String line : Files.readAllLines(catalog.toPath())) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				songs.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "music-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public String getSosokey() {
		return sosokey;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.equals("/x")) {
				chart(ex, query.get("listid"));
			} else if (path.equals("/sosocache/release/qmfl.js")) {
				send(ex, 200, "application/x-javascript; charset=GBK",
						("Cookie.set(\"qqmusic_sosokey\",\"" + sosokey + "\",\"soso.com\",\"/\");\n"
						+ "Cookie.set(\"qqmusic_fromtag\",11,\"soso.com\",\"/\");\n").getBytes(GBK));
			} else if (path.equals("/fcgi-bin/m.q")) {
				search(ex, query.getOrDefault("w", ""));
			} else if (path.equals("/fcgi-bin/fcg_download_lrc.q") && ex.getRequestMethod().equals("POST")) {
				Map<String, String> post = form(new String(ex.getRequestBody().readAllBytes(), GBK));
				lyrics(ex, post.getOrDefault("song", "") + " " + post.getOrDefault("singer", ""));
			} else if (path.startsWith("/sosocache/music/pic/albumpic/150/")) {
				albumPicture(ex, path.substring("/sosocache/music/pic/albumpic/150/".length()));
			} else if (path.matches("/(song/\\d+\\.(mp3|wma)|small/\\d+\\.mp3)")) {
				songFile(ex, path);
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (IOException e) {
			// The client went away, as a link check does once it has the headers.
		} finally {
			ex.close();
		}
	}

	private void chart(HttpExchange ex, String listid) throws IOException {
		String[] rows = new String[songs.size()];
		for (String[] song : songs) {
			for (String entry : song[5].split(",")) {
				String[] place = entry.split(":");
				if (place[0].equals(listid)) {
					rows[Integer.parseInt(place[1]) - 1] = "<song><no>" + place[1] + "</no><title>" + xml(song[0])
							+ "</title><artist>" + xml(song[1]) + "</artist></song>\n";
				}
			}
		}
		StringBuilder body = new StringBuilder();
		for (String row : rows) {
			if (row != null) {
				body.append(row);
			}
		}
		if (body.length() == 0) {
			send(ex, 404, "text/plain", new byte[0]);
		} else {
			send(ex, 200, "text/xml; charset=GBK",
					("<?xml version=\"1.0\" encoding=\"GBK\"?>\n<list>\n" + body + "</list>\n").getBytes(GBK));
		}
	}

	private void search(HttpExchange ex, String words) throws IOException {
		StringBuilder body = new StringBuilder("searchCallBack({list:[");
		for (int i = 0; i < songs.size(); i++) {
			String[] song = songs.get(i);
			if (matches(song, words)) {
				// Candidates in this order: a dead link, a file too small, a .wma and a .mp3.
				body.append("{aid:").append(song[3]).append(",url:\"")
						.append(SONG_HOST).append("/dead/").append(i).append(".mp3;")
						.append(SONG_HOST).append("/small/").append(i).append(".mp3;")
						.append(SONG_HOST).append("/song/").append(i).append(".wma;")
						.append(SONG_HOST).append("/song/").append(i).append(".mp3\",song:\"")
						.append(song[0]).append("\",singer:\"").append(song[1]).append("\"},");
			}
		}
		send(ex, 200, "text/html; charset=GBK", body.append("]})").toString().getBytes(GBK));
	}

	private void lyrics(HttpExchange ex, String words) throws IOException {
		for (String[] song : songs) {
			if (matches(song, words)) {
				send(ex, 200, "text/plain; charset=GBK", ("[ti:" + song[0] + "]\n[ar:" + song[1] + "]\n[al:"
						+ song[2] + "]\n[by:]\n[00:00.00]" + song[0] + " - " + song[1] + "\n").getBytes(GBK));
				return;
			}
		}
		send(ex, 404, "text/plain", new byte[0]);
	}

	private void albumPicture(HttpExchange ex, String name) throws IOException {
		for (String[] song : songs) {
			String aid = song[3];
			if (name.equals(Integer.parseInt(aid.substring(aid.length() - 2)) + "/" + aid + ".jpg")) {
				BufferedImage image = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
				Color color = Color.getHSBColor((aid.hashCode() % 360) / 360f, 0.6f, 0.8f);
				for (int x = 0; x < 150; x++) {
					for (int y = 0; y < 150; y++) {
						image.setRGB(x, y, color.getRGB());
					}
				}
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				send(ex, 200, "image/jpeg", jpeg.toByteArray());
				return;
			}
		}
		send(ex, 404, "text/plain", new byte[0]);
	}

	private void songFile(HttpExchange ex, String path) throws IOException {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("qqmusic_sosokey=" + sosokey)) {
			send(ex, 403, "text/plain", new byte[0]);
			return;
		}
		int index = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
		if (index >= songs.size()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		long size = path.startsWith("/small/") ? SMALL_FILE : Long.parseLong(songs.get(index)[4]);
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "audio/x-ms-wma");
		ex.sendResponseHeaders(200, size);
		OutputStream out = ex.getResponseBody();
		byte[] chunk = new byte[8192];
		for (long sent = 0; sent < size; sent += chunk.length) {
			for (int i = 0; i < chunk.length; i++) {
				chunk[i] = (byte) (sent + i + index);
			}
			out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
			// Paced like a real line, so progress can be seen and a download cancelled midway.
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		out.close();
	}

	/** A song matches when there are words and each is in its title or artist. */
	private static boolean matches(String[] song, String words) {
		String text = (song[0] + " " + song[1]).toLowerCase();
		String[] parts = words.trim().toLowerCase().split("\\s+");
		if (parts[0].isEmpty()) {
			return false;
		}
		for (String word : parts) {
			if (!text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], GBK), kv.length > 1 ? URLDecoder.decode(kv[1], GBK) : "");
			}
		}
		return map;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
