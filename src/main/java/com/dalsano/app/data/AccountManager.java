/*
 * Saves and loads the signed-in user's Contact as one Gson string under the key "user".
 * getInstance builds a new wrapper on every call, and all of them read the same application-wide
 * file.
 */
package com.dalsano.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsano.app.model.Contact;
import com.google.gson.Gson;

/**
 * Keeps the signed-in user's Contact on the device, as JSON in its own preferences file.
 */
public class AccountManager
{
    private final SharedPreferences pref;

    private AccountManager(Context context)
    {
        pref = context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    public static AccountManager getInstance(Context context)
    {
        return new AccountManager(context);
    }

    public void saveUserInfo(Contact user)
    {
        // commit writes synchronously, so a getUserInfo call right after it sees the new value.
        pref.edit().putString("user", new Gson().toJson(user)).commit();
    }

    public Contact getUserInfo()
    {
        String json = pref.getString("user", null);
        // With nothing saved yet, this returns an empty Contact rather than null, so callers can
        // read its fields.
        return json == null ? new Contact() : new Gson().fromJson(json, Contact.class);
    }
}
