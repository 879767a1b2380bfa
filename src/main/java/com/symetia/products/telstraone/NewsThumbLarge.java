/*
 * Inherits NewsSportProvider unchanged, adding only a public, non-static TAG field.
 */
package com.symetia.products.telstraone;

import com.symetia.products.telstraone.widgets.NewsSportProvider;

public class NewsThumbLarge extends NewsSportProvider {

    public String TAG = NewsThumbLarge.class.getSimpleName();

}
