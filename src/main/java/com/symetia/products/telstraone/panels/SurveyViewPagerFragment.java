package com.symetia.products.telstraone.panels;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.SymetiaApp;
import com.symetia.products.telstraone.adapters.SurveyViewPagerAdapter;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.db.data.SurveyCompletions;
import com.symetia.products.telstraone.db.data.SurveyPages;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.Surveys;
import com.symetia.products.telstraone.events.SurveyControlsSettingsEvent;
import com.symetia.products.telstraone.events.SurveyOnFirstPageEvent;
import com.symetia.products.telstraone.events.SurveyQuestionAnsweredEvent;
import com.symetia.products.telstraone.events.SurveyQuestionUnansweredEvent;
import com.symetia.products.telstraone.events.SurveySwipeRightInterceptionEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.views.SurveyPageIndicator;
import com.symetia.products.telstraone.views.SurveyViewPager;

import java.util.ArrayList;

public final class SurveyViewPagerFragment extends android.support.v4.app.Fragment {
    private final String TAG = getClass().getSimpleName();

    /**
     * @return a new instance of this fragment.
     */
    public static android.support.v4.app.Fragment newInstance() {
        return new SurveyViewPagerFragment();
    }

    private LinearLayout rootView;

    /** Bus for any communication with the View Pager Fragment. */
    private Bus bus;

    /** Survey object that holds the entire survey with pages and questions. */
    public Surveys surveys;

    /** The completed survey instance for saving answers. */
    public SurveyCompletions completions;

    /** Views that have custom functionality */
    private SurveyViewPager viewPager;
    private SurveyPageIndicator pageIndicator;
    private Button skipButton;
    private Button nextButton;

    /** Core items to provide us content for the View Pager */
    private SurveyViewPagerAdapter pagerAdapter;
    private int currentPage = 0;
    /**
     * Until a SurveyControlsSettingsEvent arrives, every position counts as prelude, so navigation
     * stays open.
     */
    private int totalPreludePages = Integer.MAX_VALUE;
    private int totalMainFlowPages = 0;
    private int unusedPageCount = 0;
    private ArrayList<Boolean> mainFlowPagesIsAnswered;

    /** Flag to indicate the view's creation / destruction */
    public boolean viewCreated = false;

    /**
     * Registers an Otto bus.
     *
     * @param savedInstanceState The saved instance state bundle holding various parameters
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        setRetainInstance(true);
        // Get panels' bus
        bus = BusProvider.getBus();
        bus.register(this);
    }

    /**
     * Inflates the fragment's view.
     *
     * @param inflater           The layout inflater to be used with the fragment
     * @param container          The container that will hold the fragment
     * @param savedInstanceState The saved instance state bundle holding various parameters
     * @return The fragment's view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_survey_viewpager, container, false);
        return rootView;
    }

    /**
     * Gets the views from the inflated fragment view, sets up the pager and the navigation buttons.
     *
     * @param view               The inflated fragment view
     * @param savedInstanceState The saved instance state bundle holding various parameters
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (SurveyViewPager) rootView.findViewById(R.id.surveyViewPager);
        pageIndicator = (SurveyPageIndicator) rootView.findViewById(R.id.surveyVPI);
        skipButton = (Button) rootView.findViewById(R.id.skipButton);
        nextButton = (Button) rootView.findViewById(R.id.nextButton);

        if (surveys != null) {
            setupPager();
        }

        viewCreated = true;
        // Set up the navigation buttons
        updateButtons();

        // Omniture Track first page view always, once a survey is set
        if (surveys != null) {
            OmnitureTracker.trackScreenView(new OmnitureScreen("surveys", surveys.itemId, "page 1"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Re-registers the bus subscribers.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-register the pager adapter (once setupPager has made it) and this fragment on their buses
        try {
            if (pagerAdapter != null) {
                pagerAdapter.bus.register(pagerAdapter);
            }
        } catch (IllegalArgumentException e) {
            // Do nothing - essentially, we're only concerned if registered already.
        }
        try {
            bus.register(this);
        } catch (IllegalArgumentException e) {
            // Do nothing - essentially, we're only concerned if registered already.
        }
    }

    /**
     * Unregisters the bus subscribers and persists the completions.
     */
    @Override
    public void onPause() {
        // The subscribers are detached before saving, so no answer event is handled while
        // completions is written.
        try {
            if (pagerAdapter != null) {
                pagerAdapter.bus.unregister(pagerAdapter);
            }
        } catch (IllegalArgumentException e) {
            // Do nothing - essentially, we're only concerned if unregistered already.
        }
        try {
            bus.unregister(this);
        } catch (IllegalArgumentException e) {
            // Do nothing - essentially, we're only concerned if unregistered already.
        }
        // Answers are saved by the event handlers below.

        // Only save the completions if there are any answers
        if (completions != null && completions.surveyQuestionAnswersMap != null && completions.surveyQuestionAnswersMap.size() > 0) {
            SQLiteDatabase db = ((SymetiaApp) getActivity().getApplication()).database;
            nl.qbusict.cupboard.DatabaseCompartment dataSession = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db);
            long savedCompletionsId = dataSession.put(completions);
            completions.doPostSaveProcessing(dataSession, savedCompletionsId);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /***********************************************************************************************
     * View Pager / View Pager Indicator Methods
     **********************************************************************************************/
    /**
     * Sets the pager adapter.
     */
    public void setupPager() {
        // The pager, the adapter and saveAnswer all work on this same completions object.
        pagerAdapter = new SurveyViewPagerAdapter(viewPager, getActivity().getSupportFragmentManager(), surveys, completions);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new PageChangeListener());
    }

