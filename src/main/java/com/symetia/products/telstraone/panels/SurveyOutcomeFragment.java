/*
 * Shows a survey outcome page: a title, a blurb and, for a bad outcome only, a nested
 * SurveyOptionsFragment tagged "badOutcomeOptions". The outcome arrives through setOutcome, called
 * directly or from a SurveyOutcomeChangedEvent on the bus, which is subscribed only between
 * onResume and onPause. setOutcome stores the values and renders at once if the view exists;
 * otherwise onViewCreated renders them once the view is ready. Either order of outcome and view
 * creation therefore ends with populateSurveyPage having run.
 */
package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.events.SurveyOutcomeChangedEvent;
import com.symetia.products.telstraone.util.BusProvider;

/**
 * Chooses the options based on the outcome
 */
public final class SurveyOutcomeFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();
    private ScrollView scrollView;
    private LinearLayout contentLayout; // container for our ScrollView
    private TextView titleView;
    private TextView blurbView;
    private LinearLayout questionsLayout;
    private boolean viewCreated = false;
    private Bus bus;
    private Button extraButton;
    private String title;
    private String blurb;
    /**
     * A boxed Boolean, so null can mean that no outcome has been set yet; onViewCreated checks
     * this before rendering.
     */
    private Boolean goodOutcome;

    /**
     * Static factory.
     *
     * @return an instance of this
     */
    public static Fragment newInstance() {
        return new SurveyOutcomeFragment();
    }

    //region: Fragment lifecycle

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so the stored outcome survives a configuration change and is
        // rendered again when the new view is created.
        setRetainInstance(true);
        bus = BusProvider.getBus();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_survey_page, container, false);
        return scrollView;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        contentLayout = (LinearLayout) scrollView.findViewById(R.id.contentLinearLayout);
        titleView = (TextView) contentLayout.findViewById(R.id.titleTextView);
        blurbView = (TextView) contentLayout.findViewById(R.id.blurbTextView);
        questionsLayout = (LinearLayout) contentLayout.findViewById(R.id.questionsLinearLayout);

        if (goodOutcome != null) {
            populateSurveyPage();
        }

        viewCreated = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Outcome events are received only while the fragment is resumed; events posted while it
        // is paused are not delivered to it.
        bus.register(this);
    }

    @Override
    public final void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * Stores the outcome and renders it only once viewCreated is true, because before that the
     * views are not yet looked up.
     */
    public final void setOutcome(final boolean good, final String outcomeTitle, final String outcomeBlurb) {
        goodOutcome = good;
        title = outcomeTitle;
        blurb = outcomeBlurb;

        if (viewCreated) {
            populateSurveyPage();
        }
    }
    //endregion

    private void populateSurveyPage() {
        Log.d(TAG, ".populateSurveyPage()...hashCode: " + hashCode());
        if (extraButton != null) {
            questionsLayout.removeView(extraButton);
        }

        // populate header and blurb
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(blurb)) {
            blurbView.setText(blurb);
        } else {
            blurbView.setVisibility(View.GONE);
        }

        // add or remove the options fragment as child fragment
        Fragment aFragment;
        FragmentManager childFragMgr = getChildFragmentManager();
        FragmentTransaction childFragTrans;
        // goodOutcome is non-null here, because both callers either set it or check it first.
        // Looking the tag up first keeps repeated bad outcomes from adding a second options
        // fragment.
        if (!goodOutcome) {
            aFragment = childFragMgr.findFragmentByTag("badOutcomeOptions");
            if (aFragment == null) {
                childFragTrans = childFragMgr.beginTransaction();
                aFragment = new SurveyOptionsFragment();
                childFragTrans.add(questionsLayout.getId(), aFragment, "badOutcomeOptions");
                childFragTrans.commit();
            }
        } else {
            // A good outcome removes any options fragment left by an earlier bad outcome; if there
            // is none, nothing happens.
            aFragment = childFragMgr.findFragmentByTag("badOutcomeOptions");
            if (aFragment != null) {
                childFragTrans = childFragMgr.beginTransaction();
                childFragTrans.remove(aFragment);
                childFragTrans.commit();
            }
        }
    }

    @Subscribe
    public final void onSurveyOutcomeChangedEvent(final SurveyOutcomeChangedEvent event) {
        Log.d(TAG, ".onSurveyOutcomeChangedEvent()...isOutcomeGood: " + event.isOutcomeGood);
        // Passes the event fields straight to setOutcome, so event delivery and direct calls
        // behave the same.
        setOutcome(event.isOutcomeGood, event.outcomeTitle, event.outcomeBlurb);
    }
}
