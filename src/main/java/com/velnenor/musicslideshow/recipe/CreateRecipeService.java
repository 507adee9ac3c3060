/*
 * Runs on the IntentService worker thread and turns one request intent into a slideshow recipe
 * file, then reports the outcome. onHandleIntent first settles which music track to use, through
 * getAvailableMusicIndex and then SettingsUtil. It checks that the photo analyzer package and
 * service are present, picks one of three PhotoListGetter strategies for the photos, and hands the
 * photos plus a MusicInfo from createMusicInfo to SlideShowCreator. When no photos come back, it
 * compares getImageCount with getImageInfoCount to choose an error code. Every request that
 * carries a theme id ends in one broadcast with the recipe path, music id, next music and photo
 * indexes and a CreateRecipeServiceDetailInfo code.
 */
package com.velnenor.musicslideshow.recipe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;

import com.velnenor.musicslideshow.R;
import com.velnenor.musicslideshow.database.ImageExtraManager;
import com.velnenor.musicslideshow.database.ImageManager;
import com.velnenor.musicslideshow.database.MediaAudioManager;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetter;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetterInputIndex;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetterStartImage;
import com.velnenor.musicslideshow.database.photolist.PhotoListGetterUsingInputPhotos;
import com.velnenor.musicslideshow.lib.MusicInfo;
import com.velnenor.musicslideshow.lib.PhotoInfo;
import com.velnenor.musicslideshow.lib.SlideShowCreator;
import com.velnenor.musicslideshow.settings.SettingsInfo;
import com.velnenor.musicslideshow.settings.SettingsUtil;
import com.velnenor.musicslideshow.utils.PaUtils;
import com.velnenor.musicslideshow.utils.SlideshowConstants;
import com.velnenor.musicslideshow.utils.SlideshowUtil;
import com.velnenor.musicslideshow.utils.SmfmfPathGetter;

import java.util.ArrayList;

/**
 * Create recipe service
 */
public class CreateRecipeService extends IntentService {
    private static final String TAG = "[Music-Slideshow] CreateRecipeService";
    /**
     * Optional callback set through registerListener; it is invoked from the worker thread inside
     * onHandleIntent, so a listener must not assume it runs on the main thread.
     */
    private CreateRecipeListener mCreateRecipeListener;

    /**
     * Receives the recipe path, or null when creation failed, before the completion broadcast is
     * sent and before RecipeChecker has validated the file.
     */
    interface CreateRecipeListener {
        void onCompletion(String recipePath);
    }

