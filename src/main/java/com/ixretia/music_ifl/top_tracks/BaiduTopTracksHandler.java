/*
 * A SAX handler that turns a chart's XML into Tracks. Element text collects in one buffer, and the
 * latest no, title and artist are held in fields. Each closing song element adds a Track built
 * from them and then resets them. Album and image are left empty.
 */
package com.ixretia.music_ifl.top_tracks;

import com.ixretia.music_ifl.Track;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a chart's track list: one song element a track, holding its no, title and artist.
 */
public class BaiduTopTracksHandler extends DefaultHandler {

	private ArrayList<Track> tracks = new ArrayList<Track>();
	private StringBuilder text = new StringBuilder();
	private String number = "";
	private String title = "";
	private String artist = "";

	public ArrayList<Track> getBaiduTopTracks() {
		return tracks;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing at each start means a parent's text before its children is dropped; only a
		// leaf's text reaches endElement whole.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if (qName.equals("no")) {
			number = value;
		} else if (qName.equals("title")) {
			title = value;
		} else if (qName.equals("artist")) {
			artist = value;
		} else if (qName.equals("song")) {
			tracks.add(new Track(number, title, artist, "", ""));
			// Reset so that a song missing one of the fields gets "" and not the previous song's
			// value.
			number = title = artist = "";
		}
		text.setLength(0);
	}
}
