/*
 * Shows one survey full-screen and keeps the survey's completion record (its answers) in step with
 * the database. The survey id comes from the intent. Once a DbAndInitialisationDoneEvent arrives
 * on the Otto bus, content observers are registered and two cursor loaders start, one for the
 * survey row and one for its completion. When both results are present, a pager fragment replaces
 * the content frame. Lifecycle flags record which callbacks have already run, so the database
 * event can replay the steps they skipped. Bus events from the fragments add and remove sub-pages
 * and track the page position used by Back, a NetworkErrorView shows loading and error states, and
 * destroying the activity requests a bulk upload of completions.
 */
package com.symetia.products.telstraone;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.adobe.mobile.Config;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.SurveyCompletions;
import com.symetia.products.telstraone.db.data.SurveyPages;
import com.symetia.products.telstraone.db.data.Surveys;
import com.symetia.products.telstraone.events.AddSurveySubPageFragmentEvent;
import com.symetia.products.telstraone.events.ConfigNetworkStatusEvent;
import com.symetia.products.telstraone.events.DbAndInitialisationDoneEvent;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;
import com.symetia.products.telstraone.events.RemoveSurveySubPageFragmentEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.events.StartSurveyCompletionsBulkUploadEvent;
import com.symetia.products.telstraone.events.SurveyOnFirstPageEvent;
import com.symetia.products.telstraone.events.SurveyRetrievedEvent;
import com.symetia.products.telstraone.events.SurveyViewPagerMoveToPreviousEvent;
import com.symetia.products.telstraone.events.SurveysNetworkStatusEvent;
import com.symetia.products.telstraone.panels.SurveyPageFragment;
import com.symetia.products.telstraone.panels.SurveySubPageFragment;
import com.symetia.products.telstraone.panels.SurveyViewPagerFragment;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.service.FoundationServiceConnection;
import com.symetia.products.telstraone.service.ServiceStateListener;
import com.symetia.products.telstraone.service.ServiceStateValidator;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.NetworkErrorView;
import com.symetia.products.telstraone.util.ServiceUrls;
import com.symetia.products.telstraone.util.StateCallback;
import com.symetia.products.telstraone.views.GradientBarDrawable;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SurveyFragmentActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, ServiceStateListener {
	private static final int LOADER_ID_SURVEYS = 1;
	private static final int LOADER_ID_SURVEYCOMPLETIONS = 100;
	private static final String SURVEY_PAGE_PAGER_TAG = "surveyViewPager";
	private static final String SUB_PAGE_TAG = "subPageFragment";
	private static final String DATA_SOURCE_TAG_CONFIG = "config";

	/**
	 * Static and assigned in onResume from BusProvider, so onPause and onDestroy use the instance
	 * fetched there.
	 */
	private static Bus bus;
	private FoundationServiceConnection foundationConnection;
	private LayoutInflater mLayoutInflater;
	private Handler mHandler = new Handler();
	private Bundle savedInstanceState;
	private Long surveyId, surveyCompletionId;
	private Cursor surveyCursor, surveyCompletionCursor;
	private Surveys survey;
	private SurveyCompletions surveyCompletion;
	private LinearLayout emptyErrorLayout;
	private ProgressBar emptyProgressBar;
	private TextView errorTextView;
	private NetworkErrorView statusController;
	/**
	 * dbReady is set only by the database event; mIsCreated, postCreated and resumed let that
	 * event redo the onCreate, onPostCreate and onResume work that ran before the database was
	 * ready. onFirstPage and inViewPager drive onBackPressed and are updated by pager events.
	 */
	private boolean awaitingNetwork = false, serviceBound = false, dbReady = false, mIsCreated = false, postCreated = false, resumed = false, optionsMenuPrepared = false,
			onFirstPage = true, inViewPager = true, isTabletPortrait = false, isTabletLandscape = false;
	private String pendingTag = null;

	/**
	 * Any change under Surveys.CONTENT_URI, descendants included, reruns the survey query through
	 * restartLoader.
	 */
	private ContentObserver surveyObserver = new ContentObserver(mHandler) {
		@Override
		public final void onChange(boolean selfChange) {
			getSupportLoaderManager().restartLoader(LOADER_ID_SURVEYS, null, SurveyFragmentActivity.this);
		}
	};

	/**
	 * A changed completion resets the app's bulk-upload reattempt count before the completion
	 * query is rerun.
	 */
	private ContentObserver completionObserver = new ContentObserver(mHandler) {
		@Override
		public final void onChange(boolean selfChange) {
			((SymetiaApp) getApplication()).resetBulkUploadReattemptCount();
			getSupportLoaderManager().restartLoader(LOADER_ID_SURVEYCOMPLETIONS, null, SurveyFragmentActivity.this);
		}
	};

	public SurveyFragmentActivity() {
	}

	/**
	 * Construct new intent with the specific argument content
	 */
	public static Intent createIntent(final Context c, long surveyId) {
		// Ids of zero or below are left out of the extras, so onCreate logs a warning and surveyId
		// stays null.
		Intent i = new Intent(c, SurveyFragmentActivity.class);
		Bundle b = new Bundle();
		if (surveyId > 0) {
			b.putLong("surveyId", surveyId);
		}
		i.putExtras(b);
		return i;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_survey);
		int colour = ContextCompat.getColor(this, R.color.White);
		int fadeTo = ContextCompat.getColor(this, R.color.SurveyFadeTo);
		int fadeOffset = getResources().getDimensionPixelSize(R.dimen.survey_bg_gradient_offset);
		GradientBarDrawable drawable = new GradientBarDrawable(fadeOffset, colour, fadeTo);
		FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);

		// setBackground exists only from Jelly Bean onward; older devices take the deprecated
		// setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			frame.setBackground(drawable);
		} else {
			frame.setBackgroundDrawable(drawable);
		}

		emptyErrorLayout = (LinearLayout) findViewById(R.id.emptyErrorStateLinearLayout);
		emptyProgressBar = (ProgressBar) emptyErrorLayout.findViewById(R.id.emptyStateProgressBar);
		errorTextView = (TextView) emptyErrorLayout.findViewById(R.id.errorStateTextView);
		statusController = new NetworkErrorView(new SurveyErrorStateListener(), emptyErrorLayout, emptyProgressBar, errorTextView);
		Bundle args = getIntent().getExtras();

		// get id of survey to be shown
		if (args != null) {
			if (args.containsKey("surveyId")) {
				surveyId = args.getLong("surveyId");
			} else {
				Log.w("SurveyFragmentActivity", "...survey id not passed!");
			}
		} else {
			Log.w("SurveyFragmentActivity", "...args not passed!");
		}

		// Binding is asynchronous; the bound state arrives later through onBindStateChanged, and
		// onDestroy unbinds the same connection.
		Intent intent = new Intent(this, FoundationService.class);
		foundationConnection = new FoundationServiceConnection(this);
		bindService(intent, foundationConnection, BIND_AUTO_CREATE);

		this.savedInstanceState = savedInstanceState;

		// get previous completion id
		if (this.savedInstanceState != null && !this.savedInstanceState.isEmpty() && this.savedInstanceState.containsKey("surveyCompletionId")) {
			surveyCompletionId = this.savedInstanceState.getLong("surveyCompletionId");
		}

		// dbReady can only become true through a bus event, and the bus is registered in onResume,
		// so here the layout setup normally waits for onDbAndInitialisationDoneEvent, which sees
		// mIsCreated.
		if (dbReady) {
			initLayoutMode();
		}

		mIsCreated = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		((SymetiaApp) getApplication()).addListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (dbReady) {
			showSurveyIfLoaded();
		}

		postCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Config.collectLifecycleData();
		bus = BusProvider.getBus();
		bus.register(this);

		// Observers and loaders start here only when the database is already up; otherwise the
		// database event starts them because resumed is true.
		if (dbReady) {
			registerObservers();
		}

		resumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		optionsMenuPrepared = true;
		// Returning false keeps the menu hidden until the database is ready; optionsMenuPrepared
		// tells the database event to invalidate the menu then.
		return dbReady ? super.onPrepareOptionsMenu(menu) : false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		// Unregistering here matches the register in onResume; the observers are registered again
		// only through registerObservers.
		bus.unregister(this);
		getContentResolver().unregisterContentObserver(surveyObserver);
		getContentResolver().unregisterContentObserver(completionObserver);
		super.onPause();
		Config.pauseCollectingLifecycleData();
	}

	@Override
	public void onStop() {
		super.onStop();
		((SymetiaApp) getApplication()).removeListener(this);
	}

	@Override
	public void onDestroy() {
		// Posted before unbinding, whenever the activity is destroyed, so completions saved in
		// this screen are queued for upload.
		StartSurveyCompletionsBulkUploadEvent completionsBulkUploadEvent = new StartSurveyCompletionsBulkUploadEvent();
		bus.post(completionsBulkUploadEvent);

		if (foundationConnection != null) {
			unbindService(foundationConnection);
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back has three outcomes. On the first pager page the loaders are dropped and the
		// activity finishes. Inside the pager the pager is asked to step back one page. On a
		// sub-page, for example after onAddSurveySubPageFragmentEvent, inViewPager is restored and
		// the default Back pops the SUB_PAGE_TAG back-stack entry.
		if (onFirstPage) { // first page of content, user expects to backout of full-screen to survey list
			getSupportLoaderManager().destroyLoader(LOADER_ID_SURVEYS);
			getSupportLoaderManager().destroyLoader(LOADER_ID_SURVEYCOMPLETIONS);
			finish();
		} else if (inViewPager) {
			SurveyViewPagerMoveToPreviousEvent event = new SurveyViewPagerMoveToPreviousEvent();
			bus.post(event);
		} else {
			inViewPager = true;
			super.onBackPressed();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;

		// An unknown id leaves cl null.
		switch (id) {
			case LOADER_ID_SURVEYS: {
				// The survey of the intent's surveyId is queried.
				cl = new CursorLoader(this, Surveys.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(surveyId)}, "_id COLLATE NOCASE ASC");
				break;
			}
			case LOADER_ID_SURVEYCOMPLETIONS: {
				// A saved completion id takes priority. Otherwise the oldest unfinished completion
				// for the survey is used. registerObservers starts no loader without a surveyId.
				if (surveyCompletionId != null) { // get completion by id
					cl = new CursorLoader(this, SurveyCompletions.CONTENT_URI, null, "_id = ?", new String[]{Long.toString(surveyCompletionId)}, "_id COLLATE NOCASE ASC");
				} else if (surveyId != null) { // get incomplete completion associated with survey
					cl = new CursorLoader(this, SurveyCompletions.CONTENT_URI, null, "completedTimestamp IS NULL AND surveyId = ?", new String[]{Long.toString(surveyId)}, "startedTimestamp ASC");
				}
				break;
			}
		}

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The shared app database is used so that Cupboard can resolve related rows in
		// doPostReadProcessing.
		final SQLiteDatabase database = ((SymetiaApp) getApplication()).database;
		final DatabaseCompartment ds = CupboardFactory.cupboard().withDatabase(database);

		switch (loader.getId()) {
			case LOADER_ID_SURVEYS: {

				// An empty survey result is ignored, so survey stays as it was and the pager is
				// not shown.
				if (data.getCount() > 0) {
					data.moveToFirst();
					surveyCursor = data;

					survey = CupboardFactory.cupboard().withCursor(surveyCursor).get(Surveys.class);
					survey.doPostReadProcessing(ds);

					// The completion may have loaded first; it then gets the survey's item id and
					// title now.
					if (surveyCompletion != null) {
						surveyCompletion.surveyItemId = survey.itemId;
						surveyCompletion.surveyItemTitle = survey.itemTitle;
					}

					if (postCreated && surveyCompletion != null) {
						// The two loaders finish in either order, and the one that finishes second
						// sees the other's result and shows the pager. Posting to the handler
						// moves the fragment transaction out of the loader callback.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showSurveyViewPager();
							}
						});
					} else if (surveyCompletion == null) {
					}
				}
				break;
			}

			case LOADER_ID_SURVEYCOMPLETIONS: {

				if (data.getCount() <= 0) { // no completion yet
					// With no stored unfinished completion, a new one is built in memory only,
					// with an empty answers map and the current time as its start; it is not
					// inserted here.
					surveyCompletion = new SurveyCompletions();
					surveyCompletion.surveyId = surveyId;

					if (survey != null) {
						surveyCompletion.surveyItemId = survey.itemId;
						surveyCompletion.surveyItemTitle = survey.itemTitle;
					}

					// startedTimestamp is the field the completion query orders by to find the
					// oldest unfinished completion.
					surveyCompletion.startedTimestamp = System.currentTimeMillis();
					surveyCompletion.surveyQuestionAnswersMap = new ArrayMap<>();
				} else { // use existing completion
					data.moveToFirst();
					surveyCompletionCursor = data;
					surveyCompletion = CupboardFactory.cupboard().withCursor(surveyCompletionCursor).get(SurveyCompletions.class);
					surveyCompletion.doPostReadProcessing(ds);
				}

				if (postCreated && survey != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showSurveyViewPager();
						}
					});
				}

				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case LOADER_ID_SURVEYS: {
				// Only the cursor references are dropped; survey and surveyCompletion keep their
				// last values.
				surveyCursor = null;
				break;
			}
			case LOADER_ID_SURVEYCOMPLETIONS: {
				surveyCompletionCursor = null;
				break;
			}
		}
	}

	@Override
	public final void onLifecycleChanged(final SymetiaApp.ServiceState serviceState, final SymetiaApp.ServiceBindState serviceBindState) {
		// Validate the service state progression.
		ServiceStateValidator.validateTransition(serviceState, serviceBindState);
	}

	@Override
	public final void onBindStateChanged(final SymetiaApp.ServiceBindState serviceBindState) {
		// Only the first BOUND state counts; the flag stops later BOUND callbacks from trying to
		// show the pager again.
		if (SymetiaApp.ServiceBindState.BOUND.equals(serviceBindState) && serviceBound == false) {
			serviceBound = true;
			showSurveyIfLoaded();
		}

	}

	private void loadSurveyUri() {
		// For a nonzero id, a URI is built under Surveys.CONTENT_URI with the path "feedback" and
		// then the user's feedback survey tag. The tag is null when there is no app user or the
		// tag is empty.
		if (surveyId != null && surveyId != 0) {
			Uri.Builder uriBuilder = Surveys.CONTENT_URI.buildUpon();
			uriBuilder.appendPath("feedback");
			SymetiaApp app = (SymetiaApp) getApplication();
			String tag = app.appUser != null && !TextUtils.isEmpty(app.appUser.feedbackSurvey) ? app.appUser.feedbackSurvey : null;
			uriBuilder.appendPath(tag);
			Uri surveyUri = uriBuilder.build();
		} else {
			Log.w("SurveyFragmentActivity", "...surveyId is NULL or 0!");
			// With no usable id, the error view shows the not-cached, can't-fetch state instead of
			// content.
			NetworkResponseStatus v = new NetworkResponseStatus();
			v.setStatus(NetworkResponseStatus.STATUS_NOT_CACHED_CANT_FETCH);
			statusController.updateView(v);
		}
	}

	private void initLayoutMode() {
		// check layout orientation
		isTabletPortrait = getResources().getBoolean(R.bool.isTabletPortrait);
		isTabletLandscape = getResources().getBoolean(R.bool.isTabletLandscape);

		mLayoutInflater = getLayoutInflater();

		loadSurveyUri();
	}

	private void showSurveyIfLoaded() {
		// if the survey cursor has been loaded with a single survey and its completion is loaded, show it
		if (surveyCursor != null && surveyCursor.getCount() == 1 && surveyCompletion != null) {
			showSurveyViewPager();
		}
	}

	private void registerObservers() {
		// Without a surveyId nothing is loaded; loadSurveyUri shows status 4000 instead.
		if (surveyId == null) {
			return;
		}
		getContentResolver().registerContentObserver(Surveys.CONTENT_URI, true, surveyObserver);
		getContentResolver().registerContentObserver(SurveyCompletions.CONTENT_URI, true, completionObserver);
		// initLoader reuses existing loaders with their last results; the observers use
		// restartLoader to force a fresh query.
		getSupportLoaderManager().initLoader(LOADER_ID_SURVEYS, null, this);
		getSupportLoaderManager().initLoader(LOADER_ID_SURVEYCOMPLETIONS, null, this);
	}

	final void showSurveyViewPager() {
		// Marking the status as cached and fetched makes the error view hide its progress and
		// error state.
		NetworkResponseStatus v = new NetworkResponseStatus();
		v.setStatus(NetworkResponseStatus.STATUS_CACHED_AND_FETCHED);
		statusController.updateView(v);

		// check if fragment already exists, test by tag
		if (getSupportFragmentManager().findFragmentByTag(SURVEY_PAGE_PAGER_TAG) != null) {
			// Fragment already exists, nothing more to do here
		} else { // create and show fragment
			Fragment f = SurveyViewPagerFragment.newInstance();
			SurveyViewPagerFragment pagerFragment = (SurveyViewPagerFragment) f;
			// The fields are set before the commit. setupPager runs only when the fragment's view
			// already exists and both the survey and the completion are set.
			pagerFragment.surveys = survey;
			if (pagerFragment.viewCreated && pagerFragment.completions != null) {
				pagerFragment.setupPager();
			}
			pagerFragment.completions = surveyCompletion;
			if (pagerFragment.viewCreated && pagerFragment.surveys != null) {
				pagerFragment.setupPager();
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content_frame, f, SURVEY_PAGE_PAGER_TAG);
			// Putting the pager on the back stack lets Back pop it when onBackPressed defers to
			// the default handling.
			ft.addToBackStack(SURVEY_PAGE_PAGER_TAG);
			ft.commit();
		}
	}

	@Subscribe
	public void onDbAndInitialisationDoneEvent(DbAndInitialisationDoneEvent event) {
		// Replays the deferred lifecycle steps in their usual order: layout setup, then showing
		// the survey, then the menu refresh, then observers and loaders.
		dbReady = true;

		if (mIsCreated) {
			initLayoutMode();
		}

		if (postCreated) {
			showSurveyIfLoaded();
		}

		// invalidateOptionsMenu needs Honeycomb or later; earlier versions rebuild the menu on
		// their own each time it opens.
		if (optionsMenuPrepared && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getDelegate().invalidateOptionsMenu();
		}

		if (resumed) {
			registerObservers();
		}
	}

	@Subscribe
	public void onSurveysNetworkStatusEvent(SurveysNetworkStatusEvent event) {
		statusController.updateView(event.getStatus());
	}

	@Subscribe
	public void onConfigNetworkStatusEvent(ConfigNetworkStatusEvent event) {

		// A positive feedback survey id retries the survey load; otherwise the config request's
		// status is shown as is.
		if (((SymetiaApp) getApplication()).getFeedbackSurveyId() > 0) {
			loadSurveyUri();
		} else {
			statusController.updateView(event.getStatus());
		}
	}

	@Subscribe
	public void onGeneralNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event) {

		// awaitingNetwork is set by the error view's onReady. The first available-network event
		// after that requests one config refresh and clears the flag, so later events do nothing.
		if (awaitingNetwork && NetworkAvailability.isNetworkAvailable(event.getAvailability().getAvailability())) {
			awaitingNetwork = false;
			RequestNetworkNotifyUpdateEvent requestNetworkNotifyUpdateEvent = new RequestNetworkNotifyUpdateEvent(DATA_SOURCE_TAG_CONFIG, ServiceUrls.getConfigUrl(), true, true);
			bus.post(requestNetworkNotifyUpdateEvent);
		}
	}

	@Subscribe
	public void onAddSurveySubPageFragmentEvent(AddSurveySubPageFragmentEvent event) {
		SurveyPages surveyPage = null;

		// The loop keeps the last page whose id matches. If none matches, null is handed to the
		// sub-page.
		for (SurveyPages page : survey.surveyPages) {
			if (page._id.longValue() == event.surveyPageId) {
				surveyPage = page;
			}
		}

		Fragment f = SurveySubPageFragment.newInstance();
		((SurveyPageFragment) f).onQuestionSelected(surveyPage, event.parentSurveyQuestion);
		FragmentManager fm = getSupportFragmentManager();
		Fragment topF = fm.findFragmentByTag(SURVEY_PAGE_PAGER_TAG);
		FragmentTransaction ft = fm.beginTransaction();
		// The pager is hidden rather than replaced, so it keeps its state while the sub-page sits
		// over it.
		ft.hide(topF);
		ft.add(R.id.content_frame, f, SUB_PAGE_TAG);
		ft.addToBackStack(SUB_PAGE_TAG);
		ft.commit();
	}

	@Subscribe
	public void onRemoveSurveySubPageFragmentEvent(RemoveSurveySubPageFragmentEvent event) {
		// The pager is current again, as after Back in onBackPressed.
		inViewPager = true;
		// Pops the top back-stack entry, which is the sub-page added under SUB_PAGE_TAG.
		getSupportFragmentManager().popBackStack();
	}

	@Subscribe
	public void onSurveyOnFirstPageEvent(SurveyOnFirstPageEvent event) {
		// The pager reports its position here, and onBackPressed decides from these two flags.
		onFirstPage = event.isOnFirstPage;
		inViewPager = event.isInViewPager;
	}

	/**
	 * Otto calls this producer whenever a subscriber for SurveyRetrievedEvent registers. Before
	 * the survey loads it returns null, and no event is delivered.
	 */
	@Produce
	public SurveyRetrievedEvent produceSurveyRetrievedEvent() {
		SurveyRetrievedEvent event = null;

		if (survey != null) {
			event = new SurveyRetrievedEvent();
			event.survey = survey;
		}

		return event;
	}

	/**
	 * Receives the state callbacks from the NetworkErrorView built in onCreate.
	 */
	private final class SurveyErrorStateListener implements StateCallback {
		private SurveyErrorStateListener() {

		}

		@Override
		public final void onReady() {
			awaitingNetwork = true;
		}

		@Override
		public final void onFailed() {

		}

		@Override
		public final void onCleared() {
			// Clearing the error retries the same path as onConfigNetworkStatusEvent, which with
			// no survey id shows the error state again.
			loadSurveyUri();
		}
	}
}
