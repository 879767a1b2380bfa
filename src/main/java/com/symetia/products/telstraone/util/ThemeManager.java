/*
 * Persists the theme name in SharedPreferences and caches it in a static field.
 */
package com.symetia.products.telstraone.util;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.boost.products.boostgo.R;

/**
 * The stored theme choice, "Dark" or "Light" (the default), kept in the "Symetia" preferences.
 * The last value read or applied is also held here for the THEME request header.
 */
public class ThemeManager {

	private static final String PREF_THEME = "THEME";
	private static String currentTheme = "Light";

	public static String loadTheme(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
		// Loading also refreshes the cached value. getCurrentTheme therefore reflects the stored
		// choice only after a load or apply; before either, it returns "Light".
		currentTheme = prefs.getString(PREF_THEME, "Light");
		return currentTheme;
	}

	public static void applyTheme(Context context, String theme) {
		SharedPreferences prefs = context.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
		prefs.edit().putString(PREF_THEME, theme).commit();
		currentTheme = theme;
	}

	public static int getThemeResId(Context context) {
		// Reads the preferences on every call. Any stored value other than exactly "Dark",
		// including a different letter case, gives the light style.
		if (loadTheme(context).equals("Dark")) {
			return R.style.FoundationTheme_Dark;
		}
		return R.style.FoundationTheme_Light;
	}

	public static String getCurrentTheme() {
		return currentTheme;
	}
}
