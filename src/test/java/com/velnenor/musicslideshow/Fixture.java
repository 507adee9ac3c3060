/*
 * Builds a per-test setup: it installs the host, clears static caches by reflection and puts
 * photos in the DCIM Camera folder. It then offers helpers to launch MusicSlideShowActivity, press
 * play and wait, set a playlist, and read the activity's private fields. launch stores the
 * ActivityController that tests later drive through pause, resume and destroy, so a second launch
 * replaces it. The main looper is idled after each launch so that work posted during start-up has
 * run.
 */
package com.velnenor.musicslideshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.musicslideshow.settings.SettingsUtil;
import com.velnenor.musicslideshow.storageutil.StorageManagerIf;
import com.velnenor.musicslideshow.utils.SlideshowConstants;
import com.velnenor.musicslideshow.utils.SlideshowUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;

/** A fresh app process on the host stand-ins, with photos in the camera folder. */
final class Fixture {
    static final String ACTION = "com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW";

    /**
     * Prefix for the request extras, joined with names such as IMAGE_FOLDER, AUTO_PLAY and
     * SILENT_PLAY.
     */
    static final String EXTRA = "com.velnenor.musicslideshow.intent.extra.";

    final Application app = RuntimeEnvironment.getApplication();

    final File camera;

    final ArrayList<Uri> photos = new ArrayList<>();

    /**
     * Controller of the most recent launch; each call to launch overwrites it.
     */
    ActivityController<MusicSlideShowActivity> controller;

    /** A new process: the caches that a process keeps in statics start empty. */
    Fixture(int photoCount) throws Exception {
        Host.install(app);
        // Each static is set to null so that nothing cached by an earlier test in this JVM reaches
        // the next one.
        reset(SlideshowConstants.class, "INTERNAL_DIR");
        reset(SettingsUtil.class, "mEditor");
        reset(SlideshowUtil.class, "sToast");
        reset(StorageManagerIf.class, "instance");
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Photos get timestamps one minute (60,000 ms) apart and fill colours stepped by 0x300000,
        // all 640 by 480.
        for (int i = 0; i < photoCount; i++) {
            photos.add(Host.addPhoto(app, camera, "photo" + i + ".jpg", 1_600_000_000_000L + i * 60_000L,
                    0x204080 + i * 0x300000, 640, 480, 0));
        }
    }

    /**
     * Nulls a static field, private or not; a renamed field makes getDeclaredField throw, so the
     * fixture fails at once.
     */
    private static void reset(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the analyzer's service make its rows and ends its first time, as a set-up analyzer. */
    Fixture analyzed() {
        stubs.PhotoAnalyzerStub.analyze(app);
        stubs.PhotoAnalyzerStub.answerFirstTime(app, true);
        // Returns the same fixture so construction and analysis chain in one expression.
        return this;
    }

    /** The request another app sends: the camera folder, no autoplay. */
    Intent folderRequest() {
        ArrayList<Uri> folders = new ArrayList<>();
        // The path is parsed with no scheme and no trailing slash; LaunchTest checks the form with
        // a slash separately.
        folders.add(Uri.parse(camera.getPath()));
        return new Intent(ACTION).putParcelableArrayListExtra(EXTRA + "IMAGE_FOLDER", folders)
                .putExtra(EXTRA + "AUTO_PLAY", false);
    }

    MusicSlideShowActivity launch(Intent intent) {
        // setup runs create, start and resume and makes the window visible; idling then runs what
        // those steps posted.
        controller = Robolectric.buildActivity(MusicSlideShowActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Presses play and waits until the show plays. */
    void play(MusicSlideShowActivity a) {
        a.findViewById(R.id.play_pause_button).performClick();
        // Throws rather than returning false, so a test fails at the play step and reports the
        // renderer state it got stuck in.
        if (!waitUntil(() -> state(a) == 5)) {
            throw new AssertionError("not playing: renderer state " + state(a));
        }
    }

    /** Makes the playlist of the given tracks the chosen music. */
    void usePlaylist(Uri... tracks) {
        // isFromLibrary false together with the playlist URI string marks playlist mode; commit
        // stores both before a later launch reads them.
        SettingsUtil.putIsFromLibrary(app, false);
        SettingsUtil.putPlaylists(app, Host.addPlaylist(app, "Playlist", tracks).toString());
        SettingsUtil.commit();
    }

    /** The first photo that the screen shows, or null. */
    static Bitmap firstPhoto(MusicSlideShowActivity a) {
        ImageView view = field(a, "mImageView");
        // Null unless the image view exists, is visible and holds a BitmapDrawable, so polling
        // until non-null waits for the photo to be drawn.
        return view != null && view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static int state(MusicSlideShowActivity a) {
        return ((RendererState) field(a, "mRendererState")).getRendererState();
    }

    /** The app's music player (null once closed). */
    static MediaPlayer player(MusicSlideShowActivity a) {
        Object view = field(a, "mRendererView");
        // Follows mRendererView to its mMusic and then to mMediaPlayer; null once mRendererView is
        // cleared.
        return view == null ? null : (MediaPlayer) field(field(view, "mMusic"), "mMediaPlayer");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // getDeclaredField looks only in the object's own runtime class, so a field inherited
            // from a superclass is not found and ends in IllegalStateException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What has reached the analytics stand-in in this test. */
    static List<String> tracked() {
        List<String> items = new ArrayList<>();
        // Messages logged under the analytics tag, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            items.add(item.msg);
        }
        return items;
    }

    boolean waitUntil(BooleanSupplier condition) {
        return Host.waitUntil(app, condition);
    }

    static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock; delayed tasks wait
        // until a test advances time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
