/*
 * A runnable walkthrough that prints, instead of asserting, what the screen shows during two
 * sessions. In the first, a launcher start accepts the first-time screen, plays a recipe, lets its
 * music run out and plays the next recipe. In the second, a request from another app picks a track
 * through the picker and plays it. Each phase advances time or waits for renderer state 5 before
 * print, which reads the action bar, mini player, first photo, renderer state, flags, dialog and
 * toast. Finally it lists the tracked items.
 */
package com.velnenor.musicslideshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import stubs.Host;
import stubs.PhotoAnalyzerStub;

/**
 * The start example (not a test): opens the app as the launcher does and as another app does,
 * on the host stand-ins, and prints what the screen shows as the slideshow goes on.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Four photos in the camera folder; unlike the tests, analysis is started by hand below
        // instead of through analyzed().
        Fixture f = new Fixture(4);
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Evening.3gp");
        Uri track = Host.addTrack(f.app, music, "Evening", 0);
        System.out.println("== Music track made and registered: " + track + " " + music);
        System.out.println("== The analyzer's service, run on the photos made in " + f.camera);
        PhotoAnalyzerStub.analyze(f.app);
        // length(meta_data) is evaluated in SQL, so each row reports the stored metadata's size in
        // bytes without loading the blob.
        Cursor rows = f.app.getContentResolver().query(ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI,
                new String[] {"image_id", "_data", "datetaken", "length(meta_data)"}, null, null, null);
        while (rows.moveToNext()) {
            System.out.println("  imagesinfo row: image " + rows.getLong(0) + " " + rows.getString(1)
                    + " taken " + rows.getLong(2) + ", meta_data " + rows.getInt(3) + " bytes");
        }
        rows.close();

        System.out.println("\n== Launch from the launcher (MAIN)");
        MusicSlideShowActivity a = f.launch(new Intent(Intent.ACTION_MAIN));
        print(a, "opened");
        Intent screen = shadowOf(a).getNextStartedActivityForResult().intent;
        System.out.println("  the analyzer's first-time screen opened: " + screen.getAction() + "; the user accepts");
        // The activity is paused and stopped around the result, as when the first-time screen
        // covers it, and resumes into autoplay.
        f.controller.pause().stop();
        shadowOf(a).receiveResult(screen, PhotoAnalyzerStub.answerFirstTime(f.app, true), null);
        f.controller.restart().resume();
        print(a, "preparing");
        f.waitUntil(() -> Fixture.state(a) == 5);
        for (Intent b : shadowOf(f.app).getBroadcastIntents()) {
            System.out.println("  recipe service broadcast: " + b.getAction() + " " + b.getExtras());
        }
        String recipe = (String) Fixture.field(a, "mRecipePath");
        System.out.println("  recipe " + recipe + ":\n" + new String(Files.readAllBytes(new File(recipe).toPath())));
        print(a, "playing");
        // Advancing the main looper's clock drives the slideshow timeline; 5 s in, later photos
        // are on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        print(a, "5 s later");
        // Another 16 s lets the music end, which makes the activity request the next recipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        print(a, "music ended, next recipe requested");
        // Two broadcasts mean the second recipe is answered; the extra second lets it start before
        // printing.
        f.waitUntil(() -> Fixture.state(a) == 5 && shadowOf(f.app).getBroadcastIntents().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("  recipe service broadcast: " + shadowOf(f.app).getBroadcastIntents().get(1).getExtras());
        print(a, "next recipe playing");
        // The home button in the action bar finishes the activity, and destroy then shows the
        // renderer's final state.
        shadowOf(a).clickMenuItem(android.R.id.home);
        f.controller.pause().stop().destroy();
        System.out.println("  home pressed: finishing " + a.isFinishing() + ", renderer state " + Fixture.state(a));

        System.out.println("\n== Opened by another app (MUSIC_SLIDESHOW, the camera folder, AUTO_PLAY false)");
        MusicSlideShowActivity b = f.launch(f.folderRequest());
        f.waitUntil(() -> Fixture.firstPhoto(b) != null);
        print(b, "opened");
        // The music button opens a choice dialog; item 0 is the single-track option, which opens
        // the picker for a result.
        b.findViewById(R.id.muisc_title).performClick();
        Fixture.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Fixture.idle();
        Intent picker = shadowOf(b).getNextStartedActivityForResult().intent;
        System.out.println("  music button, One track: the music app's picker opened (" + picker.getType()
                + "); the user picks " + track);
        // The picked track comes back as the data URI of the result intent, as a picker returns
        // it.
        shadowOf(b).receiveResult(picker, Activity.RESULT_OK, new Intent(Intent.ACTION_PICK, track));
        print(b, "track chosen");
        png(b, "target/start-music-slideshow.png");
        f.play(b);
        String played = new String(Files.readAllBytes(new File((String) Fixture.field(b, "mRecipePath")).toPath()));
        // Prints only the music element: from "<music" to the first "/>" after it, with 2 added so
        // the closing "/>" is kept.
        System.out.println("  play pressed; the recipe's music: "
                + played.substring(played.indexOf("<music"), played.indexOf("/>", played.indexOf("<music")) + 2));
        print(b, "playing the chosen track");
        f.controller.pause().stop().destroy();
        System.out.println("\n== What reached the analytics stand-in");
        for (String item : Fixture.tracked()) {
            System.out.println("  " + item);
        }
    }

    /**
     * The keep-screen-on state is read as bit 0x80 of the window flags.
     */
    private static void print(MusicSlideShowActivity a, String moment) {
        System.out.println("  [" + moment + "]");
        System.out.println("    action bar: " + (a.getActionBar().isShowing()
                ? "shown, title \"" + a.getActionBar().getTitle() + "\"" : "hidden"));
        View mini = a.findViewById(R.id.mini_player);
        if (mini != null && mini.isShown()) {
            System.out.println("    mini player: [" + text(a, R.id.play_pause_button) + "] music \""
                    + text(a, R.id.muisc_title) + "\" theme \"" + text(a, R.id.slide_show_theme) + "\"");
        } else {
            System.out.println("    mini player: hidden");
        }
        Bitmap photo = Fixture.firstPhoto(a);
        System.out.println("    first photo: " + (photo == null ? "none" : photo.getWidth() + "x" + photo.getHeight()));
        System.out.println("    renderer state " + Fixture.state(a) + ", progress bar "
                + (((ProgressBar) Fixture.field(a, "mProgressBar")).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", keep screen on " + ((a.getWindow().getAttributes().flags & 0x80) != 0));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("    dialog: " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : d));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("    toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The id must name a Button, or the cast throws.
     */
    private static String text(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /**
     * The decor view is drawn into a bitmap of its laid-out size. Any exception or linkage error
     * is printed and swallowed, so the walkthrough goes on without the image.
     */
    private static void png(Activity a, String path) {
        try {
            View root = a.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  window written to " + path);
        } catch (Exception | LinkageError e) {
            System.out.println("  no PNG of the window: " + e);
        }
    }
}
