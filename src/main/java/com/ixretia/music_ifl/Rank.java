/*
 * Pairs a chart's display name with the link its track list loads from; both are fixed at
 * construction.
 */
package com.ixretia.music_ifl;

/**
 * A chart: its name and the link to its track list.
 */
public class Rank {

	private String name;
	private String url;

	public Rank(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
