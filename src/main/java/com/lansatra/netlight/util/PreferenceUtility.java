/*
 * Wraps one private SharedPreferences file, named by SP_COMMON, with typed save, read and remove
 * helpers, and defines the keys and string values the app keeps there. Every helper looks the file
 * up again from the Context it is given, so instances hold no state. getInstance and setInstance
 * let a caller install a subclass, since the constructor is protected. Each write uses commit,
 * which blocks until the change is stored, and its success flag is dropped.
 */
package com.lansatra.netlight.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtility {

	public static final String SP_COMMON = "net_light_common";

    public static final String SP_KEY_UNIT = "unit";
    public static final String SP_VALUE_UNIT_BIT = "BIT";
    public static final String SP_VALUE_UNIT_BYTE = "BYTE";

    /**
     * Values stored under SP_KEY_TYPE_MONITOR; the keys below take the string values that follow
     * them.
     */
    public static final String SP_KEY_TYPE_MONITOR = "type_monitor";
    public static final String SP_VALUE_TYPE_BAR = "BAR";
    public static final String SP_VALUE_TYPE_SCREEN = "SCREEN";

    public static final String SP_KEY_MONITOR = "monitor";
	public static final String SP_KEY_THEMES = "themes";
	public static final String SP_KEY_ORIENTATION = "orientation";
	public static final String SP_KEY_TEXT_SIZE = "textsize";
    public static final String SP_KEY_LAST_POS_X = "last_pos_x";
    public static final String SP_KEY_LAST_POS_Y = "last_pos_y";
	public static final String SP_KEY_MOVE_DYNAMIC = "move";
    public static final String SP_KEY_PREMIUM = "premium";

	public static final String SP_VALUE_HORIZONTAL = "HORIZONTAL";
	public static final String SP_VALUE_VERTICAL = "VERTICAL";

	public static final String SP_VALUE_VERY_SMALL = "VERY_SMALL";
	public static final String SP_VALUE_SMALL = "SMALL";
	public static final String SP_VALUE_MEDIUM = "MEDIUM";
	public static final String SP_VALUE_LARGE = "LARGE";

	public static final String SP_VALUE_THEMES_REDSAND = "THEMES_REDSAND";
	public static final String SP_VALUE_THEMES_OCEAN = "THEMES_OCEAN";
	public static final String SP_VALUE_THEMES_WHITE = "THEMES_WHITE";
	public static final String SP_VALUE_THEMES_TRANSPERENT = "THEMES_TRANSPERENT";
	public static final String SP_VALUE_THEMES_HOMEBREW = "THEMES_HOMEBREW";

	public static final String SP_KEY_EXPIRED_DATE = "expired_date";
	public static final String SP_KEY_EXPIRED = "expired";

    public static final String SP_KEY_UUID = "SP_KEY_UUID";

    public static final String SP_KEY_NOT_FIRSTTIME = "SP_KEY_NOT_FIRSTTIME";

    private static PreferenceUtility instance = null;

    protected PreferenceUtility() {
    }

    /**
     * Returns the object passed to setInstance, or a new one when none is set; with no fields, a
     * new object reads and writes the same file.
     */
    public static PreferenceUtility getInstance() {
        return (instance == null) ? new PreferenceUtility() : instance;
    }

    /**
     * Installs the object that later getInstance calls return; passing null brings back the
     * new-object behaviour.
     */
    public synchronized static void setInstance(
            PreferenceUtility preferenceUtility) {
        instance = preferenceUtility;
    }

    /**
     * Every helper goes through here, so all keys share one file that MODE_PRIVATE limits to this
     * app.
     */
    private SharedPreferences sharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(SP_COMMON, Context.MODE_PRIVATE);
    }

    /**
     * Commit value for specific key in shared preference
     */
    public void savePreference(Context ctx, String key, String value) {
        sharedPreferences(ctx).edit().putString(key, value).commit();
    }

    /**
     * Get value for specific key in shared preference
     */
    public String getPreferenceString(Context ctx, String key) {
        // An absent key reads as null.
        return sharedPreferences(ctx).getString(key, null);
    }

    public void savePreferenceBoolean(Context ctx, String key, boolean value) {
        sharedPreferences(ctx).edit().putBoolean(key, value).commit();
    }

    public boolean getPreferenceBoolean(Context ctx, String key) {
        // An absent key reads as false, so an unset flag such as SP_KEY_NOT_FIRSTTIME is false.
        return sharedPreferences(ctx).getBoolean(key, false);
    }

    public void savePreferenceInteger(Context ctx, String key, int value) {
        sharedPreferences(ctx).edit().putInt(key, value).commit();
    }

    public Integer getPreferenceInteger(Context ctx, String key) {
        // An absent key reads as 0, so a stored 0 and a missing key look alike.
        return sharedPreferences(ctx).getInt(key, 0);
    }

    public void savePreferenceLong(Context ctx, String key, Long value) {
        // The Long is unboxed here, so a null value throws NullPointerException before anything is
        // written.
        sharedPreferences(ctx).edit().putLong(key, value).commit();
    }

    public Long getPreferenceLong(Context ctx, String key) {
        // An absent key reads as 0L.
        return sharedPreferences(ctx).getLong(key, 0);
    }

    /**
     * Remove all value from shared preference
     */
    public void removeAllPreference(Context ctx) {
        // Drops every key in the file at once, SP_KEY_UUID and SP_KEY_PREMIUM included.
        sharedPreferences(ctx).edit().clear().commit();
    }

    /**
     * Remove value for specific key in shared preference
     */
    public void removePreference(Context ctx, String key) {
        sharedPreferences(ctx).edit().remove(key).commit();
    }

}
