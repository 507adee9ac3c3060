/*
 * Runs MusicSlideShowActivity through playback: pressing play, pausing and resuming by button,
 * media keys and outside events, keep-screen-on handling, moving to the next recipe, framing the
 * first photo, thumbnail decoding and teardown. Most tests launch with analyzed photos, call
 * Fixture.play to wait for state 5, then act and read the state, the music player and the window
 * flags. Time moves only by idling the main looper, either running the tasks that are due or,
 * through later, advancing its clock. That way timed steps such as the progress bar hiding or the
 * music ending happen without real waiting.
 */
package com.velnenor.musicslideshow;

import static com.velnenor.musicslideshow.Fixture.field;
import static com.velnenor.musicslideshow.Fixture.player;
import static com.velnenor.musicslideshow.Fixture.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.draratro.xsp.XssMusic;
import com.velnenor.musicslideshow.utils.ImageUtil;
import com.velnenor.musicslideshow.utils.SlideshowConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.Host;

/** Playback: jobs 2 to 6, 18 and 19 through the activity, on the renderer page stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static boolean keepsScreenOn(MusicSlideShowActivity a) {
        // True while FLAG_KEEP_SCREEN_ON is set in the window attributes; the bit is masked out,
        // so other flags do not matter.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void key(MusicSlideShowActivity a, int code) {
        // Only a key-down event is sent, and the tests show that this is enough for the activity
        // to act.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Fixture.idle();
    }

    private static void later(long ms) {
        // Advances the main looper's clock by the given time, running every task that falls due
        // along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Right after the click the progress bar is visible. Once playing, the music runs, the screen
     * stays on, the mini player is hidden and there is one thumbnail per photo, 3 here. A further
     * second of looper time hides the progress bar.
     */
    @Test
    public void playMakesThumbnailsThenPlaysTheMusicFullScreen() throws Exception {
        Fixture f = new Fixture(3).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        a.findViewById(R.id.play_pause_button).performClick();
        View progress = field(a, "mProgressBar");
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(f.waitUntil(() -> state(a) == 5));
        assertTrue(player(a).isPlaying());
        assertTrue(keepsScreenOn(a));
        assertFalse(a.findViewById(R.id.mini_player).isShown());
        assertEquals(3, new File(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR).list().length);
        later(1000);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void playPauseButtonMediaKeysAndHeadsetHookPauseAndResume() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        f.play(a);
        // A click during play pauses into state 6, stops the music and clears keep-screen-on; a
        // second click returns to state 5.
        a.findViewById(R.id.play_pause_button).performClick();
        Fixture.idle();
        assertEquals(6, state(a));
        assertFalse(player(a).isPlaying());
        assertFalse(keepsScreenOn(a));
        a.findViewById(R.id.play_pause_button).performClick();
        Fixture.idle();
        assertEquals(5, state(a));
        assertTrue(player(a).isPlaying());

        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(6, state(a));
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(5, state(a));
        // The headset hook toggles, so from playing it pauses; the play-pause key after it toggles
        // back to playing.
        key(a, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(6, state(a));
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(5, state(a));
        assertTrue(player(a).isPlaying());

        XssMusic music = field(field(a, "mRendererView"), "mMusic");
        // After 3000 ms of looper time the position is at least 3000. Seeking back to 1000 and
        // letting 100 ms pass puts it below 3000, and while paused a seek to 500 reads back
        // exactly 500.
        later(3000);
        assertTrue(music.getCurrentTimeMs() >= 3000);
        music.seek(1000);
        later(100);
        assertTrue(music.getCurrentTimeMs() < 3000);
        music.pause();
        music.seek(500);
        assertEquals(500, music.getCurrentTimeMs());
    }

    /**
     * Four causes of a pause, each from a playing state: the activity pausing, an
     * audio-becoming-noisy broadcast, a permanent loss of audio focus, and the idle timer. f.play
     * clicks a toggle and waits for state 5, so its success after each cause shows the show was
     * still paused.
     */
    @Test
    public void leavingTheScreenHeadsetUnpluggedFocusLossAndTwoIdleHoursPause() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        f.play(a);
        f.controller.pause();
        Fixture.idle();
        assertEquals(6, state(a));
        assertFalse(player(a).isPlaying());
        f.controller.resume();
        Fixture.idle();

        f.play(a);
        f.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Fixture.idle();
        assertEquals(6, state(a));

        f.play(a);
        AudioManager audio = (AudioManager) f.app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the last focus request directly with AUDIOFOCUS_LOSS, as the
        // system would on a permanent loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Fixture.idle();
        assertEquals(6, state(a));
        assertFalse(player(a).isPlaying());

        f.play(a);
        // Running the timer's runnable directly skips waiting out its delay; afterwards the show
        // is paused and the action bar is shown.
        a.onUserInteraction();
        ((Runnable) field(a, "mTimerHandlerRunnable")).run();
        Fixture.idle();
        assertEquals(6, state(a));
        assertTrue(a.getActionBar().isShowing());
    }

    /**
     * An HDMI in-use broadcast lets the screen turn off during play, and an HDMI off broadcast
     * sets keep-screen-on again.
     */
    @Test
    public void hdmiInUseLetsTheScreenOffAndHdmiOffKeepsItOnAgain() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        f.play(a);
        Intent hdmi = new Intent("com.sonyericsson.intent.action.HDMI_EVENT");
        // The same intent is reused; putExtra replaces the state extra, first with in use and then
        // with off.
        f.app.sendBroadcast(hdmi.putExtra("com.sonyericsson.intent.extra.HDMI_STATE", "HDMI_IN_USE"));
        Fixture.idle();
        assertFalse(keepsScreenOn(a));
        f.app.sendBroadcast(hdmi.putExtra("com.sonyericsson.intent.extra.HDMI_STATE", "HDMI_OFF"));
        Fixture.idle();
        assertTrue(keepsScreenOn(a));
    }

    /**
     * With the default music, 20 seconds of looper time lets the track end; the test then waits
     * until two broadcasts have been sent in all and the show plays again.
     */
    @Test
    public void whenThePresetMusicEndsTheNextRecipePlays() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        f.play(a);
        later(20000);
        assertTrue(f.waitUntil(() -> shadowOf(f.app).getBroadcastIntents().size() == 2 && state(a) == 5));
        assertTrue(player(a).isPlaying());
    }

    /**
     * In playlist mode the second broadcast names the next track: music_id is the second track's
     * id, taken from the last segment of its URI, and last_music_index is 1.
     */
    @Test
    public void inPlaylistModeTheNextTrackPlaysNext() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        File dir = f.camera.getParentFile();
        Uri first = Host.addTrack(f.app, new File(dir, "one.3gp"), "One", 0);
        Uri second = Host.addTrack(f.app, new File(dir, "two.3gp"), "Two", 0);
        f.usePlaylist(first, second);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        f.play(a);
        later(20000);
        List<Intent> sent = shadowOf(f.app).getBroadcastIntents();
        assertTrue(f.waitUntil(() -> sent.size() == 2 && state(a) == 5));
        Bundle next = sent.get(1).getExtras();
        assertEquals(Long.parseLong(second.getLastPathSegment()), next.getLong("music_id"));
        assertEquals(1, next.getInt("last_music_index"));
    }

    /**
     * The first photo, 640 by 480, is shown taller than wide in portrait. After switching to
     * landscape a new bitmap is decoded, so the wait requires a different object, and that bitmap
     * is wider than tall.
     */
    @Test
    public void theFirstPhotoIsFramedToTheScreenAndDecodedAgainOnRotation() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        assertTrue(f.waitUntil(() -> Fixture.firstPhoto(a) != null));
        Bitmap portrait = Fixture.firstPhoto(a);
        assertTrue(portrait.getHeight() > portrait.getWidth());

        // Both steps are needed: the qualifier changes the resources, and configurationChange
        // delivers the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(f.app.getResources().getConfiguration());
        f.controller.configurationChange(land);
        assertTrue(f.waitUntil(() -> Fixture.firstPhoto(a) != null && Fixture.firstPhoto(a) != portrait));
        assertTrue(Fixture.firstPhoto(a).getWidth() > Fixture.firstPhoto(a).getHeight());
    }

    /**
     * The photo has exactly the display's size, so it is shown whole, live and at the screen's
     * height.
     */
    @Test
    public void aPhotoOfTheScreensShapeIsShownWhole() throws Exception {
        Fixture f = new Fixture(0);
        Point screen = new Point();
        ((WindowManager) f.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        Host.addPhoto(f.app, f.camera, "screen.jpg", 1_600_000_000_000L, 0x408020, screen.x, screen.y, 0);
        f.analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        assertTrue(f.waitUntil(() -> Fixture.firstPhoto(a) != null));
        assertFalse(Fixture.firstPhoto(a).isRecycled());
        assertEquals(screen.y, Fixture.firstPhoto(a).getHeight());
    }

    /**
     * Native graphics mode makes Robolectric decode the real bytes, so four bytes that form no
     * image make resizeImage return null.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoImageGivesNoThumbnail() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        assertNull(ImageUtil.resizeImage(file.getPath(), 0, 960));
    }

    /**
     * Back or media stop during play finishes the activity, and destroying it clears mRendererView
     * and leaves state 2. The media-stop run also checks that the audio focus listener abandoned
     * is the one that was requested.
     */
    @Test
    public void backAndMediaStopWhilePlayingFinishAndReleaseTheRenderer() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        f.play(a);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Driven to destroy so the release of the renderer can be asserted.
        f.controller.pause().stop().destroy();
        assertNull(field(a, "mRendererView"));
        assertEquals(2, state(a));

        // A second fixture gives fresh app state for the media-stop case.
        Fixture g = new Fixture(2).analyzed();
        MusicSlideShowActivity b = g.launch(g.folderRequest());
        g.play(b);
        key(b, KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(b.isFinishing());
        g.controller.pause().stop().destroy();
        assertNull(field(b, "mRendererView"));
        assertEquals(2, state(b));
        AudioManager audio = (AudioManager) g.app.getSystemService(Context.AUDIO_SERVICE);
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener,
                shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
