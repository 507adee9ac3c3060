/*
 * Reports the lifecycle of every activity that extends this class to TrackingUtil, so analytics
 * see each screen. Creation hands the tracker a context, start and stop are reported as activity
 * start and stop, and a configuration change reports the retained instance. The platform's
 * callback order means the context is always set in onCreate before any start is tracked.
 */
package com.velnenor.musicslideshow.tracker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base Activity for tracking
 */
public abstract class TrackedActivity extends Activity {

    /**
     * Calls setContext
     *
     * @param savedInstanceState if the activity is being re-initialized after previously being shut
     *            down then this Bundle contains the data it most recently supplied
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onStart, so the tracker already has its context when trackActivityStart is
        // called.
        TrackingUtil.setContext(this);
    }

    /**
     * Calls trackActivityStart
     */
    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackActivityStart(this);
    }

    /**
     * Calls trackRetainNonConfigurationInstance
     *
     * @return the retained instance
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        final Object retainObject = super.onRetainNonConfigurationInstance();
        // Reported with the application context rather than the activity, and super's retained
        // object is returned unchanged.
        TrackingUtil.trackRetainNonConfigurationInstance(getApplicationContext());
        return retainObject;
    }

    /**
     * Calls trackActivityStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        TrackingUtil.trackActivityStop(this);
    }
}
