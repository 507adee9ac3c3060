/*
 * Drives MusicSlideShowActivity under Robolectric to check the mini player's music and theme
 * dialogs, the options menu items for information, autoplay folder, face detection and volume, and
 * silent play. Each test builds a Fixture, launches the activity with a folder request or a
 * launcher intent, and works the dialogs through the small helpers here. open clicks a button and
 * fetches the newest dialog, choose clicks a row, and pick answers the music app's picker. Results
 * are read back from button labels, the checked dialog row, stored settings, started intents, the
 * written recipe file and the music stream volume. Steps that post work to the main looper are
 * followed by Fixture.idle so the assertions see their effect.
 */
package com.velnenor.musicslideshow;

import static com.velnenor.musicslideshow.Fixture.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;

import com.velnenor.musicslideshow.settings.SettingsUtil;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import stubs.Host;
import stubs.PhotoAnalyzerStub;

/** Jobs 7 to 12: the mini player's music and theme choices and the action-bar menu. */
@RunWith(RobolectricTestRunner.class)
public class ChoicesTest {
    /**
     * Label of a mini player button, read as plain text so it can be compared with the expected
     * strings.
     */
    private static String text(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /** Opens a mini player dialog and returns it. */
    private static AlertDialog open(Activity a, int button) {
        // The click posts the dialog's creation, so the main looper is idled before the newest
        // shown dialog is fetched.
        a.findViewById(button).performClick();
        Fixture.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks one list row and idles, so that whatever the click posts, such as starting a picker
     * or storing the setting, has run before the caller asserts.
     */
    private static void choose(AlertDialog dialog, int row) {
        shadowOf(dialog).clickOnItem(row);
        Fixture.idle();
    }

    /**
     * Row marked as chosen in the dialog's single-choice list; ListView gives -1 when no row is
     * checked.
     */
    private static int checked(AlertDialog dialog) {
        return dialog.getListView().getCheckedItemPosition();
    }

    /**
     * Result intent as the music app would return it, carrying the picked track or playlist as its
     * data URI.
     */
    private static Intent pickerResult(Uri picked) {
        return new Intent(Intent.ACTION_PICK, picked);
    }

    /**
     * With nothing chosen the dialog checks row 2, Default music. Row 0 starts the picker for the
     * track type, and the OK result with the track's URI renames the button to the track title and
     * makes row 0 the checked one. Playing then writes a recipe whose music element points at the
     * track's file path.
     */
    @Test
    public void aTrackPickedInTheMusicAppIsShownAndPlayed() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        File file = new File(f.camera.getParentFile(), "song.3gp");
        Uri track = Host.addTrack(f.app, file, "Song", 0);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        AlertDialog dialog = open(a, R.id.muisc_title);
        assertArrayEquals(new CharSequence[] {"One track", "Playlist", "Default music"}, shadowOf(dialog).getItems());
        assertEquals(2, checked(dialog));
        choose(dialog, 0);
        // The picker is started for a result, so the answer has to come back through receiveResult
        // on this same intent.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("vnd.android.cursor.dir/track", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, pickerResult(track));
        assertEquals("Song", text(a, R.id.muisc_title));
        assertEquals(0, checked(open(a, R.id.muisc_title)));

        f.play(a);
        // Reads the recipe file the activity is playing from, found through its private field
        // after f.play.
        String recipe = new String(java.nio.file.Files.readAllBytes(new File(
                (String) Fixture.field(a, "mRecipePath")).toPath()));
        assertTrue(recipe.contains("<music url=\"" + file.getPath() + "\""));
    }

    /** Picks a row of the music dialog and the given track or playlist in the music app. */
    private static void pick(MusicSlideShowActivity a, int row, Uri picked) {
        // Only rows that start a picker may be used here: with no started-for-result activity the
        // next call returns null and reading its intent fails.
        choose(open(a, R.id.muisc_title), row);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, pickerResult(picked));
    }

