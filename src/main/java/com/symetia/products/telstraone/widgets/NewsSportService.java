package com.symetia.products.telstraone.widgets;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViewsService;

/**
 * Collection widgets rely on RemoteViewsService, available from API 11. renderWidgets only binds
 * it on those versions.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NewsSportService extends RemoteViewsService {

    public static final String TAG = NewsSportService.class.getSimpleName();

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Return the {@link RemoteViewsFactory} that supplies the views of the widget's collection.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each factory is built from the intent set in renderWidgets. Because that intent's data
        // embeds its extras, every widget id gets its own factory.
        Log.v(TAG, "onGetViewFactory(). intent.extras() = " + intent.getExtras());
        return new NewsSportWidgetFactory(getApplicationContext(), intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
