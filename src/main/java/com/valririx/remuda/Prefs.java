package com.valririx.remuda;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Preference management
 */
public class Prefs
{
    private Activity mActivity = null;

    /**
     * Constructor
     * @param act [IN] Activity context
     */
    public Prefs(Activity act)
    {
        mActivity = act;
    }

    /**
     * Save configuration information
     * @param key [IN] Preference key
     * @param val [IN] Value string to be saved
     */
    public void setPref(String key, String val)
    {
        // commit() writes synchronously, and its success result is ignored. The same applies to
        // the other setters.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor pEdit = prefs.edit();
        pEdit.putString(key, val);
        pEdit.commit();
    }

    /**
     * Returns the key of the seq-th (zero-based) key that fully matches the regex pattern. The
     * order follows the map returned by getAll, which is not guaranteed stable. An empty string
     * means fewer than seq+1 keys matched.
     */
    public String enumPrefs(String pattern, int seq)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    	Map<String,?> keys = prefs.getAll();
     	String key = new String();
    	int i = 0;
    	for(Map.Entry<String,?> entry : keys.entrySet())
    	{
    		if (!entry.getKey().matches(pattern)) continue;
    		if (i == seq)
    		{
    			key = entry.getKey();
    			break;
    		}
    		i++;
    	}
    	return key;
    }

    /**
     * Retrieve configuration information
     * @param key [IN] Preference key
     * @param def [IN] Default value
     * @return int value retrieved
     */
    public int getPref(String key, int def)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // getInt throws ClassCastException if the key holds a non-int value. The String and
        // boolean getters behave the same way.
        return prefs.getInt(key, def);
    }

    /**
     * Retrieve configuration information
     * @param key [IN] Preference key
     * @param def [IN] Default value
     * @return String value retrieved
     */
    public String getPref(String key, String def)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return prefs.getString(key, def);
    }

	public boolean getPref(String key, boolean defval)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		return prefs.getBoolean(key, defval);
	}

	public void setPref(String key, boolean val)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor pEdit = prefs.edit();
        pEdit.putBoolean(key, val);
        pEdit.commit();
	}

	public void delPref(String key)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor pEdit = prefs.edit();
        pEdit.remove(key);
        pEdit.commit();
	}
	
}
