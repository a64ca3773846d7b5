// Stand-in for com.rilixtech.Country: a region with its dialling code.
package com.rilixtech;

import java.util.Locale;

public class Country {
    private final String nameCode;
    private final String phoneCode;

    public Country(String nameCode, String phoneCode) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return new Locale("", nameCode).getDisplayCountry();
    }
}
