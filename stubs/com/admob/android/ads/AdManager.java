/*
 * Stand-in for the ad service's AdManager (an ad service is not rebuilt here): it only keeps
 * the two settings that App makes.
 */
package com.admob.android.ads;

public class AdManager {

	private static String publisherId;
	private static boolean allowUseOfLocation;

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static void setAllowUseOfLocation(boolean allow) {
		allowUseOfLocation = allow;
	}
}
