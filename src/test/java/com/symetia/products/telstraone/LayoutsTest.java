/*
 * Inflates every XML file in the app's layout source directory under FoundationTheme_Light and
 * then FoundationTheme_Dark. A failure is reported with the layout's name, so a theme attribute
 * missing from either theme points straight at the layout that uses it.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import au.com.boost.products.boostgo.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app inflates under both of its themes. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void everyLayoutInflatesUnderBothThemes() throws Exception {
        for (int theme : new int[] {R.style.FoundationTheme_Light, R.style.FoundationTheme_Dark}) {
            LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme));
            // The app's own layouts (R also holds those of the libraries)
            for (String file : new File("src/main/res/layout").list()) {
                // For example, main.xml becomes the field R.layout.main. A file with no matching
                // field throws NoSuchFieldException, which is not a RuntimeException and so
                // escapes the catch below unwrapped.
                String name = file.replace(".xml", "");
                try {
                    // Inflating against a parent with attachToRoot false resolves the root's
                    // layout params as a FrameLayout child without adding the view to it.
                    assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(inflater.getContext()), false));
                } catch (RuntimeException e) {
                    // Inflation errors are runtime exceptions, and wrapping them puts the layout
                    // name in the failure message.
                    throw new AssertionError(name, e);
                }
            }
        }
    }
}
