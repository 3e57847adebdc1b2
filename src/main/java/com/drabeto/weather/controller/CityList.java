/*
 * Keeps a fixed table of world cities, each row holding a display name with its country plus
 * latitude and longitude as decimal-degree strings, and turns that table into CityWeather objects.
 * getCities reads the rows in the order they are stored, which is alphabetical only in the first
 * block, and builds a new list of new objects on every call, so a caller may reorder or edit what
 * it gets back without touching the table.
 */
package com.drabeto.weather.controller;

import com.drabeto.weather.model.CityWeather;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of a few world cities
 */
public final class CityList {

	/*
	 * First column is city name, second column is latitude, 
	 * third column is longitude.
	 */
	
	public static final String[][] CITIES =
			{
			{"Amsterdam, Netherlands", "52.3700", "4.8900"},
			{"Ankara, Turkey", "39.9167", "32.8500"},
			{"Beijing, China", "39.9100", "116.4000"},			
			{"Berlin, Germany", "52.5233", "13.4127"},
			{"Bombay, India", "18.9647", "72.8258"},
			{"Buenos Aires, Argentina", "-34.6036", "-58.3817"},
			{"Cairo, Egypt", "30.0566", "31.2262"}, 
			{"Chicago, USA", "41.8500", "-87.6500"},
			{"Dallas, USA", "32.7828", "-96.8039"},
			{"Helsinki, Finland", "60.1708", "24.9375"},	
			{"Honolulu, USA", "21.3069", "-157.8583"}, 
			{"Jakarta, Indonesia", "-6.1333", "106.7500"},
			{"Lima, Peru", "-12.0433", "-77.0283"},
			{"Lisbon, Portugal", "38.7000", "-9.1833"},
			{"London, England", "51.5171", "-0.1062"},
			{"Los Angeles, USA", "34.0522", "-118.2428"},
			{"Madrid, Spain", "40.4000", "-3.6833"},
			{"Mecca, Saudi Arabia", "21.4167", "39.8167"},
			{"Moscow, Russia", "55.7517", "37.6178"}, 
			{"New York, USA", "40.7142", "-74.0064"},
			{"Oslo, Norway", "59.9494", "10.7564"},
			{"Paris, France", "48.8742", "2.3470"},
			{"Rio de Janeiro, Brazil", "-22.9083", "-43.2436"},
			{"Rome, Italy", "41.9000", "12.5000"},
			{"Sydney, Australia", "-33.8683", "151.2086"},
			{"Tokyo, Japan", "35.6833", "139.7667"},
			{"Toronto, Canada", "43.6481", "-79.4042"},
			{"Vienna, Austria", "48.2088", "16.3726"},
			{"Warsaw, Poland", "52.2300", "21.0108"},
			{"Washington, USA", "38.8900", "-77.0300"},
			{"Z\u00fcrich, Switzerland", "47.3690", "8.5380"},
			{"Abu Dhabi, UAE", "24.4700", "54.3800"},
			{"Accra, Ghana", "5.5500", "-0.2167"},
			{"Athens, Greece", "37.9778", "23.7278"},
			{"Bangkok, Thailand", "13.7500", "100.4833"},
			{"Beirut, Lebanon", "33.8833", "35.5000"}, 
			{"Belfast, Northern Ireland", "54.6000", "-5.9167"}, 
			{"Bern, Switzerland", "46.9500", "7.4458"},
			{"Caracas, Venezuela", "10.5000", "-66.8992"}, 
			{"Colombo, Sri Lanka", "6.9167","79.8333"}, 
			{"Copenhagen, Denmark", "55.6750", "12.5687"},
			{"Dakar, Senegal", "14.6962", "-17.4442"},
			{"Hanoi, Vietnam", "21.0409", "105.7981"},
			{"Havana, Cuba", "23.1225", "-82.3864"},
			{"Islamabad, Pakistan", "33.6667", "73.1667"},
			{"Kiev, Ukraine", "50.4500", "30.5233"},			
			{"Mexico City, Mexico", "19.1300", "-99.4000"},
			{"New Delhi, India", "29.0167", "77.3833"},
			{"Ottawa, Canada", "45.4214", "-75.6919"},
			{"Stockholm, Sweden", "59.3300", "18.0700"},	
			{"Tehran, Iran", "35.6833", "51.4167"},
			{"San Diego, USA", "32.7153", "-117.1564"},
			{"Boston, USA", "42.3583", "-71.0603"},
			{"Seattle, USA", "47.6097", "-122.3331"},
			{"Denver, USA", "39.7392", "-104.9842"}
			};

	/**
	 * Returns the populated list
	 */
	public static List<CityWeather> getCities() {

		// The list is filled in table order with one entry per row, so its size always equals
		// CITIES.length.
		List<CityWeather> list = new ArrayList<CityWeather>();

		CityWeather city = null;
		
		for(int i=0; i<CITIES.length; i++) {		
			
			// A new object per row matters: reusing one instance would leave every list entry
			// pointing at the last row, Denver.
			city = new CityWeather();
			
			// The short name is the text before the first comma, so "Buenos Aires, Argentina"
			// gives "Buenos Aires". detailedAddress keeps the whole entry.
			String name = CITIES[i][0].split("\\,")[0];
			String fullName = CITIES[i][0];
			// Coordinates are kept as the exact text in the table, for example "-34.6036" and
			// "-58.3817" for Buenos Aires; nothing is parsed, so sign and four-decimal precision
			// pass through unchanged.
			String latitude = CITIES[i][1];
			String longitude = CITIES[i][2];
		
			city.name = name;
			city.detailedAddress = fullName;			
			city.latitude = latitude;
			city.longitude = longitude;
			
			list.add(city);
		}

		return list;
	}
}
