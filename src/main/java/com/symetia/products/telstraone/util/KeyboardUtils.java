/*
 * Hides the soft keyboard through InputMethodManager, using a window token taken from the given
 * activity.
 */
package com.symetia.products.telstraone.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public class KeyboardUtils {

	/**
	 * Hides the soft keyboard from the activity's focused view, or from its window when nothing
	 * has focus. Does nothing for a null activity (a fragment that is no longer attached).
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		// The decor view always belongs to the activity's window, so its token still lets the
		// keyboard close when no view has focus.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