    /***********************************************************************************************
     * Individual control / button methods.
     **********************************************************************************************/
    /**
     * Sets the skip button to be visible.
     */
    private void showSkipButton() {
        skipButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the skip button's text.
     */
    private void setSkipText(String text) {
        skipButton.setText(text);
    }

    /**
     * Sets the skip button's click listener.
     */
    private void setSkipListener(View.OnClickListener onClickListener) {
        skipButton.setOnClickListener(onClickListener);
    }

    /**
     * Sets the next button's text.
     */
    private void setNextText(String text) {
        nextButton.setText(text);
    }

    /**
     * Sets the next button's click listener.
     */
    private void setNextListener(View.OnClickListener onClickListener) {
        nextButton.setOnClickListener(onClickListener);
    }

    /**
     * Updates the skip and next buttons to give correct access / UI to navigate through
     */
    private void updateButtons() {
        // In both branches the skip button is shown with no text and no listener. Only the next
        // button differs.
        if (totalMainFlowPages > 0) {
            // Main flow pages exist: allow moving to the next page
            showSkipButton();
            setSkipText("");
            setSkipListener(null);
            setNextText("Next");
            setNextListener(new NextClickListener());
        } else {
            // No main flow pages: no navigation
            showSkipButton();
            setSkipText("");
            setSkipListener(null);
            setNextText("");
            setNextListener(null);
        }
    }

    /**
     * Updates the skip and next buttons for the given page and posts whether swiping right is allowed.
     */
    private void updateNavigation(int position) {
        SurveySwipeRightInterceptionEvent swipeInterceptEvent = new SurveySwipeRightInterceptionEvent();
        // Page ranges: [0, totalPreludePages) is the prelude, [totalPreludePages,
        // totalMainFlowPages) is the main flow, and totalMainFlowPages onward is the tail.
        // Example: prelude 2 and main flow 5 give main pages 2 to 4 (answer flags 0 to 2) and a
        // tail from page 5.
        if (position < totalPreludePages) {
            // 1) Page is part of the prelude
            updateButtons();
            // Allow swipe right
            swipeInterceptEvent.isSwipeRightAllowed = true;
        } else if (position >= totalPreludePages && position < totalMainFlowPages) {
            // 2) Page is part of user's flow (either answered or not answered yet)
            boolean isPageAnswered = mainFlowPagesIsAnswered.get(position - totalPreludePages);
            // mainFlowPagesIsAnswered must hold at least totalMainFlowPages - totalPreludePages
            // entries, or get() throws.
            showSkipButton();
            setSkipText("Previous");
            setSkipListener(new PreviousClickListener());
            if (isPageAnswered) {
                setNextText("Next");
                setNextListener(new NextClickListener());
            } else {
                setNextText("");
                setNextListener(null);
            }
            // Allow swipe right _only_ when the page has been answered
            swipeInterceptEvent.isSwipeRightAllowed = isPageAnswered;
        } else if (position >= totalMainFlowPages) {
            // 3) Page is tail-end (post-lude)
            showSkipButton();
            setSkipText("Previous");
            setSkipListener(new PreviousClickListener());
            setNextText("Done");
            setNextListener(new DoneClickListener());
            // Allow swipe right
            swipeInterceptEvent.isSwipeRightAllowed = true;
        } else {
            // Otherwise disallow swipe right
            swipeInterceptEvent.isSwipeRightAllowed = false;
        }
        // Posted on every call so that the pager knows whether a swipe right is allowed on the
        // page just shown.
        bus.post(swipeInterceptEvent);
    }

    /**
     * Implements the calculation for the final survey completions outcome and saves the answer to the db.
     * The completions object is saved with the first answer and whenever all questions are answered or an
     * answer is removed.
     *
     * @param answer   The question's answer.
     * @param isUnAnswer Flag whether answer is actually an unanswer.
     */
    private void saveAnswer(SurveyQuestionAnswers answer, boolean isUnAnswer) {
        // Summing the outcome for this question and switching global flag for this survey
        int net = 0;
        // The outcome counts only deterministic answers: +1 for good and -1 for not good. Null
        // placeholders left by an unanswer are skipped. Example: good, good, bad gives net 1, a
        // good outcome. One good and one bad gives 0, which is not good.
        for (int i = 0; i < completions.surveyQuestionAnswersMap.size(); i++) {
            SurveyQuestionAnswers storedAnswer = completions.surveyQuestionAnswersMap.valueAt(i);
            if (storedAnswer != null) {
                if (storedAnswer.isQuestionDeterministic) {
                    if (storedAnswer.isAnswerGood) {
                        net += 1;
                    } else {
                        net -= 1;
                    }
                }
            }
        }
        completions.isGoodOutcome = net > 0;

        // Saving the answer
        SQLiteDatabase db = ((SymetiaApp) getActivity().getApplication()).database;
        nl.qbusict.cupboard.DatabaseCompartment dataSession = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db);
        if (!isUnAnswer) {
            // A map size of 1 is taken to mean the first answer, so the whole completions object
            // is saved and given its id. Later answers are written as single rows under that id.
            if (completions.surveyQuestionAnswersMap.size() == 1) {
                // First answer: save the completions object
                long savedCompletionsId = dataSession.put(completions);
                completions.doPostSaveProcessing(dataSession, savedCompletionsId);
            } else {
                //2nd onwards
                //just updating/saving the answer
                Uri savedValueUri;
                answer.surveyCompletionsId = completions._id;
                ContentValues cv = nl.qbusict.cupboard.CupboardFactory.cupboard().withEntity(SurveyQuestionAnswers.class).toContentValues(answer);
                // The key is dropped so the update cannot overwrite the primary key of the
                // existing row.
                cv.remove("_id");
                nl.qbusict.cupboard.ProviderCompartment dataStore = nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(getActivity());
                String selection = "surveyCompletionsId = " + answer.surveyCompletionsId + " AND surveyQuestionsId = " + answer.surveyQuestionsId;
                int updateResult = dataStore.update(SurveyQuestionAnswers.CONTENT_URI, cv, selection, new String[]{});
                // No row matched this completion and question, so this is the first save of this
                // answer and it is inserted instead.
                if (updateResult <= 0) {
                    //did not update
                    //put the new record
                    savedValueUri = nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(getActivity()).put(SurveyQuestionAnswers.CONTENT_URI, answer);
                    // The row's id is kept, so a later unanswer or save finds this row.
                    answer._id = ContentUris.parseId(savedValueUri);
                }
            }
            // Determine if the survey is now complete (after the first answer too), if so,
            // update the completed timestamp
            Cursor questionCursor = db.rawQuery("SELECT sq._id FROM SurveyQuestions as sq " +
                            "LEFT JOIN SurveyPages as sp ON sp._id = sq.surveyPagesId " +
                            "LEFT JOIN Surveys as s ON s._id = sp.surveyId " +
                            "WHERE s._id = " + surveys._id + " AND sp.isHiddenFromMainFlow = 0",
                    null);
            Cursor answerCursor = nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(getActivity())
                    .query(SurveyQuestionAnswers.CONTENT_URI, SurveyQuestionAnswers.class)
                    .withSelection("surveyCompletionsId = " + completions._id)
                    .query().getCursor();
            if (questionCursor.getCount() == answerCursor.getCount()) {
                // Questions == answers, time to mark the completed timestamp
                completions.completedTimestamp = System.currentTimeMillis();
                nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(getActivity()).put(SurveyCompletions.CONTENT_URI, completions);
            }
            questionCursor.close();
            answerCursor.close();
        } else {
            // Handles the case when the user has unanswered the question, still needs to be saved so the completed timestamp is clear
            answer.surveyCompletionsId = completions._id;
            // An unanswer deletes the stored row and clears completedTimestamp. A survey that was
            // complete is then saved again as incomplete.
            nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(getActivity()).delete(SurveyQuestionAnswers.CONTENT_URI, answer);
            // Re-save the completions with a cleared completed timestamp
            completions.completedTimestamp = null;
            nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(getActivity()).put(SurveyCompletions.CONTENT_URI, completions);
        }
    }

