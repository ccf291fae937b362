/*
 * Shows each Rank's name in a rank_list_item row and reuses the recycled row when the list passes
 * one.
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
 * Binds Rank items to rank_list_item rows.
 */
public class RankAdaptor extends ArrayAdapter<Rank> {

	public RankAdaptor(Context context, int textViewResourceId, ArrayList<Rank> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflated with no parent; only tvRankName is set, so a recycled row just gets new
			// text.
			v = LayoutInflater.from(getContext()).inflate(R.layout.rank_list_item, null);
		}
		((TextView) v.findViewById(R.id.tvRankName)).setText(getItem(position).getName());
		return v;
	}
}
