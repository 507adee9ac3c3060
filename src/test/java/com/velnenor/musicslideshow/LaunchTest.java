/*
 * Checks the two ways MusicSlideShowActivity starts, a launcher intent and another app's folder
 * request, as far as what the screen shows, plus leaving with back. The launcher start hides the
 * action bar and mutes the music stream until a touch brings the mini player up. A folder request
 * shows the mini player at once and starts no recipe service. One test also checks that a
 * requested folder is passed on unchanged when play is pressed.
 */
package com.velnenor.musicslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.velnenor.musicslideshow.recipe.CreateRecipeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Jobs 1, 2 and 19: the two starts, as far as the screen, and leaving. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static String text(MusicSlideShowActivity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherStartsFullScreenAndSilentAndATouchShowsTheMiniPlayer() throws Exception {
        Fixture f = new Fixture(2);
        AudioManager audio = (AudioManager) f.app.getSystemService(Context.AUDIO_SERVICE);
        // Set to a non-zero level first, so reading 0 after launch shows that the start muted it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MusicSlideShowActivity a = f.launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(a.getActionBar().isShowing());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        long now = SystemClock.uptimeMillis();
        View root = a.getWindow().getDecorView();
        // A single ACTION_DOWN at the centre of the decor view is enough to bring the action bar
        // and mini player back.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                root.getWidth() / 2f, root.getHeight() / 2f, 0));
        assertTrue(a.getActionBar().isShowing());
        assertEquals("Music Slideshow", a.getActionBar().getTitle());
        assertTrue(a.findViewById(R.id.mini_player).isShown());
        assertEquals("Default music", text(a, R.id.muisc_title));
        assertEquals("3D frames", text(a, R.id.slide_show_theme));
    }

    @Test
    public void anotherAppsRequestShowsTheMiniPlayerWithoutPlaying() throws Exception {
        Fixture f = new Fixture(2);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        assertTrue(a.getActionBar().isShowing());
        assertTrue(a.findViewById(R.id.mini_player).isShown());
        assertEquals("Default music", text(a, R.id.muisc_title));
        assertEquals("3D frames", text(a, R.id.slide_show_theme));
        // No started service may be CreateRecipeService, so the request alone does not begin
        // building a show.
        assertTrue(shadowOf(f.app).getAllStartedServices().stream()
                .noneMatch(i -> i.getComponent().getClassName().equals(CreateRecipeService.class.getName())));
    }

    @Test
    public void aRequestedFolderEndingInASlashIsTheRecipesFolder() throws Exception {
        Fixture f = new Fixture(1);
        ArrayList<Uri> folders = new ArrayList<>();
        folders.add(Uri.parse(f.camera.getPath() + "/"));
        MusicSlideShowActivity a = f.launch(f.folderRequest()
                .putParcelableArrayListExtra(Fixture.EXTRA + "IMAGE_FOLDER", folders));
        // Cleared so the next started service is the one the play click sends.
        shadowOf(f.app).clearStartedServices();
        a.findViewById(R.id.play_pause_button).performClick();
        // The folder list, trailing slash included, must reach the request's image_folders extra
        // exactly as given.
        assertEquals(folders, shadowOf(f.app).getNextStartedService().getParcelableArrayListExtra("image_folders"));
    }

    @Test
    public void backFinishesTheActivity() throws Exception {
        Fixture f = new Fixture(1);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Drives the finishing activity through to destroy so it does not stay alive after the
        // test.
        f.controller.pause().stop().destroy();
    }
}
