package com.drabeto.weather.model;

/**
 * One saved location with its weather: a row of weather_info_v2 (WeatherRepository) or of the
 * map-preview store (WeatherDatabase). name is the display name; latitude and longitude are
 * decimal degrees as text; lastUpdate is "yyyy/MM/dd HH:mm".
 */
public final class CityWeather {
	public long id;
	public String name = "";
	public String latitude = "";
	public String longitude = "";
	public String detailedAddress = "";
	public String lastUpdate = "";
	public WeatherInfo weather = new WeatherInfo();

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getLatitude() {
		return latitude;
	}

	public final String getLongitude() {
		return longitude;
	}

	public final String getLastUpdate() {
		return lastUpdate;
	}

	public final WeatherInfo getWeather() {
		return weather;
	}
}
