/*
 * Wraps one private SharedPreferences file named savepref and exposes a getter and setter per
 * stored setting: login details, token, counters, keypad and tone choices. Each getter returns a
 * fixed default when its key is absent, such as the empty string, 0, false, or Default for tone
 * and vibration settings. Every setter except recordStatus writes with commit, which blocks until
 * the file is written; recordStatus uses apply, which returns at once and writes in the
 * background. Instances built from any Context of the app see the same values, because
 * getSharedPreferences returns the same file for the same name.
 */
package com.dalsano.app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager
{

    /**
     * Opened once in the constructor; every method reads or edits this file.
     */
    SharedPreferences savepref;
    Context context;

    public PrefsManager(Context context)
    {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        savepref = context.getSharedPreferences("savepref", Context.MODE_PRIVATE);
    }

    /**
     * Stores the flag under key rec with apply, so the call returns before the write reaches disk,
     * unlike the commit used by the other setters.
     */
    public void recordStatus(boolean status)
    {
        SharedPreferences.Editor editor1 = savepref.edit();
        editor1.putBoolean("rec", status);
        editor1.apply();
    }

    /**
     * Reads the same key as the setter above; false until a value has been saved.
     */
    public boolean recordStatus()
    {
        return savepref.getBoolean("rec",false);
    }

    /***********Token**************/
    public String getToken()
    {
        // When no token has been saved this returns a fixed non-empty default string rather than
        // an empty one.
        String mKey = savepref.getString("Token", "xxxxxxxxxxxxxxx");
        return mKey;
    }
    public void setToken(String uKey)
    {
        SharedPreferences.Editor token = savepref.edit();
        token.putString("Token", uKey);
        // commit writes synchronously; its boolean success result is discarded here.
        token.commit();
    }

    public int getarraysize()
    {
        // Stored under contactarraysize; 0 when never set.
        return savepref.getInt("contactarraysize", 0);
    }

    public void setarraysize(int tc)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putInt("contactarraysize", tc);
        pc.commit();
    }

    /***********UID**************/
    public String getUID()
    {
        // Key is UIDD; the empty string means no id has been stored.
        String uid = savepref.getString("UIDD", "");
        return uid;
    }

    public void setUID(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("UIDD", mKey);
        pc.commit();
    }


    /***********Change Pass Flag**************/
    public Boolean getChangePassFlag()
    {
        // Returns a boxed Boolean that is never null, since getBoolean supplies false for a
        // missing key.
        Boolean mKey = savepref.getBoolean("ChangePassFlag", false);
        return mKey;
    }

    /**
     * putBoolean takes a primitive, so passing null here throws NullPointerException on unboxing.
     */
    public void setChangePassFlag(Boolean mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putBoolean("ChangePassFlag", mKey);
        pc.commit();
    }


    /***********Mobile Sign Up**************/
    public Boolean getMobSignUp()
    {
        Boolean mKey = savepref.getBoolean("MobSignUp", false);
        return mKey;
    }

    /**
     * Same unboxing rule as setChangePassFlag: a null argument throws.
     */
    public void setMobSignUp(Boolean mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putBoolean("MobSignUp", mKey);
        pc.commit();
    }


    /***********Counter*************************/
    public int getCounter()
    {
        // 0 until setCounter stores a value; this class only stores what it is given and never
        // increments it.
        int mKey = savepref.getInt("Counter", 0);
        return mKey;
    }

    public void setCounter(int mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putInt("Counter", mKey);
        pc.commit();
    }

    /*  **********************IDD***************************  */

    public int getIDD()
    {
        // Key IDD; 0 when unset.
        int mKey = savepref.getInt("IDD", 0);
        return mKey;
    }

    public void setIDD(int mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putInt("IDD", mKey);
        pc.commit();
    }


    /*  **********************Mobile**************************  */

    public String getMobile()
    {
        String mKey = savepref.getString("Mobile", "");
        return mKey;
    }

    public void setMobile(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("Mobile", mKey);
        pc.commit();
    }

    /*  **********************setname**************************  */

    public String getName()
    {
        // Read from key usrName, which setname below writes; the differing method casing does not
        // change the key.
        String mKey = savepref.getString("usrName", "");
        return mKey;
    }

    public void setname(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("usrName", mKey);
        pc.commit();
    }

    /*  **********************Email ID**************************  */

    public String getEmail()
    {
        String mKey = savepref.getString("Email", "");
        return mKey;
    }

    public void setEmail(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("Email", mKey);
        pc.commit();
    }

    /*  **********************Password**************************  */

    public String getPassword()
    {
        String mKey = savepref.getString("Password", "");
        return mKey;
    }

    public void setPassword(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("Password", mKey);
        pc.commit();
    }

    /*  **********************Flavour**************************  */

    public int getFlavour()
    {
        // Kept as an int, 0 when unset.
        int mKey = savepref.getInt("Flavour", 0);
        return mKey;
    }

    public void setFlavour(int mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putInt("Flavour", mKey);
        pc.commit();
    }

    /*  **********************UrduKeyPadChooser**************************  */

    public int getUrduKeyPadChooser()
    {
        // UrduChooser and Urdu are separate keys, so each flag can be set without touching the
        // other.
        int flag = savepref.getInt("UrduChooser", 0);
        return flag;
    }

    public void setUrduKeyPadChooser(int flag)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putInt("UrduChooser", flag);
        pc.commit();
    }


    /*  **********************Urdu**************************  */

    public int getUrduKeyPad()
    {
        int flag = savepref.getInt("Urdu", 0);
        return flag;
    }

    public void setUrduKeyPad(int flag)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putInt("Urdu", flag);
        pc.commit();
    }

    /*  **********************Passcode**************************  */

    public String getPasscode()
    {
        String mKey = savepref.getString("Passcode", "");
        return mKey;
    }

    public void setPasscode(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("Passcode", mKey);
        pc.commit();
    }

    /*  **********************Tone Chat**************************  */

    public String getMsgTone()
    {
        // Falls back to the string Default rather than empty, so an unset tone reads as Default.
        String mKey = savepref.getString("MsgTone", "Default");
        return mKey;
    }

    public void setMsgTone(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("MsgTone", mKey);
        pc.commit();
    }

    /*  **********************Tone Group**************************  */

    public String getGrpTone()
    {
        // GrpTone is a key separate from MsgTone, with the same Default fallback.
        String mKey = savepref.getString("GrpTone", "Default");
        return mKey;
    }

    public void setGrpTone(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("GrpTone", mKey);
        pc.commit();
    }

    /*  **********************Topic**************************  */

    public String getTopic()
    {
        // Empty string when no topic has been stored.
        String mKey = savepref.getString("Topic", "");
        return mKey;
    }

    public void setTopic(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("Topic", mKey);
        pc.commit();
    }

    /*  **********************Vib Length**************************  */

    public String getVibLength()
    {
        // VibLength and VibGrpLength are separate keys, both falling back to Default.
        String mKey = savepref.getString("VibLength", "Default");
        return mKey;
    }

    public void setVibLength(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("VibLength", mKey);
        pc.commit();
    }

    /*  **********************Vib G Length**************************  */

    public String getVibGrpLength()
    {
        String mKey = savepref.getString("VibGrpLength", "Default");
        return mKey;
    }

    public void setVibGrpLength(String mKey)
    {
        SharedPreferences.Editor pc = savepref.edit();
        pc.putString("VibGrpLength", mKey);
        pc.commit();
    }
}
