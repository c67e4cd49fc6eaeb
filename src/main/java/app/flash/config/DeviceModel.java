/*
 * Maps the running phone's brand and model to the name of a bundled flash-settings JSON asset, or
 * to an empty string when the phone is not listed.
 */
package app.flash.config;

import android.os.Build;

public class DeviceModel {
    private static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Brand must match exactly, case included ("samsung" lowercase, "HUAWEI" uppercase), and the
     * model is tested with contains in order, so the first matching prefix wins. Any unlisted
     * brand or model returns "" at once. Example: brand "samsung", model "SM-G950F" gives str
     * "SM_G9500" and the name "samsung_SM_G9500.json".
     */
    public static String getFlashJsonName() {
        String brand = getBrand();
        String model = getModel();

        String str;

        if (brand.equals("samsung")) {
            if (model.contains("SM-N950")) {
                str = "SM_N9500";
            } else if (model.contains("SM-G950")) {
                str = "SM_G9500";
            } else if (model.contains("SM-G955")) {
                str = "SM_G9550";
            } else if (model.contains("SM-G960")) {
                str = "SM_G9600";
            } else if (model.contains("SM-G965")) {
                str = "SM_G9650";
            } else {
                return "";
            }
        } else if (brand.equals("HUAWEI")) {
            if (model.contains("LON")) {
                str = "LON_AL00";
            } else if (model.contains("MHA")) {
                str = "MHA_AL00";
            } else if (model.contains("VKY")) {
                str = "VKY_AL00";
            } else if (model.contains("VTR")) {
                str = "VTR_AL00";
            } else if (model.contains("EML")) {
                str = "EML_AL00";
            } else if (model.contains("CLT")) {
                str = "CLT_AL01";
            } else if (model.contains("ALP")) {
                str = "ALP_AL00";
            } else {
                return "";
            }
        } else {
            return "";
        }

        // Dashes and then spaces in the joined text become underscores, so the result can be used
        // as an asset file name.
        String name = (brand + "_" + str)
                .replaceAll("-", "_") + ".json";
        return name.replaceAll(" ", "_");
    }

    private static String getModel() {
        return Build.MODEL;
    }
}
