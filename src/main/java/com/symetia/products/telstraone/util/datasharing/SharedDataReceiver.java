/*
 * Receives usage broadcasts from other applications and, for the postpaid usage extra, parses the
 * JSON into a DataShareResponse. It then patches the MdumData cached in ObjectStore, but only when
 * the mdum, myaccount and myaccountwidget feeds are all cached and the MSISDN matches. It
 * refreshes or creates a Validity row for each of the three feeds, all stamped with one date.
 * Last, it posts a cached-and-fetched status event for each feed on ContentManager's bus so views
 * redraw. Steps run in a fixed order: mutate and re-store the feed, build events, write validity
 * rows, then post events.
 */
package com.symetia.products.telstraone.util.datasharing;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.ObjectStore;

import java.util.Date;

/**
 * Processes usage data shared by external applications
 */

public class SharedDataReceiver extends BroadcastReceiver {

    private static final String TAG = SharedDataReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "DATASHARING: Received shared data intent: " + intent.getAction());
        // Broadcasts this application sent itself are dropped by comparing the sender extra with
        // the own package name; a missing sender extra never equals it, so such intents are
        // processed.
        if (context.getPackageName().equals(intent.getStringExtra("EXTRA_SENDER_PACKAGE"))) return;

        if (intent.getStringExtra("EXTRA_POSTPAID_MOBILE_USAGE") != null) {
            Log.d(TAG, "DATASHARING: EXTRA_POSTPAID_MOBILE_USAGE: " + intent.getStringExtra("EXTRA_POSTPAID_MOBILE_USAGE"));
            // Gson maps JSON keys onto DataShareResponse's public fields; keys absent from the
            // JSON leave primitives at zero and objects null.
            DataShareResponse dataShareResponse = new Gson().fromJson(intent.getStringExtra("EXTRA_POSTPAID_MOBILE_USAGE"), DataShareResponse.class);

            ContentManager contentManager = ContentManager.getInstance();
            // Every failure below, including an empty content list in a cached feed or a null
            // nested object in the response, lands in the catch and the whole update is skipped.
            try {
                //get mdum data and check that myaccount and the widget are populated
                ContentFeed contentFeed = (ContentFeed) ObjectStore.get("mdumdata");
                MdumData mdumData = null;

                boolean gotData = false;
                // gotData starts true only if the mdum feed is cached and its first item is
                // non-null; the two checks that follow can only clear it.
                if (contentFeed != null) {
                    mdumData = (MdumData) contentFeed.content.get(0);
                    if (mdumData != null) {
                        gotData = true;
                    }
                }

                // The myaccount and widget feeds are only required to exist here; their contents
                // are not read, but their contentType is needed later for events and validity
                // rows.
                ContentFeed myAccountFeed = (ContentFeed) ObjectStore.get("myaccount");
                if (myAccountFeed != null) {
                    myAccountFeed.content.get(0);
                } else {
                    gotData = false;
                }

                ContentFeed myAccountWidgetFeed = (ContentFeed) ObjectStore.get("myaccountwidget");
                if (myAccountWidgetFeed != null) {
                    myAccountWidgetFeed.content.get(0);
                } else {
                    gotData = false;
                }
                if (gotData) {
                    //only update if it's the same user
                    if (mdumData.dataUsageMSISDN.compareTo(dataShareResponse.msisdn) == 0) {
                        mdumData.usedPercent = dataShareResponse.dataUsageThreshold.percentage;
                        mdumData.daysleft = dataShareResponse.billingCycle.daysRemaining;
                        mdumData.lastBillDate = dataShareResponse.lastBillDate;
                        mdumData.legacyUser = new Boolean(dataShareResponse.legacyUser).toString();
                        mdumData.nextBillDate = dataShareResponse.nextBillDate;
                        // The quota string joins the double with its unit text, e.g. 2.0 and "GB"
                        // give "2.0GB".
                        mdumData.quota = dataShareResponse.quotaAmount + dataShareResponse.quotaUnits;
                        // The converted value is divided by 1000 and truncated to int; the used
                        // amount below goes through the same steps.
                        mdumData.quotaBytes = (int) (ContentManager.convertToBytes(dataShareResponse.quotaAmount,dataShareResponse.quotaUnits)/1000);
                        mdumData.usedBytes = (int) (ContentManager.convertToBytes(dataShareResponse.usedAmount,dataShareResponse.usedUnits)/1000);
                        //update all the local cache items
                        ObjectStore.put(contentFeed.contentType, contentFeed);
                        // need to trigger update to all views
                        NetworkStatusEventBase mdumStatusevent =
                                ContentManager.createStatusEvent(
                                        contentFeed.contentType,
                                        false);
                        // The mutated mdumData lives inside contentFeed, so storing that feed back
                        // in ObjectStore publishes the new values. The status events are built
                        // here but posted only after the validity rows are saved, so a listener
                        // reading validity on the event sees the new rows.
                        NetworkStatusEventBase myAccountStatusevent =
                                ContentManager.createStatusEvent(
                                        myAccountFeed.contentType,
                                        false);
                        NetworkStatusEventBase myAccountWidgetStatusevent =
                                ContentManager.createStatusEvent(
                                        myAccountWidgetFeed.contentType,
                                        false);

                        //process validity record
                        Validity mdumValidity = CupboardFactory.cupboard().withContext(contentManager.appContext.getApplicationContext())
                                .query(Validity.CONTENT_URI, Validity.class)
                                .withSelection("contentPath = ?", contentFeed.contentType)
                                .query()
                                .get(true);
                        // Each feed's Validity row is looked up by contentPath equal to the feed's
                        // contentType; get(true) yields the first match or null.
                        Validity myAccountValidity = CupboardFactory.cupboard().withContext(contentManager.appContext.getApplicationContext())
                                .query(Validity.CONTENT_URI, Validity.class)
                                .withSelection("contentPath = ?", myAccountFeed.contentType)
                                .query()
                                .get(true);

                        Validity myAccountWidgetValidity = CupboardFactory.cupboard().withContext(contentManager.appContext.getApplicationContext())
                                .query(Validity.CONTENT_URI, Validity.class)
                                .withSelection("contentPath = ?", myAccountWidgetFeed.contentType)
                                .query()
                                .get(true);


                        // Each flag stays true when a stored row was found and so must be updated
                        // by _id. A fresh Validity object is instead inserted as a new row.
                        boolean mdumUpdate = true;
                        boolean myAccountUpdate = true;
                        boolean myAccountWidgetUpdate = true;
                        if (mdumValidity == null) {
                            mdumValidity = new Validity();
                            mdumUpdate = false;
                        }

                        if (myAccountValidity == null) {
                            myAccountUpdate = false;
                            myAccountValidity = new Validity();
                        }

                        if (myAccountWidgetValidity == null) {
                            myAccountWidgetUpdate = false;
                            myAccountWidgetValidity = new Validity();
                        }


                        Uri validityUri = Validity.CONTENT_URI;
                        // One Date is shared by all three validity calculations and all three
                        // event storeDates, so the feeds report an identical refresh time.
                        Date eventDate = new Date();
                        mdumValidity.contentPath = contentFeed.contentType;
                        mdumValidity.calculate(eventDate);
                        myAccountValidity.contentPath = myAccountFeed.contentType;
                        myAccountValidity.calculate(eventDate);
                        myAccountWidgetValidity.contentPath = myAccountWidgetFeed.contentType;
                        myAccountWidgetValidity.calculate(eventDate);


                        // Cupboard turns the entity into ContentValues, which either replaces the
                        // existing row matched on its _id or is inserted as a new row.
                        ContentValues cv = CupboardFactory.cupboard().withEntity(Validity.class).toContentValues(mdumValidity);
                        if (mdumUpdate) {
                            contentManager.mContentResolver.update(validityUri, cv, "_id = " + mdumValidity._id, null);
                        } else {
                            contentManager.mContentResolver.insert(validityUri, cv);
                        }
                        cv = CupboardFactory.cupboard().withEntity(Validity.class).toContentValues(myAccountValidity);
                        if (myAccountUpdate) {
                            contentManager.mContentResolver.update(validityUri, cv, "_id = " + myAccountValidity._id, null);
                        } else {
                            contentManager.mContentResolver.insert(validityUri, cv);
                        }


                        cv = CupboardFactory.cupboard().withEntity(Validity.class).toContentValues(myAccountWidgetValidity);
                        if (myAccountWidgetUpdate) {
                            contentManager.mContentResolver.update(validityUri, cv, "_id = " + myAccountWidgetValidity._id, null);
                        } else {
                            contentManager.mContentResolver.insert(validityUri, cv);
                        }


                        // Events are posted only now, after all three validity writes, each marked
                        // as cached-and-fetched and stamped with the same eventDate milliseconds.
                        mdumStatusevent.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_AND_FETCHED));
                        mdumStatusevent.storeDate = eventDate.getTime();

                        ContentManager.eventBus.post(mdumStatusevent);
                        myAccountStatusevent.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_AND_FETCHED));
                        myAccountStatusevent.storeDate = eventDate.getTime();
                        ContentManager.eventBus.post(myAccountStatusevent);
                        myAccountWidgetStatusevent.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_AND_FETCHED));
                        myAccountWidgetStatusevent.storeDate = eventDate.getTime();
                        ContentManager.eventBus.post(myAccountWidgetStatusevent);
                    }
                }
            } catch (Exception ex) {
                // Any exception only produces a warning; the cached feeds may already be partly
                // updated by then.
                Log.w(ContentManager.TAG, "There was a problem processing the shared data received from external application, ignoring it");
            }
        }
        // The prepaid and shared-usage extras are only logged; nothing is parsed or stored for
        // them.
        if (intent.getStringExtra("EXTRA_PREPAID_ACCOUNT_DETAILS") != null) {
            Log.d(TAG, "DATASHARING: EXTRA_PREPAID_ACCOUNT_DETAILS: " + intent.getStringExtra("EXTRA_PREPAID_ACCOUNT_DETAILS"));
            // TODO process prepaid account details
        }
        if (intent.getStringExtra("EXTRA_PREPAID_BUNDLE_DETAILS") != null) {
            Log.d(TAG, "DATASHARING: EXTRA_PREPAID_BUNDLE_DETAILS: " + intent.getStringExtra("EXTRA_PREPAID_BUNDLE_DETAILS"));
            // TODO process prepaid bundle details
        }
        if (intent.getStringExtra("EXTRA_SHARED_POSTPAID_MOBILE_USAGE") != null) {
            Log.d(TAG, "DATASHARING: EXTRA_SHARED_POSTPAID_MOBILE_USAGE: " + intent.getStringExtra("EXTRA_SHARED_POSTPAID_MOBILE_USAGE"));
            // TODO process shared postpaid mobile usage
        }
    }
}
