/*
 * Carries one onboarding card parsed from JSON: title, text, asset, package and URL targets,
 * button actions, install texts and analytics tags. omnitureScreen is marked @Ignore, so the
 * nested object is kept out of Cupboard columns while @Expose keeps it in the JSON.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class OnboardingData implements INetworkSupplied {

    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public String action_pkg;
    @Expose
    public String assetURL;
    @Expose
    public String action_url;
    @Expose
    public String btnLeftAction;
    @Expose
    public String btnRightAction;
    @Expose
    public String installText;
    @Expose
    public String installedText;
    @Expose
    public String omnitureAction;
    @Expose
    public String omnitureDetail;

    @Ignore
    @Expose
    public OmnitureScreen omnitureScreen;



    @Override
    public void doPostPopulatedProcessing(Context context) {

    }

}
