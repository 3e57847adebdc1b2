/*
 * Creates a WebView with JavaScript enabled and hooks its prompt() calls so page script can hand
 * location results back to Java. A prompt whose message is "geolocation" carries JSON in its
 * default value. For a getlocation reply with state OK, the loc field is parsed as an array of
 * address results, and the first result's address_components are sorted by type. A city name and a
 * full address are then chosen and stored in Prefs as curr_loc and curr_add. Once a prompt is
 * handled the WebView is destroyed, except when the payload itself fails to parse.
 */
package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves the current location through JavaScript prompts in a WebView.
 */
public final class GeoLocator {
	
	/**
	 * The inner webview for location operations
	 */
	WebView webView = null;
	
	
	/**
	 * Creates the webview used for location lookups
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	public GeoLocator(Context context) {
		
		// The field is still null when the constructor runs, so a new WebView is always created
		// from the given context.
		if(webView==null)
			webView = new WebView(context);
							
		// Without JavaScript the page's prompt() calls would never reach PromptClient.onJsPrompt.
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.setWebChromeClient(new PromptClient());				
	}
	
	/**
	 * Inner class that implements a PromptClient to interface with JavaScript
	 *
	 */
	final class PromptClient extends WebChromeClient {
		/**
		 * Returning true tells the WebView the prompt was handled, so no dialog is shown;
		 * returning false leaves the prompt to default handling.
		 */
		@Override
		public final boolean onJsPrompt(  WebView view, String url, String message, String defaultValue, JsPromptResult result ) {
		
			if(message.equals("geolocation")){
				
				try {
					
					// The default value carries the reply as JSON with method, state and loc keys;
					// a missing key or malformed text throws JSONException, which the outer catch
					// handles by still confirming the prompt.
					JSONObject jsonObject = new JSONObject(defaultValue);
					
					String method = jsonObject.getString("method");
					
					if("getlocation".equals(method)){
						
						String status = jsonObject.getString("state");
						
						// Both the OK path and any other state clear curr_loc_status.
						if("OK".equals(status)){
							
							String locationResult = jsonObject.getString("loc");
							
							// clear location status
							Prefs.getInstance().setPrefString("curr_loc_status", "");
							
							// variables for preferences
							String currentCity = ""; // LOC
							String currentAddress = "";	// ADDR
							
							try{
								
								// get the location data
								JSONArray aarray = new JSONArray(locationResult);
								
								// Only the first result is used; an empty array throws
								// JSONException, which is logged and leaves curr_loc and curr_add
								// unchanged.
								JSONObject ll = aarray.getJSONObject(0);
								
								// get the full address
								JSONArray locality = ll.getJSONArray("address_components");
								
								try{
									// formatted_address is optional; when it is missing
									// currentAddress stays empty and the address built from the
									// components is stored instead.
									currentAddress = ll.getString("formatted_address");
								}catch(Exception ex){
									
								}								
								
								// full address
								String fullAddress = "";								
								
								// Use these fields in order for a locality lookup -> see below
								String sublocality = "";
								String sublocality1 = "";
								String loc  = "";
								String adminArea3  = "";
								String adminArea2  = "";
								String adminArea1  = "";
								String country  = "";
								
								// get fields from location data
								for(int i=0; i<locality.length(); i++){
																		
									String locValue = "";
									JSONArray idxArr = null;
									
									// A component without long_name or types is skipped, so it
									// fills no slot and cannot serve as the index-2 default.
									try{
										JSONObject obj = locality.getJSONObject(i);	
										locValue = obj.getString("long_name");
										idxArr = obj.getJSONArray("types");
									}catch(Exception ei){
										continue;
									}
									
									if(locValue==null || locValue.equals("") || locValue.equals(null))
										continue;										
									
									// third component is the default city
									if(i==2)
										currentCity = locValue;
									
									// The else-if chain puts each component into at most one slot,
									// taking the first matching type in this order, and a later
									// component of the same type replaces an earlier one.
									if(hasAddressType(idxArr, "sublocality"))
										sublocality = locValue;
									else if(hasAddressType(idxArr, "sublocality_level_1"))
										sublocality1 = locValue;
									else if(hasAddressType(idxArr, "locality"))
										loc = locValue;
									else if(hasAddressType(idxArr, "administrative_area_level_3"))
										adminArea3 = locValue;
									else if(hasAddressType(idxArr, "administrative_area_level_2"))
										adminArea2 = locValue;
									else if(hasAddressType(idxArr, "administrative_area_level_1"))
										adminArea1 = locValue;
									else if(hasAddressType(idxArr, "country"))
										country = locValue;									
									
								}// end parse
								
								// set the correct city and address
								if(!sublocality.equals(null) && !sublocality.equals("")){
									// City priority is sublocality, then sublocality_level_1,
									// locality and administrative_area_level_3; only if all are
									// empty and the third component gave nothing do level 2, level
									// 1 and country apply. For components street number, route,
									// "Springfield" as locality, a state and a country, the city
									// is "Springfield".
									currentCity = sublocality;
								}else if(!sublocality1.equals(null) && !sublocality1.equals("")){
									currentCity = sublocality1;
								}else if(!loc.equals(null) && !loc.equals("")){
									currentCity = loc;
								}else if(!adminArea3.equals(null) && !adminArea3.equals("")){
									currentCity = adminArea3;
								}else if(currentCity.equals(null) || currentCity.equals("")){
									// use high level address
									if(!adminArea2.equals(null) && !adminArea2.equals("")) {
										currentCity = adminArea2;
									} else if(!adminArea1.equals(null) && !adminArea1.equals("")) {
										currentCity = adminArea1;
									} else if(!country.equals(null) && !country.equals("")) {
										currentCity = country;
									} else {
										currentCity = "";
									}
								}
								
								// now get the address, start with smallest possible
								// traversing to the most generic one
								if(!sublocality.equals(null) && !sublocality.equals(""))
									fullAddress = fullAddress + sublocality + ", ";
								// Parts are joined from smallest to largest, each followed by a
								// comma and the country by a period, so locality "Springfield",
								// level 1 "IL" and country "US" give "Springfield, IL, US.".
								if(!sublocality1.equals(null) && !sublocality1.equals(""))
									fullAddress = fullAddress + sublocality1 + ", ";										
								if(!loc.equals(null) && !loc.equals(""))
									fullAddress = fullAddress + loc + ", ";
								if(!adminArea3.equals(null) && !adminArea3.equals(""))
									fullAddress = fullAddress + adminArea3 + ", ";										
								if(!adminArea2.equals(null) && !adminArea2.equals(""))
									fullAddress = fullAddress + adminArea2 + ", ";
								if(!adminArea1.equals(null) && !adminArea1.equals(""))
									fullAddress = fullAddress + adminArea1 + ", ";
								if(!country.equals(null) && !country.equals(""))
									fullAddress = fullAddress + country + ".";
								
								// use the formatted address whenever possible
								if(!currentAddress.equals(""))
									fullAddress = currentAddress;
								
								// store city and address
								Prefs.getInstance().setPrefString("curr_loc", currentCity);
								Prefs.getInstance().setPrefString("curr_add", fullAddress);
								
								// The WebView is released once the values are stored; errors
								// during cleanup are ignored.
								try{
									// cleanup webview
									if(webView!=null){
										webView.clearHistory();
										webView.clearCache(true);
										webView.destroy();											
										webView = null;
										System.gc();
									}
										 
								}catch(Exception r){
									
								}
					            
								
							} catch(JSONException e1) {
								Log.e("JSONExceptionV3", e1.getMessage());
							}
								
						} else {
							// lookup failed, clear status
							Prefs.getInstance().setPrefString("curr_loc_status", "");
						}
					}
										
				} catch (JSONException e) {
					// A payload that fails to parse still has its prompt confirmed, so the page's
					// script is not left waiting.
					result.confirm();
					return true;
				}
				
				result.confirm();
				try{webView.destroy();}catch(Exception ex){};
				return true;
				
			} else {
				try{webView.destroy();}catch(Exception ex){};
				return false;
			}
		}
	}
	
	/**
	 * Checks whether a JSON array contains the given type value
	 */	
	private static boolean hasAddressType(JSONArray array, String type){		
		
		// Matching ignores case; a null array or an unreadable entry ends the scan through the
		// catch and gives false.
		try{		
			for(int z=0; z<array.length();z++){
				String typeEntry = array.getString(z);
				
				if(typeEntry.equalsIgnoreCase(type))
					return true;		
			}				
		}catch(Exception ex){
			
		}
		
		return false;
	}
}
