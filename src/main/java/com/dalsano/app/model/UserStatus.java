/*
 * Online status defaults: offline, timestamp 0, a greeting text, both scopes Everyone.
 */
package com.dalsano.app.model;

public class UserStatus {

    public boolean isOnline = false;
    public long timestamp = 0;
    public String text = "Hey there!, Let's Talk.";

    public String statusScope = "Everyone";
    public String lastseenScope = "Everyone";
}
