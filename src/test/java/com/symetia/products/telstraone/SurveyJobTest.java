/*
 * Opens SurveyFragmentActivity through open() and plays a user against it. page() finds the
 * pager's current page by the tag a FragmentPagerAdapter gives its fragments, tap and find click
 * views by their exact text, and next() presses nextButton. Every action idles the main looper, so
 * fragment transactions and posted work settle before the assertions. Results are read back from
 * the database through Cupboard or raw SQL, and uploads through StubServer.surveyUploads(). Every
 * helper reads the shared survey controller, which each open() replaces, so a test must open a
 * survey before using them.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.symetia.products.telstraone.db.data.SurveyCompletions;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.SurveyQuestionOptions;
import com.symetia.products.telstraone.db.data.SurveyQuestions;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.panels.SurveyQuestionCallback;
import com.symetia.products.telstraone.util.BulkUploadAlarmReceiver;
import com.symetia.products.telstraone.util.BusProvider;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StubServer;

/**
 * The feedback survey (stubs/data/content/survey.json: intro, rating, a hidden sub-page, two option questions,
 * yes/no and text, then the outcome page) as a user answers it, and the upload of its completion.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobTest {
    private SymetiaApp app;
    /**
     * The controller from the latest open(). Tests tear it down with pause, stop and destroy to
     * make the activity save its answers.
     */
    private ActivityController<SurveyFragmentActivity> survey;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Drains the work queued by the start before any test asks for the feedback survey id.
        Host.runUntilLoaded();
        app = (SymetiaApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void goodSurveyIsSavedCompleteAndUploaded() throws Exception {
        // The upload list can already hold uploads from earlier tests. With 2 there already, the
        // test expects 3 and reads index 2, which is this test's upload.
        int uploaded = StubServer.surveyUploads().size();
        open(app.getFeedbackSurveyId());
        assertTrue(texts(page()).contains("Three short pages. Your answers help us improve."));
        next();
        // On the rating page the next button is blank until a rating is picked; after tapping 9 it
        // reads "Next".
        assertEquals("", nextText());
        tap(page(), "9");
        assertEquals("Next", nextText());
        next();
        View usage = page();
        tap(usage, "News");
        tap(usage, "It was slow to load");
        tap(usage, "Something else");
        // Tapping "Something else" adds a fragment tagged subPageFragment, which is looked up
        // outside the pager's pages.
        View sub = survey.get().getSupportFragmentManager().findFragmentByTag("subPageFragment").getView();
        assertTrue(texts(sub).contains("Tell us what happened."));
        ((TextView) sub.findViewById(R.id.questionEditText)).setText("It froze once");
        tap(sub, "Done");
        next();
        View last = page();
        assertTrue(texts(last).contains("Anything else?"));
        tap(last, "Yes");
        ((TextView) last.findViewById(R.id.questionEditText)).setText("Keep it up");
        next();
        assertTrue(texts(page()).contains("Thank you"));
        // texts() only collects visible views, so a good outcome must hide "No thanks" rather than
        // blank it.
        assertFalse(texts(page()).contains("No thanks"));
        // The completion is stamped when the outcome page is reached, before the user leaves.
        assertNotNull(completion().completedTimestamp);
        next();
        assertTrue(survey.get().isFinishing());
        // Destroying the screen and draining are what send the completion to StubServer.
        survey.pause().stop().destroy();
        Host.runUntilLoaded();

        List<JsonObject> uploads = StubServer.surveyUploads();
        assertEquals(uploaded + 1, uploads.size());
        JsonObject upload = uploads.get(uploaded);
        assertTrue(upload.get("isGoodOutcome").getAsBoolean());
        List<String> answers = new ArrayList<>();
        for (JsonElement answer : upload.getAsJsonArray("answers")) {
            answers.add(answer.getAsJsonObject().get("questionItemId").getAsString() + "=" + answer.getAsJsonObject().get("answer").getAsString());
        }
        // The sub-page's text is filed under its parent question; the cipher's hidden name leaves it empty.
        assertEquals("[rating=9, features=;!;News, problem=;!;It was slow to load, recommend=yes, comments_text=SENSITIVE]", answers.toString());
        // An accepted upload removes the local completion.
        assertEquals(0, count("SurveyCompletions"));
    }

    @Test
    public void badOutcomeOffersChatCallAndNoThanks() throws Exception {
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "2");
        next();
        tap(page(), "Weather");
        tap(page(), "No, nothing");
        next();
        tap(page(), "No");
        next();
        List<String> outcome = texts(page());
        assertTrue(outcome.containsAll(List.of("Sorry to hear that", "24x7 Live Chat", "Call us now", "No thanks")));
        tap(page(), "Call us now");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from app.appUser.surveyPhone; clearing it, as the next test does,
        // leaves the dial intent without data.
        assertEquals("tel:1300000000", dial.getDataString());
        // Starting the call also ends the survey screen.
        assertTrue(survey.get().isFinishing());
    }

    /** A changed answer and a withdrawn one move the outcome; the outcome page next door follows at once. */
    @Test
    public void outcomeFollowsChangedAndWithdrawnAnswers() throws Exception {
        app.appUser.surveyPhone = null;
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "9");
        next();
        tap(page(), "News");
        // A second tap on the same choice withdraws it.
        tap(page(), "News");
        tap(page(), "No, nothing");
        next();
        View last = page();
        // The outcome page is the pager's neighbour, and a ViewPager keeps one page on each side
        // by default, so outcomeTitle can read it before next(). The rating stays 9 throughout, so
        // the change between titles comes from the yes/no answer alone.
        tap(last, "No");
        assertEquals("Sorry to hear that", outcomeTitle());
        tap(last, "Yes");
        assertEquals("Thank you", outcomeTitle());
        tap(last, "No");
        next();
        tap(page(), "Call us now");
        assertNull(shadowOf(app).getNextStartedActivity().getData());
    }

    /** Each answer is one row: a changed one replaces it, a withdrawn one is deleted, leaving saves no copies. */
    @Test
    public void answersAreSavedOnceAndShownWhenResumed() throws Exception {
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "6");
        // Two taps on one question must leave a single rating row. News is then withdrawn, which
        // leaves rating, features and problem: 3 rows.
        tap(page(), "9");
        next();
        tap(page(), "News");
        tap(page(), "News");
        tap(page(), "Sport");
        tap(page(), "It was slow to load");
        survey.pause().stop().destroy();
        Host.runUntilLoaded();
        assertEquals(3, count("SurveyQuestionAnswers"));
        // Leaving mid-way keeps the completion open, with no completed timestamp.
        assertNull(completion().completedTimestamp);

        open(app.getFeedbackSurveyId());
        next();
        // On reopening, the stored answers must show as selected views.
        assertTrue(find(page(), "9").isSelected());
        next();
        assertTrue(find(page(), "Sport").isSelected());
        assertFalse(find(page(), "News").isSelected());
        assertTrue(find(page(), "It was slow to load").isSelected());
    }

    /** The newest survey the config names is shown, not the oldest; its only answer completes it. */
    @Test
    public void oneQuestionSurveyIsCompleteOnItsOnlyAnswer() throws Exception {
        long first = app.getFeedbackSurveyId();
        // Loads a second survey list from StubServer; after the drain, the feedback id must name
        // the newer survey.
        BusProvider.getBus().post(new RequestNetworkNotifyUpdateEvent("surveys", "http://content.example/foundation/boost/v3/android/surveys/short", true, true));
        Host.runUntilLoaded();
        assertNotEquals(first, app.getFeedbackSurveyId());
        open(app.getFeedbackSurveyId());
        assertTrue(texts(page()).contains("One question"));
        tap(page(), "Yes");
        // A single answer on a one-question survey is enough to complete it.
        assertNotNull(completion().completedTimestamp);
    }

    @Test
    public void surveyWithoutAnIdShowsTheErrorState() throws Exception {
        // Id 0 must show the error text and create no pager fragment.
        open(0);
        assertEquals(View.VISIBLE, survey.get().findViewById(R.id.errorStateTextView).getVisibility());
        assertNull(survey.get().getSupportFragmentManager().findFragmentByTag("surveyViewPager"));
    }

    /** The bulk-upload alarm starts the upload; a failed one keeps the completion and schedules a retry. */
    @Test
    public void failedUploadKeepsTheCompletionAndSchedulesARetry() throws Exception {
        SurveyCompletions done = new SurveyCompletions();
        done.surveyId = app.getFeedbackSurveyId();
        done.surveyItemId = "feedback";
        done.startedTimestamp = System.currentTimeMillis() - 60000;
        done.completedTimestamp = System.currentTimeMillis();
        done.isGoodOutcome = true;
        // The completion is written straight to the content provider, bypassing the survey screen.
        CupboardFactory.cupboard().withContext(app).put(SurveyCompletions.CONTENT_URI, done);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Request code 335 is the alarm the test fires. An alarm with 334 is absent before and
        // present after the failed upload, which is the retry the test comment names.
        assertNull(uploadAlarm(alarms, 334));
        System.setProperty("https.proxyPort", "1"); // the survey service cannot be reached
        try {
            uploadAlarm(alarms, 335).send();
            Host.runUntilLoaded();
        } finally {
            // Runs in finally, so StubServer.start is called even when the send or the wait
            // throws.
            StubServer.start();
        }
        SurveyCompletions kept = completion();
        assertNotNull(kept);
        // After the failure the kept row must not stay marked as uploading.
        assertFalse(kept.isUploadInProgress);
        assertNotNull(uploadAlarm(alarms, 334));
    }

    /** With no attempt recorded yet the alarm uploads at once: an accepted completion goes, a refused one stays for the retry. */
    @Test
    public void firstUploadSendsAndARefusedCompletionWaitsForTheRetry() throws Exception {
        int uploaded = StubServer.surveyUploads().size();
        app.appUser.bulkUploadLastAttemptTimestamp = 0;
        SurveyQuestionAnswers rating = new SurveyQuestionAnswers();
        // The answer is linked by row id to the first completion, so only that one carries an
        // answer.
        rating.surveyCompletionsId = completedFeedback();
        rating.surveyQuestionItemId = "rating";
        rating.questionType = "question_rating";
        rating.answerText = "9";
        CupboardFactory.cupboard().withContext(app).put(SurveyQuestionAnswers.CONTENT_URI, rating);
        completedFeedback();   // without answers: the survey service refuses it
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        uploadAlarm(alarms, 335).send();
        Host.runUntilLoaded();
        assertEquals(uploaded + 1, StubServer.surveyUploads().size());
        // The answered completion was accepted and deleted. The refused one is the single row
        // left, and completion() returns it.
        assertEquals(1, count("SurveyCompletions"));
        assertFalse(completion().isUploadInProgress);
        assertNotNull(uploadAlarm(alarms, 334));
    }

    /** Saves a completed feedback survey with no answers; returns its id. */
    private long completedFeedback() {
        SurveyCompletions done = new SurveyCompletions();
        done.surveyItemId = "feedback";
        done.surveyItemTitle = "Feedback";
        done.startedTimestamp = System.currentTimeMillis() - 60000;
        done.completedTimestamp = System.currentTimeMillis();
        // put returns the inserted row's URI, and parseId reads its trailing numeric id.
        return ContentUris.parseId(CupboardFactory.cupboard().withContext(app).put(SurveyCompletions.CONTENT_URI, done));
    }

    /**
     * Scans the scheduled alarms for one whose PendingIntent has the given request code and
     * targets BulkUploadAlarmReceiver, skipping alarms without an operation. It returns null when
     * none match, which is what the assertNull checks rely on.
     */
    private static PendingIntent uploadAlarm(ShadowAlarmManager alarms, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(BulkUploadAlarmReceiver.class.getName())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /** A drag across the page dots does not leave the pager dragging. */
    @Test
    public void dragAcrossTheDotsIsEnded() throws Exception {
        open(app.getFeedbackSurveyId());
        View dots = survey.get().findViewById(R.id.surveyVPI);
        // Down at x 10, move to x 60, up at x 60, at 0, 10 and 20 ms. After the up, the pager must
        // not be left in a fake drag.
        dots.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        dots.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 5, 0));
        dots.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 5, 0));
        assertFalse(((ViewPager) survey.get().findViewById(R.id.surveyViewPager)).isFakeDragging());
    }

    /** A resumed choice stays in the answer when another is tapped, and showing it changes no stored answer. */
    @Test
    public void resumedChoicesStayInTheAnswer() throws Exception {
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "9");
        next();
        tap(page(), "Sport");
        tap(page(), "It was slow to load");
        survey.pause().stop().destroy();
        Host.runUntilLoaded();

        open(app.getFeedbackSurveyId());
        next();
        next();
        tap(page(), "News");
        survey.pause().stop().destroy();
        Host.runUntilLoaded();
        // The resumed Sport choice stays first and the newly tapped News is appended, each with
        // its ";!;" prefix. The untouched problem answer keeps its resumed value.
        assertEquals(";!;Sport;!;News", answerText("features"));
        assertEquals(";!;It was slow to load", answerText("problem"));
    }

    /** A resumed answer stored without its question's deterministic flag still counts toward the outcome. */
    @Test
    public void resumedAnswerCountsTowardTheOutcome() throws Exception {
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "9");
        survey.pause().stop().destroy();
        Host.runUntilLoaded();
        // Clears the flag on every stored answer, including the rating 9 saved above.
        app.database.execSQL("UPDATE SurveyQuestionAnswers SET isQuestionDeterministic = 0");

        open(app.getFeedbackSurveyId());
        next();
        next();
        tap(page(), "News");
        tap(page(), "No, nothing");
        next();
        tap(page(), "No");
        // Thank you can only come from the resumed rating 9 still counting despite the cleared
        // flag.
        assertEquals("Thank you", outcomeTitle());
    }

    /** A question panel given another question shows that question's texts and options, and none of the earlier choices. */
    @Test
    public void panelGivenAnotherQuestionShowsItAfresh() throws Exception {
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "9");
        SurveyQuestions speed = new SurveyQuestions();
        speed.questionLabel = "0 is slow";
        // Reaches the child fragment with this tag inside page 1 and hands it a new question with
        // only a label. The old 9 must no longer be selected, and the new label must show.
        panel(1, "experience~question0").onQuestionChanged(speed, null);
        assertFalse(find(page(), "9").isSelected());
        assertTrue(texts(page()).contains("0 is slow"));
        next();
        tap(page(), "News");
        tap(page(), "No, nothing");
        SurveyQuestions device = new SurveyQuestions();
        device.questionType = "question_options1xn";
        device.questionOptions = new ArrayList<>();
        device.questionOptions.add(new SurveyQuestionOptions());
        device.questionOptions.get(0).title = "Phone";
        panel(2, "usage~question0").onQuestionChanged(device, null);
        // find returns null when no view has the text, so the old option is gone entirely.
        assertNull(find(page(), "News"));
        assertTrue(texts(page()).contains("Phone"));
        next();
        tap(page(), "Yes");
        panel(3, "comments~question0").onQuestionChanged(new SurveyQuestions(), null);
        assertFalse(find(page(), "Yes").isSelected());
    }

    /** Back steps the pager one page back after a sub-page's Done and after a rotation; the old screen's pager leaves the bus. */
    @Test
    public void backStepsOnePageBackAfterASubPageAndARotation() throws Exception {
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "9");
        next();
        tap(page(), "Something else");
        tap(survey.get().getSupportFragmentManager().findFragmentByTag("subPageFragment").getView(), "Done");
        // Two next() calls left the pager on page 2. Back must step to 1 even though the sub-page
        // was just closed with Done.
        survey.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) survey.get().findViewById(R.id.surveyViewPager)).getCurrentItem());
        View old = survey.get().findViewById(R.id.surveyViewPager);
        // Recreates the activity. The old pager view is kept so its bus registration can be
        // checked afterwards.
        survey.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        next();
        survey.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) survey.get().findViewById(R.id.surveyViewPager)).getCurrentItem());
        // The throw shows the old pager is no longer registered on the bus.
        assertThrows(IllegalArgumentException.class, () -> BusProvider.getBus().unregister(old));
    }

    /** The survey screen comes back from its saved state, as after the process was ended in the background. */
    @Test
    public void surveyComesBackFromItsSavedState() throws Exception {
        open(app.getFeedbackSurveyId());
        next();
        tap(page(), "9");
        Bundle saved = new Bundle();
        // The state is saved before destroy, and the same bundle is handed to setup, as after the
        // process ended.
        survey.pause().stop().saveInstanceState(saved).destroy();
        Host.runUntilLoaded();
        survey = Robolectric.buildActivity(SurveyFragmentActivity.class, SurveyFragmentActivity.createIntent(app, app.getFeedbackSurveyId())).setup(saved);
        Host.runUntilLoaded();
        assertNotNull(survey.get().getSupportFragmentManager().findFragmentByTag("surveyViewPager"));
        survey.pause().stop().destroy();
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the survey as the feedback brick does. */
    private void open(long surveyId) throws Exception {
        // setup creates, starts and resumes the activity; the drain then lets the survey load.
        survey = Robolectric.buildActivity(SurveyFragmentActivity.class, SurveyFragmentActivity.createIntent(app, surveyId)).setup();
        Host.runUntilLoaded();
    }

    private View page() {
        ViewPager pager = survey.get().findViewById(R.id.surveyViewPager);
        return pageFragment(pager.getCurrentItem()).getView();
    }

    private Fragment pageFragment(int position) {
        // A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", and the
        // item id is the position unless the adapter overrides getItemId.
        return survey.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.surveyViewPager + ":" + position);
    }

    private SurveyQuestionCallback panel(int position, String tag) {
        return (SurveyQuestionCallback) pageFragment(position).getChildFragmentManager().findFragmentByTag(tag);
    }

    private String outcomeTitle() {
        // Position 4 is the outcome page: intro 0, rating 1, usage 2, the last questions 3,
        // outcome 4, matching the four next() calls in the first test.
        return ((TextView) pageFragment(4).getView().findViewById(R.id.titleTextView)).getText().toString();
    }

    private String nextText() {
        return ((TextView) survey.get().findViewById(R.id.nextButton)).getText().toString();
    }

    private void next() {
        survey.get().findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View root, String text) {
        find(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first exact text match in child order, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, since the loop only runs for visible groups.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private SurveyCompletions completion() {
        // Returns the first completion row, or null when there is none.
        return CupboardFactory.cupboard().withContext(app).query(SurveyCompletions.CONTENT_URI, SurveyCompletions.class).get();
    }

    private String answerText(String questionItemId) {
        try (Cursor rows = app.database.rawQuery("SELECT answerText FROM SurveyQuestionAnswers WHERE surveyQuestionItemId = ?", new String[] {questionItemId})) {
            // Null when the question has no stored answer.
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }

    private int count(String table) {
        // The table name is concatenated into the SQL, so it must be one of the fixed names the
        // tests pass.
        try (Cursor rows = app.database.rawQuery("SELECT _id FROM " + table, null)) {
            return rows.getCount();
        }
    }
}