    /**
     * This is a constructor.
     */
    public CreateRecipeService() {
        // The name labels the worker thread that IntentService creates; requests queue there and
        // are handled one at a time in arrival order.
        super("CreateRecipeService");
    }
    /**
     * A null intent is ignored. Music is resolved for every request, but a recipe is built and a
     * result broadcast only when the request carries a theme id.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Context context = getApplicationContext();
            // Falls back to DATE_ORDER when the request gives no order; the value is passed
            // unchanged to whichever photo getter is chosen.
            int order = intent.getIntExtra(CreateRecipeRequest.EXTRA_IMAGE_ORDER,
                    CreateRecipeRequest.DATE_ORDER);
            String startImage = intent.getStringExtra(CreateRecipeRequest.EXTRA_START_IMAGE);

            // get music
            SettingsInfo settings = SettingsUtil.getSettingsInfo(context);
            int inputLastMusicIndex = intent.getIntExtra(CreateRecipeRequest.EXTRA_LAST_MUSIC_INDEX,
                    0);
            // Replaces the requested index with a playable one. -1 means no track passed
            // isAvailableMusic, which later yields AUDIO_DURATION_TOO_SHORT. The resolved value is
            // what gets echoed back as EXTRA_LAST_MUSIC_INDEX.
            inputLastMusicIndex = getAvailableMusicIndex(settings.isFromLibrary, settings.musicUri,
                    settings.playlists, inputLastMusicIndex);
            long musicid = SettingsUtil.getMusicId(getContentResolver(), settings.isFromLibrary,
                    settings.musicUri, settings.playlists, inputLastMusicIndex);
            // For a library track that PaUtils reports as missing, musicid is forced to 0. That
            // skips the too-short check below and makes createMusicInfo fall back to the preset
            // music.
            if (settings.isFromLibrary) {
                if (!PaUtils.isTargetMusicExisting(getApplicationContext(), settings.musicUri)) {
                    musicid = 0;
                }
              }
            // Without a theme id extra nothing is created and no broadcast is sent, although the
            // music lookups above have already run.
            if (intent.hasExtra(CreateRecipeRequest.EXTRA_THEME_ID)) {
                String recipe = null;
                // Starts as SUCCESS and is overwritten by whichever check fails; only a value
                // still SUCCESS at the end triggers RecipeChecker.
                int detailInfo = CreateRecipeServiceDetailInfo.SUCCESS;
                int inputLastPhotoIndex = intent.getIntExtra(
                        CreateRecipeRequest.EXTRA_LAST_PHOTO_INDEX, 0);
                boolean isStartFromSelectMode = intent.getBooleanExtra(
                        CreateRecipeRequest.EXTRA_IS_START_FROM_SELECT_MODE, false);
                // lastPhotoIndex and count stay 0 on the early error paths, so the wrap computed
                // below then returns inputLastPhotoIndex + 1.
                int lastPhotoIndex = 0;
                int count = 0;
                Intent intentQRS = new Intent(
                        "com.velnenor.photoanalyzer.intent.action.REQUEST_PHOTO_ANALYSIS");
                boolean havePA = PaUtils.isPackageInstalled(getApplicationContext(),
                        SlideshowConstants.PACKAGE_NAME_PHOTOANALYZER);
                boolean isEnablePhotoAnalyzer = SlideshowUtil.isTargetServiceEnable(
                        getApplicationContext(), intentQRS);
                // Checks run in priority order: a missing analyzer package, then a disabled
                // analyzer service, then no playable music. A recipe is attempted only when all
                // three pass.
                if (!havePA) {
                    detailInfo = CreateRecipeServiceDetailInfo.NO_PHOTOANALYZER;
                    // disable PhotoAnalyzer
                } else if (!isEnablePhotoAnalyzer) {
                    detailInfo = CreateRecipeServiceDetailInfo.DISABLE_PHOTOANALYZER;
                    // no playable music found
                } else if (inputLastMusicIndex == -1 && musicid != 0) {
                    detailInfo = CreateRecipeServiceDetailInfo.AUDIO_DURATION_TOO_SHORT;
                } else {
                    // getIntExtra returns the default THEME_GRID when the extra cannot be read as an
                    // int.
                    int themeid = intent.getIntExtra(CreateRecipeRequest.EXTRA_THEME_ID,
                            SlideShowCreator.ThemeId.THEME_GRID);
                    ArrayList<Uri> folders =
                            intent.getParcelableArrayListExtra(CreateRecipeRequest.EXTRA_IMAGE_FOLDERS);
                    boolean enableSubFolder = intent.getBooleanExtra(
                            CreateRecipeRequest.EXTRA_ENABLE_SUB_FOLDER, true);
                    // The id list is read by the photo getter only in select mode, but the image
                    // counts below also consult it when no folders are given.
                    long[] sortedImageidList = intent.getLongArrayExtra(
                            CreateRecipeRequest.EXTRA_SORTED_IMAGEID_LIST);
                    // Null when folders is null or every entry is blank; the folder-based getters
                    // then receive that null as their selection.
                    String selectionFolders = buildSelectionFolder(folders, enableSubFolder);
                    PhotoListGetter photoList = null;
                    // Select mode takes precedence over a start image, which takes precedence over
                    // resuming from inputLastPhotoIndex; the image order is passed to all three
                    // getters.
                    if (isStartFromSelectMode) {
                        photoList = new PhotoListGetterUsingInputPhotos(context, sortedImageidList,
                                inputLastPhotoIndex, order);
                    } else if (startImage != null) {
                        photoList = new PhotoListGetterStartImage(context, selectionFolders,
                                startImage, order);
                    } else {
                        photoList = new PhotoListGetterInputIndex(context, selectionFolders,
                                inputLastPhotoIndex, order);
                    }
                    ArrayList<PhotoInfo> list = photoList.getter();
                    // Total number of candidate photos; it is used below to wrap the next start
                    // index past the end.
                    count = photoList.getCount();

                    // A non-empty list leads to a recipe attempt; an empty one sends the else
                    // branch into working out which error to report.
                    if (list.size() != 0) {
                        /**
                         * Put the QSS config file to internal storage, for generating the recipe
                         */
                        PaUtils.loadQssConfFileToInternalStorage(context);
                        // With musicid 0, or a track that cannot be found, createMusicInfo falls
                        // back to the preset music file.
                        MusicInfo musicInfo = createMusicInfo(musicid);

