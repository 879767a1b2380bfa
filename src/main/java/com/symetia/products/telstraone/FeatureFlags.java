package com.symetia.products.telstraone;

public final class FeatureFlags {
    /**
     * Whether this build monitors data usage locally. A boxed Boolean fixed at false.
     */
    public static final Boolean monitorDataLocally = false;
}
