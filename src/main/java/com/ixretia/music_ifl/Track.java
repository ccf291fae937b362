/*
 * A song record whose title, artist, album and image have setters so a lookup can fill them in;
 * number stays as built.
 */
package com.ixretia.music_ifl;

/**
 * A song: its place in a chart, title, artist, album and album image.
 */
public class Track {

	private String number;
	private String title;
	private String artist;
	private String album;
	private String image;

	/**
	 * image holds whatever the caller passes: InfoTask puts an album id there, and the lookup
	 * result's image is read back as a path.
	 */
	public Track(String number, String title, String artist, String album, String image) {
		this.number = number;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.image = image;
	}

	/**
	 * Copies all five fields, so setters on the copy leave the original unchanged.
	 */
	public Track(Track track) {
		this(track.number, track.title, track.artist, track.album, track.image);
	}

	public String getNumber() {
		return number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