    /**
     * Checks three ways the choice falls back to Default music: the chosen playlist or track
     * vanishing while the activity is paused, the user choosing row 2, and the track picker no
     * longer being resolvable.
     */
    @Test
    public void playlistPresetAndMissingPickersOrMusicFallBackToTheDefault() throws Exception {
        Fixture f = new Fixture(1);
        Uri track = Host.addTrack(f.app, new File(f.camera.getParentFile(), "a.3gp"), "A", 0);
        Uri playlist = Host.addPlaylist(f.app, "Evening", track);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        pick(a, 1, playlist);
        assertEquals("Evening", text(a, R.id.muisc_title));
        assertEquals(1, checked(open(a, R.id.muisc_title)));
        // The dialog reopened for the checked-row assertion is still showing, so it is dismissed
        // before the pause and resume that follow.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The playlist is removed while the activity is paused, so the assertions below show what
        // resume does with a choice that no longer exists: the label falls back and isFromLibrary
        // reads true.
        f.controller.pause();
        f.app.getContentResolver().delete(playlist, null, null);
        f.controller.resume();
        assertEquals("Default music", text(a, R.id.muisc_title));
        assertTrue(SettingsUtil.getSettingsInfo(f.app).isFromLibrary);

        pick(a, 0, track);
        assertEquals("A", text(a, R.id.muisc_title));
        // Row 2 needs no picker, so it is chosen directly, and it clears the stored music URI to
        // an empty string.
        choose(open(a, R.id.muisc_title), 2);
        assertEquals("Default music", text(a, R.id.muisc_title));
        assertEquals("", SettingsUtil.getSettingsInfo(f.app).musicUri);

        pick(a, 0, track);
        f.controller.pause();
        f.app.getContentResolver().delete(track, null, null);
        f.controller.resume();
        assertEquals("Default music", text(a, R.id.muisc_title));
        assertEquals("", SettingsUtil.getSettingsInfo(f.app).musicUri);

        // With the track picker's intent filter removed, row 0 has nothing to start, so the test
        // expects the fallback label and a toast instead of a picker.
        shadowOf(f.app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(Host.MUSIC_PACKAGE, Host.MUSIC_PACKAGE + ".TrackPicker"));
        choose(open(a, R.id.muisc_title), 0);
        assertEquals("Default music", text(a, R.id.muisc_title));
        assertEquals("The selected music is not available. The default music is used.",
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Row 1 of the theme dialog is People, and the recipe written on play is named after that
     * theme, ending in recipe_PEOPLE0.xml.
     */
    @Test
    public void aChosenThemeIsShownStoredAndUsedByTheNextRecipe() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        choose(open(a, R.id.slide_show_theme), 1);
        assertEquals("People", text(a, R.id.slide_show_theme));
        f.play(a);
        assertTrue(((String) Fixture.field(a, "mRecipePath")).endsWith("recipe_PEOPLE0.xml"));
    }

    /**
     * Walks all four rows. Each choice must store its theme id and label, and reopening the dialog
     * must check the same row. Rows map to ids 8, 6, 5 and 1, so for example row 2 stores id 5 and
     * shows 3D frames.
     */
    @Test
    public void themeRowsMapToTheirIdsAndBack() throws Exception {
        Fixture f = new Fixture(1);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        int[] ids = {8, 6, 5, 1};
        String[] names = {"Simple", "People", "3D frames", "Fade"};
        for (int row = 0; row < ids.length; row++) {
            choose(open(a, R.id.slide_show_theme), row);
            assertEquals(ids[row], SettingsUtil.getSettingsInfo(f.app).themeid);
            assertEquals(names[row], text(a, R.id.slide_show_theme));
            AlertDialog again = open(a, R.id.slide_show_theme);
            assertEquals(row, checked(again));
            // Dismissed so the next loop's open fetches a freshly shown dialog.
            again.dismiss();
        }
    }

    /**
     * The information item must show its own dialog titled Information, and the theme dialog that
     * was open must no longer be showing.
     */
    @Test
    public void informationOpensItsDialogAndReplacesAnOpenOne() throws Exception {
        Fixture f = new Fixture(1);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        AlertDialog theme = open(a, R.id.slide_show_theme);
        shadowOf(a).clickMenuItem(R.id.information);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Information", shadowOf(info).getTitle());
        assertTrue(info.isShowing());
        assertFalse(theme.isShowing());
    }

    private static Menu menu(MusicSlideShowActivity a) {
        // Calling onPrepareOptionsMenu on each use makes the items reflect the activity's current
        // state, such as the launch mode or whether a screen can be started.
        Menu menu = shadowOf(a).getOptionsMenu();
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * A launcher start plays by itself, so state 5 is awaited first. The autoplay item then pauses
     * the show into state 6 and opens a folder dialog; cancelling it and pressing media play
     * resumes. The second opening checks row 0, and choosing row 1 stores folder id 1. After that
     * the play button sends the recipe request with the app's own MusicSlideshow folder, written
     * with a trailing slash, and sub-folders turned off.
     */
    @Test
    public void autoplayFolderPausesAndSwitchesTheNextRecipeToTheOwnFolder() throws Exception {
        Fixture f = new Fixture(2).analyzed();
        MusicSlideShowActivity a = f.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(f.waitUntil(() -> state(a) == 5));
        assertTrue(menu(a).findItem(R.id.autoplay).isVisible());
        assertTrue(menu(a).findItem(R.id.autoplay).isEnabled());
        shadowOf(a).clickMenuItem(R.id.autoplay);
        Fixture.idle();
        assertEquals(6, state(a));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        Fixture.idle();
        assertEquals(5, state(a));
        shadowOf(a).clickMenuItem(R.id.autoplay);
        Fixture.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, checked(dialog));
        choose(dialog, 1);
        assertEquals(1, SettingsUtil.getFolderId(f.app));

        // Cleared so getNextStartedService returns the request from this click, not services
        // started during launch.
        shadowOf(f.app).clearStartedServices();
        a.findViewById(R.id.play_pause_button).performClick();
        Intent request = shadowOf(f.app).getNextStartedService();
        ArrayList<Uri> folders = request.getParcelableArrayListExtra("image_folders");
        File own = new File(Environment.getExternalStorageDirectory(), "MusicSlideshow");
        assertEquals(own.getPath() + "/", folders.get(0).toString());
        assertFalse(request.getBooleanExtra("enable_sub_folder", true));
    }

    /**
     * In folder-request mode the autoplay item is hidden. A launcher start shows it, and it is
     * disabled once the own MusicSlideshow folder is gone. The first activity is driven to destroy
     * before the second launch replaces f.controller.
     */
    @Test
    public void autoplayItemOnlyInFolderModeAndDisabledWithoutTheOwnFolder() throws Exception {
        Fixture f = new Fixture(1);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        assertFalse(menu(a).findItem(R.id.autoplay).isVisible());
        f.controller.pause().stop().destroy();

        MusicSlideShowActivity b = f.launch(new Intent(Intent.ACTION_MAIN));
        // The folder is deleted after launch but before the menu is prepared, so the enabled flag
        // is computed with the folder already absent.
        new File(Environment.getExternalStorageDirectory(), "MusicSlideshow").delete();
        assertTrue(menu(b).findItem(R.id.autoplay).isVisible());
        assertFalse(menu(b).findItem(R.id.autoplay).isEnabled());
    }

    /**
     * The item starts the analyzer's settings screen for a result. Turning analysis off there
     * before the result comes back makes the activity report the change to analytics as enable to
     * disable. Once the settings screen can no longer be resolved, the item is disabled.
     */
    @Test
    public void faceDetectionSettingOpensTheAnalyzersScreenAndTracksAChange() throws Exception {
        Fixture f = new Fixture(1);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        assertTrue(menu(a).findItem(R.id.face_detection_setting).isEnabled());
        shadowOf(a).clickMenuItem(R.id.face_detection_setting);
        Intent screen = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.velnenor.photoanalyzer.intent.action.SHOW_CONFIGURATION_SETTING", screen.getAction());
        // Set before receiveResult so the activity sees the new value when the result arrives.
        PhotoAnalyzerStub.setSetting(f.app, SettingStore.SettingColumns.PHOTO_ANALYSIS_ENABLE, false);
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, null);
        assertTrue(Fixture.tracked().contains("event changePaSetting/enable -> disable/null/0"));

        shadowOf(f.app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(
                PhotoAnalyzerStub.PACKAGE, PhotoAnalyzerStub.PACKAGE + ".SettingActivity"));
        assertFalse(menu(a).findItem(R.id.face_detection_setting).isEnabled());
    }

