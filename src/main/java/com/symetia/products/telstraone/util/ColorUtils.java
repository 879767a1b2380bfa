/*
 * calculateLuminance gives relative luminance from 0 (black) to 1 (white), so pure black counts as
 * dark and pure white does not.
 */
package com.symetia.products.telstraone.util;

/**
 * Colour tests for the card backgrounds that the server sends.
 */
public class ColorUtils {

	/**
	 * @return true when the colour is dark enough to want the dark overlay (luminance below half)
	 */
	public static boolean isDarkColor(int color) {
		return android.support.v4.graphics.ColorUtils.calculateLuminance(color) < 0.5;
	}
}
