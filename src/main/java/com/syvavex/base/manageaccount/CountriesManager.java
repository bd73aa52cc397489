package com.syvavex.base.manageaccount;

import android.content.Context;

import com.syvavex.base.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Countries by English name and ISO 3166 code, taken from java.util.Locale, with the USA (named
 * "USA") first and the rest in alphabetical order; also the US states and the country flags.
 */
public class CountriesManager {

    private static final String USA_CODE = "US";
    private static final String USA_NAME = "USA";

    private static final String[] US_STATES = {
            "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN",
            "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH",
            "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT",
            "VT", "VA", "WA", "WV", "WI", "WY"
    };

    private static List<String> countries;
    private static Map<String, String> codesByName;

    /**
     * Builds the lists once. It is synchronized so parallel first calls cannot build twice, and
     * countries is set last because it serves as the loaded flag.
     */
    private static synchronized void load() {
        if (countries != null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        Map<String, String> codes = new HashMap<String, String>();
        for (String code : Locale.getISOCountries()) {
            // The USA is left out here so it is not sorted in under its locale name; it goes in
            // front as "USA" below.
            if (USA_CODE.equals(code)) {
                continue;
            }
            // English names whatever the device language. The name is the map key, so if two codes
            // shared a name the later code would win.
            String name = new Locale("", code).getDisplayCountry(Locale.US);
            names.add(name);
            codes.put(name, code);
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        // Inserted after sorting so the USA stays first.
        names.add(0, USA_NAME);
        codes.put(USA_NAME, USA_CODE);
        codesByName = codes;
        // Read-only, so callers cannot reorder the shared list.
        countries = Collections.unmodifiableList(names);
    }

    public static List<String> countryList() {
        load();
        return countries;
    }

    /**
     * The ISO code of a name from countryList(), or null for any other name.
     */
    public static String getCode(String countryName) {
        load();
        return codesByName.get(countryName);
    }

    /**
     * The postal codes of the US states and DC, as the state picker offers them.
     */
    public static List<String> USAStates() {
        // A new list on every call, so callers may change it freely.
        List<String> states = new ArrayList<String>();
        Collections.addAll(states, US_STATES);
        return states;
    }

    /**
     * The drawable "flag_<iso code>" of the country, or -1 when there is none.
     */
    public static int getCountryFlag(String isoCode) {
        Context context = BaseApplication.getInstance();
        // Lower-cased with Locale.US so the name does not depend on the device locale; "US" gives
        // "flag_us".
        int id = context.getResources().getIdentifier("flag_" + isoCode.toLowerCase(Locale.US), "drawable",
                context.getPackageName());
        // getIdentifier returns 0 when there is no such drawable; callers get -1 instead.
        return id != 0 ? id : -1;
    }
}
