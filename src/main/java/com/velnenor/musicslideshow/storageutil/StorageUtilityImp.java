/*
 * Answers SD card and USB questions by mount path and state, built on the StorageManagerIf
 * singleton. The constructor stores that singleton in a static field, so an instance must exist
 * before the static helpers run. Every query lists the volumes again and classifies each path. A
 * card or USB disk counts as available only when its state is mounted or mounted read-only.
 */
package com.velnenor.musicslideshow.storageutil;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageVolume;

import com.velnenor.musicslideshow.storageutil.StorageManagerIf.StorageType;

import java.io.FileNotFoundException;

public class StorageUtilityImp {

    private static String TAG = "[StorageUtilityImp]";

    /**
     * Static, so all instances share the one StorageManagerIf.
     */
    private static StorageManagerIf sStorageManager;

    public StorageUtilityImp(final Context context) {
        cacheStorageUtility(context);
    }

    private void cacheStorageUtility(final Context context) {
        sStorageManager = StorageManagerIf.getInstance(context);
    }

    public boolean isSdCardAvailable() {
        boolean result = false;
        final String path = getSdCardPath();
        String state = getVolumeState(path);
        // Any state other than the two mounted values, including null, gives false.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = true;
        }
        return result;
    }

    public boolean isSupportSdCard() {
        boolean result = true;
        final String path = getSdCardPath();
        // A null mount point means that no volume was classified as an SD card.
        if (path == null) {
            result = false;
        }
        return result;
    }

    public boolean isUsbDiskAvailable() {
        boolean res = false;
        final String path = getUsbDiskPath();
        final String state = getVolumeState(path);
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            res = true;
        }
        return res;
    }

    /**
     * Get the storage id of the volume of the designated type
     * @param type Storage type
     * @return Storage ID<br>
     * If there is no device in the designated type, 0 will be returned
     */
    public int getStorageId(StorageType type) {
        // 0 means that no volume of the requested type was found.
        int storageid = 0;

        StorageVolume[] list = sStorageManager.getVolumeList();

        for (StorageVolume v : list) {
            // Each volume is classified through its path, so getVolumeType fetches the volume list
            // again and searches it.
            StorageType tp = getVolumeType(v.getPath());
            if (tp == type) {
                // getStorageId is hidden and gone from newer platforms: reached by reflection.
                try {
                    storageid = (Integer) StorageVolume.class.getMethod("getStorageId").invoke(v);
                } catch (ReflectiveOperationException e) {
                    storageid = 0;
                }
                break;
            }
        }
        return storageid;
    }

    /**
     * Get mount point of SD card
     *
     * @return SD card mount point
     */
    public String getSdCardPath() {
        return getMountPoint(StorageType.EXTERNAL_CARD);
    }

    private String getUsbDiskPath() {
        return getMountPoint(StorageType.EXTERNAL_USB);
    }

    private static String[] getVolumePaths() {
        return sStorageManager.getVolumePaths();
    }

    private static StorageType getVolumeType(String path) {
        StorageType storageType = null;
        try {
            storageType = sStorageManager.getVolumeType(path);
        } catch (FileNotFoundException e) {
            // do nothing.
        }
        return storageType;
    }

    private static String getMountPoint(StorageType type) {
        String result = null;
        String[] paths = getVolumePaths();

        // Returns the first path whose type matches, or null. A path that cannot be classified
        // yields a null type.
        for (String str : paths) {
            if (getVolumeType(str) == type) {
                result = str;
                break;
            }
        }
        return result;
    }

    private static String getVolumeState(String path) {
        String result = null;
        try {
            // An IllegalArgumentException is swallowed and null is returned, which the
            // availability checks treat as not mounted.
            result = sStorageManager.getVolumeState(path);
        } catch (IllegalArgumentException e) {
            // do nothing
        }

        return result;
    }

}
