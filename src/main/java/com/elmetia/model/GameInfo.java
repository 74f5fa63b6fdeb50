package com.elmetia.model;

/**
 * A country of the phone-number picker (PhoneAreaCodes): its name, ISO country code (e.g. "CN") and
 * dialling code (area code, e.g. "86"), which the phone log-in and SMS calls send as the region code.
 */
public class GameInfo {
	public int index;
	public String name;
	public String areaCode;
	public String countryCode;
	public String displayName;
}
