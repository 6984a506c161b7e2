/*
 * Stand-in for the phone firmware's mobile network registry: the framework class that
 * com.htc.telephony.MobileNetwork calls by reflection once the provider authority com.htc.mobiledata
 * of package com.htc.sense.hsp is installed. It keeps what setValue writes per key, slot and phone
 * type in the caller's SharedPreferences file "mobile_network_registry" and gives it back to the
 * getters; the data menu is made from the kept mobile data setting.
 */
package com.android.internal.telephony;

import android.content.Context;
import android.content.SharedPreferences;

public class MobileNetwork {

    private static final String PREFERENCES = "mobile_network_registry";

    /** A SIM slot and phone type, built from {slot, phoneType} or from null. */
    public static class Selection {
        public Long slot;
        public Integer phoneType;

        public Selection(Object data) {
            if (data != null) {
                Object[] param = (Object[]) data;
                slot = (Long) param[0];
                phoneType = (Integer) param[1];
            }
        }
    }

    /** A setting with its UI assignments, built from {value, grayOut, hide} or from null. */
    public static class Setting {
        public Boolean value;
        public Boolean grayOut;
        public Boolean hide;

        public Setting(Object data) {
            if (data != null) {
                Object[] param = (Object[]) data;
                value = (Boolean) param[0];
                grayOut = (Boolean) param[1];
                hide = (Boolean) param[2];
            }
        }
    }

    /** Title and summary of a data menu. */
    public static class Menu {
        public String title;
        public String summary;
    }

    /** The settings kept under key for the slot and phone type, null if none. */
    public static Setting[] getValue(Context context, Selection slotNphone, String key) {
        String kept = find(context, slotNphone, key);
        if (kept == null) {
            return null;
        }
        Setting[] result = new Setting[kept.length() / 3];
        for (int index = 0; index < result.length; index++) {
            int at = index * 3;
            result[index] = new Setting(new Object[] {toBoolean(kept.charAt(at)),
                    toBoolean(kept.charAt(at + 1)), toBoolean(kept.charAt(at + 2))});
        }
        return result;
    }

    /** The data menu (key dataSettingMenu) of the slot and phone type, from its mobile data setting. */
    public static Menu[] getValueAsMenu(Context context, Selection slotNphone, String key) {
        Setting[] data = "dataSettingMenu".equals(key) ? getValue(context, slotNphone, "dataSetting") : null;
        if (data == null || data.length == 0) {
            return null;
        }
        Menu menu = new Menu();
        menu.title = "Mobile data";
        if (data[0].value != null) {
            menu.summary = data[0].value ? "On" : "Off";
        }
        return new Menu[] {menu};
    }

    /** The selections kept under key (the data path), null if none or if another class is asked. */
    public static Object[] getValueAsGivenClass(Context context, Selection slotNphone, String key, Class dataType) {
        String kept = dataType == Selection.class ? find(context, slotNphone, key) : null;
        if (kept == null) {
            return null;
        }
        String[] part = kept.split("/", -1);
        return new Selection[] {new Selection(new Object[] {part[0].isEmpty() ? null : Long.valueOf(part[0]),
                part[1].isEmpty() ? null : Integer.valueOf(part[1])})};
    }

    /**
     * Keeps value under key for the slot and phone type. A selection value (the data path) names one
     * path of the phone: it replaces what the key held for any slot.
     */
    public static Throwable setValue(Context context, Selection slotNphone, String key, Object[] value, String privilege) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        StringBuilder kept = new StringBuilder();
        if (value instanceof Selection[]) {
            for (String name : preferences.getAll().keySet()) {
                if (name.startsWith(key + "/")) {
                    editor.remove(name);
                }
            }
            slotNphone = null;
            Selection path = (Selection) value[0];
            kept.append(toText(path.slot)).append('/').append(toText(path.phoneType));
        } else if (value != null) {
            for (Object item : value) {
                Setting setting = (Setting) item;
                kept.append(toChar(setting.value)).append(toChar(setting.grayOut)).append(toChar(setting.hide));
            }
        }
        String name = name(key, slotNphone == null ? null : slotNphone.slot, slotNphone == null ? null : slotNphone.phoneType);
        if (value == null) {
            editor.remove(name);
        } else {
            editor.putString(name, kept.toString());
        }
        return editor.commit() ? null : new IllegalStateException("keep " + name);
    }

    /** What key holds for the slot and phone type, else for the slot, the phone type, or the phone. */
    private static String find(Context context, Selection slotNphone, String key) {
        Long slot = slotNphone == null ? null : slotNphone.slot;
        Integer phoneType = slotNphone == null ? null : slotNphone.phoneType;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (String name : new String[] {name(key, slot, phoneType), name(key, slot, null),
                name(key, null, phoneType), name(key, null, null)}) {
            String kept = preferences.getString(name, null);
            if (kept != null) {
                return kept;
            }
        }
        return null;
    }

    private static String name(String key, Long slot, Integer phoneType) {
        return key + "/" + toText(slot) + "/" + toText(phoneType);
    }

    private static String toText(Object value) {
        return value == null ? "" : value.toString();
    }

    private static char toChar(Boolean value) {
        return value == null ? '-' : value ? '1' : '0';
    }

    private static Boolean toBoolean(char value) {
        return value == '-' ? null : Boolean.valueOf(value == '1');
    }
}
