/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics): it sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setPage(String page) {
	}

	public void send(Map<String, String> params) {
	}
}
