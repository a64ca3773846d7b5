// Stand-in for com.rilixtech.CountryCodePicker: shows the chosen dialling code; a tap lists the countries.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class CountryCodePicker extends TextView {
    private OnCountryChangeListener listener;

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This always starts at +1 and reads none of the picker's layout attributes; the real
        // picker can take its default country from them.
        setText("+1");
        setOnClickListener(v -> showCountries());
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    private void showCountries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> countries = util.getSupportedRegions().stream()
                .map(region -> new Country(region, String.valueOf(util.getCountryCodeForRegion(region))))
                .sorted(Comparator.comparing(Country::getName)).collect(Collectors.toList());
        String[] items = countries.stream().map(c -> c.getName() + " (+" + c.getPhoneCode() + ")").toArray(String[]::new);
        new AlertDialog.Builder(getContext()).setItems(items, (dialog, which) -> {
            Country country = countries.get(which);
            setText("+" + country.getPhoneCode());
            listener.onCountrySelected(country);
        }).show();
    }
}
