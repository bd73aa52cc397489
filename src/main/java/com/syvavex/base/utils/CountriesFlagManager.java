package com.syvavex.base.utils;

import java.util.Locale;

/**
 * Finds the flag drawable for a dialling code: "flag_" and the country's ISO code, e.g. "flag_de"
 * for "+49". The country comes from the phone code list of CountriesCodeManager; "+1U" stands for
 * the USA.
 */
public class CountriesFlagManager {

    /** The flag drawable's name, or null if the code is unknown. */
    public String getFlagCode(String phoneCode) {
        // "+1" belongs to several countries, so the "U" form maps straight to the USA.
        if ("+1U".equals(phoneCode)) {
            return "flag_us";
        }
        // The code list keeps codes without the "+" that callers put before them.
        String country = CountriesCodeManager.getCountry(phoneCode.startsWith("+") ? phoneCode.substring(1) : phoneCode);
        if (country == null) {
            return null;
        }
        int bracket = country.indexOf(" (");
        // Only the part before " (" is compared, so "X (Y)" is matched as "X".
        String name = bracket > 0 ? country.substring(0, bracket) : country;
        // Scans every ISO region by English display name; the first match wins.
        for (String iso : Locale.getISOCountries()) {
            if (new Locale("", iso).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return "flag_" + iso.toLowerCase(Locale.US);
            }
        }
        return null;
    }
}
