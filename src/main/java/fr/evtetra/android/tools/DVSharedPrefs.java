/*
 * Wraps the app's default SharedPreferences in one lazily created shared instance and forwards
 * reads, writes and listener registration to it, with every instance method synchronized on that
 * one object. Keys come either as strings or as string resource ids, whose text is looked up
 * through BApplication.sharedApplication before use. Each write uses a fresh editor and commits
 * it, so every put or remove returns whether that single change was saved. Enum values are stored
 * by their name with putEnumElt and read back as strings with an enum default.
 */
package fr.evtetra.android.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrevex.battle.BApplication;

import java.util.Map;

public class DVSharedPrefs {
	private static DVSharedPrefs sharedInstance;
	private final SharedPreferences droidSharedPrefs;
		
	/**
	 * Synchronized on the class so that two threads making the first call at the same moment still
	 * end up sharing a single instance.
	 */
	public synchronized static DVSharedPrefs sharedInstance(){
		if(sharedInstance==null){
			sharedInstance = new DVSharedPrefs();
		}
		return sharedInstance;
	}
	
	private DVSharedPrefs(){
		// BApplication.sharedApplication must already be set by the first sharedInstance call,
		// since the preferences are bound to it here once and kept for the life of the instance.
		droidSharedPrefs = PreferenceManager.getDefaultSharedPreferences(BApplication.sharedApplication);
	}
			
	public synchronized boolean contains(String key){	
		return droidSharedPrefs.contains(key);
	}
	public synchronized Map<String, ?> getAll(String key){
		return droidSharedPrefs.getAll();
	}
	public synchronized long getLong(String key, long defValue){
		return droidSharedPrefs.getLong(key, defValue);
	}
	public synchronized float getFloat(String key, float defValue){
		return droidSharedPrefs.getFloat(key, defValue);
	}
	public synchronized int getInt(String key, int defValue){
		return droidSharedPrefs.getInt(key, defValue);
	}
	/**
	 * Static shortcut for sharedInstance().getBoolean with a resource id; the id must name a
	 * string resource, whose text is the key.
	 */
	public static boolean getSBoolean(int stringResId, boolean defaultValue){
		return sharedInstance().getBoolean(stringResId, defaultValue);
	}
	public synchronized boolean getBoolean(int stringResId, boolean defaultValue){
		return droidSharedPrefs.getBoolean(BApplication.sharedApplication.getString(stringResId), defaultValue);
	}
	public synchronized boolean getBoolean(String key, boolean defValue){
		return droidSharedPrefs.getBoolean(key, defValue);
	}
	public static String getSString(int stringResId){
		return sharedInstance().getString(stringResId);
	}
	/**
	 * Resolves the resource text as the key and delegates to getString(String), so a missing key
	 * gives null.
	 */
	public synchronized String getString(int stringResId){
		return getString(BApplication.sharedApplication.getString(stringResId));
	}
	public synchronized String getString(String key){
		return droidSharedPrefs.getString(key, null);
	}
	public synchronized String getString(String key, String defValue){
		return droidSharedPrefs.getString(key, defValue);
	}
	/**
	 * The default comes from the enum's name, so a null defValue throws before the lookup, even
	 * when the key exists.
	 */
	public synchronized String getString(String key, Enum<?> defValue){
		return droidSharedPrefs.getString(key, defValue.name());
	}
			
	/**
	 * Each put opens its own editor and commits at once, so writing several values means several
	 * separate commits, each with its own boolean result.
	 */
	public synchronized boolean putLong(String key, long value){
		return droidSharedPrefs.edit().putLong(key, value).commit();
	}
	public synchronized boolean putFloat(String key, float value){
		return droidSharedPrefs.edit().putFloat(key, value).commit();
	}
	public synchronized boolean putInt(String key, int value){
		return droidSharedPrefs.edit().putInt(key, value).commit();
	}
	public synchronized boolean putBoolean(String key, boolean value){
		return droidSharedPrefs.edit().putBoolean(key, value).commit();
	}
	public synchronized boolean putString(String key, String value){
		return droidSharedPrefs.edit().putString(key, value).commit();
	}
		
	public synchronized boolean remove(String key){
		return droidSharedPrefs.edit().remove(key).commit();
	}
	public synchronized boolean remove(int stringResIdKey){
		return droidSharedPrefs.edit().remove(BApplication.sharedApplication.getString(stringResIdKey)).commit();
	}
	public synchronized boolean clear(){
		return droidSharedPrefs.edit().clear().commit();
	}

	public synchronized boolean putEnumElt(Enum<?> value, String key){
		return putString(key, value.name());
	}
		
	public synchronized void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		droidSharedPrefs.registerOnSharedPreferenceChangeListener(listener);
	}	
	public synchronized void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		droidSharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
		
}
