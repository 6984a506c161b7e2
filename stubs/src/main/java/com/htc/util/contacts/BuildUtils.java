/*
 * Stand-in for the phone firmware's customization reader. The firmware reads the operator's
 * customization; here each key is the Java system property "htc.customization." + key.
 */
package com.htc.util.contacts;

public class BuildUtils {

    private static final String PREFIX = "htc.customization.";

    public static class CustomizationReader {

        public int readInteger(String key, int defaultValue) {
            String value = System.getProperty(PREFIX + key);
            if (value == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public String readString(String key, String defaultValue) {
            return System.getProperty(PREFIX + key, defaultValue);
        }
    }

    public static class Customization {

        /** True on a T-Mobile US customization: key "tmous". */
        public static boolean isTmousCustomization() {
            return Boolean.getBoolean(PREFIX + "tmous");
        }
    }

    public static CustomizationReader getSystemCustomizationReader() {
        return new CustomizationReader();
    }
}
