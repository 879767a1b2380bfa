/*
 * Fetches content feeds over the network with Volley, caches them, and reports each fetch's state
 * on the Otto bus and to an optional NetworkStatusListener. One instance is built from the
 * Application: it creates the request queue and image loader, registers on the bus, and
 * initialises ObjectStore. notifyUpdate and checkForUpdate both go through refreshContent, which
 * reads the feed's Validity row, may clear its ObjectStore entry, queues a ZipJsonRequest and
 * posts a status event straight away. The response reaches ContentResponseListener, which stores
 * each feed in ObjectStore or the database, saves new Validity dates and posts a result; failures
 * reach ContentErrorListener. No request is ever sent until a GeneralNetworkAvailabilityEvent has
 * set lastAvailability.
 */
package com.symetia.products.telstraone.util;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.SymetiaApp;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.Surveys;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.events.SurveysNetworkStatusEvent;
import com.symetia.products.telstraone.jobScheduler.WidgetJobHelper;
import com.symetia.products.telstraone.views.BrickDataTypes;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all communication with the network.
 * Holds a globally accessible network object accessed by calling getInstance().
 * <p/>
 * The activity requests an update by calling notifyUpdate() or checkForUpdate().
 * The ContentManager will send out events determining the status of this request by using the eventbus
 * When the ContentManager determines the status of the content it will first check if a refresh is possible
 * from the network and issue an Event with a status FRESH, STALE or EXPIRED.
 * <p/>
 * When the data is received from the network, and stored in the database, an event will be issued
 * with success or failure.
 */
public class ContentManager {

    public static String TAG = ContentManager.class.getSimpleName();
    /**
     * Overwritten by every constructor call, so getInstance returns the most recently built
     * manager, or null before the first one.
     */
    private static ContentManager instance;
    /**
     * Static and assigned in the constructor; the inner listeners post to it, so no event can be
     * posted before a ContentManager exists.
     */
    public static Bus eventBus;
    //request start times keyed by URL, used to skip requests that are already in progress
    private static HashMap<String, Long> requestTimestamps = new HashMap<>();
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    public Context appContext;
    public ContentResolver mContentResolver;
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    //this status code is set by the onGeneralNetworkAvailabilityEvent() method on receiving an event
    private NetworkAvailability lastAvailability;

    //OTTO DOC - EventBus is called only with methods declared public

    /**
     * Constructor for ContentManager
     *
     * @param pApp
     */
    public ContentManager(Application pApp) {
        // The Application is later cast to SymetiaApp for its retry policy and database, so it
        // must be a SymetiaApp or refreshContent and storeData throw ClassCastException.
        this.appContext = pApp;

        instance = this;

        // Built on the application context so the queue outlives any single activity; the static
        // field is replaced if a second manager is constructed.
        mRequestQueue = Volley.newRequestQueue(appContext.getApplicationContext());

        ImageLoader.ImageCache cache = new UiHelper.BitmapLruCache();

        mImageLoader = new ImageLoader(mRequestQueue, cache);

        eventBus = BusProvider.getBus();
        // Registration is what lets onGeneralNetworkAvailabilityEvent receive events; until the
        // first one arrives, lastAvailability stays null and refreshContent takes its offline
        // branch.
        eventBus.register(this);

        // Initialise the ObjectStore.
        ObjectStore.init(appContext);
    }

    /**
     * To be called by the UI from the fragments using the ContentManager
     * (e.g. To use the instance of imageLoader to load images from the network)
     */
    public static ImageLoader getImageLoader() {
        ImageLoader returnValue;
        // Both branches return the same field; the null branch only adds a log line, so callers
        // still get null and must check it.
        if (mImageLoader != null) {
            returnValue = mImageLoader;
        } else {
            Log.e(TAG, "ImageLoader is not initialised - returning a null value, this will need handling in the calling class.");
            returnValue = mImageLoader;
        }
        return returnValue;
    }

