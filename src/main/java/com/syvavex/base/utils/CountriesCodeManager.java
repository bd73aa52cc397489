/*
 * Holds an in-memory table of country names paired with phone codes, loaded once from two parallel
 * string-array resources when the class is first used, and answers lookups in both directions by
 * linear, case-insensitive search. The static block reads resources through the application
 * instance, so that instance must exist before this class is first touched.
 */
package com.syvavex.base.utils;

import android.content.Context;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.List;

public class CountriesCodeManager
{
  /**
   * Filled only by the static block, in resource order, and only read afterwards.
   */
  private static ArrayList<CountryCodeNumber> countryCodeNumbers;

  static {
    Context context = BaseApplication.getInstance();

    String codes[] =  context.getResources().getStringArray(R.array.codePhone);
    String names[] = context.getResources().getStringArray(R.array.countryWithPhone);

    // Names and codes are paired by index, so unequal lengths would put names on the wrong codes;
    // class initialization fails instead.
    if (codes.length != names.length) {
      throw new RuntimeException("Number of country codes must match number of countries, codes: " + codes.length + ", names: " + names.length);
    }

    countryCodeNumbers = new ArrayList<>();

    for (int i=0; i<codes.length; i++) {
      countryCodeNumbers.add(new CountryCodeNumber(names[i], codes[i]));
    }
  }


  public static class CountryCodeNumber implements Comparable<CountryCodeNumber>
  {
    private final String name;
    private final String code;

    public CountryCodeNumber(String name, String code)
    {
      this.name = name;
      this.code = code;
    }

    @Override
    public int compareTo(CountryCodeNumber another)
    {
      // "USA (+1)" sorts ahead of every other name, and two such entries compare equal; all other
      // names compare by name, ignoring case.
      if (name.equals("USA (+1)") && another.name.equals("USA (+1)"))
        return 0;
      else if (name.equals("USA (+1)"))
        return -1;
      else if (another.name.equals("USA (+1)"))
        return 1;

      return name.compareToIgnoreCase(another.name);
    }
  }

  public static String getCountry(String code)
  {
    // The first match wins; the result is null when no code matches.
    for (CountryCodeNumber ccn : countryCodeNumbers)
    {
      if (ccn.code.equalsIgnoreCase(code)){
        return ccn.name;
      }
    }
    return null;
  }

  public static String getCode(String country)
  {
    for (CountryCodeNumber ccn : countryCodeNumbers)
    {
      if (ccn.name.equalsIgnoreCase(country)) {
        return ccn.code;
      }
    }
    return null;
  }

  public static List<String> countryList()
  {
    List<String> result = new ArrayList<String>();

    for (CountryCodeNumber ccn : countryCodeNumbers)
    {
      result.add(ccn.name);
    }
    return result;
  }
}
