/*
 * Maps filenames to MIME types through the platform table, then through types added with put.
 */
package com.ixretia.music_ifl.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
	private Map<String, String> mMimeTypes = new HashMap<String, String>();

	public void put(String type, String extension) {
		mMimeTypes.put(extension.toLowerCase(), type);
	}

	public String getMimeType(String filename) {
		String extension = FileUtils.getExtension(filename);
		if (extension.length() > 0) {
			MimeTypeMap mtMap = MimeTypeMap.getSingleton();
			// The first character is dropped for the platform lookup; the fallback uses the whole
			// lowercased extension and may return null.
			String webkitMimeType = mtMap.getMimeTypeFromExtension(extension.substring(1));
			if (webkitMimeType != null) {
				return webkitMimeType;
			}
		}

		extension = extension.toLowerCase();
		return mMimeTypes.get(extension);
	}
}
