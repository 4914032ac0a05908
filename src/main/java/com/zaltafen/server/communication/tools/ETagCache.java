/*
 * Stores ETag values per URL in a private SharedPreferences file named "etag_cache". instantiate
 * must be called with a Context before saveETag or getETag, which otherwise throw
 * InstantiationException, and later calls to instantiate are ignored. getETag returns an empty
 * string for a URL with no stored tag.
 */
package com.zaltafen.server.communication.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

public class ETagCache {

    public static final String ETAG_CACHE_NAME = "etag_cache";

    private static ETagCache mInstance = null;

    private static SharedPreferences mPreferences;

    public static void instantiate(final Context context) {
        if (mInstance == null) {
            mInstance = new ETagCache();
            mPreferences = context.getSharedPreferences(ETAG_CACHE_NAME, Context.MODE_PRIVATE);
        }
    }

    public boolean contains(final String saveName) {
        return mPreferences.contains(saveName);
    }

    /**
     * commit writes synchronously, so the tag is stored before this method returns.
     */
    private static <T> void set(String key, T value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, (String) value);
        editor.commit();
    }

    private static <T> T get(final String saveName) {
        return (T) mPreferences.getString(saveName, "");
    }

    public static void saveETag(String url, String eTag) throws InstantiationException {
        checkInstance();
        set(url, eTag);
    }

    public static String getETag(final String url) throws InstantiationException {
        checkInstance();
        return get(url);
    }

    private static void checkInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException("You need to call instantiate first");
        }
    }

    /**
     * Removal is silently skipped while instantiate has not run.
     */
    public static void removeETag(String url) {
        if (mPreferences != null) {
            mPreferences.edit().remove(url).commit();
        }
    }

    public static void removeAllETags() {
        if (mPreferences != null) {
            mPreferences.edit().clear().commit();
        }
    }

    public static Iterator<String> getKeyIterator() {
        return mPreferences.getAll().keySet().iterator();
    }
}
