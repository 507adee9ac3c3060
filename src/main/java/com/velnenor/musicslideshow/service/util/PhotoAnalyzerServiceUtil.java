/*
 * Sends start and stop requests for a separate photo analysis service through the given Context.
 * The constructor fixes the service's ComponentName once. startService addresses its request only
 * by an action string, while stopService targets that stored component.
 */
package com.velnenor.musicslideshow.service.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PhotoAnalyzerServiceUtil {


    private Context mContext;
    private ComponentName mPhotoAnalyzerServiceComponentName;


    /**
     * The constructor whose argument is the context.
     *
     * @param context
     *            The context.
     */
    public PhotoAnalyzerServiceUtil(final Context context) {
        mContext = context;
        // Built once here so that every stopService call reuses the same explicit target.
        mPhotoAnalyzerServiceComponentName = getRemotePhotoAnalyzerServiceComponentName();
    }


    /**
     * This method is used to start the PhotoAnalyze Service. A photo analysis
     * request is sent to the PhotoAnalyze Service.
     *
     */
    public void startService() {
        Intent intent = new Intent();
        // Only the action is set, so the system decides which service receives the request.
        intent.setAction("com.velnenor.photoanalyzer.intent.action.REQUEST_PHOTO_ANALYSIS");
        mContext.startService(intent);
    }

    /**
     * This method is used to stop the PhotoAnalyze Service. A stop service request
     * is sent to the PhotoAnalyze Service.
     */
    public void stopService() {
        Intent intent = new Intent();
        intent.setComponent(mPhotoAnalyzerServiceComponentName);
        mContext.stopService(intent);
    }


    /**
     * This method is used to get the component name of the service.
     * @return component name of the service.
     */
    private ComponentName getRemotePhotoAnalyzerServiceComponentName() {
        ComponentName component = new ComponentName(
                "com.velnenor.photoanalyzer",
                "com.velnenor.photoanalyzer.service.PhotoAnalyzerService");
        return component;
    }


}
