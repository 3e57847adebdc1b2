/*
 * Mutable city entry whose equality and hash depend only on id, compared without regard to case.
 */
package com.drabeto.weather.model;

import android.graphics.drawable.Drawable;

public final class CityItem {
	public String displayName = "";
	public String id = "";
	public String country = "";
	public String region = "";
	public Drawable icon;
	public boolean selected;

	public CityItem() {
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || (!(o instanceof CityItem)))
			return false;
		return id.equalsIgnoreCase(((CityItem) o).id);
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < id.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
		return h;
	}
}
