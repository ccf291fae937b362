/*
 * Binds a list of Download items to rows inflated from download_list_item, filling each row's
 * title and path and showing an indeterminate progress bar while the item is not yet downloaded.
 * The adapter keeps the same list it hands to ArrayAdapter, and getView reads each row's item from
 * it by position.
 */
package com.ixretia.music_ifl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DownloadAdaptor extends ArrayAdapter<Download> {

	private ArrayList<Download> items;
    private Context context;

	public DownloadAdaptor(Context context, int textViewResourceId,
			ArrayList<Download> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        // A new row is inflated only when the list offers no recycled view; a recycled row keeps
        // text and bar state from its last item, so these are set again here.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.download_list_item, null);
        }
        Download download = this.items.get(position);
        // A null item returns the row unchanged, whether fresh or recycled.
        if (download != null) {
			TextView tvDownloadTitle = (TextView) v.findViewById(R.id.tvDownloadTitle);
	        TextView tvDownloadPath = (TextView) v.findViewById(R.id.tvDownloadPath);
	                        
	        if (tvDownloadTitle != null) {
	              tvDownloadTitle.setText(download.getTitle());                            
	        }
	        if(tvDownloadPath != null) {
	              tvDownloadPath.setText(download.getPath());
	        }
	        if (!download.isDownloaded()){
	        	ProgressBar pbDownloading = (ProgressBar) v.findViewById(R.id.pbDownloading);
	        	if (pbDownloading != null) {
	        		pbDownloading.setProgress(0);
	        		pbDownloading.setIndeterminate(true);
	        		pbDownloading.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	// A recycled row may still show another item's bar.
	        	v.findViewById(R.id.pbDownloading).setVisibility(View.GONE);
	        }
        }
        return v;
	}
	
}