    /***********************************************************************************************
     * Event Handlers
     **********************************************************************************************/
    @Subscribe
    public void onSurveyQuestionAnsweredEvent(SurveyQuestionAnsweredEvent event) {
        // Create the answers map with the first answer
        if (completions.surveyQuestionAnswersMap == null) {
            completions.surveyQuestionAnswersMap = new android.support.v4.util.ArrayMap<>();
        }
        // Keyed by question id, so answering the same question again replaces its entry instead of
        // adding one; the new answer takes over the stored row's id.
        SurveyQuestionAnswers previousAnswer = completions.surveyQuestionAnswersMap.put(event.answer.surveyQuestionsId, event.answer);
        if (previousAnswer != null) {
            event.answer._id = previousAnswer._id;
        }

        saveAnswer(event.answer, false);
    }

    @Subscribe
    public void onSurveyQuestionUnansweredEvent(SurveyQuestionUnansweredEvent event) {
        for (int i = 0; i < completions.surveyQuestionAnswersMap.size(); i++) {
            SurveyQuestionAnswers storedAnswer = completions.surveyQuestionAnswersMap.valueAt(i);
            // Entries of earlier unanswered questions may be null
            if (storedAnswer == null) {
                continue;
            }
            if (storedAnswer.surveyQuestionsId == event.answer.surveyQuestionsId) {
                //delete this from the map
                if (completions.surveyQuestionAnswersMap.size() > i + 1) {
                    completions.surveyQuestionAnswersMap.put(event.answer.surveyQuestionsId, null);
                } else {
                    completions.surveyQuestionAnswersMap.removeAt(i);
                }
            }
        }

        saveAnswer(event.answer, true);
    }

