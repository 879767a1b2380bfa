/*
 * Subclass of NewsSportProvider that adds only a TAG field.
 */
package com.symetia.products.telstraone;

import com.symetia.products.telstraone.widgets.NewsSportProvider;

public class SportThumbLarge extends NewsSportProvider {

    public String TAG = SportThumbLarge.class.getSimpleName();

}
