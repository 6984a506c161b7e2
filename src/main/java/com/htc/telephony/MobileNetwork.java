/*
 * Reads and writes mobile data, data roaming, roaming sound, data path and data menu state. Each
 * read or write first tries a content provider or a reflectively loaded framework class, then
 * falls back to platform settings or manager methods chosen by API level. Public getters throw on
 * failure, while setValue returns its error so the setters can chain fallbacks. WidgetHelper is a
 * started service: the main-thread handler passes each intent to a background HandlerThread
 * handler, which calls the ThreadCallback, keeps per-selection caches and replies with serialized
 * cache strings. The main handler writes those strings to SharedPreferences and stops the service
 * once every forwarded intent has been answered. The nested value classes share a compact
 * character encoding used for parcels, the cache and logs.
 */
package com.htc.telephony;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htcjavaflag.HtcBuildFlag;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;

/**
* Utility methods to query or change the data path between SIM slots, the
* mobile data status, the data roaming status and the data roaming sound
* setting. Also provides the data menu texts for applications to build UI
*/
public class MobileNetwork {

    /**
     * One cached value of one setting kind for one slot and phone type, stamped with the time it
     * was fetched. The static helpers keep a LinkedList of these for each setting kind, search it
     * with Selection.equals, and convert the whole list to and from a single colon-separated
     * preferences string.
     */
    private static class CachedSetting {
        /**
         * Milliseconds from SystemClock.elapsedRealtime when the entry was made. It is compared
         * with an intent's updateTime to drop stale notifications, and is written to the
         * preferences string in hexadecimal.
         */
        private Long cachedTime;
        /**
         * Holds a Setting, DataRoamingSetting, Menu, Selection, Long or String. While an entry is
         * being parsed, it briefly holds the raw text piece before conversion.
         */
        private Object setting;
        /**
         * The slot and phone type this entry belongs to. Under Selection.equals, a null reference
         * and an empty Selection both match a null lookup key.
         */
        private Selection slotNphone;
        
        /**
         * Linear search that returns the first entry whose selection equals the key, or null when
         * the list is null or nothing matches.
         */
        private static CachedSetting findCachedStatus(LinkedList<CachedSetting> status, Selection slotNphone) {
            CachedSetting cache = null;
            
            if (status != null) {
                Iterator<CachedSetting> it= status.iterator();
                while (it != null && it.hasNext()) {
                    cache = it.next();
                    if (cache != null && Selection.equals(cache.slotNphone, slotNphone)) {
                        break;
                    }
                    // Clearing the candidate after each miss is what makes a full pass without a
                    // match return null instead of the last element visited.
                    cache = null;
                }
            }
            
            return cache;
        }
        
        /**
         * Typed lookup. It returns the cached setting only when its runtime class is exactly
         * classItem, so a cached DataRoamingSetting is never handed back where a Setting is asked
         * for. A matching entry with a null setting returns null, the same as no entry at all.
         */
        private static Object findCachedStatus(LinkedList<CachedSetting> status,
                                        Selection slotNphone, Class classItem) {
            CachedSetting cache = findCachedStatus(status, slotNphone);
            return (cache != null && (cache.setting == null || cache.setting.getClass() == classItem)) ? cache.setting : null;
        }
        
        /**
         * Decides whether a notification should be processed. It returns a fresh entry for the
         * selection, stamped with the current elapsed realtime. It returns null when updateTime is
         * given and is earlier than the stamp already cached for that selection. For example, a
         * cached stamp of 5000 and an updateTime of 4000 give null; an updateTime of 6000, or no
         * updateTime, gives a new entry. The comparison is only meaningful if senders use the same
         * elapsed-realtime clock.
         */
        private static CachedSetting isUpdateCacheRequired(LinkedList<CachedSetting> status,
                                                            Selection slotNphone, Long updateTime) {
            CachedSetting result = new CachedSetting();
            
            if (updateTime != null) {
                CachedSetting cache = findCachedStatus(status, slotNphone);
                // An existing entry without a stamp, as after loading an entry whose time piece
                // was empty, never blocks an update.
                if (cache != null && cache.cachedTime != null && updateTime < cache.cachedTime) {
                    result = null;
                }
            }
            
            if (result != null) {
                result.slotNphone = slotNphone;
                result.cachedTime = SystemClock.elapsedRealtime();
            }
            
            return result;
        }
        
