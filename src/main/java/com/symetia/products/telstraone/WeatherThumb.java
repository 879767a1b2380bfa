/*
 * Reuses every behaviour of WeatherThumbLarge unchanged, as a separate provider class.
 */
package com.symetia.products.telstraone;

public class WeatherThumb extends WeatherThumbLarge {

    public WeatherThumb() {
        super();
    }
}
