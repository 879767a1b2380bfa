/*
 * Job service that refreshes the account home-screen widgets in the background. onStartJob asks
 * ContentManager for the account feed. When the first feed item is PREPAID, it fires usage and
 * plan requests, each tracked by a loading flag; otherwise it fills the widgets from the feed and
 * finishes. updateWidget is the join point: it ends the job once both requests are done, or as
 * soon as the one-minute timer or a request error sets finished.
 */
package com.symetia.products.telstraone.jobScheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.os.CountDownTimer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symetia.products.telstraone.MyAccount;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.PrePaidPlanInfo;
import com.symetia.products.telstraone.db.data.PrePaidUsage;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.NetworkStatusListener;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.ServiceUrls;

import java.util.concurrent.TimeUnit;

public class WidgetUpdateScheduler extends JobService {

    private static final String TAG = WidgetUpdateScheduler.class.getSimpleName();
    private static final Long timerMinutes = 1L;
    ContentFeed contentFeed;
    boolean usageLoading = false;
    boolean planLoading = false;
    /**
     * Set by the timer or by a request error, and also passed to jobFinished as the reschedule
     * flag.
     */
    boolean finished = false;
    private JobParameters jobParams;
    private CountDownTimer timer;
    private PrePaidPlanInfo planInfo;
    private PrePaidUsage usage;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending timer so its onFinish cannot run against a destroyed service.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        boolean processed = false;
        jobParams = params;
        // When FoundationService is already running, the job ends at once and onStartJob returns
        // false.
        if (WidgetJobHelper.isServiceRunning(this, FoundationService.class)) {
            finishJob();
        } else {
            // Counts 60,000 ms with empty one-second ticks; only expiry matters.
            timer = new CountDownTimer(TimeUnit.MINUTES.toMillis(timerMinutes), 1000) {
                @Override
                public void onTick(final long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    //job at-least should get completed
                    finished = true;
                    // finished was just set, so updateWidget ends the job even if requests are
                    // still loading.
                    updateWidget();
                }
            }.start();

            ContentManager manager = ContentManager.getInstance();
            String url = ServiceUrls.getMyAccountUrl();
            // Asks for a fresh fetch only when no feed is cached under this key yet.
            boolean expire = !ObjectStore.exist("myaccountwidget");
            // Work continues in callbacks after this method returns, so the job must report itself
            // as still running.
            processed = true;
            manager.notifyUpdate("myaccountwidget", url, expire, true, this, new NetworkStatusListener() {
                @Override
                public final void onNetworkStatus(final NetworkStatusEventBase event) {
                    if ((event == null) || (event.contentType == null)) {
                        return;
                    }
                    if (event.contentType.equalsIgnoreCase("myaccountwidget")) {
                        contentFeed = (ContentFeed) ObjectStore.get("myaccountwidget");
                        if (contentFeed == null || contentFeed.content == null) {
                            return;
                        }
                        BaseBrickViewData brickData = null;
                        // Only the first content item decides between the prepaid update and the
                        // plain widget update.
                        if (contentFeed.content.size() > 0) {
                            brickData = (BaseBrickViewData) (contentFeed.content.get(0));
                        }
                        if (brickData != null && (brickData.type != null) &&
                                (brickData.type.equalsIgnoreCase("PREPAID"))) {
                            //let's update now based on the view, if its prepaid then fire service
                            usageLoading = true;
                            // Both flags are raised before the fetch, so updateWidget waits for
                            // both responses rather than finishing on the first.
                            planLoading = true;
                            FoundationService.fetchPrepaidData(WidgetUpdateScheduler.this, new UsageListener(), new UsageErrorListener(), new PlanListener(), new PlanErrorListener());
                            // With both flags set, this call ends the job only if the timer has
                            // already set finished.
                            updateWidget();//call update always
                        } else {
                            // Non-prepaid accounts need no extra requests: the widgets are filled
                            // from the feed alone and the job ends.
                            MyAccount.updateWidgets(contentFeed, WidgetUpdateScheduler.this, AppWidgetManager.getInstance(WidgetUpdateScheduler.this), FoundationService.getMyAccountWidgetIds(WidgetUpdateScheduler.this));
                            finishJob();
                        }
                    }
                }
            });
        }


        return processed; // true while work continues after returning
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return true; // Answers the question: "Should this job be retried?"
    }

    /**
     * finished is true only after the timeout or a request error, and in that case the scheduler
     * is asked to reschedule.
     */
    public final void finishJob() {
        jobFinished(jobParams, finished);
    }

    final class UsageListener<T> implements Response.Listener<T> {
        @Override
        public final void onResponse(final T response) {
            usageLoading = false;
            Gson gson = new GsonBuilder().
                    excludeFieldsWithoutExposeAnnotation().
                    create();
            usage = gson.fromJson(response.toString(), PrePaidUsage.class);
            updateWidget();


        }
    }

    /**
     * Mirror of UsageListener for the plan request.
     */
    final class PlanListener<T> implements Response.Listener<T> {
        @Override
        public final void onResponse(final T response) {
            planLoading = false;
            Gson gson = new GsonBuilder().
                    excludeFieldsWithoutExposeAnnotation().
                    create();
            planInfo = gson.fromJson(response.toString(), PrePaidPlanInfo.class);
            updateWidget();
        }
    }

    /**
     * An error only marks the job finished. The job actually ends on the next updateWidget call,
     * from the other request's response or from the timer.
     */
    final class UsageErrorListener implements Response.ErrorListener {
        @Override
        public final void onErrorResponse(final VolleyError error) {
            usageLoading = false;
            finished = true;
        }
    }

    final class PlanErrorListener implements Response.ErrorListener {
        @Override
        public final void onErrorResponse(final VolleyError error) {
            planLoading = false;
            finished = true;
        }
    }

    /**
     * Ends the job when finished is set. Otherwise it refreshes the prepaid widgets and ends only
     * once neither request is loading and a feed was received; in between it does nothing.
     */
    public final void updateWidget() {
        if (finished) {
            finishJob();
        } else if (!planLoading && !usageLoading && contentFeed != null) {
            MyAccount.updatePrepaidWidgets(planInfo, usage, contentFeed, WidgetUpdateScheduler.this, AppWidgetManager.getInstance(WidgetUpdateScheduler.this), FoundationService.getMyAccountWidgetIds(WidgetUpdateScheduler.this));
            finishJob();
        }
    }
}
