/*
 * Sends start and stop requests for a separate photo analysis service through the given Context.
 * The constructor fixes the service's ComponentName once. startService addresses its request by an
 * action string and that stored component, and stopService targets the component.
 */
package com.velnenor.musicslideshow.service.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.musicslideshow.utils.SlideshowConstants;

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
        // Built once here so that every startService and stopService call reuses the same
        // explicit target.
        mPhotoAnalyzerServiceComponentName = getRemotePhotoAnalyzerServiceComponentName();
    }


    /**
     * This method is used to start the PhotoAnalyze Service. A photo analysis
     * request is sent to the PhotoAnalyze Service.
     *
     */
    public void startService() {
        Intent intent = new Intent();
        // The component makes the intent explicit, as Android requires of a started service.
        intent.setAction("com.velnenor.photoanalyzer.intent.action.REQUEST_PHOTO_ANALYSIS");
        intent.setComponent(mPhotoAnalyzerServiceComponentName);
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
                SlideshowConstants.PACKAGE_NAME_PHOTOANALYZER,
                "com.velnenor.photoanalyzer.service.PhotoAnalyzerService");
        return component;
    }


}