    /**
     * To be called by the UI from the fragments using the ContentManager (to obtain an instance of the RequestQueue)
     * Used by the Volley library to handle network requests
     */
    public static RequestQueue getRequestQueue() {
        RequestQueue returnValue;
        // As with the image loader, a null queue is returned after logging, and refreshContent
        // would then throw when adding a request.
        if (mRequestQueue != null) {
            returnValue = mRequestQueue;
        } else {
            Log.e(TAG, "RequestQueue is not initialised - returning a null value, this will need handling in the calling class.");
            returnValue = mRequestQueue;
        }
        return returnValue;
    }

    /**
     * Returns the instance of ContentManager
     *
     * @return
     */
    public static ContentManager getInstance() {
        ContentManager returnValue;

        // The null branch only logs; callers receive null before any manager has been constructed.
        if (instance != null) {
            returnValue = instance;

        } else {
            Log.e(TAG, "Network not initialised, returning a null network object. This will need to be handled in the calling class.");
            returnValue = instance;
        }
        return returnValue;

    }

    //**** BEGIN of the validity section ********************

    /**
     * Forces the expiry of the contentPath requested, and optionally initiates a refresh of the data from the
     * network.
     *
     * @param contentPath The type of data to expire.
     * @param contentUrl  URL for the network at which the data may be obtained.
     * @param expire      if true, then expire the existing validity for this contentPath.
     * @param refresh     if true, check the content and start the download from the network if needed.
     * @param context     Context wrapper for resources used.
     * @param listener    OPTIONAL - Listener to be informed of events.
     */
    public final void notifyUpdate(String contentPath, String contentUrl, Boolean expire, Boolean refresh, Context context, NetworkStatusListener listener) {

        // Cached lazily for the update below; refreshContent replaces it on every call anyway.
        if (mContentResolver == null)
            mContentResolver = context.getContentResolver();

        // The first Validity row whose contentPath matches is taken and its cursor closed; null
        // when the feed has never been stored.
        Validity validity =
                cupboard().withContext(context).query(Validity.CONTENT_URI, Validity.class).
                        withSelection("contentPath = ?", contentPath).query().get(true);

        long currentTime = new Date().getTime();

        if (validity != null) {

            long storeDate = validity.storeDate;
            long expiryDate = validity.expiryDate;

            // A new Validity is written rather than the loaded one: bestByDate and automaticDate
            // are always reset to 0, while expiryDate is zeroed only when expire is true, and
            // storeDate and the three periods are carried over.
            Validity updated = new Validity();
            updated.contentPath = contentPath;
            updated.storeDate = storeDate;
            updated.bestByDate = 0l;
            updated.automaticDate = 0l;
            updated.freshPeriod = validity.freshPeriod;
            updated.automaticPeriod = validity.automaticPeriod;
            updated.validPeriod = validity.validPeriod;

            if (expire)
                updated.expiryDate = 0l;
            else
                updated.expiryDate = expiryDate;

            ContentValues contentValues = cupboard().withEntity(Validity.class).toContentValues(updated);

            // The row is matched by the loaded row's _id, since the new object has no id of its
            // own.
            mContentResolver.update(Validity.CONTENT_URI,
                    contentValues,
                    "_id = " + validity._id,
                    null);

            if (refresh) {
                refreshContent(contentPath, contentUrl, context, false /*not automatic*/, listener);
            }
        } else {
            // With no Validity row there is nothing to expire, so only the refresh is possible;
            // refreshContent then treats the feed as EXPIRED.
            if (refresh)
                refreshContent(contentPath, contentUrl, context, false /*not automatic*/, listener);
            //Otherwise do nothing since there is no data and no request is to be made.
        }
    }

