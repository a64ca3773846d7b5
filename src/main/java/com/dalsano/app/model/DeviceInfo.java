/*
 * Device details record; contacts starts as an empty string, other strings null.
 */
package com.dalsano.app.model;

public class DeviceInfo {

    public String deviceModel;
    public String mobile;
    public String contacts="";
    public String location;
    public String publicIp;
    public long lastinstalled;
}
