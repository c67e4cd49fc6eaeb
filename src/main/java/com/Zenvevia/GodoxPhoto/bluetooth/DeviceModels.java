/*
 * Classifies devices by the part of the name before the first hyphen, testing it against fixed
 * prefix strings.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

public class DeviceModels {

    /**
     * Returns the text before the first '-', e.g. "GDBH-01" gives "GDBH"; null, empty or
     * hyphen-free names give "", which matches none of the prefixes below.
     */
    public static String extractModelPrefix(String modelName) {
        String result = "";
        if (modelName != null && !modelName.equals("") && modelName.contains("-")) {
            int index = modelName.indexOf("-");
            result = modelName.substring(0, index);
        }
        return result;
    }


    public static boolean isGdbhModel(String deviceName) {
        return extractModelPrefix(deviceName).equals("GDBH");
    }

    public static boolean isSupportedModel(String deviceName) {
        String prefix = extractModelPrefix(deviceName);
        return    prefix.equals("GDBA")
                || prefix.equals("GDBH")
                || prefix.equals("GDB5")
                || prefix.equals("GDB6");
    }

    public static boolean isGdbaOrGdb6Model(String deviceName){
        return    extractModelPrefix(deviceName).equals("GDBA")||
                extractModelPrefix(deviceName).equals("GDB6");
    }

}
