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

import java.util.Map;
import java.util.TreeMap;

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

    /** The settings kept under key that the selection matches, the most specific first; null if none. */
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

    /** The data menu (the only key asked) of the slot and phone type, from its mobile data setting. */
    public static Menu[] getValueAsMenu(Context context, Selection slotNphone, String key) {
        Setting[] data = getValue(context, slotNphone, "dataSetting");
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

    /** The selection kept under key (the data path, asked as Selection; setValue keeps one), null if none. */
    public static Object[] getValueAsGivenClass(Context context, Selection slotNphone, String key, Class dataType) {
        String kept = find(context, slotNphone, key);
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

    /**
     * What key holds for every slot and phone type the selection matches, joined, the closest fit
     * first: the asked slot and phone type, then the asked slot, then the rest (as the registry's
     * query: a given slot matches that slot or none, a missing one any slot; the same for the phone
     * type), null if nothing.
     */
    private static String find(Context context, Selection slotNphone, String key) {
        String slot = toText(slotNphone == null ? null : slotNphone.slot);
        String phoneType = toText(slotNphone == null ? null : slotNphone.phoneType);
        Map<String, String> found = new TreeMap<>();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> kept : preferences.getAll().entrySet()) {
            String[] part = kept.getKey().split("/", -1);
            if (part[0].equals(key) && matches(slot, part[1]) && matches(phoneType, part[2])) {
                String rank = (part[1].equals(slot) ? "0" : "1") + (part[2].equals(phoneType) ? "0" : "1");
                found.put(rank + kept.getKey(), (String) kept.getValue());
            }
        }
        return found.isEmpty() ? null : String.join("", found.values());
    }

    private static boolean matches(String wanted, String kept) {
        return wanted.isEmpty() || kept.isEmpty() || kept.equals(wanted);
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
