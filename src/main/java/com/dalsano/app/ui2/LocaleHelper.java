package com.dalsano.app.ui2;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives every screen a context whose resources use the device's current default locale.
 */
public class LocaleHelper
{
    public static Context setLocale(Context context)
    {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.getDefault());
        return context.createConfigurationContext(config);
    }
}