        /**
         * Parses the string written by updateCachedStatus into a new list. A null preferences
         * object or key gives an empty list, which is how kinds the callback does not want start
         * out empty. Any parse error stops parsing, keeps the entries already added and is logged
         * together with the raw value.
         */
        private static LinkedList<CachedSetting> loadCachedStatus(SharedPreferences preferences,
                                                        String key, Class classItem, String logTag) {
            String value = null;
            Throwable error = null;
            LinkedList<CachedSetting> result = new LinkedList<CachedSetting>();
            if (preferences != null && key != null) {
                try {
                    value = preferences.getString(key, null);
                    if (!TextUtils.isEmpty(value)) {
                        // The value is a flat sequence of pieces, three per entry: selection text,
                        // setting text, hex time. For example, "0+1:1-0:1a2b:+2:0--:ff" holds two
                        // entries. The first is slot 0, phone type 1, with value true, grayOut
                        // unknown and hide false. The second is phone type 2 without a slot, with
                        // value false.
                        String[] piece = value.split(":");
                        CachedSetting cache = null;
                        if (piece != null) {
                            for (int index=0; index < piece.length; index++) {
                                // Position inside the current entry: 0 is the selection, 1 the
                                // setting text, 2 the time.
                                int left = (index % 3);
                                if (left == 0) {
                                    cache = new CachedSetting();
                                    if (!TextUtils.isEmpty(piece[index])) {
                                        // An empty selection piece leaves slotNphone null, which
                                        // is how entries stored without a selection are written.
                                        cache.slotNphone = Selection.constructFromString(piece[index], null);
                                    }
                                } else if (left == 1) {
                                    cache.setting = piece[index];
                                } else if (!TextUtils.isEmpty(piece[index])) {
                                    try {
                                        // Times are written in hex. An unparsable time is ignored
                                        // and leaves the stamp null.
                                        cache.cachedTime = Long.valueOf(piece[index], 16);
                                    } catch (Throwable nfe) {}
                                }
                                
                                // an entry is complete after three pieces or at the end of the stored value
                                if (left == 2 || index + 1 >= piece.length) {
                                    // String.split drops trailing empty pieces, so an entry whose
                                    // later pieces were empty can end the array early. At this
                                    // point the raw text is replaced by an object of the type the
                                    // caller asked for.
                                    String setting = (String) cache.setting;
                                    if (setting != null) {
                                        CharArrayReader dataReader = new CharArrayReader(setting.toCharArray());
                                        // A Setting is three characters, for value, grayOut and
                                        // hide, each '1', '0' or '-'.
                                        if (classItem == Setting.class) {
                                            cache.setting = Setting.constructFromReader(dataReader, null);
                                        } else if (classItem == DataRoamingSetting.class) {
                                            // A DataRoamingSetting is three Setting codes in
                                            // generic, national, area order, with '_' for a
                                            // missing level.
                                            cache.setting = DataRoamingSetting.constructFromReader(dataReader, null);
                                        } else if (classItem == Menu.class) {
                                            // Only the menu title is stored, so a restored Menu
                                            // has no summary.
                                            Menu menu = new Menu();
                                            menu.title = setting;
                                            cache.setting = menu;
                                        } else if (classItem == Long.class) {
                                            StringBuilder builder = new StringBuilder();
                                            while (dataReader.ready()) {
                                                builder.append((char) dataReader.read());
                                            }
                                            
                                            cache.setting = Long.valueOf(builder.toString());
                                        } else if (classItem == String.class) {
                                            StringBuilder builder = new StringBuilder();
                                            while (dataReader.ready()) {
                                                builder.append((char) dataReader.read());
                                            }
                                            
                                            cache.setting = builder.toString();
                                        } else if (classItem == Selection.class) {
                                            StringBuilder builder = new StringBuilder();
                                            while (dataReader.ready()) {
                                                builder.append((char) dataReader.read());
                                            }
                                            
                                            Selection selection = new Selection();
                                            // For a Selection setting the text is parsed as a
                                            // decimal phone type. Non-numeric text throws and ends
                                            // the whole load through the outer catch.
                                            selection.phoneType = Integer.valueOf(builder.toString());
                                            cache.setting = selection;
                                        }
                                    }
                                    // Entries are appended in stored order, which keeps the order
                                    // updateCachedStatus wrote.
                                    result.add(cache);
                                }
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    error = throwable;
                }
                
                // The load is logged when it fails, and on every load when the runtime debug flag
                // is on.
                if (error != null || runtimeDebugOn()) {
                    StringBuilder builder = new StringBuilder();
                    if (logTag != null) {
                        builder.append(logTag);
                    }
                    builder.append("load ").append(key);
                    if (value != null) {
                        builder.append(" [").append(value).append(']');
                    }
                    Log.d("LibMobileNetwork", builder.toString(), error);
                }
            }
            
            return result;
        }
        
        /**
         * Debug-only log line showing a cache key and the serialized string just produced for it.
         */
        private static void logCacheUpdate(String prefix, String key, String value) {
            Log.d("LibMobileNetwork", prefix + " " + key + " [" + value + "]");
        }
        
        /**
         * Merges one fresh entry into the list and returns the whole list serialized as one
         * string. It returns null when the list or entry is null or nothing was written. An entry
         * with an equal selection is updated in place. Otherwise, entries without a selection go
         * first, and the rest stay sorted by slot and then by phone type, with a missing slot
         * before any slot and a missing phone type before any phone type.
         */
        private static String updateCachedStatus(LinkedList<CachedSetting> status, CachedSetting cache) {
            String value = null;
            
            if (status != null && cache != null) {
                // A new entry without a selection goes to the head. The insertion scan below skips
                // items whose selection is null, so these entries stay in front.
                CachedSetting old = findCachedStatus(status, cache.slotNphone);
                if (old != null) {
                    old.cachedTime = cache.cachedTime;
                    old.setting = cache.setting;
                } else if (cache.slotNphone == null) {
                    status.addFirst(cache);
                } else {
                    // Scans for the first item that should follow the new entry. Example: the list
                    // holds slot 0 type 1, then slot 1 without type, and the new entry is slot 0
                    // without type. The first item has the same slot and a phone type while the
                    // new entry has none, so the new entry is inserted at index 0, ahead of both.
                    boolean added = false;
                    for (int index=0; index < status.size(); index++) {
                        CachedSetting item = status.get(index);
                        if (item != null && item.slotNphone != null) {
                            boolean put = false;
                            boolean match = false;
                            
                            // An item without a slot ties only with a new entry that also has no
                            // slot. A new entry that has a slot is never placed before such an
                            // item.
                            if (item.slotNphone.slot == null) {
                                if (cache.slotNphone.slot == null) {
                                    match = true;
                                }
                            } else {
                                if (cache.slotNphone.slot == null) {
                                    put = true;
                                }
                                
                                if (!put) {
                                    // Only the sign of the difference matters. A larger item slot
                                    // means the new entry goes before the item; an equal slot
                                    // moves on to the phone type comparison.
                                    long diff = item.slotNphone.slot - cache.slotNphone.slot;
                                    if (diff > 0) {
                                        put = true;
                                    } else if (diff == 0) {
                                        match = true;
                                    }
                                }
                            }
                            
                            // On a slot tie, an item without a phone type stays ahead. Otherwise,
                            // the new entry goes before the first item with a larger phone type,
                            // or before any typed item when the new entry has no phone type
                            // itself.
                            if (match && item.slotNphone.phoneType != null) {
                                if (cache.slotNphone.phoneType == null) {
                                    put = true;
                                }
                                
                                if (!put) {
                                    put = item.slotNphone.phoneType > cache.slotNphone.phoneType;
                                }
                            }
                            
                            if (put) {
                                status.add(index, cache);
                                added = true;
                                // Ends the loop after the insert. Without it, the next index would
                                // reach the same item again and insert the entry once more.
                                index = status.size();
                            }
                        }
                    }
                    
                    if (!added) {
                        // No later item was found, so the entry sorts last.
                        status.addLast(cache);
                    }
                }
                
                // Serializes every entry as selection, setting and hex time joined by colons, and
                // joins the entries with colons too. Example: slot 0 type 1, with value true,
                // grayOut unknown and hide false, stamped 0x1a2b, gives "0+1:1-0:1a2b".
                StringBuilder builder = new StringBuilder();
                for (CachedSetting item:status) {
                    if (item != null) {
                        if (builder.length() > 0) {
                            builder.append(":");
                        }
                        
                        // A null selection writes an empty piece, which loads back as a null
                        // selection.
                        if (item.slotNphone != null) {
                            builder.append(Selection.fillIntoString(item.slotNphone));
                        }
                        builder.append(":");
                        
                        // Only Setting, DataRoamingSetting, a Menu title, Long and String produce
                        // text. Any other type writes an empty setting piece.
                        if (item.setting != null) {
                            CharArrayWriter writer = new CharArrayWriter();
                            if (item.setting instanceof Setting) {
                                Setting.fillIntoWriter(writer, (Setting) item.setting);
                            } else if (item.setting instanceof DataRoamingSetting) {
                                DataRoamingSetting.fillIntoWriter(writer, (DataRoamingSetting) item.setting);
                            } else if (item.setting instanceof Menu) {
                                Menu menu = (Menu) item.setting;
                                writer.append(menu.title);
                            } else if (item.setting instanceof Long) {
                                writer.append(((Long) item.setting).toString());
                            } else if (item.setting instanceof String) {
                                writer.append((String) item.setting);
                            }
                            builder.append(writer.toString());
                        }
                        builder.append(":");
                        
                        if (item.cachedTime != null) {
                            builder.append(Long.toHexString(item.cachedTime.longValue()));
                        }
                    }
                }
                
                // A list holding only null entries gives an empty builder and so a null return,
                // which the caller treats as nothing to persist.
                if (builder.length() > 0) {
                    value = builder.toString();
                }
            }
            
            return value;
        }
    }
    
    /**
     * A callback class receiving status updates from the background handler
     */
    public static class ThreadCallback {
        /**
         * It will be invoked if needDataPathUpdate returns true, otherwise its action will be ignored
         * 
         * @param context         given Context to access framework
         * @param dataPath   returned value of current data path query function
         */
        public void updateDataPath(Context context, Selection dataPath) {
        }
        
        /**
         * It will be invoked if needDataRoamingSoundUpdate returns true, otherwise its action will be ignored
         * 
         * @param context           given Context to access framework
         * @param slotNphone   value used by data roaming sound query function
         * @param dataRoamingSound   returned value of data roaming sound query function
         */
        public void updateDataRoamingSound(Context context, Selection slotNphone, Setting dataRoamingSound) {
        }
        
        /**
         * It will be invoked if needDataRoamingUpdate returns true, otherwise its action will be ignored
         * 
         * @param context         given Context to access framework
         * @param slotNphone   value used by data roaming query function
         * @param dataRoaming   returned value of data roaming query function
         */
        public void updateDataRoaming(Context context, Selection slotNphone, DataRoamingSetting dataRoaming) {
        }
        
        /**
         * It will be invoked when a data dialog notification is received
         * 
         * @param context         given Context to access framework
         * @param slotNphone   slot & phone type of the notification, may be null
         * @param dialogStatus   UI status, may be null
         */
        public void updateDialogDisplay(Context context, Selection slotNphone, Bundle dialogStatus) {
        }
        
        /**
         * It will be invoked if needMobileDataMenuUpdate returns true, otherwise its action will be ignored
         * 
         * @param context         given Context to access framework
         * @param slotNphone   value used by mobile data menu getter function
         * @param menuItem     updated value returned by mobile data menu getter function
         */
        public void updateMobileDataMenu(Context context, Selection slotNphone, Menu menuItem) {
        }
        
        /**
         * It will be invoked if needMobileDataUpdate returns true, otherwise its action will be ignored
         * 
         * @param context         given Context to access framework
         * @param slotNphone   value used by mobile data status getter function
         * @param mobileDataSetting   returned value of mobile data status getter function
         */
        public void updateMobileData(Context context, Selection slotNphone, Setting mobileDataSetting) {
        }
        
        /**
         * Check whether to execute updateDataPath or not, return true to execute it
         * 
         * @return true to run updateDataPath API, otherwise not
         */
        public boolean needDataPathUpdate() {
            // Off by default. With all five checks left false, no cache is loaded and only
            // dataDialog notifications reach the callback.
            return false;
        }
        
        /**
         * Check whether to execute updateDataRoamingSound or not, return true to execute it
         * 
         * @return true to run updateDataRoamingSound API, otherwise not
         */
        public boolean needDataRoamingSoundUpdate() {
            // Returning true also makes the background handler load the persisted roamSoundSetting
            // cache when it starts. The check is asked again for every request.
            return false;
        }
        
        /**
         * Check whether to execute updateDataRoaming or not, return true to execute it
         * 
         * @return true to run updateDataRoaming API, otherwise not
         */
        public boolean needDataRoamingUpdate() {
            // Returning true also makes the persisted roamingSetting cache load when the handler
            // starts, and enables roaming toggles served from that cache.
            return false;
        }
        
        /**
         * Check whether to execute updateMobileDataMenu or not, return true to execute it
         * 
         * @return true to run updateMobileDataMenu API, otherwise not
         */
        public boolean needMobileDataMenuUpdate() {
            // Returning true also makes the persisted dataSettingMenu cache load at start. Only
            // the menu title survives that round trip.
            return false;
        }
        
        /**
         * Check whether to execute updateMobileData or not, return true to execute it
         * 
         * @return true to run updateMobileData API, otherwise not
         */
        public boolean needMobileDataUpdate() {
            // Returning true also makes the persisted dataSetting cache load at start. The check
            // is asked again for each incoming request.
            return false;
        }
    }
    
    /**
     * A service handling mobile data intents on a background thread and passing updates to a ThreadCallback, put it as a nested part of your application component to use it
     */
    public static class WidgetHelper extends Service {
        /**
         * Taken from WidgetHelper itself, not from the running subclass. Every subclass in one
         * application therefore reads and writes the same preferences file.
         */
        private final static String SHARED_PREFERENCE_FILE = WidgetHelper.class.getSimpleName();
        
        /**
         * Application context saved by init, used for preferences and for resending intents.
         */
        private Context context;
        /**
         * Background thread whose looper runs the handler built by createBackgroundHandler. It is
         * created on the main thread by message 1 and quit in onDestroy.
         */
        private HandlerThread thread;
        /**
         * Main-thread handler. Message 1 builds the background thread, message 2 forwards an
         * intent to it, and message 3 takes its reply, persists the cache strings and may stop the
         * service.
         */
        private Handler mainHandler;
        /**
         * Background handler. It is null when no callback instance could be made, because
         * createBackgroundHandler returns null for a null callback.
         */
        private Handler threadHandler;
        
        /**
         * Number of intents forwarded but not yet answered by a message 3. The service stops
         * itself when this drops back to zero.
         */
        private int receivedIntents;
        /**
         * Set once the service has called stopSelf. From then on, start requests are not processed
         * here but resent.
         */
        private boolean stopReceiveIntents;
        /**
         * Running count of accepted intents. It travels as arg2 and appears in hex in log tags to
         * pair each request with its reply.
         */
        private int seqNoIntents;
        
        /**
         * Starts the service for the intent and returns the error, or null on success. The intent
         * is pointed at cls only when cls is WidgetHelper or a subclass; a null cls leaves its
         * target unchanged. A null component from startService, meaning no service was found,
         * becomes a ClassNotFoundException.
         */
        private static Throwable activeService(Context context, Class cls, Intent intent) {
            Throwable error = null;
            ComponentName serviceName = null;
            
            if (cls != null && WidgetHelper.class.isAssignableFrom(cls)) {
                intent.setClassName(context, cls.getName());
            }
            
            try {
                serviceName = context.startService(intent);
                error = null;
            } catch (Throwable throwable) {
                error = throwable;
            }
            
            if (serviceName == null && error == null) {
                error = new ClassNotFoundException("No service existed");
            }
            
            return error;
        }
        
        /**
         * Get children class of ThreadCallback it will use
         * 
         * @return sub-class of ThreadCallback that WidgetHelper uses
         */
        public Class getCallbackClass() {
            // Subclasses override this. The returned class is instantiated with Class.newInstance,
            // so it needs an accessible no-argument constructor. The default null makes that
            // instantiation throw, which is logged, and the background handler is then not
            // created.
            return null;
        }
        
        /**
         * Copies whichever of the five cache keys the reply Bundle holds into the shared
         * preferences file. Keys absent from the Bundle keep their stored value. apply writes
         * asynchronously, and a failure here is only logged.
         */
        private void handleCacheWriteback(String logTag, Object update) {
            if (update != null && update instanceof Bundle) {
                Bundle data = (Bundle) update;
                final boolean mobileData = data.containsKey("dataSetting");
                final boolean mobileDataMenu = data.containsKey("dataSettingMenu");
                final boolean dataRoaming = data.containsKey("roamingSetting");
                final boolean dataRoamingSound = data.containsKey("roamSoundSetting");
                final boolean dataPath = data.containsKey("dataPath");
                
                if (mobileData || mobileDataMenu || dataRoaming || dataRoamingSound || dataPath) {
                    try {
                        SharedPreferences loadPrefer = context.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE); 
                        if (loadPrefer != null) {
                            SharedPreferences.Editor editor = loadPrefer.edit();
                            if (editor != null) {
                                if (mobileData) {
                                    editor.putString("dataSetting", data.getString("dataSetting"));
                                }
                                if (mobileDataMenu) {
                                    editor.putString("dataSettingMenu", data.getString("dataSettingMenu"));
                                }
                                if (dataRoaming) {
                                    editor.putString("roamingSetting", data.getString("roamingSetting"));
                                }
                                if (dataRoamingSound) {
                                    editor.putString("roamSoundSetting", data.getString("roamSoundSetting"));
                                }
                                if (dataPath) {
                                    editor.putString("dataPath", data.getString("dataPath"));
                                }
                                editor.apply();
                            }
                        }
                    } catch (Throwable throwable) {
                        StringBuilder builder = new StringBuilder();
                        appendLogTag(builder, null);
                        Log.w("LibMobileNetwork", builder.append("Fail to update status").toString(), throwable);
                    }
                }
            }
        }
        
        /**
         * Builds "[hhh.tag] ", where hhh is the low 12 bits of this instance's identity hash in
         * hex. It appends the text to out when out is given, and returns it. For example, identity
         * hash 0x1234abcd and tag "1a.w" give "[bcd.1a.w] ".
         */
        private String appendLogTag(StringBuilder out, String logTag) {
            StringBuilder builder = new StringBuilder();
            builder.append('[')
                   .append(Integer.toHexString(System.identityHashCode(this) & 0x00000FFF))
                   .append('.');
            
            if (logTag != null) {
                builder.append(logTag);
            }
            builder.append("] ");
            
            if (out != null) {
                out.append(builder.toString());
            }
            
            return builder.toString();
        }
        
        /**
         * Runs in onCreate on the main thread, so mainHandler is bound to the main looper. The
         * background thread is built later, by the message 1 posted at the end. Because
         * onStartCommand posts its message 2 later on the same queue, the thread and threadHandler
         * exist before the first intent is forwarded.
         */
        private void init(Context appContext) {
            context = appContext;
            mainHandler = new Handler() {
                @Override
                public void handleMessage(Message inMsg) {
                    Throwable error = null;
                    StringBuilder logTag = null;
                    
                    switch (inMsg.what) {
                    case 1:
                        Object[] obj = (Object[]) inMsg.obj;
                        
                        // The thread is named after the running subclass and runs at background
                        // priority.
                        thread = new HandlerThread((String) obj[0], Process.THREAD_PRIORITY_BACKGROUND);
                        thread.start();
                        
                        ThreadCallback callback = null;
                        try {
                            // A failure here leaves callback null, which makes
                            // createBackgroundHandler return null.
                            callback = (ThreadCallback) getCallbackClass().newInstance();
                        } catch (Throwable throwable) {
                            StringBuilder builder = new StringBuilder();
                            appendLogTag(builder, null);
                            logAddVersion(builder, null, " Given class incompatible");
                            Log.e("LibMobileNetwork", builder.toString(), throwable);
                        }
                        
                        // The background handler loads its caches from SHARED_PREFERENCE_FILE and
                        // gets no fixed selection, so each notification is handled for the
                        // selection it carries.
                        threadHandler = createBackgroundHandler((Context) obj[1], thread.getLooper(), SHARED_PREFERENCE_FILE, callback, false, null, appendLogTag(null, null));
                        break;
                    case 2:
                        // Packs the request for the background handler: the intent, the handler to
                        // reply to, the reply code 3 and a log tag. arg1 keeps the start id and
                        // arg2 the sequence number through the round trip.
                        obj = new Object[4];
                        obj[0] = inMsg.obj;
                        obj[1] = mainHandler;
                        obj[2] = Integer.valueOf(3);
                        
                        String tag = null;
                        if (inMsg.obj != null && inMsg.obj instanceof Intent) {
                            tag = ((Intent) inMsg.obj).getStringExtra("logTag");
                        }
                        StringBuilder builder = new StringBuilder();
                        // The tag is the sequence number in hex plus the intent's logTag extra.
                        // For example, sequence 26 and logTag "w" give "1a.w".
                        builder.append(Integer.toHexString(inMsg.arg2));
                        if (tag != null) {
                            builder.append('.').append(tag);
                        }
                        
                        obj[3] = appendLogTag(null, builder.toString());
                        // Forwarded with the same what value, 2, which the background handler does
                        // not look at; every message after its first is treated as a request.
                        threadHandler.sendMessage(threadHandler.obtainMessage(inMsg.what, inMsg.arg1, inMsg.arg2, obj));
                        break;
                    case 3:
                        // The reply carries the cache strings produced for this intent, or null
                        // when the action was not handled. Both cases count as an answer.
                        String seqNo = Integer.toHexString(inMsg.arg2) + ".";
                        handleCacheWriteback(seqNo, inMsg.obj);
                        
                        if (runtimeDebugOn()) {
                            logTag = new StringBuilder();
                            appendLogTag(logTag, seqNo);
                            logTag.append("stopping service ");
                            logTag.append(receivedIntents);
                        }
                        
                        // Decrements only while the counter is positive, so a reply cannot push it
                        // below zero.
                        if (receivedIntents > 0) {
                            receivedIntents--;
                            if (receivedIntents <= 0) {
                                // Set before stopSelf, so start requests arriving after this point
                                // take the resend path in onStartCommand.
                                stopReceiveIntents = true;
                                if (logTag != null) {
                                    logTag.append(" done");
                                }
                                
                                try {
                                    // stopSelf without a start id stops the service regardless of
                                    // any start requests received since.
                                    stopSelf();
                                    error = null;
                                } catch (Throwable throwable) {
                                    // On failure, the debug text is replaced by a short tag so
                                    // that the error is logged even when debug logging is off.
                                    error = throwable;
                                    logTag = new StringBuilder();
                                    appendLogTag(logTag, seqNo);
                                    logTag.append("stop service");
                                }
                            }
                        }
                        break;
                    }
                    
                    if (logTag != null) {
                        Log.d("LibMobileNetwork", logTag.toString(), error);
                    }
                }
            };
            
            Object[] obj = new Object[2];
            obj[0] = getClass().getSimpleName();
            obj[1] = context;
            mainHandler.sendMessage(mainHandler.obtainMessage(1, obj));
        }
        
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
        
        @Override
        public void onCreate() {
            super.onCreate();
            
            init(getApplicationContext());
        }
        
        @Override
        public void onDestroy() {
            // Lets the background thread's looper end. The error returned by destroyThread is not
            // checked.
            destroyThread(thread);
            thread = null;
            super.onDestroy();
        }
        
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Each accepted intent is counted before it is forwarded, so the counter cannot reach
            // zero while its reply is still due.
            if (!stopReceiveIntents) {
                receivedIntents++;
                seqNoIntents++;
                // arg1 carries the start id and arg2 the sequence number. The intent itself rides
                // in obj and may be null.
                mainHandler.sendMessage(mainHandler.obtainMessage(2, startId, seqNoIntents, intent));
            } else {
                // The service has already asked to stop. This start id is released, the same
                // intent is passed to startService again, and the outcome is logged, including any
                // stop or resend failure.
                StringBuilder builder = new StringBuilder();
                
                String logTag = null;
                if (intent != null) {
                    logTag = intent.getStringExtra("logTag");
                }
                appendLogTag(builder, logTag);
                
                builder.append("resend ");
                builder.append(startId);
                if (intent != null) {
                    builder.append(':').append(intent.getAction());
                }
                
                Throwable error = null;
                try {
                    stopSelfResult(startId);
                    error = null;
                } catch (Throwable throwable) {
                    error = throwable;
                }
                if (error != null) {
                    builder.append(" stop-fail");
                }
                
                // A null class leaves the intent's component as it was received.
                Throwable temp = activeService(context, null, intent);
                if (temp != null) {
                    if (error == null) {
                        error = temp;
                    }
                    builder.append(" resend-fail");
                }
                
                Log.d("LibMobileNetwork", builder.toString(), error);
            }
            
            // START_NOT_STICKY means the system does not recreate the service with a null intent
            // after its process is killed, so only explicitly sent intents are handled.
            return Service.START_NOT_STICKY;
        }
    }
    
    /**
     * Define possible network identifier, including SIM slot and phone type
     */
    public static class Selection implements Parcelable {
        /**
         * The identifier of a SIM slot
         */
        public Long slot;
        
        /**
         * A value indicates radio layer network type
         */
        public Integer phoneType;
        
        /**
         * Default constructor for an empty instance
         */
        public Selection() {
        }
        