                        SlideShowCreator slide = new SlideShowCreator();
                        // setup comes before the setters and createSlideshowRecipe, and release is
                        // called once on both outcomes after the attempt.
                        slide.setup();
                        slide.setQssConfigFile(SlideshowConstants.getQssFilePath(context));
                        // The recipe file name is derived from the theme and the resolved music
                        // index.
                        slide.setRecipeFilePath(
                                PaUtils.createRecipeName(context, themeid, inputLastMusicIndex));
                        slide.setMusicInfo(musicInfo);
                        // Returns the written recipe path, or null when creation failed.
                        recipe = slide.createSlideshowRecipe(themeid, list);
                        if (recipe == null) {
                            detailInfo = CreateRecipeServiceDetailInfo.FAILED_TO_CREATE_RECIPE;
                        } else {
                            // Even after a successful write, zero free bytes in the app files
                            // directory counts as NO_MEMORY. The written recipe is deleted and the
                            // path cleared, so callers receive no path.
                            StatFs stf = new StatFs(getFilesDir().getAbsolutePath());
                            if ((stf.getAvailableBlocks() * stf.getBlockSize()) == 0) {
                                detailInfo = CreateRecipeServiceDetailInfo.NO_MEMORY;
                                PaUtils.deleteFile(recipe);
                                recipe = null;
                            } else {
                                // Offset of the last photo used, relative to this request's
                                // starting photo; it is added to inputLastPhotoIndex when the next
                                // start is computed.
                                lastPhotoIndex = slide.getLastPhotoIndex();
                            }
                        }
                        slide.release();
                        list.clear();
                    } else {
                        // The diagnosis runs in this order: no images at all, then analyzer state
                        // NO_MEMORY, then a comparison of extra-info rows against images, then the photo
                        // analysis setting. A zero free-space reading overrides the last two.
                        long imageCount = getImageCount(folders, sortedImageidList,
                                isStartFromSelectMode, enableSubFolder);
                        if (imageCount == 0) {
                            detailInfo = CreateRecipeServiceDetailInfo.NO_IMAGES;
                        } else {
                            if (AnalyzeState.getState(getApplicationContext())
                                    == AnalyzeState.NO_MEMORY) {
                                detailInfo = CreateRecipeServiceDetailInfo.NO_MEMORY;
                            } else {
                                long imageInfoCount = getImageInfoCount(folders, sortedImageidList,
                                        isStartFromSelectMode, enableSubFolder);
                                // Equal counts mean every image already has an ImageExtraManager
                                // row yet the getter returned nothing, which is reported as
                                // FAILED_TO_CREATE_THUMBNAILS. Otherwise the analysis setting
                                // picks the code.
                                if (imageInfoCount == imageCount) {
                                    detailInfo = CreateRecipeServiceDetailInfo.FAILED_TO_CREATE_THUMBNAILS;
                                } else if (PaUtils.isPhotoAnalysisEnable(context)) {
                                    detailInfo = CreateRecipeServiceDetailInfo.NO_THUMBNAILS;
                                } else {
                                    detailInfo = CreateRecipeServiceDetailInfo.DISABLE_PHOTO_ANALYSIS;
                                }
                                // Checked last so that it overrides whichever of the three codes
                                // was just chosen.
                                if (PaUtils.getStorageAvailableSize(getFilesDir().getAbsolutePath()) == 0) {
                                    detailInfo = CreateRecipeServiceDetailInfo.NO_MEMORY;
                                }
                            }
                        }
                    }

                    // Runs only when a recipe was attempted, not on the early analyzer or music
                    // errors. It also runs before the checker can downgrade SUCCESS, so a listener
                    // may get a path that the broadcast reports as failed.
                    if (mCreateRecipeListener != null) {
                        mCreateRecipeListener.onCompletion(recipe);
                    }
                }
                // Sent for every request that has a theme id, whether it succeeded or not. ID
                // echoes the request id, or 0 if absent, so receivers can match replies to
                // requests.
                Intent completionIntent = new Intent(CreateRecipeResult.ACTION);
                completionIntent.putExtra(CreateRecipeResult.ID,
                        intent.getLongExtra(CreateRecipeRequest.ID, 0));
                // Null on any failure before this point. If RecipeChecker later rejects the file,
                // the path still stays in the intent.
                completionIntent.putExtra(CreateRecipeResult.EXTRA_RECIPE_PATH, recipe);
                completionIntent.putExtra(CreateRecipeResult.EXTRA_MUSIC_ID, musicid);
                completionIntent.putExtra(CreateRecipeResult.EXTRA_LAST_MUSIC_INDEX,
                        inputLastMusicIndex);
                int lastIndex;
                //if selection larger than photo count, change index to next start
                if ((lastPhotoIndex + inputLastPhotoIndex + 1) >= count) {
                    lastIndex = lastPhotoIndex + inputLastPhotoIndex + 1 - count;
                } else {
                    lastIndex = lastPhotoIndex + inputLastPhotoIndex + 1;
                }
                completionIntent.putExtra(CreateRecipeResult.EXTRA_LAST_PHOTO_INDEX,
                                lastIndex);
                // SUCCESS implies a non-null recipe, because every path that leaves recipe null
                // also sets an error code. The checker re-parses the file and can turn success
                // into FAILED_TO_CREATE_RECIPE.
                if (detailInfo == CreateRecipeServiceDetailInfo.SUCCESS) {
                    RecipeChecker checker = new RecipeChecker(recipe);
                    if (!checker.isReceipeCorrected()) {
                        detailInfo = CreateRecipeServiceDetailInfo.FAILED_TO_CREATE_RECIPE;
                    }
                }
                completionIntent.putExtra(CreateRecipeResult.EXTRA_DETAIL_INFO, detailInfo);
                sendBroadcast(completionIntent);
            }
        }
    }

    /**
     * Get image count from selected images or saved folders
     *
     * @param folderPath           folders that select by user
     * @param sortedImageidList    image selected directly by user
     * @param isStartFromSelectMode is start from select mode
     * @param enableSubFolder      is select subfolder
     * @return image count
     */
    private long getImageCount(ArrayList<Uri> folderPath, long[] sortedImageidList,
                              boolean isStartFromSelectMode, boolean enableSubFolder) {
        long count = 0;
        // Folders take priority even in select mode. Only with no folders does select mode count
        // the id array, and a null or empty array then gives 0.
        if (folderPath != null && folderPath.size() > 0) {
            count = ImageManager.getImageCount(getContentResolver(), folderPath, enableSubFolder);
        } else if (isStartFromSelectMode) {
            if (sortedImageidList != null && sortedImageidList.length > 0) {
                count = sortedImageidList.length;
            }
        } else {
            // Reached with folderPath null or empty outside select mode; the result is whatever
            // ImageManager returns for that input.
            count = ImageManager.getImageCount(getContentResolver(), folderPath, enableSubFolder);
        }
        return count;
    }

    /**
     * Get image info count after PA analyze
     *
     * @param folderPath           folders that select by user
     * @param sortedImageidList    image selected directly by user
     * @param isStartFromSelectMode is start from select mode
     * @param enableSubFolder      is select subfolder
     * @return image info count
     */
    private long getImageInfoCount(ArrayList<Uri> folderPath, long[] sortedImageidList,
                                   boolean isStartFromSelectMode, boolean enableSubFolder) {
        long count = 0;
        // Uses the same priority as getImageCount, folders first and then select mode, so the two
        // counts compared in onHandleIntent describe the same image set.
        if (folderPath != null && folderPath.size() > 0) {
            count = ImageExtraManager.getImageExtraCount(getContentResolver(),
                    folderPath, enableSubFolder);
        } else if (isStartFromSelectMode) {
            if (sortedImageidList != null && sortedImageidList.length > 0) {
                // Builds an IN clause from the ids: for ids {5, 9} it yields "_id IN ( 5 , 9 ) ".
                // Audio.Media._ID is used only for its shared "_id" column name.
                StringBuffer where = new StringBuffer();
                for (long id : sortedImageidList) {
                    if (where.length() == 0) { //first time
                        where.append(MediaStore.Audio.Media._ID + " IN ( ");
                        where.append(id);
                    } else {
                        where.append(" , ");
                        where.append(id);
                    }
                }
                if (where.length() != 0) {
                    where.append(" ) ");
                }
                Cursor cursor = ImageExtraManager.getImageExtraCursor(getContentResolver(),
                        where.toString(), null);
                if (cursor != null) {
                    // Number of extra-info rows matching the selected ids; the count stays 0 when
                    // the cursor is null.
                    count = cursor.getCount();
                    cursor.close();
                    cursor = null;
                }
            }
        } else {
            count = ImageExtraManager.getImageExtraCount(getContentResolver(),
                    folderPath, enableSubFolder);
        }
        return count;
    }

    /**
     * Register listener
     *
     * @param listener call back listener
     */
    public void registerListener(CreateRecipeListener listener) {
        // Replaces any earlier listener; only one listener is held at a time.
        mCreateRecipeListener = listener;
    }

    /**
     * Unregister listener
     *
     * @param listener call back listener
     */
    public void unregisterListener(CreateRecipeListener listener) {
        // Clears the field whatever listener is passed in.
        mCreateRecipeListener = null;
    }

    /**
     * Build selection string from selected folders
     *
     * @param folders      selected folders
     * @param includeChild include child
     * @return folders string
     */
    private String buildSelectionFolder(ArrayList<Uri> folders, boolean includeChild) {
        // Stays null when folders is null or every entry is blank.
        String selectionOr = null;
        if (folders != null) {
            for (Uri path : folders) {
                // Blank entries are skipped, so they add no clause.
                if (path.toString().trim().length() > 0) {
                    // escape single quotes for the SQL string literal
                    String escapedPath = path.toString().replace("'", "''");
                    // Each folder becomes one parenthesised prefix match, and later folders are
                    // joined with OR. For "/a" and "/b" with includeChild true, the result is
                    // "(_data like '/a%') OR (_data like '/b%')".
                    if (selectionOr != null) {
                        selectionOr += " OR (" + MediaStore.Images.Media.DATA + " like '"
                                + escapedPath + "%'";
                    } else {
                        selectionOr = "(" + MediaStore.Images.Media.DATA + " like '"
                                + escapedPath + "%'";
                    }
                    // Excludes deeper paths. For "/a" without children the clause becomes "(_data
                    // like '/a%' AND _data not like '/a%/%' )", which keeps only names with no
                    // further slash after the prefix.
                    if (!includeChild) {
                        selectionOr += " AND " + MediaStore.Images.Media.DATA + " not like '"
                                + escapedPath + "%/%' ";
                    }
                    selectionOr += ")";
                }
            }
        }
        return selectionOr;
    }

    /**
     * Create Music Info.
     *
     * @param musicid music id.
     * @return MusicInfo
     */
    private MusicInfo createMusicInfo(long musicid) {
        Context context = getApplicationContext();
        // Both loaders run on every call, even when a library track is found.
        PaUtils.loadPresetMusicFileToInternalStorage(context);
        PaUtils.loadSmfmfFileToInternalStorage(context);
        String musicFilePath = null;
        String smfmfFilePath = "";
        // Defaults used by the preset fallback: the title comes from a string resource and the
        // artist is a fixed text.
        String title = context.getString(R.string.mslideshow_dialog_select_music_list_default_txt);
        String artist = "Unknown artist";
        long playTime = 0;
        // Ids of 0 or below skip the query; 0 is what onHandleIntent passes when the library track
        // is missing.
        if (musicid > 0) {
            StringBuffer selection = new StringBuffer();
            selection.append(MediaStore.Audio.Media._ID + " = " + musicid);
            Cursor cursor = MediaAudioManager.getCursorAudio(
                    getContentResolver(), selection.toString(), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int indexDATA = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int indexArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int indexTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int indexDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    musicFilePath = cursor.getString(indexDATA);
                    // smfmfFilePath stays empty unless SmfmfPathGetter confirms a file for this
                    // track.
                    if (SmfmfPathGetter.hasSmfmf(context, musicid, musicFilePath)) {
                        smfmfFilePath = SmfmfPathGetter.getSmfmfPath(musicFilePath);
                    }
                    artist = cursor.getString(indexArtist);
                    title = cursor.getString(indexTitle);
                    playTime = cursor.getLong(indexDuration);
                }
                cursor.close();
                cursor = null;
            }
        }

        // Covers three cases: no id, a null cursor, and no matching row. The preset music and its
        // smfmf path are used, while playTime stays 0 and artist and title keep their defaults.
        if (musicFilePath == null) {
            musicFilePath = SlideshowConstants.getPresetMusicFilePath(context);
            smfmfFilePath = SlideshowConstants.getPresetMusicSmfmfPath(context);
        }
        // Fixed values for every call; album and genre are always empty.
        String albumArtPath = "albumart path";
        String album = "";
        String genre = "";
        return new MusicInfo(musicFilePath, albumArtPath, smfmfFilePath, title, artist, album, genre,
                playTime);
    }

    /**
     * Returns the index of a playable track, or -1 when there is none. In single-track mode, a
     * blank uri or a playable track gives 0. In playlist mode, the first playable member at or
     * after inputLastMusicIndex wins, then the first playable member overall; an empty playlist
     * gives 0. Example: playability [no, yes, no, yes] gives 3 for input 2 and 1 for input 4. Each
     * uri's last path segment must parse as an int, or Integer.parseInt throws.
     */
    private int getAvailableMusicIndex(boolean isOneTrack, String musicUri, String playListUri,
            int inputLastMusicIndex) {
        int availableMusicIndex = -1;
        if (isOneTrack) {
            if (musicUri == null || musicUri.trim().length() <= 0) {
                availableMusicIndex = 0;
            } else {
                Uri audioUri = Uri.parse(musicUri);
                int musicId = Integer.parseInt(audioUri.getLastPathSegment());
                if (isAvailableMusic(musicId)) {
                    availableMusicIndex = 0;
                }
            }
        } else {
            // The do/while(false) only forms a block; the break inside leaves the for loop, not
            // this block.
            do {
                Uri playListUriPL = Uri.parse(playListUri);
                int id = Integer.parseInt(playListUriPL.getLastPathSegment());
                Cursor cursor = MediaAudioManager.getCursorPlaylistsMembers(getContentResolver(), id);
                if (cursor != null) {
                    int count = cursor.getCount();
                    if (count == 0) {
                        availableMusicIndex = 0;
                    }
                    // Member ids are copied into an array first, so the playlist cursor is closed
                    // before the per-track isAvailableMusic queries run.
                    long[] musicIdArray = new long[count];
                    int index = 0;
                    while (cursor.moveToNext()) {
                        int indexMusicid = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                        musicIdArray[index] = cursor.getLong(indexMusicid);
                        index++;
                    }
                    cursor.close();
                    index = 0;
                    for (long musicId : musicIdArray) {
                        boolean isAvaibleMusic = isAvailableMusic(musicId);
                        if (isAvaibleMusic) {
                            if (index >= inputLastMusicIndex) {
                                availableMusicIndex = index;
                                break;
                            }
                            // Remembers the first playable member as the wrap-around fallback for
                            // when none qualifies at or after the requested index.
                            if (availableMusicIndex == -1) {
                                availableMusicIndex = index;
                            }
                        }
                        index++;
                    }
                }
            } while (false);
        }
        return availableMusicIndex;
    }

    /**
     * True only when a MediaStore audio row with this id exists and PaUtils.isAvailableMusic
     * accepts its duration. A missing row or a null cursor gives false.
     */
    private boolean isAvailableMusic(long musicId) {
        boolean availableMusic = false;
        String selection = MediaStore.Audio.Media._ID + " = " + musicId;
        Cursor cursor = MediaAudioManager.getCursorAudio(getContentResolver(), selection, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int indexDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                long time = cursor.getLong(indexDuration);
                if (PaUtils.isAvailableMusic(time)) {
                    availableMusic = true;
                }
            }
            cursor.close();
            cursor = null;
        }
        return availableMusic;
    }

    /**
     * error detail info
     */
    public static final class CreateRecipeServiceDetailInfo {
        //recipe created
        public static final int SUCCESS = 0;
        //have no images
        public static final int NO_IMAGES = 1;
        //have images but did not get the thumbnail by PA yet
        public static final int NO_THUMBNAILS = 2;
        //no memory in nand
        public static final int NO_MEMORY = 3;
        //failed to create the recipe
        public static final int FAILED_TO_CREATE_RECIPE = 4;
        //Audio Duration Too Short
        public static final int AUDIO_DURATION_TOO_SHORT = 5;
        //did not create thumbnails for whole images
        public static final int FAILED_TO_CREATE_THUMBNAILS = 6;
        // disable PhotoAnalyzer
        public static final int DISABLE_PHOTOANALYZER = 7;
        // no PhotoAnalyzer
        public static final int NO_PHOTOANALYZER = 8;
        // disable photo analysis
        public static final int DISABLE_PHOTO_ANALYSIS = 9;
    }

    /**
     * create recipe request parameters
     */
    public static class CreateRecipeRequest {
        /**
        * ID
        */
        public static final String ID = "id";
        /** EXTRA_IMAGE_ORDER*/
        public static final String EXTRA_IMAGE_ORDER = "image_order";
        /** EXTRA_START_IMAGE*/
        public static final String EXTRA_START_IMAGE = "start_image";
        /** EXTRA_LAST_MUSIC_INDEX*/
        public static final String EXTRA_LAST_MUSIC_INDEX = "last_music_index";
        /** EXTRA_THEME_ID*/
        public static final String EXTRA_THEME_ID = "theme_id";
        /**EXTRA_LAST_PHOTO_INDEX*/
        public static final String EXTRA_LAST_PHOTO_INDEX = "last_photo_index";
        /** EXTRA_IS_START_FROM_SELECT_MODE*/
        public static final String EXTRA_IS_START_FROM_SELECT_MODE = "is_start_from_select_mode";
        /** EXTRA_IMAGE_FOLDERS*/
        public static final String EXTRA_IMAGE_FOLDERS = "image_folders";
        /**EXTRA_SORTED_IMAGEID_LIST*/
        public static final String EXTRA_SORTED_IMAGEID_LIST = "sorted_imageid_list";
        /** start image order.*/
        public static final int DATE_ORDER = 0;
        /**
         * start image order.
         * REVERSE_DATE_ORDER = 1
         */
        public static final int REVERSE_DATE_ORDER = 1;
        /**
         * EXTRA_ENABLE_SUB_FOLDER
         */
        public static final String EXTRA_ENABLE_SUB_FOLDER = "enable_sub_folder";
    }

    /**
     * create recipe result parameters
     */
    public static class CreateRecipeResult {
        /**
         * ACTION
         */
        public static final String ACTION = "completion";
        /**
         * ID
         */
        public static final String ID = "id";
        /**
         * EXTRA_RECIPE_PATH
         */
        public static final String EXTRA_RECIPE_PATH = "recipe_path";
        /**
         * EXTRA_MUSIC_ID
         */
        public static final String EXTRA_MUSIC_ID = "music_id";
        /**
         * EXTRA_MUSIC_TITLE
         */
        public static final String EXTRA_MUSIC_TITLE = "music_title";
        /**
         * EXTRA_LAST_MUSIC_INDEX
         */
        public static final String EXTRA_LAST_MUSIC_INDEX = "last_music_index";
        /**
         * EXTRA_LAST_PHOTO_INDEX
         */
        public static final String EXTRA_LAST_PHOTO_INDEX = "last_photo_index";
        /**
         * EXTRA_DETAIL_INFO
         */
        public static final String EXTRA_DETAIL_INFO = "recipe_created_detail_info";
    }
}
