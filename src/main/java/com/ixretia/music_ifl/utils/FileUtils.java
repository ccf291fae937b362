/*
 * Small path helpers: the extension of a file's name, a name made usable as a path segment, and a
 * file Uri.
 */
package com.ixretia.music_ifl.utils;

import android.net.Uri;

import java.io.File;

public class FileUtils {

	/**
	 * Returns the extension with its dot, such as ".mp3", or "" when the name has none.
	 */
	public static String getExtension(String filename) {
		// Only the last path segment is searched, so a dot in a folder name, as in "a.b/c", gives
		// "".
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot) : "";
	}

	/**
	 * Makes a name safe as a file or folder name: characters that paths or file systems forbid
	 * become "_", and a name of dots alone or nothing becomes "_" too.
	 */
	public static String makeFilename(String name) {
		String ret = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		// Example: "AC/DC: Live?" becomes "AC_DC_ Live_", and ".." becomes "_..". The trim happens
		// after the replacement.
		return ret.matches("\\.*") ? "_" + ret : ret;
	}

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}
}
