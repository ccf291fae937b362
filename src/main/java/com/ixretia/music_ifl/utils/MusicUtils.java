/*
 * Prepares storage paths for downloaded tracks and opens saved tracks in another app. newFile
 * builds Music/<artist>/<album>/<title>.<ext> under external storage. playFile hands a file to a
 * viewer, using the MIME type from MimeTypes.
 */
package com.ixretia.music_ifl.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixretia.music_ifl.R;
import com.ixretia.music_ifl.Track;

import java.io.File;

public class MusicUtils {
	public static String newFile(Track track, String url) {
		File appFolder = new File(Environment.getExternalStorageDirectory(), "Music");
		// A regular file holding a folder's name is deleted and replaced by a directory; the
		// artist and album levels below get the same treatment.
		if (appFolder.exists()) {
			if (appFolder.isFile()) {
				appFolder.delete();
				appFolder.mkdir();
			}
		} else {
			appFolder.mkdir();
		}
		
		File artistFolder = new File(appFolder, FileUtils.makeFilename(track.getArtist()));

		if (artistFolder.exists()) {
			if (artistFolder.isFile()) {
				artistFolder.delete();
				artistFolder.mkdir();
			}
		} else {
			artistFolder.mkdir();
		}

		File albumFolder = new File(artistFolder, FileUtils.makeFilename(track.getAlbum()));
		
		if (albumFolder.exists()) {
			if (albumFolder.isFile()) {
				albumFolder.delete();
				albumFolder.mkdir();
			}
		} else {
			albumFolder.mkdir();
		}
		
		String fileName = track.getTitle();
		if (TextUtils.isEmpty(fileName)) {
			// An empty title falls back to the link's hash code as the name.
			fileName = String.valueOf(url.hashCode());
		}
		
		String extName = "";
		// The extension comes from the link's suffix; any other suffix yields an empty path.
		if (url.endsWith("mp3")) {
			extName = "mp3";
		} else if (url.endsWith("wma")) {
			extName = "wma";
		}

		if (!TextUtils.isEmpty(extName)) {
			File ret = new File(albumFolder, FileUtils.makeFilename(fileName) + "." + extName);

			// An existing file is removed, so the returned path is free for a fresh download.
			if (ret.exists()) {
				ret.delete();
			}
			
			return ret.getAbsolutePath();
		} else {
			return "";
		}
	}
	
	public static boolean playFile(Context context, String filePath) {
		File musicFile = new File(filePath);
		if (!musicFile.exists()) {
			Toast.makeText(context, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = FileUtils.getUri(musicFile);
			MimeTypes mimetypes = new MimeTypes();
			String mimetype = mimetypes.getMimeType(musicFile.getName());
			intent.setDataAndType(uri, mimetype);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_SHORT).show();
			}

			// True whenever the file exists, even if no app could open it; only a missing file
			// returns false.
			return true;
		}
	}
}