        /**
         * To construct an instance by given parameter, permitted data type:<br>
         * 1. {@link Selection} 2. {@link Parcel} 3. an {@link Object} array holding slot and phone type 4. {@link Object Java Object} with fields slot and phoneType
         * 
         * @param data   basic source data to construct an instance
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Selection(Object data) {
            // Null data leaves both fields null. An Object array is read by position: element 0
            // must be a Long or null, element 1 an Integer or null. Any other object, or an array
            // with wrong element types, falls through to reflective copying of fields named slot
            // and phoneType. That fallback is also what copies the framework's Selection objects
            // returned by getValueAsGivenClass.
            if (data != null) {
                boolean ready = false;
                if (data instanceof Selection) {
                    slot = ((Selection) data).slot;
                    phoneType = ((Selection) data).phoneType;
                    ready = true;
                } else if (data instanceof Parcel) {
                    // A parcel holds one string in the "slot+phoneType" form written by
                    // writeToParcel.
                    constructFromString(((Parcel) data).readString(), this);
                    ready = true;
                } else if (data instanceof Object[]) {
                    int index = 0;
                    Object[] param = (Object[]) data;
                    ready = true;
                    
                    if (param.length > index) {
                        if (param[index] != null) {
                            // A slot of another type, such as an Integer 0 instead of 0L, clears
                            // ready and sends the array to the reflective fallback. An array has
                            // no such fields, so the constructor then throws.
                            ready = param[index] instanceof Long;
                            if (ready) {
                                slot = (Long) param[index];
                            }
                        } else {
                            ready = true;
                        }
                        index++;
                    }
                    
                    if (ready && param.length > index) {
                        if (param[index] != null) {
                            ready = param[index] instanceof Integer;
                            if (ready) {
                                phoneType = (Integer) param[index];
                            }
                        }
                        index++;
                    }
                }
                
                if (!ready) {
                    boolean done = false;
                    
                    try {
                        // done becomes true if either field can be read, so an object with only
                        // one of the two fields is accepted and the other is left null.
                        slot = (Long) getFieldFromObject(data, "slot");
                        done = true;
                    } catch (Throwable throwable) {}
                    
                    try {
                        phoneType = (Integer) getFieldFromObject(data, "phoneType");
                        done = true;
                    } catch (Throwable throwable) {}
                    
                    ready = done;
                }
                
                if (!ready) {
                    // Thrown only when no branch could read anything; the message is the source's
                    // toString.
                    throw new IllegalArgumentException(data.toString());
                }
            }
        }
        
        /**
         * Parses "slot+phoneType" into target, creating one when target is null. A null string
         * returns target unchanged, possibly null. Each half is parsed separately, and a missing
         * or bad half stays unset: "3" sets slot 3 only, "+2" sets phone type 2 only, and "" sets
         * nothing but still returns an instance.
         */
        private static Selection constructFromString(String value, Selection target) {
            if (value != null) {
                if (target == null) {
                    target = new Selection();
                }
                
                String[] args = value.split("\\+");
                try {
                    target.slot = Long.valueOf(args[0]);
                } catch (Throwable nfe) {}
                
                try {
                    target.phoneType = Integer.valueOf(args[1]);
                } catch (Throwable nfe) {}
            }
            
            return target;
        }
        
        /**
         * Positional array in the order the Object[] constructor reads, used to build the
         * framework's Selection by reflection.
         */
        private Object convertToObject() {
            return new Object[] {slot, phoneType};
        }
        
        /**
         * Null-tolerant comparison. A null reference and a Selection with both fields null count
         * as equal. Otherwise both slot and phone type must match, with null matching only null.
         * For example, slot 0 without a type does not equal slot 0 type 1.
         */
        private static boolean equals(Selection lhs, Selection rhs) {
            boolean result = false;
            
            if ((lhs == null || lhs.isNull()) && (rhs == null || rhs.isNull())) {
                result = true;
            } else if (lhs != null && rhs != null) {
                if ((result = matchLongValue(lhs.slot, rhs.slot))) {
                    result = false;
                    if (lhs.phoneType == null) {
                        if (rhs.phoneType == null) {
                            result = true;
                        }
                    } else if (rhs.phoneType != null) {
                        result = lhs.phoneType.equals(rhs.phoneType);
                    }
                }
            }
            
            return result;
        }
        
        /**
         * Inverse of constructFromString. Slot 0 type 1 gives "0+1", type 2 alone gives "+2", an
         * empty Selection gives "" and null gives null.
         */
        private static String fillIntoString(Selection data) {
            String result = null;
            if (data != null) {
                StringBuilder builder = new StringBuilder();
                if (data.slot != null) {
                    builder.append(data.slot);
                }
                if (data.phoneType != null) {
                    builder.append("+").append(data.phoneType);
                }
                result = builder.toString();
            }
            
            return result;
        }
        
        /**
         * True when neither field is set. equals treats such a Selection like null, and the
         * provider query adds no slot or type filter for it.
         */
        private boolean isNull() {
            boolean result = false;
            
            if (slot == null && phoneType == null) {
                result = true;
            }
            
            return result;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        /**
         * Save content of the selection to Android Parcel object
         * 
         * @param dest  an instance of Parcel to save data
         * @param flags additional flags about how the object should be written
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (dest != null) {
                // Writes a single string so that createFromParcel can rebuild the object through
                // the Parcel branch of the constructor.
                dest.writeString(fillIntoString(this));
            }
        }
        
        /**
         * An creator for Parcelable implementation
         */
        public static final Parcelable.Creator<Selection> CREATOR = new Parcelable.Creator<Selection>() {
            /**
             * Restore a Selection from Android Parcel object
             * 
             * @param source a Parcel as input to restore a selection from it
             * @return Selection object restored from Parcel
             */
            @Override
            public Selection createFromParcel(Parcel source) {
                // Goes through the Object constructor, whose Parcel branch reads the one string
                // written above.
                return new Selection(source);
            }
            
            @Override
            public Selection[] newArray(int size) {
                return new Selection[size];
            }
        };
    }
    
    /**
     * Define data plan as status, including basic value and assignments for a data entry
     */
    public static class Setting implements Parcelable {
        /**
         * Data plan status, may be null if it is unknown
         */
        public Boolean value;
        
        /**
         * Assigns application to display a gray-out item for UI
         */
        public Boolean grayOut;
        
        /**
         * Assigns application to hide an item for UI
         */
        public Boolean hide;
        
        /**
         * Default constructor for an empty instance
         */
        public Setting() {

        }
        
        /**
         * To construct an instance by given parameter, permitted data type:<br>
         * 1. {@link Setting} 2. {@link Parcel} 3. an {@link Object} array holding value, grayOut and hide 4. {@link Object Java Object} with fields value, grayOut and hide
         * 
         * @param data   basic source data to construct an instance
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Setting(Object data) {
            // Accepts the same kinds of source as Selection's constructor, with up to three
            // Booleans in value, grayOut, hide order. Null data leaves all three fields unknown.
            if (data != null) {
                boolean ready = false;
                if (data instanceof Setting) {
                    value = ((Setting) data).value;
                    grayOut = ((Setting) data).grayOut;
                    hide = ((Setting) data).hide;
                    ready = true;
                } else if (data instanceof Parcel) {
                    // A parcel holds the three-character code, and an empty string leaves all
                    // fields null.
                    String dataContent = ((Parcel) data).readString();
                    if (!TextUtils.isEmpty(dataContent)) {
                        constructFromReader(new CharArrayReader(dataContent.toCharArray()), this);
                    }
                    ready = true;
                } else if (data instanceof Object[]) {
                    int index = 0;
                    Object[] param = (Object[]) data;
                    ready = true;
                    
                    if (param.length > index) {
                        if (param[index] != null) {
                            // An element that is not a Boolean stops the array parsing and sends
                            // the whole source to the reflective fallback. That fallback fails for
                            // arrays, so the constructor throws.
                            ready = param[index] instanceof Boolean;
                            if (ready) {
                                value = (Boolean) param[index];
                            }
                        } else {
                            ready = true;
                        }
                        index++;
                    }
                    
                    if (ready && param.length > index) {
                        if (param[index] != null) {
                            ready = param[index] instanceof Boolean;
                            if (ready) {
                                grayOut = (Boolean) param[index];
                            }
                        }
                        index++;
                    }
                    
                    if (ready && param.length > index) {
                        if (param[index] != null) {
                            ready = param[index] instanceof Boolean;
                            if (ready) {
                                hide = (Boolean) param[index];
                            }
                        }
                        index++;
                    }
                }
                
                if (!ready) {
                    boolean done = false;
                    
                    // Reflective fallback for objects with fields named value, grayOut and hide,
                    // such as the framework's own Setting. A field of the wrong type fails its
                    // cast and is skipped.
                    try {
                        value = (Boolean) getFieldFromObject(data, "value");
                        done = true;
                    } catch (Throwable throwable) {}
                    
                    try {
                        grayOut = (Boolean) getFieldFromObject(data, "grayOut");
                        done = true;
                    } catch (Throwable throwable) {}
                    
                    try {
                        hide = (Boolean) getFieldFromObject(data, "hide");
                        done = true;
                    } catch (Throwable throwable) {}
                    
                    ready = done;
                }
                
                if (!ready) {
                    throw new IllegalArgumentException(data.toString());
                }
            }
        }
        
        /**
         * Reads up to three characters into target, in value, grayOut, hide order, creating target
         * when needed. A first character of '_', or an exhausted reader, means no Setting, and
         * target is returned unchanged, null if none was given. The '_' is still consumed, which
         * keeps the three codes of a DataRoamingSetting aligned. Missing trailing characters leave
         * later fields null, so "1" gives value true only.
         */
        private static Setting constructFromReader(CharArrayReader dataReader, Setting target) {
            int value = '_';
            
            try {
                if (dataReader != null && dataReader.ready()) {
                    value = dataReader.read();
                }
                
                if (value != '_') {
                    if (target == null) {
                        target = new Setting();
                    }
                    target.value = convertIntToBoolean(value);
                    
                    if (dataReader.ready()) {
                        target.grayOut = convertIntToBoolean(dataReader.read());
                    }
                    
                    if (dataReader.ready()) {
                        target.hide = convertIntToBoolean(dataReader.read());
                    }
                }
            } catch (Throwable throwable) {}
            
            return target;
        }
        
        private Object convertToObject() {
            return new Object[] {value, grayOut, hide};
        }
        
        /**
         * Writes exactly three characters for a Setting, one of '1', '0' or '-' per field, or a
         * single '_' for null. Example: value true, grayOut unknown and hide false give "1-0".
         */
        private static void fillIntoWriter(CharArrayWriter dataWriter, Setting data) {
            if (data == null) {
                dataWriter.append('_');
            } else {
                dataWriter.append(convertBooleanToChar(data.value));
                dataWriter.append(convertBooleanToChar(data.grayOut));
                dataWriter.append(convertBooleanToChar(data.hide));
            }
        }
        
        /**
         * Builds the toggled setting used when a set request carries no explicit value. The value
         * is flipped only if it is known and the item is neither grayed out nor hidden; otherwise
         * the result is null and the caller skips the write. Example: true, null, false gives
         * false, null, false, while true, true, null gives null.
         */
        private static Setting invertUi(Setting inSetting) {
            Setting result = null;
            if (inSetting != null && inSetting.value != null && 
                (inSetting.grayOut == null || !inSetting.grayOut) && (inSetting.hide == null || !inSetting.hide)) {
                result = new Setting(inSetting);
                result.value = !result.value;
            }
            return result;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        /**
         * Save content of the data plan to Android Parcel object
         * 
         * @param dest a Parcel to save data
         * @param flags additional flags about how the object should be written
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (dest != null) {
                CharArrayWriter dataWriter = new CharArrayWriter();
                // Uses the same code as the cache, so unknown fields survive a parcel as unknown.
                fillIntoWriter(dataWriter, this);
                dest.writeString(dataWriter.toString());
            }
        }
        
        /**
         * An creator for Parcelable implementation
         */
        public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
            /**
             * Restore a Setting from Android Parcel object
             * 
             * @param source a Parcel as input to restore a setting from it
             * @return Setting object restored from Parcel
             */
            @Override
            public Setting createFromParcel(Parcel source) {
                return new Setting(source);
            }

            @Override
            public Setting[] newArray(int size) {
                return new Setting[size];
            }
        };
    }
    
    /**
     * A class to indicate the settings of data roaming: generic, national and area roaming
     */
    public static class DataRoamingSetting implements Parcelable {
        /**
         * Generic data roaming setting
         */
        public Setting generic;
        
        /**
         * National data roaming setting
         */
        public Setting national;
        
        /**
         * Area data roaming setting
         */
        public Setting area;
        
        /**
         * Default constructor for an empty instance
         */
        public DataRoamingSetting() {
            
        }
        
        /**
         * To construct an instance by given parameter, permitted data type:<br>
         * 1. {@link DataRoamingSetting} 2. {@link Parcel} 3. an {@link Object} array filled with its data fields, such as "generic", "national", "area" 4. {@link Object Java Object}
         * 
         * @param data   basic source data to construct an instance
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public DataRoamingSetting(Object data) {
            // Copies deeply: each non-null Setting is duplicated, so changing the copy leaves the
            // source untouched. An array holds up to three elements in generic, national, area
            // order, and each may be any source Setting's constructor accepts. An element that
            // Setting rejects sends the whole source to the reflective fallback.
            if (data != null) {
                boolean ready = false;
                if (data instanceof DataRoamingSetting) {
                    if (((DataRoamingSetting) data).generic != null) {
                        generic = new Setting(((DataRoamingSetting) data).generic);
                    }
                    if (((DataRoamingSetting) data).national != null) {
                        national = new Setting(((DataRoamingSetting) data).national);
                    }
                    if (((DataRoamingSetting) data).area != null) {
                        area = new Setting(((DataRoamingSetting) data).area);
                    }
                    ready = true;
                } else if (data instanceof Parcel) {
                    String dataContent = ((Parcel) data).readString();
                    if (!TextUtils.isEmpty(dataContent)) {
                        constructFromReader(new CharArrayReader(dataContent.toCharArray()), this);
                    }
                    ready = true;
                } else if (data instanceof Object[]) {
                    int index = 0;
                    Object[] param = (Object[]) data;
                    ready = true;
                    
                    if (param.length > index) {
                        if (param[index] != null) {
                            try {
                                generic = new Setting(param[index]);
                            } catch (Throwable throwable) {
                                ready = false;
                            }
                        } else {
                            ready = true;
                        }
                        index++;
                    }
                    
                    if (ready && param.length > index) {
                        if (param[index] != null) {
                            try {
                                national = new Setting(param[index]);
                            } catch (Throwable throwable) {
                                ready = false;
                            }
                        }
                        index++;
                    }
                    
                    if (ready && param.length > index) {
                        if (param[index] != null) {
                            try {
                                area = new Setting(param[index]);
                            } catch (Throwable throwable) {
                                ready = false;
                            }
                        }
                        index++;
                    }
                }
                
                if (!ready) {
                    boolean done = false;
                    
                    try {
                        // done is set as soon as the field exists, even when its value is null or
                        // cannot become a Setting. An object is therefore accepted once any of the
                        // three fields exists.
                        Object temp = getFieldFromObject(data, "generic");
                        done = true;
                        if (temp != null) {
                            generic = new Setting(temp);
                        }
                    } catch (Throwable throwable) {}
                    
                    try {
                        Object temp = getFieldFromObject(data, "national");
                        done = true;
                        if (temp != null) {
                            national = new Setting(temp);
                        }
                    } catch (Throwable throwable) {}
                    
                    try {
                        Object temp = getFieldFromObject(data, "area");
                        done = true;
                        if (temp != null) {
                            area = new Setting(temp);
                        }
                    } catch (Throwable throwable) {}
                    
                    ready = done;
                }
                
                if (!ready) {
                    throw new IllegalArgumentException(data.toString());
                }
            }
        }
        
        /**
         * Reads three Setting codes in generic, national, area order from one reader. For example,
         * "1--_000" gives generic true, no national, and area false with grayOut and hide false.
         * An empty reader leaves target as given.
         */
        private static DataRoamingSetting constructFromReader(CharArrayReader dataReader, DataRoamingSetting target) {
            try {
                if (dataReader != null && dataReader.ready()) {
                    if (target == null) {
                        target = new DataRoamingSetting();
                    }
                    target.generic = Setting.constructFromReader(dataReader, null);
                    target.national = Setting.constructFromReader(dataReader, null);
                    target.area = Setting.constructFromReader(dataReader, null);
                }
            } catch (Throwable throwable) {}
            
            return target;
        }
        
