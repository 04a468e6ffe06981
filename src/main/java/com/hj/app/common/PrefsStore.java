/*
 * Thin wrapper over one SharedPreferences file named after this class's canonical name, with typed
 * put and get helpers. Every write opens the file, edits one key and commits synchronously. Every
 * read returns the caller's default when the key is missing or cannot be read as the requested
 * type.
 */
package com.hj.app.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
	
	/**
	 * Static, so each new PrefsStore replaces the context for all existing instances, and the last
	 * context passed in stays referenced.
	 */
	private static Context context;
	
	private final String prefsName = PrefsStore.class.getCanonicalName();
    private int mode=Context.MODE_PRIVATE;

	public PrefsStore(Context appContext) {
		context = appContext;
	}

	public void putString(String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit blocks until the write finishes; its success flag is ignored here and in the
		// other writers.
		editor.commit();
	}

	public void putBoolean(String key, Boolean value) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void putInt(String key, int value) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public String getString(String key, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		try {
			return pref.getString(key, defaultValue);
		} catch (Exception e) {
			// pref.getString throws ClassCastException when the key holds another type. That, and
			// any other exception, yields the default.
			return defaultValue;
		}
	}

	public int getInt(String key, int defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		try {
			return pref.getInt(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		try {
			return pref.getBoolean(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}		
	}
	
	/**
	 * The mode parameter shadows the field, but the file name is the same, so these read and write
	 * the same store as the other methods.
	 */
	public void putStringWithMode(String key, String value, int mode) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public String getStringWithMode(String key, String defaultValue, int mode) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, mode);
		try {
			return pref.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
