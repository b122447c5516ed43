/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics): it keeps the page and
 * sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	private String page = null;

	public void setPage(String page) {
		this.page = page;
	}

	public void send(Map<String, String> params) {
	}
}
