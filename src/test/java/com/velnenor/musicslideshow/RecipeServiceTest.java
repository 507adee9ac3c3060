/*
 * Tests for recipe creation: one drives the activity's play button end to end, and most others
 * call CreateRecipeService directly through run, which fills in the extras the activity would send
 * and returns the extras of the service's last broadcast. The detail code in
 * "recipe_created_detail_info" is 0 when a recipe was written, and a non-zero code names the
 * reason none was. Other tests check the written XML with XssRecipeParser and RecipeChecker, and
 * check the photo-list getters that decide the photo order. Each test builds its own Fixture, so
 * no state carries over from one test to the next.
 */
package com.velnenor.musicslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.xsp.XssRecipeParser;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetter;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetterInputIndex;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetterStartImage;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetterUsingInputPhotos;
import com.velnenor.musicslideshow.lib.PhotoInfo;
import com.velnenor.musicslideshow.recipe.CreateRecipeService;
import com.velnenor.musicslideshow.recipe.RecipeChecker;
import com.velnenor.musicslideshow.settings.SettingsUtil;
import com.velnenor.musicslideshow.utils.PaUtils;
import com.velnenor.musicslideshow.utils.SlideshowConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import stubs.Host;
import stubs.PhotoAnalyzerStub;

/** Recipe creation: CreateRecipeService, its detail codes and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RecipeServiceTest {
    /**
     * End to end: the click starts the service off the test thread, so the test polls for its
     * broadcast instead of reading it at once.
     */
    @Test
    public void playMakesARecipeOfThePhotosWithThePresetMusic() throws Exception {
        Fixture f = new Fixture(3).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        a.findViewById(R.id.play_pause_button).performClick();
        // waitUntil returns false if no broadcast arrives in time, which fails the test here
        // rather than at the get(0) below.
        assertTrue(f.waitUntil(() -> !shadowOf(f.app).getBroadcastIntents().isEmpty()));
        Bundle result = shadowOf(f.app).getBroadcastIntents().get(0).getExtras();
        assertEquals(0, result.getInt("recipe_created_detail_info"));

        // Re-parses the written file. Photos keep folder order and are spaced 3000 ms apart: the
        // first starts at 0, the second at 3000 and the third at 6000, and their URLs end in 1, 2
        // and 3.
        XssRecipeParser recipe = new XssRecipeParser();
        assertTrue(recipe.setRecipe(result.getString("recipe_path")));
        Vector<XssRecipeParser.Photo> photos = recipe.getPhotoList();
        assertEquals(3, photos.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR + (i + 1), photos.get(i).url);
            assertEquals(i * 3000, photos.get(i).time);
        }
        // No track was chosen in settings, so the music element must point at the preset music
        // file.
        assertTrue(read(result.getString("recipe_path")).contains(
                "<music url=\"" + SlideshowConstants.getPresetMusicFilePath(f.app) + "\""));
        // Tears the activity down so its player and threads do not outlive the test.
        f.controller.pause().stop().destroy();
    }

    /** Runs the service with the extras that the activity puts, for the camera folder. */
    private static Bundle run(Fixture f, int lastPhoto, int lastMusic) {
        // The trailing slash makes the folder URI name the directory itself, not a prefix that
        // other folders could share.
        ArrayList<Uri> folders = new ArrayList<>();
        folders.add(Uri.parse(f.camera.getPath() + "/"));
        Intent intent = new Intent(f.app, CreateRecipeService.class)
                .putExtra("image_folders", folders).putExtra("enable_sub_folder", true)
                .putExtra("image_order", 0).putExtra("theme_id", 8)
                .putExtra("last_photo_index", lastPhoto).putExtra("last_music_index", lastMusic)
                .putExtra("id", 42L);
        // handleIntent runs the service synchronously on the test thread, so its broadcast is
        // already recorded when this returns.
        Robolectric.buildIntentService(CreateRecipeService.class, intent).create().handleIntent();
        // A test may call run several times, and each call adds a broadcast, so only the last one
        // belongs to this call.
        List<Intent> sent = shadowOf(f.app).getBroadcastIntents();
        Bundle result = sent.get(sent.size() - 1).getExtras();
        // The service must echo the request id unchanged; the activity uses it to match an answer
        // to its request.
        assertEquals(42L, result.getLong("id"));
        return result;
    }

    /**
     * Decodes with the platform default charset, which is enough for the substring checks made on
     * recipes.
     */
    private static String read(String path) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * The fixture's photos are not analysed, so the first run reports 2. Each later step breaks
     * one more precondition and expects the code for it.
     */
    @Test
    public void detailCodesTellWhyNoRecipeWasMade() throws Exception {
        Fixture f = new Fixture(2);
        assertEquals(2, run(f, 0, 0).getInt("recipe_created_detail_info"));

        // A 5000 ms track is treated as unplayable, which yields code 5. setDefaultMusic then
        // clears that choice so later runs do not stop on the music.
        Uri shortTrack = Host.addTrack(f.app, new File(f.camera.getParentFile(), "short.3gp"), "Short", 5000);
        f.usePlaylist(shortTrack);
        assertEquals(5, run(f, 0, 0).getInt("recipe_created_detail_info"));
        SettingsUtil.setDefaultMusic(f.app);

        // Removing the analyzer service's intent filter leaves the package installed but
        // unresolvable, which reports 7. Uninstalling it entirely reports 8.
        shadowOf(f.app.getPackageManager()).clearIntentFilterForService(
                new ComponentName(PhotoAnalyzerStub.PACKAGE, PhotoAnalyzerStub.SERVICE));
        assertEquals(7, run(f, 0, 0).getInt("recipe_created_detail_info"));
        Host.uninstallPhotoAnalyzer(f.app);
        assertEquals(8, run(f, 0, 0).getInt("recipe_created_detail_info"));
    }

    @Test
    public void anEmptyFolderHasNoImages() throws Exception {
        // With no images in the camera folder, code 1 is reported before any music or analysis
        // check matters.
        Fixture f = new Fixture(0);
        assertEquals(1, run(f, 0, 0).getInt("recipe_created_detail_info"));
    }

    /**
     * The track's media-store id is the last path segment of its URI; the service reports that id
     * back as "music_id".
     */
    @Test
    public void theChosenTrackIsTheRecipesMusic() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        File file = new File(f.camera.getParentFile(), "song.3gp");
        Uri track = Host.addTrack(f.app, file, "Song", 0);
        SettingsUtil.putMusicUri(f.app, track.toString());
        SettingsUtil.commit();
        Bundle result = run(f, 0, 0);
        assertEquals(Long.parseLong(track.getLastPathSegment()), result.getLong("music_id"));
        assertTrue(read(result.getString("recipe_path")).contains("<music url=\"" + file.getPath() + "\""));
    }

    /**
     * Playlist [A, Short, B] starting at index 1: Short is unplayable, so B at index 2 plays.
     * Starting at index 3, past the end, falls back to the first playable track, A at index 0.
     */
    @Test
    public void playlistPlaysTheFirstPlayableTrackAtOrAfterTheIndexElseTheFirstPlayable() throws Exception {
        Fixture f = new Fixture(1).analyzed();
        File dir = f.camera.getParentFile();
        Uri shortTrack = Host.addTrack(f.app, new File(dir, "s.3gp"), "Short", 5000);
        Uri longA = Host.addTrack(f.app, new File(dir, "a.3gp"), "A", 0);
        Uri longB = Host.addTrack(f.app, new File(dir, "b.3gp"), "B", 0);
        f.usePlaylist(longA, shortTrack, longB);
        Bundle atIndex = run(f, 0, 1);
        assertEquals(2, atIndex.getInt("last_music_index"));
        assertEquals(Long.parseLong(longB.getLastPathSegment()), atIndex.getLong("music_id"));
        assertEquals(0, run(f, 0, 3).getInt("last_music_index"));
    }

    /**
     * Three cases: a recipe written by the service passes and its music file exists, a path with
     * no file fails, and the same recipe cut to half its length fails.
     */
    @Test
    public void recipeCheckerAcceptsAWrittenRecipeAndRefusesAMissingOrTruncatedOne() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        String written = run(f, 0, 0).getString("recipe_path");
        RecipeChecker good = new RecipeChecker(written);
        assertTrue(good.isReceipeCorrected());
        assertTrue(good.isMusicFileExists());
        File broken = new File(f.camera, "missing.xml");
        assertFalse(new RecipeChecker(broken.getPath()).isReceipeCorrected());
        String text = read(written);
        // Halving the text leaves the XML unclosed, so the check must catch malformed content as
        // well as a missing file.
        Files.write(broken.toPath(), text.substring(0, text.length() / 2).getBytes("UTF-8"));
        assertFalse(new RecipeChecker(broken.getPath()).isReceipeCorrected());
    }

    /**
     * Reuses one parser on two recipe files with the same path. After the second, only the second
     * file's single pattern remains, so patterns do not pile up across setRecipe calls.
     */
    @Test
    public void aParserGivenAnotherRecipeKeepsOnlyItsPatterns() throws Exception {
        File recipe = new File(RuntimeEnvironment.getApplication().getFilesDir(), "r.xml");
        XssRecipeParser parser = new XssRecipeParser();
        for (int id = 1; id <= 2; id++) {
            Files.write(recipe.toPath(), ("<recipe><photo id=\"" + id + "\" url_l=\"u" + id + "\"/><pattern>"
                    + "<timing show=\"0\"/><resource refId=\"" + id + "\"/></pattern></recipe>").getBytes("UTF-8"));
            assertTrue(parser.setRecipe(recipe.getPath()));
        }
        assertEquals(1, parser.getPatternList().size());
        assertEquals(2, parser.getPatternList().get(0).id);
    }

    /**
     * Strips the dynamic-thumbnails prefix from each large URL, leaving the photo's number, so
     * orders compare as short strings.
     */
    private static List<String> urls(PhotoListGetter getter) {
        List<String> ids = new ArrayList<>();
        for (PhotoInfo p : getter.getter()) {
            ids.add(p.getUrlLarge().substring(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR.length()));
        }
        return ids;
    }

    /**
     * With four photos, index 2 in order 0 gives 3,4,1,2, so it resumes and wraps. Order 1 from
     * index 0 runs in reverse. Index 4 equals the count and restarts at 1. A start image gives the
     * same rotation forward and walks backwards with order 1. A given id set also resumes at the
     * index, and its index 2 wraps back to the first id.
     */
    @Test
    public void photoListsResumeAndWrapStartAtAnImageAndReverse() throws Exception {
        Fixture f = new Fixture(4).analyzed();
        // SQL selection on the data column matching every file under the camera folder; the
        // getters take it as their filter.
        String folder = "(_data like '" + f.camera.getPath() + "/%')";
        assertEquals(List.of("3", "4", "1", "2"), urls(new PhotoListGetterInputIndex(f.app, folder, 2, 0)));
        assertEquals(List.of("4", "3", "2", "1"), urls(new PhotoListGetterInputIndex(f.app, folder, 0, 1)));
        assertEquals(List.of("1", "2", "3", "4"), urls(new PhotoListGetterInputIndex(f.app, folder, 4, 0)));
        String start = f.photos.get(2).toString();
        assertEquals(List.of("3", "4", "1", "2"), urls(new PhotoListGetterStartImage(f.app, folder, start, 0)));
        assertEquals(List.of("3", "2", "1", "4"), urls(new PhotoListGetterStartImage(f.app, folder, start, 1)));
        assertEquals(List.of("4", "2"), urls(new PhotoListGetterUsingInputPhotos(f.app, new long[] {2, 4}, 1, 0)));
        assertEquals(List.of("2", "4"), urls(new PhotoListGetterUsingInputPhotos(f.app, new long[] {2, 4}, 2, 0)));
        // A bare four-byte array is refused as image metadata.
        assertFalse(PaUtils.checkImageMeta(new byte[4]));
    }
}
