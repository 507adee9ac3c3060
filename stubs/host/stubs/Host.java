/*
 * Host stand-in part: one call installs into the Robolectric host what belongs to other programs
 * (the Photo Analyzer app, MediaStore, the music app's pickers, audio output), and the helpers do
 * what Android and its media scanner would: add photos and tracks, run the services the app starts
 * and let the main thread go on until something has happened.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.velnenor.musicslideshow.recipe.CreateRecipeService;
import com.velnenor.photoanalyzer.content.SettingIntent;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public final class Host {
    public static final String MUSIC_PACKAGE = "com.sonyericsson.music";

    private Host() {
    }

    /** The device's external storage: one folder for the whole run, emptied at each install. */
    public static final File STORAGE = new File(System.getProperty("java.io.tmpdir"),
            "host-storage-" + ProcessHandle.current().pid());

    /** Installs the other programs' parts into the host, on an empty external storage. */
    public static void install(Application app) {
        delete(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        // free space as the machine's disk has it (Robolectric's StatFs reports none by default)
        File root = new File("/");
        ShadowStatFs.registerStats("/", (int) (root.getTotalSpace() / 4096),
                (int) (root.getFreeSpace() / 4096), (int) (root.getUsableSpace() / 4096));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        installPackage(pm, PhotoAnalyzerStub.PACKAGE);
        activity(pm, PhotoAnalyzerStub.PACKAGE, "FirstTimeActivity", SettingIntent.ACTION_SHOW_FIRST_TIME, null);
        activity(pm, PhotoAnalyzerStub.PACKAGE, "SettingActivity",
                SettingIntent.ACTION_SHOW_CONFIGURATION_SETTING, null);
        ComponentName service = new ComponentName(PhotoAnalyzerStub.PACKAGE, PhotoAnalyzerStub.SERVICE);
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(PhotoAnalyzerStub.ACTION_ANALYSIS));
        Robolectric.setupContentProvider(PhotoAnalyzerStub.ImageExtraProvider.class, ImageExtraStore.AUTHORITY);
        Robolectric.setupContentProvider(PhotoAnalyzerStub.SettingProvider.class, SettingStore.AUTHORITY);
        installPackage(pm, MUSIC_PACKAGE);
        activity(pm, MUSIC_PACKAGE, "TrackPicker", Intent.ACTION_PICK, "vnd.android.cursor.dir/track");
        activity(pm, MUSIC_PACKAGE, "PlaylistPicker", Intent.ACTION_PICK, "vnd.android.cursor.dir/playlist");
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(app, source));
    }

    /** Uninstalls the Photo Analyzer app: its screens, its service and its package. */
    public static void uninstallPhotoAnalyzer(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.clearIntentFilterForActivity(new ComponentName(PhotoAnalyzerStub.PACKAGE, PhotoAnalyzerStub.PACKAGE + ".FirstTimeActivity"));
        pm.clearIntentFilterForActivity(new ComponentName(PhotoAnalyzerStub.PACKAGE, PhotoAnalyzerStub.PACKAGE + ".SettingActivity"));
        pm.clearIntentFilterForService(new ComponentName(PhotoAnalyzerStub.PACKAGE, PhotoAnalyzerStub.SERVICE));
        pm.removePackage(PhotoAnalyzerStub.PACKAGE);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void installPackage(ShadowPackageManager pm, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        pm.installPackage(info);
    }

    private static void activity(ShadowPackageManager pm, String pkg, String name, String action, String type) {
        ComponentName component = new ComponentName(pkg, pkg + "." + name);
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** The audio output: a music file plays for its own length; a missing one fails to open. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(Context context, DataSource source) {
        String path;
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            path = (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        long duration = mp4Duration(file);
        if (duration <= 0) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"duration"}, "_data = ?", new String[] {path}, null);
            if (c != null && c.moveToFirst()) {
                duration = c.getLong(0);
            }
            if (c != null) {
                c.close();
            }
        }
        return duration > 0 ? new ShadowMediaPlayer.MediaInfo((int) duration, 0) : null;
    }

    /** The length in ms of an MP4/3GP file, from its movie header box; 0 when it has none. */
    static long mp4Duration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            long pos = 0;
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
                if (type.equals("moov")) {
                    end = pos + size;
                    pos += 8;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long scale = in.readInt() & 0xffffffffL;
                    long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return scale > 0 ? length * 1000 / scale : 0;
                }
                if (size < 8) {
                    return 0;
                }
                pos += size;
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    /** Writes a real JPEG photo of one colour and adds it to MediaStore, as the scanner would. */
    public static Uri addPhoto(Context context, File dir, String name, long dateTaken, int rgb,
            int width, int height, int orientation) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "jpg", file);
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("title", name);
        v.put("datetaken", dateTaken);
        v.put("date_modified", dateTaken / 1000);
        v.put("orientation", orientation);
        v.put("latitude", 0.0);
        v.put("longitude", 0.0);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Copies the app's preset music (a real audio file) to a track file and adds it to MediaStore.
     * A duration of 0 takes the file's own.
     */
    public static Uri addTrack(Context context, File file, String title, long duration) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("preset_music.3gp")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("title", title);
        v.put("artist", "Host artist");
        v.put("album", "Host album");
        v.put("duration", duration > 0 ? duration : mp4Duration(file));
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Adds a playlist of the given tracks, in order. */
    public static Uri addPlaylist(Context context, String name, Uri... tracks) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        Uri playlist = context.getContentResolver().insert(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        long id = Long.parseLong(playlist.getLastPathSegment());
        for (int i = 0; i < tracks.length; i++) {
            ContentValues m = new ContentValues();
            m.put("playlist_id", id);
            m.put("audio_id", Long.parseLong(tracks[i].getLastPathSegment()));
            m.put("play_order", i);
            context.getContentResolver().insert(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", id), m);
        }
        return playlist;
    }

    /** Runs the services that the app has started, as Android would. */
    public static int runStartedServices(Application app) {
        int ran = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran++;
            ComponentName c = intent.getComponent();
            if (c != null && c.getClassName().equals(CreateRecipeService.class.getName())) {
                Robolectric.buildIntentService(CreateRecipeService.class, intent).create().handleIntent().destroy();
            } else if (PhotoAnalyzerStub.ACTION_ANALYSIS.equals(intent.getAction())) {
                PhotoAnalyzerStub.analyze(app);
            }
        }
        return ran;
    }

    /**
     * Lets the main thread, the started services and the app's own threads go on until the
     * condition holds (or ten seconds have passed).
     * @return whether the condition holds
     */
    public static boolean waitUntil(Application app, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices(app);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
