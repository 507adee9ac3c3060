/*
 * Wraps the system StorageManager in a lazily created singleton. It lists storage volumes with
 * their mount paths and states, and classifies each volume as internal, SD card, USB or unknown.
 * The volume list and state calls, and StorageVolume.getDescription, are looked up and invoked by
 * reflection, and failures give null instead of exceptions. Classification depends on the device.
 * When a particular system shared library is present, removability decides. Otherwise the volume
 * description is matched against framework string resources found by reflection on the internal R
 * class.
 */
package com.velnenor.musicslideshow.storageutil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Manager Class for device storage information.
 *
 */
public class StorageManagerIf {

    private static final String TAG = "[StorageManagerIf]";
    /**
     * Created on the first getInstance call and kept afterwards. Later calls return it whatever
     * context they pass.
     */
    private static StorageManagerIf instance = null;

    private StorageManager storageManager = null;
    private Context mContext = null;


    /**
     * Storage Type definition.
     */
    public enum StorageType {
        /**
         * Internal Storage<br>
         *
         */
        INTERNAL,
        /**
         * External Storage<br>
         *
         */
        EXTERNAL_CARD,
        /**
         * External USB storage<br>
         *
         */
        EXTERNAL_USB,
        /**
         * Unknown storage<br>
         *
         */
        UNKNOWN;
    }

    /**
     * @param context application context
     * @return instance
     */
    public synchronized static StorageManagerIf getInstance(Context context) {
        // The method is static synchronized, so concurrent first calls cannot build two instances.
        if (instance == null) {
            instance = new StorageManagerIf(context);
        }

        return instance;
    }

    private StorageManagerIf(Context context) {
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // The first caller's context is held for the singleton's lifetime and is used for tablet
        // detection and volume descriptions.
        mContext = context;
    }

    /**
     * @return List of volume information
     */
    public StorageVolume[] getVolumeList() {
        StorageVolume[] volumes = null;
        Parcelable[] parcelableList = _getVolumeList();

        // A failed reflective call gives null, which becomes an empty array so that callers can
        // loop without checking for null.
        if (parcelableList == null) {
            volumes = new StorageVolume[0];
        } else {
            final int length = parcelableList.length;
            volumes = new StorageVolume[length];
            for (int i = 0; i < length; i++) {
                volumes[i] = (StorageVolume) parcelableList[i];
            }
        }

        return volumes;
    }

    /**
     * @return List of mount paths
     */
    public String[] getVolumePaths() {
        StorageVolume[] list = getVolumeList();

        String[] paths = null;
        if (list == null) {
            paths = null;
        } else {
            final int length = list.length;
            // Paths keep the same order as the volume list, one per volume.
            paths = new String[length];
            for (int i = 0; i < length; i++) {
                paths[i] = list[i].getPath();
            }
        }

        return paths;
    }

    /**
     * @param path Mount point
     * @return State of the volume
     */
    public String getVolumeState(String path) {
        // Returns null if the storage manager or the reflected method is missing, or if the call
        // fails.
        return _getVolumeState(path);
    }

    /**
     * @param path mount point
     * @return custom Storage type
     * @throws FileNotFoundException Designated path is not found
     */
    public StorageType getVolumeType(String path) throws FileNotFoundException {
        StorageVolume[] list = getVolumeList();

        // Matches by exact path string and classifies the first equal volume.
        for (StorageVolume v : list) {
            if (v.getPath().equals(path)) {
                return getVolumeTypeGen(v);
            }
        }

        // Reached when no volume has this path, which includes an empty volume list.
        throw new FileNotFoundException("No such storage volume");
    }

    /**
     * Get volume's mount point
     *
     * @param type Storage type
     * @return Mount point<br>
     *  If there is no device in the designated type, null will be returned
     */
    String getVolumePath(StorageType type) {
        String result = null;
        StorageVolume[] list = getVolumeList();
        for (StorageVolume v : list) {
            // Each volume is classified again on every call, with the tablet check and, on
            // non-tablets, the reflective resource lookups.
            if (getVolumeTypeGen(v) == type) {
                result = v.getPath();
                break;
            }
        }

        return result;
    }

    private StorageType getVolumeTypeGen(StorageVolume volume) {
        StorageType type = StorageType.UNKNOWN;

        // The tablet check queries the package manager's shared library list on every call.
        if (isTablet(mContext)) {
            type = getVolumeTypeTablet(volume);
        } else {
            type = getVolumeType(volume);
        }

        return type;
    }

    private StorageType getVolumeTypeTablet(StorageVolume volume) {
        StorageType type = StorageType.UNKNOWN;

        boolean removable = volume.isRemovable();
        // Tablets have only two outcomes here; USB and UNKNOWN are never returned.
        if (removable) {
            type = StorageType.EXTERNAL_CARD;
        } else {
            type = StorageType.INTERNAL;
        }

        return type;
    }