    /**
     * Receives to the survey's questions and pages information in order to organise the various navigation UI items.
     */
    @Subscribe
    public void onSurveyControlsSettingsEvent(SurveyControlsSettingsEvent event) {
        totalPreludePages = event.totalPreludePages;
        totalMainFlowPages = event.totalMainFlowPages;
        mainFlowPagesIsAnswered = event.mainFlowPagesIsAnswered;
        // Uses the last selected page, so new settings also update the controls that are on screen
        // now.
        updateNavigation(currentPage);
    }

    /***********************************************************************************************
     * Custom page change listener
     **********************************************************************************************/
    /**
     * Handles page changes by updating the navigation, posting the first page event and tracking the page view.
     */
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Do nothing here
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Do nothing here
        }

        @Override
        public void onPageSelected(int position) {
            // Stored first, because the settings event and the button listeners read currentPage.
            currentPage = position;
            updateNavigation(position);
            SurveyOnFirstPageEvent event = new SurveyOnFirstPageEvent();
            event.isInViewPager = true;
            // Only position 0 counts as the first page.
            event.isOnFirstPage = (position == 0);
            bus.post(event);

            // Page Flow Tracking
            try {
                SurveyPages sp = surveys.surveyPages.get(currentPage);
                OmnitureTracker.trackScreenView(new OmnitureScreen(OmnitureTracker.surveyScreen.section,
                        OmnitureTracker.surveyScreen.hierarchy + "|" + sp.itemId,
                        OmnitureTracker.surveyScreen.state + ":" + sp.itemId));
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    /***********************************************************************************************
     * Button click listeners
     **********************************************************************************************/
    /**
     * Handles events when the skip button is clicked and skips to the previous page.
     */
    private final class PreviousClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //Omniture Tracking
            try {
                SurveyPages sp = surveys.surveyPages.get(currentPage);
                OmnitureScreen omnitureScreen = new OmnitureScreen(OmnitureTracker.surveyScreen.section,
                        OmnitureTracker.surveyScreen.hierarchy + "|" + sp.itemId,
                        OmnitureTracker.surveyScreen.state + ":" + sp.itemId);
                OmnitureTracker.trackClick(omnitureScreen, sp.omnitureAction + ".previous", sp.omnitureDetail);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            // Moves one page relative to the pager's own current item, not to currentPage.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Handles events when the next button is clicked and skips to the next page.
     */
    private final class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //Omniture Tracking
            try {
                SurveyPages sp = surveys.surveyPages.get(currentPage);
                OmnitureScreen omnitureScreen = new OmnitureScreen(OmnitureTracker.surveyScreen.section,
                        OmnitureTracker.surveyScreen.hierarchy + "|" + sp.itemId,
                        OmnitureTracker.surveyScreen.state + ":" + sp.itemId);
                OmnitureTracker.trackClick(omnitureScreen, sp.omnitureAction + ".next", sp.omnitureDetail);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Handles events when the done button is clicked and finishes the enclosing activity.
     */
    private final class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //Omniture Tracking
            try {
                SurveyPages sp = surveys.surveyPages.get(currentPage);
                OmnitureScreen omnitureScreen = new OmnitureScreen(OmnitureTracker.surveyScreen.section,
                        OmnitureTracker.surveyScreen.hierarchy + "|" + sp.itemId,
                        OmnitureTracker.surveyScreen.state + ":" + sp.itemId);
                OmnitureTracker.trackClick(omnitureScreen, sp.omnitureAction + ".done", sp.omnitureDetail);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            // Finishing the activity goes through onPause, which saves completions when it holds
            // answers.
            getActivity().finish();
        }
    }
}