        /**
         * Nested positional arrays for the framework's reflective constructors; a missing level
         * stays a null element.
         */
        private Object convertToObject() {
            Object[] result = new Object[3];
            
            if (generic != null) {
                result[0] = generic.convertToObject();
            }
            if (national != null) {
                result[1] = national.convertToObject();
            }
            if (area != null) {
                result[2] = area.convertToObject();
            }
            
            return result;
        }
        
        /**
         * Writes nothing at all for a null object, unlike Setting, which writes '_'. A present
         * object always writes three codes, so the reader stays aligned.
         */
        private static void fillIntoWriter(CharArrayWriter dataWriter, DataRoamingSetting data) {
            if (data != null) {
                Setting.fillIntoWriter(dataWriter, data.generic);
                Setting.fillIntoWriter(dataWriter, data.national);
                Setting.fillIntoWriter(dataWriter, data.area);
            }
        }
        
        /**
         * Toggles only the first present level, checking generic, then national, then area. Levels
         * before it are absent and stay null; levels after it are copied unchanged. If that first
         * level cannot be inverted, or no level is present, the result is null. Example: generic
         * absent, national false and area true give national true and area true.
         */
        private static DataRoamingSetting invertUi(DataRoamingSetting inSetting) {
            DataRoamingSetting result = null;
            if (inSetting != null) {
                result = new DataRoamingSetting();
                if (inSetting.generic != null) {
                    result.generic = Setting.invertUi(inSetting.generic);
                    if (result.generic == null) {
                        result = null;
                    } else {
                        if (inSetting.national != null) {
                            result.national = new Setting(inSetting.national);
                        }
                        if (inSetting.area != null) {
                            result.area = new Setting(inSetting.area);
                        }
                    }
                } else if (inSetting.national != null) {
                    result.national = Setting.invertUi(inSetting.national);
                    if (result.national == null) {
                        result = null;
                    } else {
                        if (inSetting.area != null) {
                            result.area = new Setting(inSetting.area);
                        }
                    }
                } else if (inSetting.area != null) {
                    result.area = Setting.invertUi(inSetting.area);
                    if (result.area == null) {
                        result = null;
                    }
                } else {
                    result = null;
                }
            }
            return result;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        /**
         * Save content of the data roaming setting to Android Parcel object
         * 
         * @param dest a Parcel to save data
         * @param flags additional flags about how the object should be written
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (dest != null) {
                CharArrayWriter dataWriter = new CharArrayWriter();
                fillIntoWriter(dataWriter, this);
                dest.writeString(dataWriter.toString());
            }
        }
        
        /**
         * An creator for Parcelable implementation
         */
        public static final Parcelable.Creator<DataRoamingSetting> CREATOR = new Parcelable.Creator<DataRoamingSetting>() {
            /**
             * Restore a DataRoamingSetting from Android Parcel object
             * 
             * @param source a Parcel as input to restore a setting from it
             * @return DataRoamingSetting object restored from Parcel
             */
            @Override
            public DataRoamingSetting createFromParcel(Parcel source) {
                return new DataRoamingSetting(source);
            }
            
            @Override
            public DataRoamingSetting[] newArray(int size) {
                return new DataRoamingSetting[size];
            }
        };
    }
    
    /**
     * This class is used to get the data menu title and summary, also help application build correct UI
     */
    public static class Menu implements Parcelable {
        /**
         * Title of the data menu
         */
        public String title;
        
        /**
         * Summary of the data menu
         */
        public String summary;
        
        /**
         * Default constructor for an empty instance
         */
        public Menu() {
            
        }
        
        /**
         * To construct an instance by given parameter, permitted data type:<br>
         * 1. {@link Menu} 2. {@link Parcel} 3. an {@link Object} array which content is array of {@link String}, such as "title", "summary" 4. {@link Object Java Object}, these fields are: title, summary
         * 
         * @param data   basic source data to construct an instance
         */
        public Menu(Object data) {
            // Accepts the same kinds of source as the other value classes, with title and summary
            // as Strings.
            if (data != null) {
                boolean ready = false;
                
                if (data instanceof Menu) {
                    title = ((Menu) data).title;
                    summary = ((Menu) data).summary;
                    ready = true;
                } else if (data instanceof Parcel) {
                    // Two strings, title first, in the order writeToParcel writes them.
                    title = ((Parcel) data).readString();
                    summary = ((Parcel) data).readString();
                    ready = true;
                } else if (data instanceof Object[]) {
                    int index = 0;
                    Object[] param = (Object[]) data;
                    ready = true;
                    
                    if (param.length > index) {
                        if (param[index] != null) {
                            ready = param[index] instanceof String;
                            if (ready) {
                                title = (String) param[index];
                            }
                        } else {
                            ready = true;
                        }
                        index++;
                    }
                    
                    if (ready && param.length > index) {
                        if (param[index] != null) {
                            ready = param[index] instanceof String;
                            if (ready) {
                                summary = (String) param[index];
                            }
                        }
                        index++;
                    }
                }
                
                if (!ready) {
                    boolean done = false;
                    
                    try {
                        title = (String) getFieldFromObject(data, "title");
                        done = true;
                    } catch (Throwable throwable) {}
                    
                    try {
                        summary = (String) getFieldFromObject(data, "summary");
                        done = true;
                    } catch (Throwable throwable) {}
                    
                    ready = done;
                }
                
                if (!ready) {
                    throw new IllegalArgumentException(data.toString());
                }
            }
        }
        
        private Object convertToObject() {
            return new Object[] {title, summary};
        }
        
        /**
         * Formats as "[title] <summary>", leaving out either part when it is null. It appends the
         * text to out when out is given, and returns it.
         */
        private String logToStringBuilder(StringBuilder out) {
            StringBuilder builder = new StringBuilder();
            
            if (title != null) {
                builder.append('[').append(title).append(']');
            }
            
            if (summary != null) {
                if (title != null) {
                    builder.append(' ');
                }
                builder.append('<').append(summary).append('>');
            }
            
            if (out != null) {
                out.append(builder.toString());
            }
            
            return builder.toString();
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        /**
         * Save content of the data menu to Android Parcel object
         * 
         * @param dest a Parcel to save data
         * @param flags additional flags about how the object should be written
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (dest != null) {
                // The order must match the two readString calls in the Parcel branch of the
                // constructor.
                dest.writeString(title);
                dest.writeString(summary);
            }
        }
        
        /**
         * An creator for Parcelable implementation
         */
        public static final Parcelable.Creator<Menu> CREATOR = new Parcelable.Creator<Menu>() {
            /**
             * Restore a Menu from Android Parcel object
             * 
             * @param source a Parcel as input to restore a menu from it
             * @return Menu object restored from Parcel
             */
            @Override
            public Menu createFromParcel(Parcel source) {
                return new Menu(source);
            }

            @Override
            public Menu[] newArray(int size) {
                return new Menu[size];
            }
        };
    }
    
    /**
     * Three-state encoding shared by the cache, parcels and provider updates: null is '-', true is
     * '1', false is '0'.
     */
    private static char convertBooleanToChar(Boolean data) {
        char result = '-';
        if (data != null) {
            result = data ? '1' : '0';
        }
        return result;
    }
    
    /**
     * Inverse of convertBooleanToChar, except that any character other than '0' or '-' reads as
     * true.
     */
    private static Boolean convertIntToBoolean(int data) {
        Boolean result = null;
        switch (data) {
        case '0':
            result = Boolean.FALSE;
            break;
        case '-':
            break;
        default:
            result = Boolean.TRUE;
            break;
        }
        return result;
    }
    
    /**
     * Builds a handler on the given looper, posts its init message at once and returns it. It
     * returns null when context or callback is null. The handler keeps its state in its own
     * fields, which the first message fills. Every later message is treated as a request holding
     * the intent, a reply handler, a reply code and a log tag, and is answered with a Bundle of
     * serialized caches.
     */
    private static Handler createBackgroundHandler(final Context context, Looper looper, final String cacheStatusName, final ThreadCallback callback, final boolean matchSlotNphone, final Selection slotNphone, final String logTag) {
        Handler result = null;
        if (context != null && callback != null) {
            result = new Handler(looper) {
                // False until the first message has been processed. The message code is never
                // checked, so the first message must be the init array posted below.
                boolean inited;
                
                Context context;
                ThreadCallback callback;
                boolean callbackMatchSlotNphone;
                // Fixed selection that notifications are filtered by when callbackMatchSlotNphone
                // is true.
                Selection callbackSlotNphone;
                
                // One in-memory cache list per setting kind. Each list is loaded once from
                // preferences and updated as notifications are handled, and only handleMessage on
                // this handler's thread touches them.
                LinkedList<CachedSetting> cachedMobileData;
                LinkedList<CachedSetting> cachedMobileDataMenu;
                LinkedList<CachedSetting> cachedDataRoaming;
                LinkedList<CachedSetting> cachedDataRoamingSound;
                LinkedList<CachedSetting> cachedDataPath;
                
                @Override
                public void handleMessage(Message inMsg) {
                    SharedPreferences preferences = null;
                    Object[] obj = (Object[]) inMsg.obj;
                    
                    if (!inited) {
                        // Init array positions: context, callback, match flag, fixed selection,
                        // preference name, log tag. They must match the send at the end of
                        // createBackgroundHandler.
                        context = (Context) obj[0];
                        callback = (ThreadCallback) obj[1];
                        callbackMatchSlotNphone = ((Boolean) obj[2]).booleanValue();
                        callbackSlotNphone = (Selection) obj[3];
                        String preferenceName = (String) obj[4];
                        String logTag = (String) obj[5];
                        
                        // Without a preference name, or when the file cannot be opened,
                        // preferences stays null and every cache starts empty.
                        if (!TextUtils.isEmpty(preferenceName)) {
                            try {
                                preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE); 
                            } catch (Throwable throwable) {
                                Log.w("LibMobileNetwork", logAddVersion(null, logTag, " Fail to load previous status"), throwable);
                            }
                        }
                        
                        boolean requireUpdate = false;
                        try {
                            requireUpdate = callback.needMobileDataUpdate();
                        } catch (Throwable throwable) {}
                        // A kind the callback does not ask for gets null preferences and therefore
                        // an empty list. A callback that throws from its check is treated as
                        // answering false.
                        cachedMobileData = CachedSetting.loadCachedStatus(requireUpdate ? preferences : null, "dataSetting", Setting.class, logTag);
                        
                        requireUpdate = false;
                        try {
                            requireUpdate = callback.needMobileDataMenuUpdate();
                        } catch (Throwable throwable) {}
                        cachedMobileDataMenu = CachedSetting.loadCachedStatus(requireUpdate ? preferences : null, "dataSettingMenu", Menu.class, logTag);
                        
                        requireUpdate = false;
                        try {
                            requireUpdate = callback.needDataRoamingUpdate();
                        } catch (Throwable throwable) {}
                        cachedDataRoaming = CachedSetting.loadCachedStatus(requireUpdate ? preferences : null, "roamingSetting", DataRoamingSetting.class, logTag);
                        
                        requireUpdate = false;
                        try {
                            requireUpdate = callback.needDataRoamingSoundUpdate();
                        } catch (Throwable throwable) {}
                        cachedDataRoamingSound = CachedSetting.loadCachedStatus(requireUpdate ? preferences : null, "roamSoundSetting", Setting.class, logTag);
                        
                        requireUpdate = false;
                        try {
                            requireUpdate = callback.needDataPathUpdate();
                        } catch (Throwable throwable) {}
                        cachedDataPath = CachedSetting.loadCachedStatus(requireUpdate ? preferences : null, "dataPath", Selection.class, logTag);
                        
                        inited = true;
                    } else {
                        // Request layout from WidgetHelper's message 2: intent, reply handler,
                        // reply code, log tag.
                        Intent intent = (Intent) obj[0];
                        Handler replyHandler = (Handler) obj[1];
                        Integer replyWhat = (Integer) obj[2];
                        Bundle dataStatus = null;
                        String logTag = (String) obj[3];
                        
                        // Only this action is processed. Any other intent, or a null one, still
                        // gets a reply, with a null Bundle.
                        if (intent != null && TextUtils.equals("com.htc.intent.action.MOBILEDATA_MODE", intent.getAction())) {
                            dataStatus = new Bundle();
                            boolean requireUpdate = false;
                            
                            try {
                                requireUpdate = callback.needDataPathUpdate();
                            } catch (Throwable throwable) {}
                            if (requireUpdate) {
                                // Kinds run in a fixed order: data path, roaming sound, dialog,
                                // roaming, menu, mobile data. Each kind the callback asks for adds
                                // its cache string to the same Bundle.
                                handleIntentInBackgroundHandler(intent, dataStatus, context, callback, callbackMatchSlotNphone, callbackSlotNphone, "dataPath", cachedDataPath, logTag);
                            }
                            
                            requireUpdate = false;
                            try {
                                requireUpdate = callback.needDataRoamingSoundUpdate();
                            } catch (Throwable throwable) {}
                            if (requireUpdate) {
                                handleIntentInBackgroundHandler(intent, dataStatus, context, callback, callbackMatchSlotNphone, callbackSlotNphone, "roamSoundSetting", cachedDataRoamingSound, logTag);
                            }
                            
                            // The dialog kind has no need check and no cache list. It reaches
                            // updateDialogDisplay whenever the intent carries a dataDialog extra
                            // and no actionType.
                            handleIntentInBackgroundHandler(intent, dataStatus, context, callback, callbackMatchSlotNphone, callbackSlotNphone, "dataDialog", null, logTag);
                            
                            requireUpdate = false;
                            try {
                                requireUpdate = callback.needDataRoamingUpdate();
                            } catch (Throwable throwable) {}
                            if (requireUpdate) {
                                handleIntentInBackgroundHandler(intent, dataStatus, context, callback, callbackMatchSlotNphone, callbackSlotNphone, "roamingSetting", cachedDataRoaming, logTag);
                            }
                            
                            requireUpdate = false;
                            try {
                                requireUpdate = callback.needMobileDataMenuUpdate();
                            } catch (Throwable throwable) {}
                            if (requireUpdate) {
                                handleIntentInBackgroundHandler(intent, dataStatus, context, callback, callbackMatchSlotNphone, callbackSlotNphone, "dataSettingMenu", cachedMobileDataMenu, logTag);
                            }
                            
                            requireUpdate = false;
                            try {
                                requireUpdate = callback.needMobileDataUpdate();
                            } catch (Throwable throwable) {}
                            if (requireUpdate) {
                                handleIntentInBackgroundHandler(intent, dataStatus, context, callback, callbackMatchSlotNphone, callbackSlotNphone, "dataSetting", cachedMobileData, logTag);
                            }
                        }
                        
                        // A reply is sent for every request so the service can count it as
                        // answered. A failure to send is swallowed.
                        if (replyHandler != null && replyWhat != null) {
                            try {
                                // arg1 and arg2 from the request are echoed back, keeping the
                                // start id and sequence number with the reply.
                                replyHandler.sendMessage(replyHandler.obtainMessage(replyWhat.intValue(), inMsg.arg1, inMsg.arg2, dataStatus));
                            } catch (Throwable throwable) {}
                        }
                    }
                }
            };
            
            // The init message uses code 0. It is queued before this method returns the handler,
            // so no request can be queued ahead of it.
            result.sendMessage(result.obtainMessage(0, new Object[] {context, callback, Boolean.valueOf(matchSlotNphone), slotNphone, cacheStatusName, logTag}));
        }
        return result;
    }
    