    private static int icon(Menu menu) {
        // Resource id the volume item's current icon drawable was built from, so the on and off
        // icons can be told apart.
        return shadowOf(menu.findItem(R.id.action_button_volume).getIcon()).getCreatedFromResId();
    }

    /**
     * Starting from level 5, the first click mutes and swaps to the off icon, and the second click
     * restores 5. A volume change broadcast reporting 0 also switches the icon. When the stream is
     * already at 0, the click brings it to a quarter of the stream maximum by integer division,
     * for example 3 for a maximum of 15, instead of the earlier 5.
     */
    @Test
    public void volumeItemMutesAndRestoresAndItsIconFollowsTheVolume() throws Exception {
        Fixture f = new Fixture(1);
        AudioManager audio = (AudioManager) f.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MusicSlideShowActivity a = f.launch(f.folderRequest());
        Menu menu = menu(a);
        assertEquals(R.drawable.mslideshow_acttionbar_vol_on_icn, icon(menu));
        shadowOf(a).clickMenuItem(R.id.action_button_volume);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.mslideshow_acttionbar_vol_off_icn, icon(menu));
        shadowOf(a).clickMenuItem(R.id.action_button_volume);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.mslideshow_acttionbar_vol_on_icn, icon(menu));

        // Only the broadcast reports 0 here; the stream itself stays at 5 until the next step, so
        // the icon follows the reported value.
        f.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5));
        Fixture.idle();
        assertEquals(R.drawable.mslideshow_acttionbar_vol_off_icn, icon(menu));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        shadowOf(a).clickMenuItem(R.id.action_button_volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * With SILENT_PLAY the stream is muted at launch, and pausing the activity restores the level
     * from before, 5. If the user presses the volume item, even unmuting and then muting again,
     * pausing leaves the stream at 0.
     */
    @Test
    public void silentPlayMutesUntilTheScreenIsLeftUnlessTheUserChangedTheVolume() throws Exception {
        Fixture f = new Fixture(1);
        AudioManager audio = (AudioManager) f.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MusicSlideShowActivity a = f.launch(f.folderRequest().putExtra(Fixture.EXTRA + "SILENT_PLAY", true));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.mslideshow_acttionbar_vol_off_icn, icon(menu(a)));
        f.controller.pause();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        f.controller.stop().destroy();

        MusicSlideShowActivity b = f.launch(f.folderRequest().putExtra(Fixture.EXTRA + "SILENT_PLAY", true));
        // The two clicks end muted just as before, but they count as a user change, and that is
        // what stops the restore.
        shadowOf(b).clickMenuItem(R.id.action_button_volume);
        shadowOf(b).clickMenuItem(R.id.action_button_volume);
        f.controller.pause();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
