/*
 * Starts connecting in the constructor and asks for the scan only in the connected callback. The
 * completion callback then disconnects, so each object handles one file.
 */
package com.ixretia.music_ifl.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Tells the media scanner of a new file: scans it once connected, disconnects when done.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection connection;
	private String path;
	private String mimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	public void onScanCompleted(String path, Uri uri) {
		// The path and uri passed in are not checked; any completed scan ends the connection.
		connection.disconnect();
	}
}
