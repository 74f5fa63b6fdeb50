/*
 * Builds a lazily loaded list of phone country entries from three parallel string-array resources,
 * sorted by name, and looks entries up by country or area code. The synchronized finders and
 * getCountries load the list on first use and then return the shared list itself.
 */
package com.elmetia.context;

import android.content.Context;

import com.elmetia.model.GameInfo;
import com.elmetia.sdk.R;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhoneAreaCodes {

	public static boolean loaded = false;
	
	public static ArrayList<GameInfo> countries = new ArrayList<GameInfo>();
	
	public static void loadPhoneCountries(Context context){
		// The arrays come from SdkCore's current context, not the argument, and are indexed
		// together. names and countryCodes must therefore be at least as long as areaCodes.
		String[] areaCodes = SdkCore.getCurrentContext().getResources().getStringArray(R.array.phone_area_code);
		String[] names = SdkCore.getCurrentContext().getResources().getStringArray(R.array.phone_country_name);
		String[] countryCodes = SdkCore.getCurrentContext().getResources().getStringArray(R.array.phone_country_code);
		
		for(int i = 0; i < areaCodes.length; i++){

            GameInfo phoneCountry = new GameInfo();
            // index keeps the resource position, which the sort below does not change.
            phoneCountry.index = i;
            phoneCountry.name = names[i];
            phoneCountry.areaCode = areaCodes[i];
            phoneCountry.countryCode = countryCodes[i];
            // For example, name N with area code 86 shows as "N( +86 )".
            phoneCountry.displayName = names[i] + "( +" + areaCodes[i] +" )";
            countries.add(phoneCountry);
		}
		final Collator collator = Collator.getInstance();
        // sorted by country name in the current locale's collation order
        Collections.sort(countries,new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNames((GameInfo)lhs, (GameInfo)rhs);
            }

            public int compareNames(GameInfo object1, GameInfo object2) {
                final CollationKey key1 = collator.getCollationKey(object1.name);
                final CollationKey key2 = collator.getCollationKey(object2.name);
                return key1.compareTo(key2);
            }

        });
		 
		 // countries is never cleared here, so the finders rely on this flag to load it only once.
		 loaded = true;
	}

	public synchronized static GameInfo findByCountryCode(Context context, String countryCode){
		if(!loaded) loadPhoneCountries(context);
		
		for(int i = 0; i < countries.size(); i++){
			GameInfo country = countries.get(i);
			// The match ignores case and the first entry in name order wins; a null countryCode
			// throws.
			if(countryCode.equalsIgnoreCase(country.countryCode)) return country;
		}
		
		return null;
	}

	public synchronized static GameInfo findByAreaCode(Context context, String areaCode){
		if(!loaded) loadPhoneCountries(context);
		
		for(int i = 0; i < countries.size(); i++){
			GameInfo country = countries.get(i);
			if(areaCode.equalsIgnoreCase(country.areaCode)) return country;
		}
		
		return null;
	}
	
	public synchronized static ArrayList<GameInfo> getCountries(Context context){
		if(!loaded) loadPhoneCountries(context);
		return countries;
	}

}
