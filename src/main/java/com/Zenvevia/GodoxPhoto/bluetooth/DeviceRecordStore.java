/*
 * Keeps the remembered Bluetooth devices in one preference string, read and written through
 * SetDataPrefs under DEVICE_ADDRESS_KEY. Each entry is name/address, and entries are joined by
 * commas, so "A/11,B/22" holds two devices. Reading parses that string into DeviceEntry objects.
 * Saving appends unless the address is already present, and removal rebuilds the string entry by
 * entry through saveDevice.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.content.Context;

import app.prefs.SetDataPrefs;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecordStore {
    public static String DEVICE_ADDRESS_KEY = "device_adrress";
    public static class DeviceEntry {
        private String address;
        private String name;

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static void clearSavedDevices(Context context) {
        SetDataPrefs.writeString(context,DEVICE_ADDRESS_KEY,"");
    }

    /**
     * 获取保存的蓝牙设备（名称/地址）
     */
    public static List<DeviceEntry> getSavedDevices(Context context) {
        // An empty string means nothing is saved and yields null, not an empty list, so callers
        // must null-check.
        String addresses = SetDataPrefs.readString(context, DEVICE_ADDRESS_KEY);
        if (addresses.equals("")) {
            return null;
        }

        List<DeviceEntry> array = new ArrayList<DeviceEntry>();
        String[] devs = addresses.split(",");
        for (int i = 0; i < devs.length; i++) {
            // Only pieces that split into exactly two parts are kept; a name or address containing
            // ',' or '/' would not read back as one entry.
            String[] areas = devs[i].split("/");
            if (areas.length == 2) {
                DeviceEntry device = new DeviceEntry();
                device.setName(areas[0]);
                device.setAddress(areas[1]);
                array.add(device);
            }
        }
        return array;
    }

    public static String getDeviceName(String address, Context context) {
        String name = "";
        if ((address == null) || address.equals("")) {
            return name;
        }

        List<DeviceEntry> list = getSavedDevices(context);
        if (list == null || list.isEmpty()) {
            return "";
        }

        // Every entry is checked and the last one with a matching address wins; no match leaves
        // "".
        for (DeviceEntry device : list) {
            if (device.getAddress().equals(address)) {
                name = device.getName();
            }
        }
        return name;
    }

    public static void removeDevice(Context context, String sourceAddress) {
        String addresses = SetDataPrefs.readString(context, DEVICE_ADDRESS_KEY);
        // The key is cleared first, and each kept entry is re-added through saveDevice. This keeps
        // the saved order, drops entries that don't parse as name/address, and collapses repeated
        // addresses.
        clearSavedDevices(context);
        if (addresses.equals("")) {
            return;
        }

        String[] devs = addresses.split(",");
        for (int i = 0; i < devs.length; i++) {
            String[] areas = devs[i].split("/");
            if ((areas.length == 2) && (!areas[1].equals(sourceAddress))) {
                saveDevice(context, areas[0], areas[1]);
            }
        }
    }

    public static void saveDevice(Context context, String name, String address) {
        String addresses = SetDataPrefs.readString(context, DEVICE_ADDRESS_KEY);
        if (addresses.equals("")) {
            addresses = name + "/" + address;
        } else {
            List<DeviceEntry> list = getSavedDevices(context);
            // Example: with "A/11" saved, saving B/22 runs i = 0; 11 ≠ 22 and i equals size - 1,
            // so the string becomes "A/11,B/22". Saving 11 again breaks at i = 0 and leaves the
            // string unchanged, old name included.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAddress().equals(address)) {
                    break;
                }
                if (i == list.size() - 1) {
                    addresses = addresses + "," + name + "/" + address;
                }
            }
        }
        SetDataPrefs.writeString(context, DEVICE_ADDRESS_KEY, addresses);
    }

}
