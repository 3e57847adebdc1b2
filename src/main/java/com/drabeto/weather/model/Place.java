/*
 * Simple holder for a named place with a URL and an optional summary and description; any field a
 * constructor does not set stays an empty string.
 */
package com.drabeto.weather.model;

public final class Place {
	public String name = "";
	public String url = "";
	@SuppressWarnings("unused")
	private String cacheKey = "";
	public String summary = "";
	public String description = "";

	public Place() {
	}

	public Place(final String name, final String url) {
		this.name = name;
		this.url = url;
	}

	public Place(final String name, final String url, final String summary, final String description) {
		this.name = name;
		this.url = url;
		this.summary = summary;
		this.description = description;
	}
}