    /**
     * Checks the validity of the fresh period of the data available.
     * If EXPIRED then start a request to download.
     * If selectively included as a refresh mechanism then only start download of the valid time has expired.
     * This method will issue an Event with the status of the current data - FRESH, STALE or EXPIRED
     * Refresh the data from the uri if the status of the content is EXPIRED
     * - If the request for the most recent the data is successful a further event is issued
     * with the SUCCESS or FAILURE result.
     *
     * @param contentType The type of data required
     * @param contentURL  URL to the data
     * @param context     Context wrapper for resources used.
     * @param isAutomatic if true, then do not update the validity timer.
     */
    public final void checkForUpdate(String contentType, String contentURL, Context context, Boolean isAutomatic) {
        // No listener is passed, so results of this path reach callers only through the event bus.
        refreshContent(contentType, contentURL, context, isAutomatic, null);
    }

    /**
     * Send network request to refresh the content from the network.
     * <p/>
     * If the contentType is weatherdata, then a background set of weather locations are processed.
     * The weather locations are stored in the id column of the {@link com.symetia.products.telstraone.db.data.WeatherLocation}
     *
     * @param contentType
     * @param contentURL
     * @param context      Context wrapper for resources used.
     * @param isAutomatic  if true then do not update the Validity timer.
     * @param listener     OPTIONAL Listener to be notified on StatusEvents
     */
    private void refreshContent(String contentType, String contentURL, Context context, Boolean isAutomatic, NetworkStatusListener listener) {

        // Stays EXPIRED when no Validity row exists, so content that was never stored is always
        // fetched when the network allows.
        Validity.VALIDITY currentValidity = Validity.VALIDITY.EXPIRED;

        this.mContentResolver = context.getContentResolver();

        /**
         * If this is the weather then we must check for an array of locations.
         * and then compose them into the server request.
         */
        final String uri;

        // For weather the request URL is built from the stored WeatherLocation ids and contentURL
        // is ignored; for example, locations with ids 12 and 34 append "12,34", and no locations
        // append nothing.
        if (contentType != null && contentType.equalsIgnoreCase("weatherdata")) {

            QueryResultIterable<WeatherLocation> locations =
                    cupboard().withContext(context).query(WeatherLocation.CONTENT_URI, WeatherLocation.class).query();
            // Construct a comma separated list of the location ids.
            StringBuilder locNums = new StringBuilder();
            String prependStr = "";

            for (WeatherLocation loc : locations) {
                locNums.append(prependStr)
                        .append(loc.id);
                prependStr = ",";
            }

            uri = "http://content.example/packagegrab/ztransform?transformId=weather&transform.t1eweather.includedefaults=false&ctype=application%2Foctet-stream&c=none&os=java&t=xor&transform.t1eweather.locations="
                    + locNums;

        } else {
            uri = contentURL;
        }

        String contentTypeNonNull;
        //if the contentType is null, then an empty content type is used
        if (contentType == null) {
            // A null contentType becomes the empty key, which is then used for the Validity
            // lookup, the ObjectStore delete and the posted events.
            contentTypeNonNull = "";
        } else {
            contentTypeNonNull = contentType;
        }

        //Do a final check of the status of the content, since it might have expired since it was last checked
        Validity validity =
                cupboard().withContext(context).query(Validity.CONTENT_URI, Validity.class).
                        withSelection("contentPath = ?", contentTypeNonNull).query().get(true);


        // isAutomatic is passed through so the validity check can use the automatic period instead
        // of the fresh one.
        if (validity != null) {
            currentValidity = validity.getContentValidity(isAutomatic);
        }

        //clear old data from the objectstore
        if (currentValidity == Validity.VALIDITY.EXPIRED) {

            // On EXPIRED, config-type feeds keep their ObjectStore entry while every other feed is
            // deleted before the fetch, so readers find nothing cached for it until the response
            // is stored.
            switch (contentTypeNonNull) {
                case "config":
                case "config_newscategories":
                case "config_sportscategories":
                case "aboutPanel":
                case "config_onboarding": {
                    break;
                }
                default: {
                    ObjectStore.delete(contentTypeNonNull);
                    break;
                }
            }
        }

        // Fetching needs a known availability other than NOT_CONNECTED_NOR_CONNECTING; a null
        // lastAvailability, meaning no availability event yet, falls to the offline branch below.
        if (lastAvailability != null && lastAvailability.getAvailability() != NetworkAvailability.AVAILABILITY_NOT_CONNECTED_NOR_CONNECTING) {

            // STALE account data on a connection that is not mobile is promoted to FRESH, so no
            // request is made and the event reports the cache as up to date.
            if ("myaccount".equals(contentTypeNonNull) && currentValidity == Validity.VALIDITY.STALE
                    && lastAvailability.getAvailability() == NetworkAvailability.AVAILABILITY_CONNECTED_NOT_MOBILE) {
                currentValidity = Validity.VALIDITY.FRESH;
            }

            if (currentValidity != Validity.VALIDITY.FRESH) {

                if (contentTypeNonNull == null) {
                    Log.w(TAG, "WE don't know how to handle this content so Exit");
                    return;
                }

                // Requests are deduplicated by URL for 30000 ms: a call at 0 s sends, a repeat at
                // 10 s is skipped, and one at 31 s treats the old entry as abandoned and sends
                // again. The entry is removed early on response or error.
                Long inProgress = requestTimestamps.get(uri);
                boolean requestInProgress = false;
                if (inProgress == null || (new Date().getTime() - inProgress) >= 30000) {
                    //add it to the list
                    requestTimestamps.put(uri, new Date().getTime());
                } else {
                    requestInProgress = true;
                }
                if (!requestInProgress) {

                    RequestQueue queue = getRequestQueue();

                    // The same uri is given to both listeners so their requestTimestamps.remove
                    // calls match the key stored above; the listeners also keep contentTypeNonNull
                    // and listener for this request.
                    JsonObjectRequest request = new ZipJsonRequest(context, Request.Method.GET, uri, new ContentResponseListener(contentTypeNonNull, uri, currentValidity, listener),
                            new ContentErrorListener(uri, contentTypeNonNull, listener));
                    //set the retry policy
                    request.setRetryPolicy(((SymetiaApp) appContext).getRetryPolicy());
                    // Volley answers from its own cache when the cached response is still fresh by
                    // its HTTP headers, so a repeated URL may not reach the server.
                    request.setShouldCache(true);

                    // The queue runs the request asynchronously, so the status event below is
                    // always posted before any response or error event for this fetch.
                    queue.add(request);
                }
            }
            int validityStatus = 0;
            // FRESH maps to up-to-date, STALE to cached-and-fetching, EXPIRED to
            // not-cached-and-fetching; validityStatus stays 0 only if a new enum value is added.
            switch (currentValidity) {
                case FRESH:
                    validityStatus = NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE;
                    break;
                case STALE:
                    validityStatus = NetworkResponseStatus.STATUS_CACHED_AND_FETCHING;
                    break;
                case EXPIRED:
                    validityStatus = NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHING;
                    break;
                default:
                    break;
            }

            //issue the NetworkEventBaseStatus Event, since it was resolved locally
            NetworkStatusEventBase event = new NetworkStatusEventBase();
            event.isAutomatic = isAutomatic;
            event.contentType = contentTypeNonNull;
            event.setStatus(new NetworkResponseStatus(validityStatus));
            if (validity != null)
                event.storeDate = validity.storeDate;
            eventBus.post(event);
            if (listener != null)
                listener.onNetworkStatus(event);

            // Account and get-more feeds also post a second event with the same status under a
            // derived type, so screens subscribed to those status types are updated too.
            if (contentTypeNonNull.equalsIgnoreCase("myaccount") ||
                    contentTypeNonNull.equalsIgnoreCase("getmore")) {
                NetworkStatusEventBase extendedEvent = new NetworkStatusEventBase();

                extendedEvent.isAutomatic = isAutomatic;
                if (contentTypeNonNull.equalsIgnoreCase("myaccount")) {
                    extendedEvent.contentType = "myaccountstatus";
                } else {
                    extendedEvent.contentType = "getmorestatus";
                }
                extendedEvent.setStatus(new NetworkResponseStatus(validityStatus));
                if (validity != null)
                    extendedEvent.storeDate = validity.storeDate;
                eventBus.post(extendedEvent);
                if (listener != null) listener.onNetworkStatus(extendedEvent);
            }
        } else {

            // Offline branch: no request is made and the status says whether anything cached can
            // still be shown; no second event is posted for account or get-more feeds here.
            NetworkStatusEventBase event = new NetworkStatusEventBase();
            event.isAutomatic = isAutomatic;
            event.contentType = contentTypeNonNull;
            NetworkResponseStatus status = new NetworkResponseStatus();
            // The 0 is only an initial value; currentValidity is always one of the three cases
            // below, which overwrite it.
            status.setStatus(0);

            if (currentValidity == Validity.VALIDITY.FRESH) {
                status.setStatus(NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE);
            } else if (currentValidity == Validity.VALIDITY.STALE) {
                status.setStatus(NetworkResponseStatus.STATUS_CACHED_CANT_FETCH);
            } else if (currentValidity == Validity.VALIDITY.EXPIRED) {
                status.setStatus(NetworkResponseStatus.STATUS_NOT_CACHED_CANT_FETCH);
            }

            if (validity != null)
                event.storeDate = validity.storeDate;
            event.setStatus(status);
            eventBus.post(event);
            if (listener != null)
                listener.onNetworkStatus(event);
        }
    }

