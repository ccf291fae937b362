/*
 * Holds one download's track, link, target path and cookie, with progress, length and a done flag
 * set once at construction; title and image are read from the Track on each call, so later changes
 * to that Track show here.
 */
package com.ixretia.music_ifl;

/**
 * A song to download: the track, its link, the local file path and the session cookie the link
 * needs.
 */
public class Download {

	private Track track;
	private String url;
	private String path;
	private String cookie;
	private int progress;
	private int length;
	private boolean downloaded;

	/**
	 * The track must not be null, since getTitle and getImage call through it.
	 */
	public Download(Track track, String url, String path, String cookie, int progress, int length,
			boolean downloaded) {
		this.track = track;
		this.url = url;
		this.path = path;
		this.cookie = cookie;
		this.progress = progress;
		this.length = length;
		this.downloaded = downloaded;
	}

	public String getTitle() {
		return track.getTitle();
	}

	public String getImage() {
		return track.getImage();
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public String getCookie() {
		return cookie;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
