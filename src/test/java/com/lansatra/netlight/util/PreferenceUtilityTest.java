/*
 * Checks that PreferenceUtility saves strings, booleans, ints and longs to one private preferences
 * file, reads back defaults for absent keys, removes one key or all keys, and returns an installed
 * instance from getInstance().
 */
package com.lansatra.netlight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PreferenceUtility prefs = PreferenceUtility.getInstance();

	/**
	 * Clearing the installed instance keeps the anonymous one installed below from being used by
	 * later tests.
	 */
	@After
	public void noInstalledInstance() {
		PreferenceUtility.setInstance(null);
	}

	@Test
	public void eachTypeIsSavedInTheOnePrivateFileAndReadBack() {
		prefs.savePreference(app, "unit", "BYTE");
		prefs.savePreferenceBoolean(app, "monitor", true);
		// A negative value checks that ints are stored with their sign, as a dragged meter can end
		// up left of or above the origin.
		prefs.savePreferenceInteger(app, "last_pos_x", -42);
		prefs.savePreferenceLong(app, "expired_date", 1_700_000_000_000L);

		SharedPreferences file = app.getSharedPreferences(PreferenceUtility.SP_COMMON, Context.MODE_PRIVATE);
		// Four keys of four types give four entries, so every type is written to the same
		// SP_COMMON file.
		assertEquals(4, file.getAll().size());
		assertEquals("BYTE", file.getString("unit", null));
		assertEquals("BYTE", prefs.getPreferenceString(app, "unit"));
		assertTrue(prefs.getPreferenceBoolean(app, "monitor"));
		assertEquals(-42, (int) prefs.getPreferenceInteger(app, "last_pos_x"));
		assertEquals(1_700_000_000_000L, (long) prefs.getPreferenceLong(app, "expired_date"));
	}

	@Test
	public void absentKeysReadAsNullFalseAndZero() {
		assertNull(prefs.getPreferenceString(app, "unit"));
		assertFalse(prefs.getPreferenceBoolean(app, "monitor"));
		assertEquals(0, (int) prefs.getPreferenceInteger(app, "last_pos_x"));
		assertEquals(0L, (long) prefs.getPreferenceLong(app, "expired_date"));
	}

	@Test
	public void removeOneAndRemoveAll() {
		prefs.savePreference(app, "unit", "BIT");
		prefs.savePreference(app, "themes", "THEMES_OCEAN");
		prefs.savePreferenceBoolean(app, "SP_KEY_NOT_FIRSTTIME", true);

		// Removing one key must leave the others in place.
		prefs.removePreference(app, "unit");
		assertNull(prefs.getPreferenceString(app, "unit"));
		assertEquals("THEMES_OCEAN", prefs.getPreferenceString(app, "themes"));

		// After removing all keys, even the first-run flag reads as false again.
		prefs.removeAllPreference(app);
		assertNull(prefs.getPreferenceString(app, "themes"));
		assertFalse(prefs.getPreferenceBoolean(app, "SP_KEY_NOT_FIRSTTIME"));
	}

	@Test
	public void getInstanceGivesBackTheInstalledInstance() {
		// The anonymous subclass is only possible if PreferenceUtility can be subclassed, and it
		// gives a distinct object for assertSame to compare.
		PreferenceUtility installed = new PreferenceUtility() {
		};
		PreferenceUtility.setInstance(installed);
		assertSame(installed, PreferenceUtility.getInstance());
	}
}
