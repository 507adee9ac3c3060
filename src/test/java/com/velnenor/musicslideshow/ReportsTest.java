/*
 * Tests for the activity's reports and lifecycle rules: the toast or dialog shown for each recipe
 * detail code, the analyzer's first-time screen and analysis requests, recipe reset when a new
 * request arrives, one-time cleanup after an upgrade, and what is tracked. Most tests press play,
 * capture the started recipe request without running it, and answer with a hand-built "completion"
 * broadcast that carries the request's id and a chosen code. Private activity fields are read by
 * reflection through Fixture.field to see the pause state, the recipe kept and the index reached.
 */
package com.velnenor.musicslideshow;

import static com.velnenor.musicslideshow.Fixture.field;
import static com.velnenor.musicslideshow.Fixture.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.velnenor.musicslideshow.pkg.LegacyThumbnailCleanupTask;
import com.velnenor.musicslideshow.recipe.CreateRecipeService;
import com.velnenor.musicslideshow.settings.SettingsUtil;
import com.velnenor.musicslideshow.utils.SlideshowConstants;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.Host;
import stubs.PhotoAnalyzerStub;

/** Jobs 13 to 17: recipe failures, the analyzer's first use, new requests, cleanup, tracking. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * A failed request must leave the show paused and the progress bar hidden, not stuck loading.
     */
    private static boolean pausedWithoutProgress(MusicSlideShowActivity a) {
        return (Boolean) field(a, "mPausing")
                && ((View) field(a, "mProgressBar")).getVisibility() == View.INVISIBLE;
    }

    /**
     * Here the real service runs and finds an empty folder, so this checks the whole path from
     * click to toast.
     */
    @Test
    public void noPhotosIsReportedAndTheShowStaysPaused() throws Exception {
        Fixture f = new Fixture(0);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        a.findViewById(R.id.play_pause_button).performClick();
        assertTrue(f.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("No photos found.", ShadowToast.getTextOfLatestToast());
        assertTrue(pausedWithoutProgress(a));
    }

    /** Answers a recipe request with the given detail code, as the service would. */
    private static void answer(Fixture f, long id, int detail) {
        // The first idle lets the play request settle; the second delivers the broadcast to the
        // activity's receiver before the caller checks the screen.
        Fixture.idle();
        f.app.sendBroadcast(new Intent("completion").putExtra("id", id)
                .putExtra("recipe_created_detail_info", detail));
        Fixture.idle();
    }

    /** Presses play and returns the recipe request, which no one runs yet. */
    private static Intent play(Fixture f, MusicSlideShowActivity a) {
        // Clearing first makes getNextStartedService return this press's request and not an
        // earlier service start.
        shadowOf(f.app).clearStartedServices();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        return shadowOf(f.app).getNextStartedService();
    }

    private static long id(Intent request) {
        return request.getLongExtra("id", 0);
    }

    /**
     * Codes 4 and 6 share a generic text. Code 3 alone shows a dialog titled "Phone memory full"
     * and no toast. Each round starts a fresh request so its id matches.
     */
    @Test
    public void eachFailureCodeShowsWhatItSays() throws Exception {
        Fixture f = new Fixture(1);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        int[] codes = {1, 2, 5, 7, 8, 4, 6};
        String[] texts = {"No photos found.", "Your photos are still being analysed. Try again later.",
            "The selected music is not available. The default music is used.",
            "Photo Analyzer is disabled.", "Photo Analyzer is not installed.",
            "The slideshow could not be started.",
            "The slideshow could not be started."};
        for (int i = 0; i < codes.length; i++) {
            ShadowToast.reset();
            answer(f, id(play(f, a)), codes[i]);
            assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(pausedWithoutProgress(a));
        }
        ShadowToast.reset();
        answer(f, id(play(f, a)), 3);
        assertEquals("Phone memory full", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts the rows in the analyzer's per-image table, one per analysed photo. The cursor closes
     * with the try block.
     */
    private static int analysedPhotos(Fixture f) {
        try (Cursor rows = f.app.getContentResolver().query(
                ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /**
     * With analysis switched off, the launch itself shows the toast and no photo is analysed. Once
     * it is on and the activity restarts, play analyses all five photos.
     */
    @Test
    public void analysisTurnedOffIsReportedFromTheLaunchAndTheShowPlaysOnceItIsOn() throws Exception {
        Fixture f = new Fixture(5);
        PhotoAnalyzerStub.answerFirstTime(f.app, true);
        PhotoAnalyzerStub.setSetting(f.app, SettingStore.SettingColumns.PHOTO_ANALYSIS_ENABLE, false);
        MusicSlideShowActivity a = f.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(f.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Turn on photo analysis to play the slideshow.", ShadowToast.getTextOfLatestToast());
        assertTrue(pausedWithoutProgress(a));
        assertEquals(0, analysedPhotos(f));

        // Stopping and restarting makes the activity check the analyzer setting again on its way
        // back.
        f.controller.pause().stop();
        PhotoAnalyzerStub.setSetting(f.app, SettingStore.SettingColumns.PHOTO_ANALYSIS_ENABLE, true);
        f.controller.restart().resume();
        f.play(a);
        assertEquals(5, analysedPhotos(f));
    }

    /**
     * With a folder id saved and a launcher start, code 1 shows the "Folder empty" dialog instead
     * of the toast shown for requests from other apps.
     */
    @Test
    public void anEmptyOwnFolderShowsItsDialogInFolderMode() throws Exception {
        Fixture f = new Fixture(0);
        SettingsUtil.putFolderId(f.app, 1);
        SettingsUtil.commit();
        MusicSlideShowActivity a = f.launch(new Intent(Intent.ACTION_MAIN));
        answer(f, id(play(f, a)), 1);
        assertEquals("Folder empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Counts only "completion" broadcasts, so the hand-sent stale answer counts along with the
     * service's real one.
     */
    private static long completions(Fixture f) {
        return shadowOf(f.app).getBroadcastIntents().stream().filter(i -> "completion".equals(i.getAction())).count();
    }

    /**
     * An answer whose id is one less than the request is ignored, with no toast. The test then
     * pauses and runs the real service: its recipe is parked in mPendingRecipePath and plays on
     * the next press.
     */
    @Test
    public void aStaleAnswerIsIgnoredAndARecipeMadeWhilePausedPlaysNext() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        Intent request = play(f, a);
        answer(f, id(request) - 1, 7);
        assertNull(ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.play_pause_button).performClick();
        Fixture.idle();
        // The request captured at play is still valid after the pause; running it now delivers its
        // recipe while the show is paused.
        Robolectric.buildIntentService(CreateRecipeService.class, request).create().handleIntent();
        Fixture.idle();
        assertNotNull(field(a, "mPendingRecipePath"));
        a.findViewById(R.id.play_pause_button).performClick();
        // The test waits until renderer state 5, which the resumed show reaches from the parked
        // recipe.
        assertTrue(f.waitUntil(() -> state(a) == 5));
        assertEquals(2, completions(f));
    }

    /**
     * The first launch opens the analyzer's first-time screen with request code 3. Its OK result
     * starts the analysis service, and resuming then plays the show without a press.
     */
    @Test
    public void firstUseOpensTheAnalyzersScreenAndOkStartsAnalysisAndAutoplay() throws Exception {
        Fixture f = new Fixture(2);
        MusicSlideShowActivity a = f.launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, screen.requestCode);
        assertEquals("com.velnenor.photoanalyzer.intent.action.SHOW_FIRST_TIME", screen.intent.getAction());
        // The activity is stopped while the other screen is up, as on a device, so the result
        // arrives before restart and resume.
        f.controller.pause().stop();
        shadowOf(f.app).clearStartedServices();
        shadowOf(a).receiveResult(screen.intent, PhotoAnalyzerStub.answerFirstTime(f.app, true), null);
        assertEquals(PhotoAnalyzerStub.ACTION_ANALYSIS, shadowOf(f.app).peekNextStartedService().getAction());
        f.controller.restart().resume();
        assertTrue(f.waitUntil(() -> state(a) == 5));
    }

    /**
     * A cancel result finishes the activity and is tracked as a faceDetectFirstDialog event.
     */
    @Test
    public void cancellingTheFirstTimeScreenIsTrackedAndClosesTheApp() throws Exception {
        Fixture f = new Fixture(1);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        Intent screen = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(screen, PhotoAnalyzerStub.answerFirstTime(f.app, false), null);
        assertTrue(a.isFinishing());
        assertTrue(Fixture.tracked().contains("event faceDetectFirstDialog/cancelled/null/0"));
    }

    /**
     * Once analysed, a launch opens no first-time screen but still starts an analysis request.
     * With the analyzer uninstalled, the app opens with the mini player shown and no screen.
     */
    @Test
    public void laterStartsRequestAnalysisAndWithoutTheAnalyzerTheAppStillOpens() throws Exception {
        Fixture f = new Fixture(1).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(PhotoAnalyzerStub.ACTION_ANALYSIS, shadowOf(f.app).getNextStartedService().getAction());
        f.controller.pause().stop().destroy();

        Host.uninstallPhotoAnalyzer(f.app);
        MusicSlideShowActivity b = f.launch(f.folderRequest());
        assertNull(shadowOf(b).getNextStartedActivityForResult());
        assertTrue(b.findViewById(R.id.mini_player).isShown());
    }

    /** Plays, pauses, and returns the recipe kept for the next play. */
    private static String playAndPause(Fixture f, MusicSlideShowActivity a) {
        // mRecipePath survives the pause, so the return value is the recipe the next play would
        // reuse.
        f.play(a);
        a.findViewById(R.id.play_pause_button).performClick();
        Fixture.idle();
        return field(a, "mRecipePath");
    }

    /**
     * Repeating the same request keeps the recipe and loads no first photo. A new image order
     * clears the recipe, deletes its file, resets the image index to 0 and reloads the first photo
     * in the background.
     */
    @Test
    public void aChangedRequestResetsTheRecipeAndReloadsTheFirstPhoto() throws Exception {
        Fixture f = new Fixture(3).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        String recipe = playAndPause(f, a);
        f.controller.newIntent(f.folderRequest());
        assertEquals(recipe, field(a, "mRecipePath"));
        assertNull(Fixture.firstPhoto(a));

        f.controller.newIntent(f.folderRequest().putExtra(Fixture.EXTRA + "IMAGE_ORDER", 1));
        assertNull(field(a, "mRecipePath"));
        assertEquals(0, (int) (Integer) field(a, "mLastImageIndex"));
        assertFalse(new File(recipe).exists());
        assertTrue(f.waitUntil(() -> Fixture.firstPhoto(a) != null));
    }

    /**
     * A changed start position, a changed folder, or a folder together with an explicit image list
     * each count as new and clear the recipe. The loop plays and pauses before each, so there is
     * always a recipe to clear.
     */
    @Test
    public void aChangedFolderStartImageOrImageSetIsANewRequest() throws Exception {
        Fixture f = new Fixture(3).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        ArrayList<Uri> dcim = new ArrayList<>();
        dcim.add(Uri.parse(f.camera.getParent()));
        Intent[] changes = {
            f.folderRequest().putExtra(Fixture.EXTRA + "SLIDESHOW_START_POSITION", f.photos.get(1)),
            f.folderRequest().putParcelableArrayListExtra(Fixture.EXTRA + "IMAGE_FOLDER", dcim),
            f.folderRequest().putParcelableArrayListExtra(Fixture.EXTRA + "IMAGE_FOLDER", dcim)
                    .putParcelableArrayListExtra(Fixture.EXTRA + "IMAGES", f.photos),
        };
        for (Intent change : changes) {
            playAndPause(f, a);
            f.controller.newIntent(change);
            assertNull(field(a, "mRecipePath"));
        }
    }

    /** The thumbnails folder of the old version, with one thumbnail in it. */
    private static File oldThumbnails() throws Exception {
        // mkdirs and createNewFile leave existing entries as they are, so later tests can call
        // this again.
        File cache = new File(SlideshowConstants.THUMBNAILS_DIR);
        cache.mkdirs();
        new File(cache, "old.jpg").createNewFile();
        return cache;
    }

    /**
     * The first launch deletes WORK_DIR and the external.db database, then stores version "1.0".
     * The waitUntil is needed because the cleanup runs off the main thread.
     */
    @Test
    public void firstRunAfterAnUpgradeRemovesTheOldFilesOnceAndStoresTheVersion() throws Exception {
        Fixture f = new Fixture(0);
        File cache = oldThumbnails();
        File db = f.app.getDatabasePath("external.db");
        db.getParentFile().mkdirs();
        db.createNewFile();
        f.launch(f.folderRequest());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(f.app);
        assertTrue(f.waitUntil(() -> prefs.getString("version_name", null) != null));
        assertEquals("1.0", prefs.getString("version_name", null));
        assertFalse(new File(SlideshowConstants.WORK_DIR).exists());
        assertFalse(db.exists());
        f.controller.pause().stop().destroy();

        // A later launch with the version stored starts no cleanup task, so the recreated folder
        // survives.
        cache.mkdirs();
        MusicSlideShowActivity again = f.launch(f.folderRequest());
        assertNull(field(again, "mLegacyThumbnailCleanupTask"));
        assertTrue(cache.exists());
    }

    /**
     * Cancelled before run, the task neither calls its completion callback, which would store the
     * version, nor deletes the old thumbnail.
     */
    @Test
    public void aCancelledCleanupStopsWithoutStoringTheVersion() throws Exception {
        Fixture f = new Fixture(0);
        File cache = oldThumbnails();
        AtomicBoolean done = new AtomicBoolean();
        LegacyThumbnailCleanupTask task = new LegacyThumbnailCleanupTask(f.app, () -> done.set(true));
        task.cancel();
        task.run();
        assertFalse(done.get());
        assertTrue(new File(cache, "old.jpg").exists());
    }

    /**
     * Play records the launch parameters as custom variable 3 and the page view. The volume menu
     * item records the current music-stream volume in its event label.
     */
    @Test
    public void launchParametersPageAndVolumeIconAreTracked() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        f.play(a);
        shadowOf(a).clickMenuItem(R.id.action_button_volume);
        List<String> tracked = Fixture.tracked();
        assertTrue(tracked.contains("var 3 LaunchParam=On/On/Off/Off/Off/Date/Off scope 2"));
        assertTrue(tracked.contains("page 3D frames - preset - other"));
        AudioManager audio = (AudioManager) f.app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(tracked.contains("event volumeIcon/tapped/volume changed to : "
                + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/0"));
    }
}
