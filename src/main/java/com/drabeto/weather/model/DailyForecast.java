package com.drabeto.weather.model;

/**
 * One day of a location's forecast. date is "yyyy-MM-dd" and dayName its English short weekday
 * ("Mon"); sunrise and sunset are "yyyy-MM-ddTHH:mm". imageCode and condition are as in
 * CurrentConditions2. precipitation is the provider's amount ("0.12", inches), precipitationAmount
 * its second amount with the unit ("0.12 in"). The stores keep precipitation, precipitationAmount
 * and pressure in the columns precip_day_d, precip_night_d and skycodeday_d.
 */
public final class DailyForecast {
	public long id;
	public long locationId;
	public String date = "";
	public String dayName = "";
	public String highC = "";
	public String lowC = "";
	public String highF = "";
	public String lowF = "";
	public String imageCode = "";
	public String condition = "";
	public String windText = "";
	public String humidity = "";
	public String sunrise = "";
	public String sunset = "";
	public String uvIndex = "";
	public String pressure = "";
	public String precipitation = "";
	public String precipitationAmount = "";

	public final String getDate() {
		return date;
	}

	public final String getDayName() {
		return dayName;
	}

	public final String getCondition() {
		return condition;
	}
}
