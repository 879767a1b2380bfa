/*
 * Builds one onboarding step fragment per page of data, reading the pages at construction from the
 * object store under "config_onboarding". getItem turns each entry into an OnboardingStepFragment
 * from its asset URL, title and text, and setOnboardingPages swaps the list and forces every page
 * to be rebuilt.
 */
package com.symetia.products.telstraone.adapters;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.OnboardingData;
import com.symetia.products.telstraone.panels.OnboardingStepFragment;
import com.symetia.products.telstraone.util.ObjectStore;

import java.util.ArrayList;

/**
 * Pager adapter for the onboarding pages.
 */
public final class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    // Onboarding page data, one entry per page.
    public ArrayList onboardingPages;

    /**
     * Basic pager adapter constructor.
     */
    public OnboardingPagerAdapter(FragmentManager fragManager) {
        super(fragManager);
        fragmentManager = fragManager;

        // The feed's content is a raw list whose entries are cast to OnboardingData when read;
        // without a stored feed the pager starts with zero pages.
        ContentFeed tutorials = (ContentFeed) ObjectStore.get("config_onboarding");
        if(tutorials!=null) {
            onboardingPages = tutorials.content;
        } else {
            onboardingPages = new ArrayList();
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public final Fragment getItem(int position) {
        Fragment tutorial;
        // A position outside the list, such as 3 when there are 3 pages, logs an error and yields
        // a step with empty asset, title and text rather than throwing.
        if (onboardingPages.size() > 0 && position >= 0 && position < onboardingPages.size()) {
            OnboardingData item = (OnboardingData) onboardingPages.get(position);
            tutorial = OnboardingStepFragment.newInstance(item.assetURL, item.title, item.text);
        } else {
            Log.e("OnboardingViewPagerAdapter", "...onboarding page not handled! Creating blank StepFragment");
            tutorial = OnboardingStepFragment.newInstance("", "", "");
        }
        return tutorial;
    }

    /**
     * Replaces the pages and redraws them all (getItemPosition answers POSITION_NONE).
     */
    public final void setOnboardingPages(ArrayList pages) {
        onboardingPages = pages;
        notifyDataSetChanged();
    }

    /**
     * @return the page data at position, or null when there is none
     */
    public final OnboardingData getOnboardingData(int position) {
        if (position >= 0 && position < onboardingPages.size()) {
            return (OnboardingData) onboardingPages.get(position);
        }
        return null;
    }

    @Override
    public final int getCount() {
        return onboardingPages.size();
    }

    @Override
    public final int getItemPosition(Object object) {
        // Reporting every fragment as gone makes the pager destroy and recreate all pages through
        // getItem after each data change, so replaced pages never show stale content.
        return POSITION_NONE;
    }
}
