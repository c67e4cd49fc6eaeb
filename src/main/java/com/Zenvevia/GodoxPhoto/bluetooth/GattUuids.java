/*
 * Holds GATT UUIDs as strings in standard 128-bit text form. They are laid out as three service
 * UUIDs, each followed by two characteristic UUIDs, plus the client characteristic configuration
 * descriptor written to switch notifications or indications on.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

public class GattUuids {
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String SERVICE_UUID_FFC0 = "f000ffc0-0451-4000-b000-000000000000";
    public static String CHAR_UUID_FFC1 = "f000ffc1-0451-4000-b000-000000000000";
    public static String CHAR_UUID_FFC2 = "f000ffc2-0451-4000-b000-000000000000";

    public static String SERVICE_UUID_FEC0 = "0000fec0-0000-1000-8000-00805f9b34fb";
    public static String CHAR_UUID_FEC7 = "0000fec7-0000-1000-8000-00805f9b34fb";
    public static String CHAR_UUID_FEC8 = "0000fec8-0000-1000-8000-00805f9b34fb";

    public static String SERVICE_UUID_FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String CHAR_UUID_FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String CHAR_UUID_FFF4 = "0000fff4-0000-1000-8000-00805f9b34fb";
}