    /**
     * Create a new object of the type specified by the layout id and populate this object from the JSON data.
     */
    public static INetworkSupplied convertJsonToObject(Context context, Gson gson, JSONObject jObj, long timeDiff) {

        // The item class comes from "layout", or "objectType" when "layout" is missing; with
        // neither, BaseBrickViewData is used. A "layout" of -1 is treated like a missing one.
        int layout = 0;
        try {
            layout = jObj.getInt("layout");
        } catch(JSONException e) {
            layout = -1;
        }

        if (layout == -1) {
            try {
                layout = jObj.getInt("objectType");
            } catch (JSONException e) {
                // no objectType either: layout stays -1
            }
        }

        Class layoutClass = layout != -1 ? BrickDataTypes.getDataClass(layout) : BaseBrickViewData.class;

        try {
            if (jObj.has("timestamp")) {

                // timeDiff is in milliseconds and the timestamp in seconds: a device clock 5000 ms
                // ahead of the server adds 5. With no server timestamp timeDiff is -1 and -1/1000
                // is 0 in integer division, so the value is unchanged.
                jObj.put("timestamp",jObj.getLong("timestamp") + timeDiff/1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        INetworkSupplied data = null;
        try {

            // Any failure here, including a class that does not implement INetworkSupplied or an
            // error in post-populated processing, is caught below and yields null, which storeData
            // skips.
            data = (INetworkSupplied) gson.fromJson(jObj.toString(), layoutClass);

            //handle any postPopulatedProcessing
            data.doPostPopulatedProcessing(context);

        } catch (Exception e) {
            //if there is an unrecoverable exception then assign a null to the data
            Log.e(TAG, "Could not process this piece of data " + jObj.toString());
            Log.e(TAG, "Exception:" + e);
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Creates a status event for the specified "ContentType"
     * and "isautomatic" refresh value.
     *
     * @param contentType
     * @param isAutomatic
     * @return
     */
    public static NetworkStatusEventBase createStatusEvent(String contentType, Boolean isAutomatic) {

        // The status is left unset; every caller sets it before posting.
        NetworkStatusEventBase event = new NetworkStatusEventBase();
        event.isAutomatic = isAutomatic;
        event.contentType = contentType;
        return event;

    }

    /**
     * Receives general network status
     * - updates the local variables
     *
     * @param event
     */
    @Subscribe
    public void onGeneralNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event) {

        // Created on the first event; only the availability value is copied, so the event object
        // itself is not kept.
        if (lastAvailability == null) {
            lastAvailability = new NetworkAvailability();
        }

        lastAvailability.setAvailability(event.getAvailability().getAvailability());

    }

    /**
     * Converts a value in GB or MB (otherwise KB) to bytes
     *
     * @param value
     * @param format
     * @return
     */
    public static double convertToBytes(double value, String format) {
        double retValue;
        // Any format other than GB or MB, compared case-insensitively, is treated as KB; for
        // example 1.5 MB gives 1.5 × 1048576 = 1572864. A null format throws NullPointerException.
        if (format.equalsIgnoreCase("GB")) {
            retValue = value * 1024 * 1024 * 1024;
        } else
            if (format.equalsIgnoreCase("MB")) {
            retValue = value * 1024 * 1024;
        } else {
            retValue = value * 1024;
        }
        return retValue;
    }

    /**
     * Inner, not static, so it uses the outer gson, appContext, mContentResolver and eventBus; one
     * instance is built per request and keeps that request's type, URL and listener.
     */
    final class ContentResponseListener<T> implements Response.Listener<T> {


        String contentType, contentUrl;
        NetworkStatusListener listener;
        Validity.VALIDITY currentValidity;

        ContentResponseListener(String contentType, String contentUrl, Validity.VALIDITY currentValidity, NetworkStatusListener listener) {

            this.contentType = contentType;
            this.contentUrl = contentUrl;
            this.currentValidity = currentValidity;
            this.listener = listener;
        }


        /**
         * Returns null without storing, saving validity or posting when the feed has no "content";
         * otherwise returns the parsed feed even if every item was skipped.
         */
        private ContentFeed storeData(JSONObject cont, long timeDiff) {

            //Parse the JSON response into objects
            ContentFeed rsc = gson.fromJson(cont.toString(), ContentFeed.class);

            //fall back to the requested content type
            if (rsc.contentType == null) {
                rsc.contentType = contentType;
            }
            // The feed records the URL that was actually requested, which for weather is the built
            // location URL.
            rsc.contentURL = contentUrl;

            JSONArray content = null;
            try {
                content = (JSONArray) cont.get("content");
            } catch (JSONException je) {
                Log.w(TAG, "JSON is not formatted correctly " + je);
                je.printStackTrace();
                return null;
            }

            //Process the response and store it locally
            if (content != null) {
                rsc.content = new ArrayList<>();
                NetworkStatusEventBase event;
                INetworkSupplied data;
                JSONObject jObj = null;

                // Malformed elements and items that fail conversion are skipped one by one, so a
                // feed with bad entries still stores the good ones.
                for (int i = 0; i < content.length(); i++) {
                    //get the next object
                    try {
                        jObj = content.getJSONObject(i);
                    } catch (JSONException je) {
                        Log.w(TAG, "JSON is not formatted correctly " + je);
                        je.printStackTrace();
                        jObj = null;
                    }

                    if (jObj != null) {

                        data = convertJsonToObject(appContext.getApplicationContext(), gson, jObj, timeDiff);

                        if (data == null) {
                            // not added to the list
                        } else {
                            rsc.content.add(data);
                        }
                    }
                }

                // The widget feed may carry its own refresh period as a millisecond string; a
                // non-numeric value is ignored.
                if ("myaccountwidget".equalsIgnoreCase(rsc.contentType)) {
                    if (!TextUtils.isEmpty(rsc.autoFreshPeriod)) {
                        try {
                            long millis = Long.parseLong(rsc.autoFreshPeriod);
                            WidgetJobHelper.savePeriod(appContext, millis);
                        } catch (NumberFormatException ex) {
                            // the saved period is kept
                        }
                    }

                }

                // Surveys go to the database instead of ObjectStore, and only the first item is
                // saved; it must be a Surveys instance or the cast throws.
                if (rsc.contentType.equalsIgnoreCase("surveys") && !rsc.content.isEmpty()) {
                    // Special-case for surveys...
                    Surveys s = (Surveys) rsc.content.get(0);
                    SQLiteDatabase db = ((SymetiaApp)appContext).database;
                    DatabaseCompartment session = cupboard().withDatabase(db);
                    db.beginTransaction();
                    long id = session.put(s);
                    // The saved row's URI is the table URI with the new row id appended, and
                    // travels in the event so receivers can load exactly that row.
                    Uri savedValueUri = Surveys.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                    s.doPostSaveProcessing(session, id);
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    event = new SurveysNetworkStatusEvent();
                    List<String> uriSegs = Surveys.CONTENT_URI.getPathSegments();
                    ((SurveysNetworkStatusEvent) event).surveyType = uriSegs.get(0);
                    ((SurveysNetworkStatusEvent) event).savedValueUri = savedValueUri;
                } else {
                    // General objects - put into the cache or datastore as necessary.
                    //put into the objectStore
                    ObjectStore.put(rsc.contentType, rsc);
                    // Built with isAutomatic false whatever the original request said.
                    event = ContentManager.createStatusEvent(rsc.contentType, false);

                    if (rsc.contentType.equalsIgnoreCase("weatherdata")) {
                        // The weather detail panel reads each location, with its children, from the
                        // database: the previous feed's rows are replaced by this feed's.
                        SQLiteDatabase db = ((SymetiaApp)appContext).database;
                        DatabaseCompartment session = cupboard().withDatabase(db);
                        db.beginTransaction();
                        // Every old row passes through post-read and pre-delete processing before
                        // it is deleted; deletes and inserts share one transaction, committed only
                        // when setTransactionSuccessful is reached.
                        for (WeatherData old : session.query(WeatherData.class).list()) {
                            old.doPostReadProcessing(session);
                            old.doPreDeleteProcessing(session, old._id);
                            session.delete(old);
                        }
                        for (INetworkSupplied item : rsc.content) {
                            // Items laid out as weather buttons stay in the ObjectStore feed but
                            // are not written to the weather table.
                            if (item instanceof WeatherData && ((WeatherData) item).layoutType_normal != BrickDataTypes.WEATHER_BUTTON) {
                                long id = session.put(item);
                                ((WeatherData) item).doPostSaveProcessing(session, id);
                            }
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }

                // Looked up by the feed's own contentType, which can differ from the requested
                // type when the server supplies one.
                Validity validity =
                        cupboard().withContext(appContext.getApplicationContext()).query(Validity.CONTENT_URI, Validity.class).
                                withSelection("contentPath = ?", rsc.contentType).query().get(true);
                boolean exists = true;

                if (validity == null) {
                    validity = new Validity();
                    exists = false;
                }

                //**** BEGIN: Update/set status to the event
                switch (validity.getContentValidity(false)) {

                    case FRESH:
                    case STALE:
                        // success
                        event.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_AND_FETCHED));
                        break;
                    case EXPIRED:
                        // success, but the data is expired
                        event.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED));
                        break;
                }
                //**** END: Update/set status to the event

                //update the validity dates
                ContentResolver resolver = mContentResolver;
                Uri persistUri = Validity.CONTENT_URI;
                Date now = new Date();

                ContentValues persistedValue;

                try {

                    validity.contentPath = rsc.contentType;
                    // freshPeriod and validPeriod are required; if either is missing, the
                    // JSONException skips saving the dates but the event is still posted with the
                    // old storeDate. automaticPeriod falls back to freshPeriod.
                    validity.freshPeriod = cont.getLong("freshPeriod");
                    validity.validPeriod = cont.getLong("validPeriod");
                    validity.automaticPeriod = cont.optLong("automaticPeriod", cont.getLong("freshPeriod"));
                    // The current time is given before the values are serialised, so the dates
                    // saved are those calculate sets from now and the periods just read.
                    validity.calculate(now);

                    persistedValue =
                            cupboard().withEntity(Validity.class).toContentValues(validity);
                    // Updates the existing row by id or inserts a new one, so each contentPath
                    // keeps a single Validity row.
                    if (exists) {
                        resolver.update(persistUri,
                                persistedValue,
                                "_id = " + validity._id,
                                null);
                    } else {
                        resolver.insert(persistUri, persistedValue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                event.storeDate = validity.storeDate;
                eventBus.post(event);
                if (listener != null) listener.onNetworkStatus(event);

            } else {

                //the content was empty, with no records returned skip over and don't update the records.
                Log.w(TAG, "Content received was empty so no records updated.");
            }

            return rsc;

        }

        @Override
        public final void onResponse(T response) {

            // Removed before parsing, so a new request for this URL can start even if storing
            // fails below.
            requestTimestamps.remove(contentUrl);

            long timeDiff = -1;
            JSONObject cont = (JSONObject) response;

            // The server timestamp is in seconds and the device time in milliseconds; a server
            // value of 1000 with a device time of 1002000 gives timeDiff 2000.
            long serverCurrentTime = cont.optLong("timestamp", -1);
            if (serverCurrentTime != -1) {
                timeDiff = new Date().getTime() - (serverCurrentTime * 1000);
            }

            //Parse the JSON response into objects
            JSONArray jArray = null;
            try {
                // A batched reply holds a "Responses" array whose elements are stored as separate
                // feeds, each with its own type and validity; without it the whole reply is one
                // feed.
                jArray = cont.getJSONArray("Responses");
            } catch (JSONException e) {
                // no array in the response, the response is a single feed
            }
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        storeData((JSONObject) jArray.get(i), timeDiff);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                storeData(cont, timeDiff);
            }

        }

    }


    /**
     * Inner class like the response listener; on failure it posts two events, first the fetch
     * failure and then the state of what is still stored.
     */
    final class ContentErrorListener implements Response.ErrorListener {

        /**
         * Shadows the outer TAG, so these logs appear under this class's own name.
         */
        private final String TAG = getClass().getSimpleName();
        NetworkStatusListener listener;
        String contentUrl, contentType;

        ContentErrorListener(String contentUrl, String contentType, NetworkStatusListener listener) {
            this.contentUrl = contentUrl;
            this.contentType = contentType;
            this.listener = listener;
        }

        @Override
        public final void onErrorResponse(VolleyError error) {

            Log.w(TAG, "The Network request errored : ", error);
            // Clearing the entry lets the next refreshContent call for this URL retry at once
            // instead of waiting out the 30 second window.
            requestTimestamps.remove(contentUrl);

            //update the validity
            NetworkStatusEventBase event =
                    ContentManager.createStatusEvent(contentType, false /*not automatic*/);
            NetworkResponseStatus status = new NetworkResponseStatus(NetworkResponseStatus.STATUS_FETCH_FAILED);
            event.setStatus(status);
            eventBus.post(event);
            if (listener != null) {
                listener.onNetworkStatus(event);
            }

            //Post networkstatus
            Validity validity =
                    cupboard().withContext(appContext.getApplicationContext()).query(Validity.CONTENT_URI, Validity.class).
                            withSelection("contentPath = ?", contentType).query().get(true);

            // An event to indicate the current status of the stored content after the network request failed
            NetworkStatusEventBase eventData =
                    ContentManager.createStatusEvent(contentType, false /*not automatic*/);

            if (validity != null) {
                // FRESH and STALE mean cached data remains usable; EXPIRED means nothing usable is
                // cached.
                switch (validity.getContentValidity(false /* isAutomatic */)) {
                    case FRESH:
                    case STALE:
                        eventData.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_CANT_FETCH));
                        break;
                    case EXPIRED:
                        eventData.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_NOT_CACHED_CANT_FETCH));
                }
                //get the last store date
                eventData.storeDate = validity.storeDate;

            } else {
                // There is not even a STALE validity period - this must be a very bad situation.
                eventData.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_NOT_CACHED_CANT_FETCH));
            }

            // Posted after the failure event, so subscribers see the failure first and the cached
            // state second.
            eventBus.post(eventData);
            if (listener != null) {
                listener.onNetworkStatus(eventData);
            }

        }
    }


}