    /**
     * On API 18 and later, quitSafely is looked up by reflection and lets messages already due run
     * before the looper ends. If quitSafely is missing or fails, or on older levels, quit ends the
     * looper at once. Returns the last error, or null.
     */
    private static Throwable destroyThread(HandlerThread target) {
        Throwable error = null;
        
        if (target != null) {
            boolean nextStep = true;
            if (getAndroidApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    Class.forName("android.os.HandlerThread").getMethod("quitSafely").invoke(target);
                    error = null;
                    nextStep = false;
                } catch (Throwable throwable) {
                    error = throwable;
                }
            }
            
            if (nextStep) {
                try {
                    target.quit();
                    error = null;
                } catch (Throwable throwable) {
                    error = throwable;
                }
            }
        }

        return error;
    }
    
    @SuppressWarnings("deprecation")
    private static int getAndroidApiLevel() {
        // Single API level check behind every fallback decision in this class.
        return Build.VERSION.SDK_INT;
    }
    
    /**
     * HTC Java API, retrieve current data path
     * 
     * @param context  a Context to access framework
     * @return a Selection object indicates the SIM card & radio layer currently used for data, never null
     * @throws Throwable rethrow base Throwable when targeted information couldn't get or error occurred
     */
    public static Selection getDataPath(Context context) throws Throwable {
        // Asks the provider or framework for the dataPath value and returns the first Selection.
        // An empty result, a null first element or any error is thrown; an
        // UnsupportedOperationException is used when there is no error to rethrow. There is no
        // settings fallback for the data path.
        boolean done = false;
        Selection result = null;
        Throwable error = null;
        
        try {
            // A null selection puts no slot or phone type filter on the query.
            Object[] value = getValueAsGivenClass(context, null, "dataPath", Selection.class);
            if (value != null && value.length > 0) {
                result = (Selection) value[0];
                error = null;
                done = true;
            }
        } catch (Throwable throwable) {
            error = throwable;
        }
        
        if (!done || result == null) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("get data path"));
            }
            throw error;
        }
        
