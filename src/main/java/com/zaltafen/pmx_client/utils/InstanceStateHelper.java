/*
 * Holds a process-wide, in-memory key-value map for handing values between screens without putting
 * them into intents, with typed put and get pairs for strings, longs, ints, booleans and lists.
 * instantiate must run before getInstance, which otherwise throws; calling instantiate again
 * replaces the map with an empty one. Getters fall back to a default when a key is absent, and
 * stored values are cast to the requested type, so a key must be read with the type it was stored
 * with. Nothing is persisted, so the contents end with the process.
 */
package com.zaltafen.pmx_client.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a generic class to hold values that will be used as singleton between UI components
 * that are not used as extras <br/> For example: pass a List of Objects into an Adapter
 */
public class InstanceStateHelper {

    /**
     * Set only by instantiate and null until then.
     */
    private static InstanceStateHelper mInstance;

    /**
     * Stores boxed values of any type under string keys; putting an existing key overwrites the
     * earlier value whatever its type.
     */
    private Map<String, Object> mStateMap;

    public InstanceStateHelper() {
        mStateMap = new HashMap<>();
    }

    public static void instantiate() {
        mInstance = new InstanceStateHelper();
    }

    public static InstanceStateHelper getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException(
                    "You need to instantiate the InstanceStateHelper first - " +
                            "call InstanceStateHelper.instantiate()");
        }
        return mInstance;
    }

    /* ********************************* */
    /* String Saving and Retrieving      */
    /* ********************************* */

    public void putString(String key, String value) {
        mStateMap.put(key, value);
    }

    public String getString(String key) {
        // Returns "" for an absent key, but a key stored with a null value yields null because
        // containsKey is still true.
        return mStateMap.containsKey(key)
                ? (String) mStateMap.get(key)
                : "";
    }

    public String getString(String key, String defaultValue) {
        return mStateMap.containsKey(key)
                ? (String) mStateMap.get(key)
                : defaultValue;
    }

    /* ********************************* */
    /* Long Saving and Retrieving        */
    /* ********************************* */

    public void putLong(String key, long value) {
        mStateMap.put(key, value);
    }

    public long getLong(String key) {
        // A key holding an Integer from putInt fails here with ClassCastException, since the
        // stored object is unboxed as a Long.
        return mStateMap.containsKey(key)
                ? (long) mStateMap.get(key)
                : 0;
    }

    public long getLong(String key, long defaultValue) {
        return mStateMap.containsKey(key)
                ? (long) mStateMap.get(key)
                : defaultValue;
    }

    /* ********************************* */
    /* Int Saving and Retrieving        */
    /* ********************************* */

    public void putInt(String key, int value) {
        mStateMap.put(key, value);
    }

    public int getInt(String key) {
        return mStateMap.containsKey(key)
                ? (int) mStateMap.get(key)
                : 0;
    }

    public int getInt(String key, int defaultValue) {
        Integer savedValue;
        // Unlike getInt(key), this tests the stored value for null, so a key mapped to null also
        // yields defaultValue.
        return (savedValue = (Integer) mStateMap.get(key)) != null
                ? savedValue
                : defaultValue;
    }

    /* ********************************* */
    /* Boolean Saving and Retrieving     */
    /* ********************************* */

    public void putBoolean(String key, boolean value) {
        mStateMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        // Absent keys give false; the && short-circuits, so the cast runs only when the key
        // exists.
        return mStateMap.containsKey(key) && (Boolean) mStateMap.get(key);
    }

    public boolean getBoolean(String key, Boolean defaultValue) {
        Boolean savedValue;
        return (savedValue = (Boolean) mStateMap.get(key)) != null
                ? savedValue
                : defaultValue;
    }

    /* ********************************* */
    /* List Saving and Retrieving */
    /* ********************************* */

    public <Item> void putList(String key, List<Item> value) {
        mStateMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <Item> List<Item> getList(String key) {
        // The stored list object itself is returned, so changes made by a caller are seen by later
        // reads of the same key; an absent key gives a new empty list on each call.
        return mStateMap.containsKey(key)
                ? (List<Item>) mStateMap.get(key)
                : new ArrayList<Item>();
    }

    @SuppressWarnings("unchecked")
    public <Item> List<Item> getList(String key, List<Item> defaultValue) {
        return mStateMap.containsKey(key)
                ? (List<Item>) mStateMap.get(key)
                : defaultValue;
    }

    /* ********************************* */
    /* GENERIC HANDLING */
    /* ********************************* */

    /**
     * Common clear method
     */
    public void clear() {
        mStateMap.clear();
    }

    /**
     * Remove a Single value
     */
    public void removeValue(String key) {
        // Other keys are untouched, while clear empties the whole map.
        mStateMap.remove(key);
    }

}
