/*
 * Plain holder for five public device description strings.
 */
package com.quarilor.persianonly;

public class deviceProperties {
    public String serialNumber ;
    public String deviceInfo;
    public String deviceModel;
    public String macAddress;
    public String deviceFirmware;

    /**
     * Every field starts as an empty string, never null.
     */
    public deviceProperties() {
        serialNumber =""; deviceInfo ="";
        deviceModel="";   macAddress="";
        deviceFirmware="";
    }
}
