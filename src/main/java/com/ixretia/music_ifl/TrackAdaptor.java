/*
 * Fills each track_list_item row with the Track's number, title and artist, and reuses a recycled
 * row when given one.
 */
package com.ixretia.music_ifl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Binds Track items to track_list_item rows: number, title and artist.
 */
public class TrackAdaptor extends ArrayAdapter<Track> {

	public TrackAdaptor(Context context, int textViewResourceId, ArrayList<Track> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflated with no parent, and only when the list has no row to recycle.
			v = LayoutInflater.from(getContext()).inflate(R.layout.track_list_item, null);
		}
		Track track = getItem(position);
		// A null item leaves the row as it came, so a recycled row would keep the texts of an
		// earlier track.
		if (track != null) {
			((TextView) v.findViewById(R.id.tvTrackNo)).setText(track.getNumber());
			((TextView) v.findViewById(R.id.tvTitle)).setText(track.getTitle());
			((TextView) v.findViewById(R.id.tvArtist)).setText(track.getArtist());
		}
		return v;
	}
}
