package com.symetia.products.telstraone;

public final class FeatureFlags {
    /**
     * Boxed Boolean fixed at false, so unboxing it in a condition always yields false.
     */
    public static final Boolean monitorDataLocally = false;
}