        return result;
    }
    
    /**
     * HTC Java API, retrieve current data roaming status
     * 
     * @param context  a Context to access framework
     * @param slotNphone a selection item to limit search results
     * @return a DataRoamingSetting object holding the data roaming status
     * @throws Throwable rethrow base Throwable when targeted information couldn't get or error occurred
     */
    public static DataRoamingSetting getDataRoaming(Context context, Selection slotNphone) throws Throwable {
        // Tries three sources in order and stops at the first that produces a result: the provider
        // or framework; then, on API 21 and later, the global roaming setting; then, below API 21,
        // per-slot secure settings. Each stage runs only while nextStep is still true.
        Setting[] value = null;
        boolean nextStep = true;
        Throwable error = null;
        DataRoamingSetting result = null;
        
        try {
            value = getValue(context, slotNphone, "roamingSetting");
            if (value != null && value.length > 0) {
                result = new DataRoamingSetting();
                // Rows map by position: the first to generic, the second to national, the third to
                // area. Any further rows are ignored.
                result.generic = value[0];
                if (value.length > 1) {
                    result.national = value[1];
                }
                if (value.length > 2) {
                    result.area = value[2];
                }
                error = null;
                nextStep = false;
            }
        } catch (Throwable throwable) {
            error = throwable;
        }
        
        int apiLevel = getAndroidApiLevel();
        // Only the generic level can be read here; national and area stay null. A read error is
        // kept for the final throw.
        if (nextStep && apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
            result = new DataRoamingSetting();
            try {
                int temp = getDataRoamingInSettings(context, error);
                
                result.generic = new Setting();
                // Any nonzero stored value means roaming is on.
                result.generic.value = (temp != 0);
                error = null;
                nextStep = false;
            } catch (Throwable throwable) {
                error = throwable;
            }
        }
        
        if (nextStep && apiLevel < Build.VERSION_CODES.LOLLIPOP) {
            Long slot = null;
            if (slotNphone != null) {
                slot = slotNphone.slot;
            }
            // Below API 21, settings keys exist only for slots 0 and 1, or for no slot. Any other
            // slot ends with an UnsupportedOperationException.
            if (slot == null || (slot >= 0 && slot < 2)) {
                error = null;
                nextStep = false;
            } else {
                error = new UnsupportedOperationException(logExceptionPrefix("query data roaming slot" + slot));
            }
            
            if (error == null) {
                result = new DataRoamingSetting();
                
                String keyGeneric = "data_roaming_slot1";
                String keyNational = "national_roaming_slot1";
                
                // Key choice: no slot reads the global roaming value and the national_roaming_on
                // key; slot 0 reads the slot1 keys; slot 1 reads the slot2 keys.
                if (slot == null) {
                    keyNational = "national_roaming_on";
                } else if ((long) slot != 0) {
                    keyGeneric = "data_roaming_slot2";
                    keyNational = "national_roaming_slot2";
                }
                
                try {
                    int temp = (slot == null) ? getDataRoamingInSettings(context, error)
                            : Settings.Secure.getInt(context.getContentResolver(), keyGeneric);
                    
                    result.generic = new Setting();
                    result.generic.value = (temp != 0);
                    error = null;
                    nextStep = false;
                } catch (Throwable throwable) {
                    error = throwable;
                }
                
                // nextStep is cleared whether or not this read works. Once this stage runs, the
                // method returns its result object, and any field whose read threw is left null.
                try {
                    int temp = Settings.Secure.getInt(context.getContentResolver(), keyNational);
                    
                    result.national = new Setting();
                    result.national.value = (temp != 0);
                    error = null;
                    nextStep = false;
                } catch (Throwable throwable) {
                    if (error == null) {
                        error = throwable;
                    }
                    nextStep = false;
                }
            }
        }
        
        // Only a search that never produced a result throws. The stored error is used, or a
        // generic UnsupportedOperationException naming the API level.
        if (nextStep || result == null) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("query data roaming"));
            }
            throw error;
        }
        
        return result;
    }
    
    /**
     * On API 17 and later the roaming value is read from Settings.Global, through its getInt
     * method and DATA_ROAMING constant found by reflection. Older levels read the secure key
     * data_roaming. A missing value throws to the caller.
     */
    private static int getDataRoamingInSettings(Context context, Throwable error) throws Throwable {
        if (getAndroidApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Class global = Class.forName("android.provider.Settings$Global");
            Method getter = global.getMethod("getInt", ContentResolver.class, String.class);
            Field field = global.getField("DATA_ROAMING");
            return ((Integer) getter.invoke(null, context.getContentResolver(), (String) field.get(null))).intValue();
        } else {
            return Settings.Secure.getInt(context.getContentResolver(), "data_roaming");
        }
    }
    
    /**
     * HTC Java API, retrieve current data roaming sound setting
     * 
     * @param context  a Context to access framework
     * @param slotNphone a selection item, restrict value to the specified SIM card & radio layer
     * @return a Setting object holding the data roaming sound setting
     * @throws Throwable rethrow base Throwable when targeted information couldn't get or error occurred
     */
    public static Setting getDataRoamingSound(Context context, Selection slotNphone) throws Throwable {
        // Reads the provider or framework first. Below API 21, the secure key roaming_sound_on
        // follows, where nonzero means on. From API 21 there is no fallback, so a provider failure
        // is thrown.
        Throwable error = null;
        Setting result = null;
        boolean nextStep = true;
        
        try {
            Setting[] value = getValue(context, slotNphone, "roamSoundSetting");
            if (value != null && value.length > 0) {
                // Only the first row is used.
                result = value[0];
                error = null;
                nextStep = false;
            }
        } catch (Throwable throwable) {
            error = throwable;
        }
        
        // This fallback runs only below API 21; on newer levels a provider failure is final.
        if (nextStep && getAndroidApiLevel() < Build.VERSION_CODES.LOLLIPOP) {
            try {
                int value = Settings.Secure.getInt(context.getContentResolver(), "roaming_sound_on");
                
                result = new Setting();
                result.value = (value != 0);
                error = null;
                nextStep = false;
            } catch (Throwable throwable) {
                error = throwable;
            }
        }
        
        if (nextStep || result == null) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("get data roaming sound"));
            }
            throw error;
        }
        
        return result;
    }
    
    /**
     * Reads a field declared by the object's own class, not an inherited one, bypassing access
     * checks. A missing field throws NoSuchFieldException, which the constructors catch before
     * trying the next field.
     */
    private static Object getFieldFromObject(Object data, String name) throws Throwable {
        Field fields = data.getClass().getDeclaredField(name);
        fields.setAccessible(true);
        return fields.get(data);
    }
    
    /**
     * Obtain the fully qualified name of the framework MobileNetwork class
     * 
     * @return name of the framework MobileNetwork class
     */
    private static String getFrameworkClassName() {
        // The framework's nested classes are reached by appending "$Selection" or "$Setting" to
        // this name.
        return "com.android.internal.telephony" + ".MobileNetwork";
    }
    
    /**
     * Returns a content URI builder for the mobile data provider. It returns null when the
     * authority does not resolve, when the provider is disabled or not exported, or when the
     * provider's package is not signed with the same certificate as a platform package. Callers
     * treat null as no provider and fail with UnsupportedOperationException.
     */
    private static Uri.Builder getHtcMobileNetwork(Context context) throws Throwable {
        Uri.Builder target = null;
        
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            ProviderInfo info = packageManager.resolveContentProvider("com.htc.mobiledata", 0);
            if (info != null && info.enabled && info.exported) {
                // The package whose signature the provider must share changes at API 21.
                String framework = getAndroidApiLevel() < Build.VERSION_CODES.LOLLIPOP ? "com.android.phone" : "com.htc.sense.hsp";
                if (packageManager.checkSignatures(info.packageName, framework) == PackageManager.SIGNATURE_MATCH) {
                    target = new Uri.Builder();
                    target.scheme("content");
                    target.authority("com.htc.mobiledata");
                }
            }
        }
        
        return target;
    }
    
    /**
     * Get mobile data plan
     * 
     * @param context  a Context to access framework
     * @param slotNphone a selection item to limit search results
     * @return mobile data plan specified by given slot & phone type
     * @throws Throwable base class of thrown exceptions
     */
    public static Setting getMobileData(Context context, Selection slotNphone) throws Throwable {
        // Tries three sources in order: the provider or framework; TelephonyManager.getDataEnabled
        // on API 21 and later; ConnectivityManager.getMobileDataEnabled on API 8 and later. Both
        // manager methods are called by reflection.
        Throwable error = null;
        Setting result = null;
        boolean nextStep = true;
        
        Setting[] value = null;
        try {
            value = getValue(context, slotNphone, "dataSetting");
        } catch (Throwable throwable) {
            error = throwable;
        }
        
        // A provider answer with no rows records an error but still allows the fallbacks.
        if (error == null) {
            if (value != null && value.length > 0) {
                result = value[0];
                nextStep = false;
            } else {
                error = new UnsupportedOperationException(logExceptionPrefix("get mobile data"));
            }
        }
        
        int apiLevel = getAndroidApiLevel();
        if (nextStep && apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
            Method getter = null;
            Throwable tempE = null;
            
            try {
                getter = Class.forName("android.telephony.TelephonyManager").getDeclaredMethod("getDataEnabled");
                getter.setAccessible(true);
                tempE = null;
            } catch (Throwable throwable) {
                tempE = throwable;
            }
            
            // Once getDataEnabled is found, its outcome is final: a failed call also clears
            // nextStep. The ConnectivityManager stage therefore runs only when the method itself
            // could not be found.
            if (getter != null && tempE == null) {
                error = null;
                
                try {
                    Boolean resultFromPS = (Boolean) getter.invoke((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                    
                    result = new Setting();
                    // The returned Boolean may be null, which gives a Setting with an unknown
                    // value rather than an error.
                    result.value = resultFromPS;
                    nextStep = false;
                } catch (Throwable throwable) {
                    error = throwable;
                    nextStep = false;
                }
            } else {
                error = tempE;
            }
        }
        
        // Also reached on API 21 and later when getDataEnabled could not be found. Its lookup
        // error replaces any earlier one.
        if (nextStep && apiLevel >= Build.VERSION_CODES.FROYO) {
            Method getter = null;
            Throwable tempE = null;
            
            try {
                getter = Class.forName("android.net.ConnectivityManager").getDeclaredMethod("getMobileDataEnabled");
                getter.setAccessible(true);
                tempE = null;
            } catch (Throwable throwable) {
                tempE = throwable;
            }
            
            if (getter != null && tempE == null) {
                error = null;
                
                try {
                    Boolean resultFromPS = (Boolean) getter.invoke((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
                    
                    result = new Setting();
                    result.value = resultFromPS;
                    nextStep = false;
                } catch (Throwable throwable) {
                    error = throwable;
                }
            } else {
                error = tempE;
            }
        }
        
        if (nextStep || result == null) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("query mobile data"));
            }
            throw error;
        }
        
        return result;
    }
    
    /**
     * Get title and summary of data menu
     * 
     * @param context  a Context to access framework
     * @param slotNphone a selection item to limit search results
     * @return title and summary of the data menu specified by given slot & phone type
     * @throws Throwable base class of thrown exceptions
     */
    public static Menu getMobileDataMenu(Context context, Selection slotNphone) throws Throwable {
        // Reads the menu only from the provider or framework, with no platform fallback. Here
        // nextStep stays true only on success, so the final test throws whenever nextStep was
        // cleared or no menu came back.
        Menu[] value = null;
        boolean nextStep = true;
        Throwable error = null;
        Menu result = null;
        
        try {
            value = getValueAsMenu(context, slotNphone, "dataSettingMenu");
        } catch (Throwable throwable) {
            error = throwable;
        }
        
        if (error == null) {
            error = null;
            if (value != null && value.length > 0) {
                // Only the first row is returned.
                result = value[0];
            } else {
                error = new UnsupportedOperationException(logExceptionPrefix("get mobile data menu"));
                nextStep = false;
            }
        } else {
            nextStep = false;
        }
        
        getAndroidApiLevel();
        if (!nextStep || result == null) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("query mobile data menu"));
            }
            throw error;
        }
        
        return result;
    }
    
    /**
     * Current user id from UserHandle.myUserId by reflection, widened to Long. It is null when
     * unavailable, and queries and updates then carry no user filter or column.
     */
    private static Long getUserID() {
        Long result = null;

        try {
            Method getter = Class.forName("android.os.UserHandle").getDeclaredMethod("myUserId");
            getter.setAccessible(true);
            result = Long.valueOf(((Integer) getter.invoke(null)).intValue());
        } catch (Throwable throwable) {}
        
        return result;
    }
    
    /**
     * HTC Java API, read settings from HTC<br>
     * Refer to {@link Setting} & its fields for details, it may have locked value for the requested information
     * 
     * @param context  a Context to access framework by this method
     * @param slotNphone a selection item to limit return result in framework's preference, maybe ignored to retrieve all information
     * @param dataName given string to query specified parameter from HTC
     * @return multiple items of fetched data with its assignments, field value may be null
     * @throws Throwable base class of thrown exceptions
     * 
     * @see com.htc.telephony.MobileNetwork.Setting Setting
     */
    public static Setting[] getValue(Context context, Selection slotNphone, String dataName) throws Throwable {
        // In framework mode, data is the client, the cursor placed on its first row, and the row
        // count. Otherwise it is the array the framework class returned. A null data gives a null
        // result.
        Object[] data = getValueFromSystem(context, slotNphone, dataName);
        Setting[] result = null;
        Throwable error = null;
        
        if (data != null) {
            if (isFrameworkSourceCode()) {
                ContentProviderClient prov = null;
                Cursor dataSrc = null;
                
                try {
                    prov = (ContentProviderClient) data[0];
                    dataSrc = (Cursor) data[1];
                    // Rows are read until count is reached or moveToNext fails, and each row
                    // becomes one Setting.
                    int count = ((Integer) data[2]).intValue();
                    error = null;
                    
                    int columnSlot = dataSrc.getColumnIndex("slot");
                    int columnPType = dataSrc.getColumnIndex("phoneType");
                    int columnValue = dataSrc.getColumnIndex("value");
                    int columnGrayOut = dataSrc.getColumnIndex("uiGrayOut");
                    int columnHide = dataSrc.getColumnIndex("uiHide");
                    
                    Selection[] slotNppArray = new Selection[count];
                    result = new Setting[count];
                    
                    // A cursor with none of the expected columns gives an array of count nulls.
                    if (columnSlot >= 0 || columnPType >= 0 || columnValue >= 0 || columnGrayOut >= 0 || columnHide >= 0) {
                        for (int index=0; index < result.length; index++) {
                            if (columnSlot >= 0 && !dataSrc.isNull(columnSlot)) {
                                if (slotNppArray[index] == null) {
                                    slotNppArray[index] = new Selection();
                                }
                                slotNppArray[index].slot = dataSrc.getLong(columnSlot);
                            }
                            
                            if (columnPType >= 0 && !dataSrc.isNull(columnPType)) {
                                if (slotNppArray[index] == null) {
                                    slotNppArray[index] = new Selection();
                                }
                                slotNppArray[index].phoneType = dataSrc.getInt(columnPType);
                            }
                            
                            result[index] = new Setting();
                            if (columnValue >= 0 && !dataSrc.isNull(columnValue)) {
                                // Integer columns: any nonzero value reads as true, and a SQL NULL
                                // leaves the field unknown.
                                result[index].value = dataSrc.getLong(columnValue) != 0;
                            }
                            if (columnGrayOut >= 0 && !dataSrc.isNull(columnGrayOut)) {
                                result[index].grayOut = dataSrc.getLong(columnGrayOut) != 0;
                            }
                            if (columnHide >= 0 && !dataSrc.isNull(columnHide)) {
                                result[index].hide = dataSrc.getLong(columnHide) != 0;
                            }
                            
                            if (!dataSrc.moveToNext()) {
                                index = result.length;
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    error = throwable;
                }
                
                // Both are closed here even after a read error. A null cursor or client from a
                // failed cast is absorbed by each catch.
                try {
                    dataSrc.close();
                } catch (Throwable throwable) {}
                
                try {
                    prov.release();
                } catch (Throwable throwable) {}
            } else {
                // Each element is a framework Setting, copied through the reflective branch of the
                // Setting constructor.
                result = new Setting[data.length];
                for (int index=0; index<data.length; index++) {
                    result[index] = new Setting(data[index]);
                }
            }
        }
        
        if (error != null) {
            throw error;
        }
        
        return result;
    }
    
    /**
     * Core function to get value from registry as the given class
     * 
     * @param context  a Context to access framework by this method
     * @param slotNphone a selection item to limit return result in framework's preference
     * @param dataName given string to query specified parameter from HTC
     * @param dataType type of data requested
     * @return returned data values as requested
     * @throws Throwable base class of thrown exceptions
     */
    public static Object[] getValueAsGivenClass(Context context, Selection slotNphone, String dataName, Class dataType) throws Throwable {
        // Like getValue, except that each row's value column is read as a String or a Long
        // according to dataType. For the dataPath key, the row's slot and phone type become a
        // Selection instead. With any other dataType the value elements stay null.
        Object[] data = getValueFromSystem(context, slotNphone, dataName);
        Object[] result = null;
        Throwable error = null;
        
        if (data != null) {
            if (isFrameworkSourceCode()) {
                ContentProviderClient prov = null;
                Cursor dataSrc = null;
                
                try {
                    prov = (ContentProviderClient) data[0];
                    dataSrc = (Cursor) data[1];
                    int count = ((Integer) data[2]).intValue();
                    error = null;
                    
                    int columnValue = dataSrc.getColumnIndex("value");
                    int columnPType = dataSrc.getColumnIndex("phoneType");
                    int columnSlot = dataSrc.getColumnIndex("slot");
                    
                    Selection[] slotNppArray = new Selection[count];
                    result = new Object[count];
                    
                    if (columnValue >= 0 || columnSlot >= 0 || columnPType >= 0) {
                        for (int index=0; index < result.length; index++) {
                            if (!dataSrc.isNull(columnValue)) {
                                // For dataPath, the value read here is replaced below by the row's
                                // Selection.
                                if (dataType == String.class) {
                                    result[index] = dataSrc.getString(columnValue);
                                } else if (dataType == Long.class) {
                                    result[index] = Long.valueOf(dataSrc.getLong(columnValue));
                                }
                            }
                            
                            if (columnSlot >= 0 && !dataSrc.isNull(columnSlot)) {
                                if (slotNppArray[index] == null) {
                                    slotNppArray[index] = new Selection();
                                }
                                slotNppArray[index].slot = dataSrc.getLong(columnSlot);
                            }
                            
                            if (columnPType >= 0 && !dataSrc.isNull(columnPType)) {
                                if (slotNppArray[index] == null) {
                                    slotNppArray[index] = new Selection();
                                }
                                slotNppArray[index].phoneType = dataSrc.getInt(columnPType);
                            }
                            
                            if (TextUtils.equals(dataName, "dataPath")) {
                                // A row without slot and phone type leaves a null element, which
                                // getDataPath reports as a failure.
                                result[index] = slotNppArray[index];
                            }
                            
                            if (!dataSrc.moveToNext()) {
                                index = result.length;
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    error = throwable;
                }
                
                try {
                    dataSrc.close();
                } catch (Throwable throwable) {}
                
                try {
                    prov.release();
                } catch (Throwable throwable) {}
            } else {
                // Outside the framework, dataPath elements are framework Selection objects copied
                // by reflection. Other keys return the framework's array as it is.
                if (TextUtils.equals(dataName, "dataPath")) {
                    result = new Selection[data.length];
                    for (int index=0; index<data.length; index++) {
                        result[index] = new Selection(data[index]);
                    }
                } else {
                    result = data;
                }
            }
        }
        
        if (error != null) {
            throw error;
        }
        
        return result;
    }
    
    /**
     * Get title and summary items of data menu
     * 
     * @param context  a Context to access framework
     * @param slotNphone a selection item to limit search results
     * @param dataName given string to query specified parameter from HTC
     * @return title and summary of the data menu specified by given slot & phone type
     * @throws Throwable base class of thrown exceptions
     */
    public static Menu[] getValueAsMenu(Context context, Selection slotNphone, String dataName) throws Throwable {
        // Menu counterpart of getValue: each row gives a title and a summary string, and either
        // may be null.
        Object[] data = getValueFromSystem(context, slotNphone, dataName);
        Menu[] result = null;
        Throwable error = null;
        
        if (data != null) {
            if (isFrameworkSourceCode()) {
                ContentProviderClient prov = null;
                Cursor dataSrc = null;
                
                try {
                    prov = (ContentProviderClient) data[0];
                    dataSrc = (Cursor) data[1];
                    int count = ((Integer) data[2]).intValue();
                    
                    int columnSlot = dataSrc.getColumnIndex("slot");
                    int columnPType = dataSrc.getColumnIndex("phoneType");
                    int columnTitle = dataSrc.getColumnIndex("title");
                    int columnSummary = dataSrc.getColumnIndex("summary");
                    
                    Selection[] slotNppArray = new Selection[count];
                    result = new Menu[count];
                    
                    if (columnSlot >= 0 || columnPType >= 0 || columnTitle >= 0 || columnSummary >= 0) {
                        for (int index=0; index < result.length; index++) {
                            if (columnSlot >= 0 && !dataSrc.isNull(columnSlot)) {
                                if (slotNppArray[index] == null) {
                                    slotNppArray[index] = new Selection();
                                }
                                slotNppArray[index].slot = dataSrc.getLong(columnSlot);
                            }
                            
                            if (columnPType >= 0 && !dataSrc.isNull(columnPType)) {
                                if (slotNppArray[index] == null) {
                                    slotNppArray[index] = new Selection();
                                }
                                slotNppArray[index].phoneType = dataSrc.getInt(columnPType);
                            }
                            
                            result[index] = new Menu();
                            if (columnTitle >= 0 && !dataSrc.isNull(columnTitle)) {
                                result[index].title = dataSrc.getString(columnTitle);
                            }
                            if (columnSummary >= 0 && !dataSrc.isNull(columnSummary)) {
                                result[index].summary = dataSrc.getString(columnSummary);
                            }
                            if (!dataSrc.moveToNext()) {
                                index = result.length;
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    error = throwable;
                }
                
                try {
                    dataSrc.close();
                } catch (Throwable throwable) {}
                
                try {
                    prov.release();
                } catch (Throwable throwable) {}
            } else {
                // Framework Menu objects are copied through the reflective branch of the Menu
                // constructor.
                result = new Menu[data.length];
                for (int index=0; index<data.length; index++) {
                    result[index] = new Menu(data[index]);
                }
            }
        }
        
        if (error != null) {
            throw error;
        }
        
        return result;
    }
    
    /**
     * Shared lookup behind the three value readers. Inside the framework package, it queries the
     * provider path named by key, filtered by slot, phone type and user, and hands back the open
     * client and cursor. Outside it, it forwards by reflection to the framework class's getValue,
     * getValueAsMenu or getValueAsGivenClass, chosen by key.
     */
    private static Object[] getValueFromSystem(Context currentContext, Selection slotNphone, String key) throws Throwable {
        Object[] result = null;
        Throwable error = null;
        
        if (currentContext == null || TextUtils.isEmpty(key)) {
            error = new IllegalArgumentException(logExceptionPrefix("get value from HTC"));
        } else {
            error = null;
            Uri.Builder dataSrc = null;
            ContentProviderClient prov = null;
            ContentResolver contentResolver = null;
            // The provider check runs in both modes, so without a matching provider the method
            // fails before any framework call.
            final boolean fromFramework = isFrameworkSourceCode();
            
            try {
                dataSrc = getHtcMobileNetwork(currentContext);
                if (fromFramework && dataSrc != null) {
                    contentResolver = currentContext.getContentResolver();
                    if (contentResolver != null){
                        // An unstable client keeps this process from being killed if the
                        // provider's process dies while the client is held.
                        prov = contentResolver.acquireUnstableContentProviderClient(dataSrc.build());
                    }
                    // The key becomes the last URI path segment, after the client was acquired for
                    // the bare authority.
                    dataSrc.appendPath(key);
                    error = null;
                }
            } catch (Throwable throwable) {
                error = throwable;
            }
            
            if (fromFramework && prov != null) {
                Cursor cursor = null;
                
                try {
                    Long user = getUserID();
                    StringBuilder selectionStr = new StringBuilder();
                    int selectionArguCount = 0;
                    // Each filter also matches rows where the column is NULL, so provider rows
                    // without a slot, type or user apply to every selection. Example: slot 1, no
                    // type and user 0 give "(slot = ? OR slot IS NULL) AND (user = ? OR user IS
                    // NULL)" with arguments "1" and "0".
                    if (slotNphone != null && !slotNphone.isNull()) {
                        if (slotNphone.slot != null) {
                            selectionStr.append('(').append("slot").append(" = ? OR ").append("slot").append(" IS NULL)");
                            selectionArguCount++;
                        }
                        if (slotNphone.phoneType != null) {
                            if (selectionArguCount > 0) {
                                selectionStr.append(" AND ");
                            }
                            selectionStr.append('(').append("phoneType").append(" = ? OR ").append("phoneType").append(" IS NULL)");
                            selectionArguCount++;
                        }
                    }
                    if (user != null) {
                        if (selectionArguCount > 0) {
                            selectionStr.append(" AND ");
                        }
                        selectionStr.append('(').append("user").append(" = ? OR ").append("user").append(" IS NULL)");
                        selectionArguCount++;
                    }
                    
                    String selection = null;
                    String[] selectionArgu = null;
                    if (selectionStr.length() > 0) {
                        selection = selectionStr.toString();
                    }
                    if (selectionArguCount > 0) {
                        selectionArgu = new String[selectionArguCount];
                    }
                    // arguments are filled from the end to match the order of the clauses above
                    if (user != null) {
                        selectionArguCount -= 1;
                        selectionArgu[selectionArguCount] = user.toString();
                    }
                    if (slotNphone != null && !slotNphone.isNull()) {
                        if (slotNphone.phoneType != null) {
                            selectionArguCount -= 1;
                            selectionArgu[selectionArguCount] = slotNphone.phoneType.toString();
                        }
                        if (slotNphone.slot != null) {
                            selectionArguCount -= 1;
                            selectionArgu[selectionArguCount] = slotNphone.slot.toString();
                        }
                    }
                    // No projection and no sort order are given, so all columns come back in the
                    // provider's order.
                    cursor = prov.query(dataSrc.build(), null, selection, selectionArgu, null);
                } catch (Throwable throwable) {
                    cursor = null;
                    if (error == null) {
                        error = throwable;
                    }
                }
                
                if (cursor != null) {
                    try {
                        int count = cursor.getCount();
                        // An empty cursor is treated as unsupported rather than as an empty
                        // answer.
                        if (count > 0 && cursor.moveToFirst()) {
                            // the caller reads the cursor, then closes it and releases the client
                            result = new Object[] {prov, cursor, Integer.valueOf(count)};
                            return result;
                        } else {
                            if (error == null) {
                                error = new UnsupportedOperationException(logExceptionPrefix("read value [" + key + "] from HTC"));
                            }
                        }
                    } catch (Throwable throwable) {
                        if (error == null) {
                            error = throwable;
                        }
                    }
                    
                    try {
                        cursor.close();
                    } catch (Throwable throwable) {}
                } else if (error == null) {
                    error = new UnsupportedOperationException(logExceptionPrefix("access value [" + key + "] from HTC"));
                }
                
                // Every path except the successful return above releases the client here.
                if (prov != null) {
                    try {
                        prov.release();
                    } catch (Throwable throwable) {}
                }
            } else if (!fromFramework && dataSrc != null) {
                String frameworkClassName = getFrameworkClassName();
                try {
                    Class cls = Class.forName(frameworkClassName);
                    Class slotNppItem = Class.forName(frameworkClassName + "$Selection");
                    
                    Object slotNppObj = null;
                    if (slotNphone != null) {
                        // The library Selection becomes an array that the framework's
                        // Selection(Object) constructor accepts. It is wrapped in an outer array
                        // so that it reaches the constructor as the single argument.
                        slotNppObj = slotNppItem.getConstructor(Object.class).newInstance(new Object[] {objectToFramework(slotNphone)});
                    }
                    
                    // Only these five keys are forwarded. For any other key, result stays null and
                    // no error is raised.
                    if (TextUtils.equals(key, "dataSetting") || TextUtils.equals(key, "roamingSetting") || TextUtils.equals(key, "roamSoundSetting")) {
                        Method method = cls.getDeclaredMethod("getValue", new Class[] {Context.class, slotNppItem, String.class});
                        method.setAccessible(true);
                        result = (Object[]) method.invoke(null, new Object[] {currentContext, slotNppObj, key});
                        error = null;
                    } else if (TextUtils.equals(key, "dataSettingMenu")) {
                        Method method = cls.getDeclaredMethod("getValueAsMenu", new Class[] {Context.class, slotNppItem, String.class});
                        method.setAccessible(true);
                        result = (Object[]) method.invoke(null, new Object[] {currentContext, slotNppObj, key});
                        error = null;
                    } else if (TextUtils.equals(key, "dataPath")) {
                        Method method = cls.getDeclaredMethod("getValueAsGivenClass", new Class[] {Context.class, slotNppItem, String.class, Class.class});
                        method.setAccessible(true);
                        // dataType is the framework's own Selection class, so the framework builds
                        // its Selection objects for each row.
                        result = (Object[]) method.invoke(null, new Object[] {currentContext, slotNppObj, key, slotNppItem});
                        error = null;
                    }
                } catch (Throwable throwable) {
                    error = throwable;
                }
            } else if (error == null) {
                // Reached when the provider check found nothing, or in framework mode when no
                // client could be acquired.
                error = new UnsupportedOperationException(logExceptionPrefix("get value [" + key + "] from HTC"));
            }
        }
        
        if (error != null) {
            throw error;
        }
        
        return result;
    }
    
    /**
     * Handles one setting kind for one intent. An extra named key with no actionType is a change
     * notification: the current value is fetched, cached and handed to the callback. An actionType
     * equal to key is a set request: the value from the intent, or the toggled cached or live
     * value, is written through the matching setter. Only notifications update the cache and add
     * its serialized string to dataStatus.
     */
    private static void handleIntentInBackgroundHandler(Intent intent, Bundle dataStatus, Context context, ThreadCallback callback, boolean matchSlotNphone, Selection slotNphone, String key, LinkedList<CachedSetting> cache, String logTag) {
        Long updateTime = null;
        // A zero or negative updateTime counts as absent, so such a notification is never treated
        // as stale.
        if (intent.hasExtra("updateTime")) {
            long temp = intent.getLongExtra("updateTime", 0);
            if (temp > 0) {
                updateTime = Long.valueOf(temp);
            }
        }
        
        String dataName = intent.getStringExtra("actionType");
        boolean handleKey = false;
        // The intent is handled for this key only when it carries an extra named by the key, and
        // either has no actionType or has one equal to the key.
        if (intent.hasExtra(key)) {
            if (dataName == null) {
                handleKey = true;
            } else {
                handleKey = TextUtils.equals(dataName, key);
            }
        }
        
        if (handleKey) {
            // The key extra holds the selection as "slot+phoneType"; if it is absent, the
            // selection is null.
            Selection selection = Selection.constructFromString(intent.getStringExtra(key), null);
            Throwable error = null;
            CachedSetting cachedSetting = null;
            boolean performUiOnly = true;
            
            if (dataName == null) {
                // value is only a flag here: null means the notification is for another selection
                // and is skipped.
                Boolean value = Boolean.TRUE;
                // Without a fixed selection, the notification's own selection is used. With one,
                // an empty or equal notification selection keeps the fixed selection, and any
                // other selection is ignored.
                if (!matchSlotNphone) {
                    slotNphone = selection;
                } else if (selection == null || selection.isNull()) {
                    value = Boolean.FALSE;
                } else if (Selection.equals(selection, slotNphone)) {
                    value = Boolean.FALSE;
                } else {
                    value = null;
                    slotNphone = null;
                }
                if (value != null) {
                    // Null here means the cached value is newer than the notification, so nothing
                    // is fetched and nothing is reported.
                    cachedSetting = CachedSetting.isUpdateCacheRequired(cache, slotNphone, updateTime);
                }
                
                if (cachedSetting != null) {
                    performUiOnly = false;
                    try {
                        if (TextUtils.equals(key, "dataSetting")) {
                            Setting ret = getMobileData(context, slotNphone);
                            cachedSetting.setting = ret;
                            error = null;
                            if (ret != null) {
                                // The callback gets a copy, and the fetched object itself stays in
                                // the cache entry.
                                callback.updateMobileData(context, slotNphone, new Setting(ret));
                            }
                        } else if (TextUtils.equals(key, "dataSettingMenu")) {
                            Menu ret = getMobileDataMenu(context, slotNphone);
                            cachedSetting.setting = ret;
                            error = null;
                            if (ret != null) {
                                // The menu is passed to the callback as the same object held in
                                // the cache entry.
                                callback.updateMobileDataMenu(context, slotNphone, ret);
                            }
                        } else if (TextUtils.equals(key, "roamingSetting")) {
                            DataRoamingSetting ret = getDataRoaming(context, slotNphone);
                            cachedSetting.setting = ret;
                            error = null;
                            if (ret != null) {
                                callback.updateDataRoaming(context, slotNphone, new DataRoamingSetting(ret));
                            }
                        } else if (TextUtils.equals(key, "roamSoundSetting")) {
                            Setting ret = getDataRoamingSound(context, slotNphone);
                            cachedSetting.setting = ret;
                            error = null;
                            if (ret != null) {
                                callback.updateDataRoamingSound(context, slotNphone, new Setting(ret));
                            }
                        } else if (TextUtils.equals(key, "dataPath")) {
                            // The data path read takes no selection; the notification's selection
                            // only keys the cache entry.
                            Selection ret = getDataPath(context);
                            cachedSetting.setting = ret;
                            error = null;
                            if (ret != null) {
                                callback.updateDataPath(context, ret);
                            }
                        } else if (TextUtils.equals(key, "dataDialog")) {
                            // The dialog kind has no getter. The callback gets a null Bundle and
                            // the entry keeps a null setting, so no cache string is produced.
                            callback.updateDialogDisplay(context, slotNphone, null);
                        }
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                }
            } else if (TextUtils.equals(dataName, "dataSetting")) {
                performUiOnly = false;
                
                // A Setting parcelable under the actionType name gives the exact value to write.
                // Without it, the request is a toggle.
                Setting setting = (Setting) intent.getParcelableExtra(dataName);
                if (setting == null) {
                    // Toggle source: the cached value for the request's selection, or else a live
                    // read. A failed live read leaves null, and the write is skipped.
                    setting = (Setting) CachedSetting.findCachedStatus(cache, selection, Setting.class);
                    if (setting == null) {
                        try {
                            setting = getMobileData(context, selection);
                        } catch (Throwable throwable) {}
                        
                        if (runtimeDebugOn()) {
                            StringBuilder builder = new StringBuilder();
                            if (logTag != null) {
                                builder.append(logTag);
                            }
                            builder.append("invert runtime ").append(logValue(dataName, selection, setting));
                            Log.w("LibMobileNetwork", builder.toString(), null);
                        }
                    }
                    // invertUi returns null for an unknown, grayed-out or hidden value, so such a
                    // toggle writes nothing.
                    setting = Setting.invertUi(setting);
                }
                
                if (setting != null) {
                    // The optional privilege extra is passed on unchanged to the setter.
                    String privilege = intent.getStringExtra("privilege");
                    try {
                        setMobileData(context, selection, setting, privilege);
                        error = null;
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                }
            } else if (TextUtils.equals(dataName, "roamingSetting")) {
                performUiOnly = false;
                
                DataRoamingSetting setting = (DataRoamingSetting) intent.getParcelableExtra(dataName);
                if (setting == null) {
                    // Same toggle rule for roaming, which flips only the first present level.
                    setting = (DataRoamingSetting) CachedSetting.findCachedStatus(cache, selection, DataRoamingSetting.class);
                    if (setting == null) {
                        try {
                            setting = getDataRoaming(context, selection);
                        } catch (Throwable throwable) {}
                        
                        if (runtimeDebugOn()) {
                            StringBuilder builder = new StringBuilder();
                            if (logTag != null) {
                                builder.append(logTag);
                            }
                            builder.append("invert runtime ").append(logValue(dataName, selection, setting));
                            Log.w("LibMobileNetwork", builder.toString(), null);
                        }
                    }
                    setting = DataRoamingSetting.invertUi(setting);
                }
                
                if (setting != null) {
                    String privilege = intent.getStringExtra("privilege");
                    try {
                        setDataRoaming(context, selection, setting, privilege);
                        error = null;
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                }
            } else if (TextUtils.equals(dataName, "roamSoundSetting")) {
                performUiOnly = false;
                
                Setting setting = (Setting) intent.getParcelableExtra(dataName);
                if (setting == null) {
                    setting = (Setting) CachedSetting.findCachedStatus(cache, selection, Setting.class);
                    if (setting == null) {
                        try {
                            setting = getDataRoamingSound(context, selection);
                        } catch (Throwable throwable) {}
                        
                        if (runtimeDebugOn()) {
                            StringBuilder builder = new StringBuilder();
                            if (logTag != null) {
                                builder.append(logTag);
                            }
                            builder.append("invert runtime ").append(logValue(dataName, selection, setting));
                            Log.w("LibMobileNetwork", builder.toString(), null);
                        }
                    }
                    setting = Setting.invertUi(setting);
                }
                
                if (setting != null) {
                    String privilege = intent.getStringExtra("privilege");
                    try {
                        setDataRoamingSound(context, selection, setting, privilege);
                        error = null;
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                }
            } else if (TextUtils.equals(dataName, "dataPath")) {
                performUiOnly = false;
                
                // The data path has no toggle: without a Selection parcelable nothing is written.
                Selection setting = (Selection) intent.getParcelableExtra(dataName);
                if (setting != null) {
                    try {
                        setDataPath(context, setting);
                        error = null;
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                }
            }
            
            // performUiOnly stays true for a notification that was skipped or stale, and for an
            // actionType with no branch here. Those cases log nothing and cache nothing.
            if (!performUiOnly) {
                if (error != null && runtimeDebugOn()) {
                    StringBuilder builder = new StringBuilder();
                    if (logTag != null) {
                        builder.append(logTag);
                    }
                    builder.append("fail when ").append(dataName == null ? "notify " : "set ").append(logValue(key, selection, null));
                    Log.d("LibMobileNetwork", builder.toString(), error);
                }
                
                // Set requests never have a cache entry, so only a notification whose fetch
                // produced a value changes the cache.
                if (cachedSetting != null && cachedSetting.setting != null) {
                    String value = CachedSetting.updateCachedStatus(cache, cachedSetting);
                    if (value != null) {
                        if (dataStatus != null) {
                            // The reply Bundle carries the whole serialized list for this key,
                            // which the main handler writes to preferences. The first kind that
                            // gets here also sets the logTag entry.
                            dataStatus.putString(key, value);
                            if (!dataStatus.containsKey("logTag")) {
                                dataStatus.putString("logTag", logTag);
                            }
                        }
                        
                        if (runtimeDebugOn()) {
                            StringBuilder builder = new StringBuilder();
                            if (logTag != null) {
                                builder.append(logTag);
                            }
                            builder.append("cache");
                            CachedSetting.logCacheUpdate(builder.toString(), key, value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True only when this class is loaded under the framework's internal telephony package. It
     * decides between direct provider access and reflective forwarding to the framework class.
     */
    private static boolean isFrameworkSourceCode() {
        boolean result = false;
        try {
            Package pkg = MobileNetwork.class.getPackage();
            if (pkg != null) {
                result = TextUtils.equals(pkg.getName(), "com.android.internal.telephony");
            }
        } catch (Throwable throwable) {}
        return result;
    }
    
    /**
     * Appends prefix, a fixed marker string and postfix to out, creating a builder when out is
     * null, and returns the whole text.
     */
    private static String logAddVersion(StringBuilder out, String prefix, String postfix) {
        if (out == null) {
            out = new StringBuilder();
        }
        
        if (prefix != null) {
            out.append(prefix);
        }
        out.append("2014111801");
        
        if (postfix != null) {
            out.append(postfix);
        }
        
        return out.toString();
    }
    
    /**
     * Exception message format: the key, then " API" with the level, then a space and the same
     * fixed marker; a null key becomes "Unknown". Example: key "get data path" on API 19 gives
     * "get data path API19 " followed by the marker.
     */
    private static String logExceptionPrefix(String key) {
        StringBuilder logBuilder = new StringBuilder();
        if (key != null) {
            logBuilder.append(key);
        } else {
            logBuilder.append("Unknown");
        }
        logBuilder.append(" API").append(getAndroidApiLevel());
        logBuilder.append(' ').append("2014111801");
        return logBuilder.toString();
    }
    
    /**
     * Builds log text such as "dataSetting [0+1] 1--" for a Setting with only value true. When
     * both tag and selection are null it returns an empty string, and data is not shown.
     */
    private static String logValue(String logTag, Selection slotNphone, Object data) {
        StringBuilder builder = new StringBuilder();
        
        if (logTag != null) {
            builder.append(logTag);
        }
        
        if (slotNphone != null) {
            if (logTag != null) {
                builder.append(' ');
            }
            builder.append('[').append(Selection.fillIntoString(slotNphone)).append(']');
        }
        
        if (builder.length() > 0) {
            builder.append(' ');
            if (data != null) {
                if (data instanceof Setting) {
                    CharArrayWriter dataWriter = new CharArrayWriter();
                    Setting.fillIntoWriter(dataWriter, (Setting) data);
                    builder.append(dataWriter.toString());
                } else if (data instanceof DataRoamingSetting) {
                    CharArrayWriter dataWriter = new CharArrayWriter();
                    DataRoamingSetting.fillIntoWriter(dataWriter, (DataRoamingSetting) data);
                    builder.append(dataWriter.toString());
                } else if (data instanceof Menu) {
                    ((Menu) data).logToStringBuilder(builder);
                } else if (data instanceof Long) {
                    builder.append(((Long) data).toString());
                } else if (data instanceof String) {
                    builder.append((String) data);
                } else {
                    // Other types, such as Selection, are shown as "...".
                    builder.append("...");
                }
            } else {
                // Appending a null String writes the text "null".
                builder.append((String) null);
            }
        }
        
        return builder.toString();
    }
    
    /**
     * Null-safe Long equality, where null matches only null.
     */
    private static boolean matchLongValue(Long lhs, Long rhs) {
        boolean result = false;
        
        if (lhs == null) {
            if (rhs == null) {
                result = true;
            }
        } else {
            result = rhs != null && lhs.equals(rhs);
        }
        
        return result;
    }
    
    /**
     * Converts the value classes into nested Object arrays that the framework's like-named classes
     * accept in their Object constructors. Anything else passes through unchanged.
     */
    private static Object objectToFramework(Object data) throws Throwable {
        if (data != null) {
            if (data instanceof Selection) {
                data = ((Selection) data).convertToObject();
            } else if (data instanceof Setting) {
                data = ((Setting) data).convertToObject();
            } else if (data instanceof Menu) {
                data = ((Menu) data).convertToObject();
            } else if (data instanceof DataRoamingSetting) {
                data = ((DataRoamingSetting) data).convertToObject();
            }
        }
        return data;
    }
    
    /**
     * Build-time debug flag that gates the verbose logs.
     */
    private static boolean runtimeDebugOn() {
        return HtcBuildFlag.Htc_DEBUG_flag;
    }
    
    /**
     * HTC Java API, set selection for data network
     * 
     * @param context           a Context to access framework
     * @param slotNphone  selection object indicates which SIM card & radio layer need switch to, null object cannot be accept
     * @throws Throwable base class of thrown exceptions
     */
    public static void setDataPath(Context context, Selection slotNphone) throws Throwable {
        // The selection is both the filter and the value: setValue writes its slot and phone type
        // as the new path. There is no settings fallback.
        boolean setSuccessfully = false;
        Throwable error = null;
        
        if (slotNphone == null) {
            error = new IllegalArgumentException(logExceptionPrefix("write data path"));
        } else {
            error = setValue(context, slotNphone, "dataPath", new Selection[] {slotNphone}, null);
            setSuccessfully = error == null;
        }
        
        if (!setSuccessfully) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("update data path"));
            }
            throw error;
        }
    }
    
    /**
     * HTC Java API, set data roaming status
     * 
     * @param context           a Context to access framework
     * @param slotNphone  selection object indicates which SIM card & radio layer need update it
     * @param value          the status need update to framework, null object is not acceptable
     * @param privilege     action needs specific privilege, null means no privilege is required
     * @throws Throwable base class of thrown exceptions
     */
    public static void setDataRoaming(Context context, Selection slotNphone, DataRoamingSetting value, String privilege) throws Throwable {
        // Writes the three levels through setValue. If that fails, on API 21 and later only the
        // generic value goes to the global roaming setting; below API 21, generic and national go
        // to the per-slot keys that getDataRoaming reads.
        Throwable error = null;
        boolean setSuccessfully = false;
        
        if (value == null) {
            error = new IllegalArgumentException(logExceptionPrefix("write data roaming"));
        } else {
            // A null level is encoded as '-' in every column, so the provider gets one character
            // per level. Example: generic true, no national, and area false and grayed out give
            // value "1-0", uiGrayOut "--1" and uiHide "---".
            error = setValue(context, slotNphone, "roamingSetting", new Setting[] {value.generic, value.national, value.area}, privilege);
            setSuccessfully = error == null;
            
            int apiLevel = getAndroidApiLevel();
            // Needs a known generic value; otherwise this stage is skipped and the setValue error
            // stands.
            if (!setSuccessfully && apiLevel >= Build.VERSION_CODES.LOLLIPOP && value.generic != null && value.generic.value != null) {
                try {
                    setDataRoamingInSettings(context, value.generic.value.booleanValue() ? 1 : 0, error);
                    setSuccessfully = true;
                    error = null;
                } catch (Throwable throwable) {
                    error = throwable;
                }
            }
            
            if (!setSuccessfully && apiLevel < Build.VERSION_CODES.LOLLIPOP) {
                Long slot = null;
                if (slotNphone != null) {
                    slot = slotNphone.slot;
                }
                // Below API 21, the setValue error is dropped here for slot 0, slot 1 or no slot,
                // and replaced for any other slot.
                if (slot == null || (slot >= 0 && slot < 2)) {
                    error = null;
                } else {
                    setSuccessfully = false;
                    error = new UnsupportedOperationException(logExceptionPrefix("update data roaming slot" + slot));
                }
                
                if (error == null) {
                    String keyGeneric = "data_roaming_slot1";
                    String keyNational = "national_roaming_slot1";
                    
                    if (slot == null) {
                        keyNational = "national_roaming_on";
                    } else if ((long) slot != 0) {
                        keyGeneric = "data_roaming_slot2";
                        keyNational = "national_roaming_slot2";
                    }
                    
                    if (value.generic != null && value.generic.value != null) {
                        try {
                            if (slot == null) {
                                setDataRoamingInSettings(context, value.generic.value.booleanValue() ? 1 : 0, error);
                            } else {
                                Settings.Secure.putInt(context.getContentResolver(), keyGeneric, value.generic.value.booleanValue() ? 1 : 0);
                            }
                        } catch (Throwable throwable) {
                            error = throwable;
                        }
                    }
                    
                    // Success is judged after the generic write. A missing generic value counts as
                    // success, and a failed national write then turns it into failure.
                    setSuccessfully = error == null;
                    if (value.national != null && value.national.value != null) {
                        try {
                            Settings.Secure.putInt(context.getContentResolver(), keyNational, value.national.value.booleanValue() ? 1 : 0);
                        } catch (Throwable throwable) {
                            setSuccessfully = false;
                            error = throwable;
                        }
                    }
                }
            }
        }
        
        if (!setSuccessfully) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("update data roaming"));
            }
            throw error;
        }
    }
    
    /**
     * Mirror of getDataRoamingInSettings. On API 17 and later it calls Settings.Global.putInt with
     * DATA_ROAMING by reflection; on older levels it writes the secure key data_roaming.
     */
    private static void setDataRoamingInSettings(Context context, int value, Throwable error) throws Throwable {
        if (getAndroidApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Class global = Class.forName("android.provider.Settings$Global");
            Method setter = global.getMethod("putInt", ContentResolver.class, String.class, int.class);
            Field field = global.getField("DATA_ROAMING");
            setter.invoke(null, context.getContentResolver(), (String) field.get(null), Integer.valueOf(value));
        } else {
            Settings.Secure.putInt(context.getContentResolver(), "data_roaming", value);
        }
    }
    
    /**
     * HTC Java API, set current data roaming sound setting
     * 
     * @param context           a Context to access framework
     * @param slotNphone  selection object indicates which SIM card & radio layer need update it
     * @param value          the sound setting need update to framework, null object is not acceptable
     * @param privilege     action needs specific privilege, null means no privilege is required
     * @throws Throwable base class of thrown exceptions
     */
    public static void setDataRoamingSound(Context context, Selection slotNphone, Setting value, String privilege) throws Throwable {
        // Tries setValue first. Below API 21, with a known value, it then writes the secure key
        // roaming_sound_on as 1 or 0.
        Throwable error = null;
        boolean setSuccessfully = false;
        
        if (value == null) {
            error = new IllegalArgumentException(logExceptionPrefix("write data roaming sound"));
        } else {
            error = setValue(context, slotNphone, "roamSoundSetting", new Setting[] {value}, privilege);
            setSuccessfully = error == null;
                
            if (!setSuccessfully && getAndroidApiLevel() < Build.VERSION_CODES.LOLLIPOP && value.value != null) {
                try {
                    // putInt's boolean becomes the success flag. If putInt returns false without
                    // throwing, the setValue error is the one thrown.
                    setSuccessfully = Settings.Secure.putInt(context.getContentResolver(), "roaming_sound_on", value.value.booleanValue() ? 1 : 0);
                } catch (Throwable throwable) {
                    error = throwable;
                }
            }
        }
        
        if (!setSuccessfully) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("update data roaming sound"));
            }
            throw error;
        }
    }
    
    /**
     * HTC Java API, set data plan
     * 
     * @param context           a Context to access framework
     * @param slotNphone  selection object indicates which SIM card & radio layer need update it
     * @param value          the status need update to framework, null object is not acceptable
     * @param privilege     action needs specific privilege, null means no privilege is required
     * @throws Throwable base class of thrown exceptions
     */
    public static void setMobileData(Context context, Selection slotNphone, Setting value, String privilege) throws Throwable {
        // Tries setValue first. If that fails and the value is known, reflective fallbacks run in
        // turn until one succeeds: TelephonyManager.setDataEnabled, then enableDataConnectivity or
        // disableDataConnectivity on API 21 and later, then
        // ConnectivityManager.setMobileDataEnabled on API 8 and later. Only the last attempt's
        // error is thrown, and an unknown value skips all fallbacks.
        Throwable error = null;
        boolean setSuccessfully = false;
        
        int apiLevel = getAndroidApiLevel();
        if (value == null) {
            error = new IllegalArgumentException(logExceptionPrefix("write mobile data"));
        } else {
            error = setValue(context, slotNphone, "dataSetting", new Setting[] {value}, privilege);
            setSuccessfully = error == null;
            
            if (!setSuccessfully && value.value != null) {
                boolean newValue = value.value.booleanValue();
                if (!setSuccessfully && apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
                    Method method = null;
                    
                    try {
                        method = Class.forName("android.telephony.TelephonyManager").getDeclaredMethod("setDataEnabled", boolean.class);
                        method.setAccessible(true);
                        error = null;
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                    
                    if (method != null && error == null) {
                        error = null;
                        try {
                            method.invoke((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE), Boolean.valueOf(newValue));
                            setSuccessfully = true;
                        } catch (Throwable throwable) {
                            error = throwable;
                        }
                    }
                }
                
                if (!setSuccessfully && apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
                    // Chosen by the requested value: true enables and false disables. These
                    // methods take no argument.
                    String methodName = newValue ? "enableDataConnectivity" : "disableDataConnectivity";
                    Method method = null;
                    
                    try {
                        method = Class.forName("android.telephony.TelephonyManager").getDeclaredMethod(methodName);
                        method.setAccessible(true);
                        error = null;
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                    
                    if (method != null && error == null) {
                        error = null;
                        try {
                            method.invoke((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                            setSuccessfully = true;
                        } catch (Throwable throwable) {
                            error = throwable;
                        }
                    }
                }
                
                // Also runs on API 21 and later when both TelephonyManager attempts failed.
                if (!setSuccessfully && apiLevel >= Build.VERSION_CODES.FROYO) {
                    Method method = null;
                    
                    try {
                        method = Class.forName("android.net.ConnectivityManager").getDeclaredMethod("setMobileDataEnabled", boolean.class);
                        method.setAccessible(true);
                        error = null;
                    } catch (Throwable throwable) {
                        error = throwable;
                    }
                    
                    if (method != null && error == null) {
                        error = null;
                        try {
                            method.invoke((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), Boolean.valueOf(newValue));
                            setSuccessfully = true;
                        } catch (Throwable throwable) {
                            error = throwable;
                        }
                    }
                }
            }
        }
        
        if (!setSuccessfully) {
            if (error == null) {
                error = new UnsupportedOperationException(logExceptionPrefix("write mobile data"));
            }
            throw error;
        }
    }
    
    /**
     * Core function to set value to registry
     * 
     * @param context  a Context to access framework by this method
     * @param slotNphone a selection item contains slot and phone type
     * @param key given string to set specified parameter to HTC
     * @param value data to set
     * @param privilege an optional parameter passed along with the change
     * @return exception thrown by setter function internally
     */
    public static Throwable setValue(Context context, Selection slotNphone, String key, Object[] value, String privilege) {
        // Returns the error instead of throwing, so callers can chain fallbacks. Inside the
        // framework package it sends one provider update to the key's URI. Outside it, it forwards
        // to the framework class's setValue by reflection, after the same provider signature
        // check.
        Throwable error = null;
        
        if (context == null || TextUtils.isEmpty(key)) {
            error = new IllegalArgumentException(logExceptionPrefix("set invalid value to HTC"));
        } else {
            Uri.Builder dataSrc = null;
            ContentProviderClient prov = null;
            final boolean fromFramework = isFrameworkSourceCode();
            ContentResolver contentResolver = null;
            
            try {
                dataSrc = getHtcMobileNetwork(context);
                if (fromFramework && dataSrc != null) {
                    contentResolver = context.getContentResolver();
                    if (contentResolver != null) {
                        prov = contentResolver.acquireUnstableContentProviderClient(dataSrc.build());
                    }
                    dataSrc.appendPath(key);
                }
            } catch (Throwable throwable) {
                error = throwable;
            }
            
            if (fromFramework && prov != null) {
                ContentValues data = new ContentValues();
                final Long user = getUserID();
                
                try {
                    // The update passes no where clause. Slot, phone type and user travel as
                    // columns of the values instead, each added only when set.
                    if (slotNphone != null) {
                        if (slotNphone.slot != null) {
                            data.put("slot", slotNphone.slot);
                        }
                        if (slotNphone.phoneType != null) {
                            data.put("phoneType", slotNphone.phoneType);
                        }
                    }
                    if (user != null) {
                        data.put("user", user);
                    }
                    
                    // For the data path, the target Selection overrides the slot and phone type
                    // columns. Because of the cast, value must be a Selection[] here.
                    if (TextUtils.equals(key, "dataPath")) {
                        if (value != null && value.length > 0) {
                            Selection currentPath = ((Selection[]) value)[0];
                            if (currentPath != null) {
                                if (currentPath.slot != null) {
                                    data.put("slot", currentPath.slot);
                                }
                                if (currentPath.phoneType != null) {
                                    data.put("phoneType", currentPath.phoneType);
                                }
                            }
                        }
                    } else {
                        if (value != null && value.length > 0) {
                            StringBuilder dataValue = new StringBuilder();
                            StringBuilder dataGrayOut = new StringBuilder();
                            StringBuilder dataHide = new StringBuilder();
                            
                            // value must be a Setting[] here. Each element adds one character,
                            // '1', '0' or '-', to each of the three columns, in array order.
                            for (Setting item : (Setting[]) value) {
                                if (item != null) {
                                    dataValue.append(convertBooleanToChar(item.value));
                                    dataGrayOut.append(convertBooleanToChar(item.grayOut));
                                    dataHide.append(convertBooleanToChar(item.hide));
                                } else {
                                    dataValue.append(convertBooleanToChar(null));
                                    dataGrayOut.append(convertBooleanToChar(null));
                                    dataHide.append(convertBooleanToChar(null));
                                }
                            }
                            
                            data.put("value", dataValue.toString());
                            data.put("uiGrayOut", dataGrayOut.toString());
                            data.put("uiHide", dataHide.toString());
                        } else {
                            // When there are no values at all, explicit NULLs are sent for the
                            // three columns.
                            data.putNull("value");
                            data.putNull("uiGrayOut");
                            data.putNull("uiHide");
                        }
                    }
                    
                    if (privilege != null) {
                        data.put("privilege", privilege);
                    }
                    
                    // Zero rows updated counts as failure.
                    if (prov.update(dataSrc.build(), data, null, null) <= 0) {
                        error = new UnsupportedOperationException(logExceptionPrefix("update value to HTC"));
                    }
                } catch (Throwable throwable) {
                    if (error == null) {
                        error = throwable;
                    }
                }
                
                try {
                    prov.release();
                } catch (Throwable throwable) {}
            } else if (!fromFramework && dataSrc != null) {
                String frameworkClassName = getFrameworkClassName();
                try {
                    Class cls = Class.forName(frameworkClassName);
                    Class slotNppItem = Class.forName(frameworkClassName + "$Selection");
                    
                    Object slotNppObj = null;
                    if (slotNphone != null) {
                        slotNppObj = slotNppItem.getConstructor(Object.class).newInstance(objectToFramework(slotNphone));
                    }
                    
                    Object[] valuePair = null;
                    if (value != null) {
                        Class valueItem = null;
                        StringBuilder builder = new StringBuilder();
                        
                        builder.append(frameworkClassName);
                        if (TextUtils.equals(key, "dataPath")) {
                            builder.append("$Selection");
                        } else {
                            builder.append("$Setting");
                        }
                        
                        valueItem = Class.forName(builder.toString());
                        // The array is created with the framework's element class, since a plain
                        // Object[] would fail casts such as the (Setting[]) cast in the provider
                        // branch above.
                        valuePair = (Object[]) Array.newInstance(valueItem, value.length);
                        for (int index=0; index < value.length; index++) {
                            // Each element is converted to arrays and wrapped once more, so it
                            // reaches the framework constructor as its single argument.
                            valuePair[index] = valueItem.getConstructor(Object.class).newInstance(new Object[] {objectToFramework(value[index])});
                        }
                    }
                    
                    Method method = cls.getDeclaredMethod("setValue", new Class[] {Context.class, slotNppItem, String.class, Object[].class, String.class});
                    method.setAccessible(true);
                    // The framework's setValue returns its error rather than throwing. A
                    // reflective failure is caught below instead.
                    error = (Throwable) method.invoke(null, new Object[] {context, slotNppObj, key, valuePair, privilege});
                } catch (Throwable throwable) {
                    error = throwable;
                }
            } else if (error == null) {
                // Reached when no provider matched, or in framework mode when no client could be
                // acquired.
                error = new UnsupportedOperationException(logExceptionPrefix("set value to HTC"));
            }
        }
        
        return error;
    }
}