    private StorageType getVolumeType(StorageVolume volume) {
        StorageType type = StorageType.UNKNOWN;
        Resources res = Resources.getSystem();

        String name = getDescription(volume);

        // A null description matches none of the three strings, so the result stays UNKNOWN, and
        // so does a string whose id getResInt can't find.
        if (name != null && name.equals(getString(res, "storage_internal"))) {
            type = StorageType.INTERNAL;
        } else if (name != null && name.equals(getString(res, "storage_sd_card"))) {
            type = StorageType.EXTERNAL_CARD;
        }  else if (name != null && name.equals(getString(res, "storage_usb"))) {
            type = StorageType.EXTERNAL_USB;
        }

        return type;
    }

    private String getDescription(StorageVolume volume) {
        String value = null;
        // The Context-taking signature is tried first, and the no-argument one only when the first
        // is absent. If neither exists, the result is null.
        Method m = getStorageVolumeMethod("getDescription", new Class[]{Context.class});
        if (m != null) {
            value = (String) invoke(m, volume, mContext);
        } else {
            m = getStorageVolumeMethod("getDescription", new Class[]{});
            if (m != null) {
                value = (String) invoke(m, volume);
            }
        }

        return value;
    }

    private String getString(Resources res, String resourceName) {
        int id = getResInt(resourceName);
        return id != 0 ? res.getString(id) : null;
    }

    private int getResInt(String resourceName) {
        try {
            Class<?> cls = Class.forName("com.android.internal.R");

            if (cls == null) {
                return 0;
            }

            Class<?> internalClz = null;
            // Finds the nested string class among the public member classes, then reads the named
            // static int field from it.
            Class<?>[] clzzes = cls.getClasses();
            for (Class<?> clz : clzzes) {
                if (clz.getName().equals("com.android.internal.R$string")) {
                    internalClz = clz;
                    break;
                }
            }

            if (internalClz == null) {
                return 0;
            }

            Field field = internalClz.getField(resourceName);
            // getInt(null) works because the field is static. Any lookup failure falls through to
            // the final return 0.
            return field.getInt(null);

        } catch (ClassNotFoundException ignore) {
        } catch (NoSuchFieldException ignore) {
        } catch (IllegalArgumentException ignore) {
        } catch (IllegalAccessException ignore) {
        }

        return 0;
    }

    private String _getVolumeState(String path) {
        String result = null;
        if (storageManager != null) {
            Method m = getStorageManagerMethod("getVolumeState", new Class[]{String.class});
            // invoke returns null when m is null, so a missing method gives a null state instead
            // of an exception.
            result = (String) invoke(m, storageManager, path);
        }
        return result;
    }

    private Parcelable[] _getVolumeList() {
        Parcelable[] volumes = null;
        if (storageManager != null) {
            Method m = getStorageManagerMethod("getVolumeList", new Class[]{});
            // The cast assumes that the reflected method returns a Parcelable array.
            volumes = (Parcelable[]) invoke(m, storageManager);
        }

        return volumes;
    }

    /**
     * Catches invocation failures, including exceptions thrown inside the target method, and
     * returns null for them and for a null method.
     */
    private static Object invoke(Method method, Object receiver, Object ... args) {
        Object result = null;

        try {
            if (method != null) {
                result = method.invoke(receiver, args);
            }
        } catch (IllegalArgumentException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        } catch (InvocationTargetException e) {
            // do nothing
        }

        return result;
    }

    private static Method getStorageManagerMethod(String name, Class<?>[] params) {
        Method method = null;
        try {
            Class<?> cls = Class.forName("android.os.storage.StorageManager");
            // getMethod finds only public methods, including inherited ones.
            method = cls.getMethod(name, params);
        } catch (ClassNotFoundException e) {
            Log.w(TAG,
                    "Failed to find android.os.storage.StorageManager");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Failed to find android.os.storage.StorageManager."
                    + name);
        }

        return method;
    }

    private static Method getStorageVolumeMethod(String name, Class<?>[] params) {
        Method method = null;
        try {
            Class<?> cls = Class.forName("android.os.storage.StorageVolume");
            // A missing method comes back as null without logging, which lets getDescription fall
            // back to its other signature.
            method = cls.getMethod(name, params);
        } catch (ClassNotFoundException e) {
            Log.w(TAG,
                    "Failed to find android.os.storage.StorageVolume");
        } catch (NoSuchMethodException ignore) {
        }

        return method;
    }

    /**
     * Tablet judgment for Sony devices
     * Judged based on SharedLibrary name
     *
     * @param context Application context
     * @return true if tablet
     */
    public static boolean isTablet(Context context) {
        // A null context gives false. Otherwise the result is true only if a specific name appears
        // among the system shared library names.
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            final String[] libList = pm.getSystemSharedLibraryNames();
            for (String str : libList) {
                if (str.equals("com.draratro.tablet")) {
                    return true;
                }
            }
        }

        return false;
    }

}
