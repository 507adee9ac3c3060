/*
 * Finds one image in the media store, builds a bitmap from it cropped to a frame that the photo
 * analyzer picks from the image's stored metadata, and hands the bitmap to a listener. run()
 * chooses the image from one of four sources: the selection-mode id list, a start image Uri, a set
 * of folders, or the whole store, in that order of priority. Each source is resolved to an
 * ImageInfo through a single-row cursor. buildImageThumbnail then decodes the image, reads its
 * meta_data blob by image id, asks searchFrame for a FrameRect, and crops. All setParam calls must
 * come before run().
 */
package com.velnenor.musicslideshow.database.firstimage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.musicslideshow.database.ImageExtraManager;
import com.velnenor.musicslideshow.database.ImageManager;
import com.velnenor.musicslideshow.lib.CalibParam;
import com.velnenor.musicslideshow.lib.FrameRect;
import com.velnenor.musicslideshow.lib.ImageMeta;
import com.velnenor.musicslideshow.lib.PhotoAnalyzer;
import com.velnenor.musicslideshow.recipe.CreateRecipeService.CreateRecipeRequest;
import com.velnenor.musicslideshow.utils.ImageUtil;
import com.velnenor.musicslideshow.utils.PaUtils;
import com.velnenor.musicslideshow.utils.SlideshowConstants;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;

import java.util.ArrayList;

public class FirstImageDecodeTask implements Runnable {
    private static final String TAG = "[Music-Slideshow] FirstImageDecodeTask";
    private static final boolean DEBUG = false;
    
    /**
     * Receives the orientation value given to the constructor, unchanged, and the bitmap, which is
     * null when no image was found.
     */
    public interface Listener{
        abstract void onCompletion(int orientation,Bitmap bitmap);
    }


    private Context mContext;
    private ContentResolver mConentResolver;
    private int mOrder;
    private ArrayList<Uri> mImageFolder;
    private boolean mEnableSubFolder = false;
    /**
     * Volatile so that a write from cancel() on another thread is seen by run(). It is read once,
     * after decoding, so cancelling never stops work under way; it only keeps onCompletion from
     * being called.
     */
    private volatile boolean mCancel = false;
    /**
     * Not used to choose or rotate the image; it is only passed back through onCompletion.
     */
    private int mOrientation;
    private Uri mStartImage;
    private boolean mIsStartFromSelectMode = false;
    private ArrayList<Long> mSortedImageidList;
    private Listener mListener;

    FirstImageDecodeTask(Context context, int orientation,int order, Listener listener) {
        mContext = context;
        mConentResolver = mContext.getContentResolver();
        mOrder = order;
        mOrientation = orientation;
        mListener = listener;
    }
    
    void setParam(ArrayList<Uri> folders, boolean enableSubFolder){
        mImageFolder = folders;
        mEnableSubFolder = enableSubFolder;
    }

    void setParam(Uri startImage){
        mStartImage = startImage;
    }

    void setParam(boolean isStartFromSelectMode , ArrayList<Long> sortedImageidList) {
        mIsStartFromSelectMode = isStartFromSelectMode;
        mSortedImageidList = sortedImageidList;
    }

    public void cancel(){
        mCancel = true;
    }

    @Override
    public void run()
    {
        ImageManager.ImageInfo imageinfo = null;
        
        // Selection mode takes priority over every other source. Here mStartImage is used only
        // when the id list is non-empty; otherwise the first id is appended to the
        // external-content images Uri. An empty list leaves imageinfo null, and the listener gets
        // a null bitmap.
        if(mIsStartFromSelectMode)
        {
            // SELECT
            if (mSortedImageidList.size() > 0) {
                if (mStartImage != null) {
                    
                    imageinfo = getFirstImageInfo(mStartImage);
                } else {
                    long imageid = mSortedImageidList.get(0);
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageid));
                    imageinfo = getFirstImageInfo(uri);
                }
            }
        } 
        else if(mStartImage != null)
        {
            // START IMAGE
            imageinfo = getFirstImageInfo(mStartImage);
        }
        else
        {
            if(mImageFolder != null && mImageFolder.size()>0)
            {
                // FOLDER
                imageinfo = getFirstImageInfo(mImageFolder, mEnableSubFolder,mOrder);
            }
            else
            {
                // ALL
                ArrayList<Uri> list = new ArrayList<Uri>();
                // A single blank entry is skipped by the path loop in getFirstImageInfo, so no
                // folder filter is built and the query covers every image.
                list.add(Uri.parse(""));
                imageinfo = getFirstImageInfo(list, mEnableSubFolder,mOrder);
            }
        }

        // Decoding happens even after cancel(); the result is simply not delivered.
        Bitmap bitmap= buildImageThumbnail(mContext,imageinfo);
        if(!mCancel)
        {
            mListener.onCompletion(mOrientation, bitmap);
        }            
    }

    private Bitmap buildImageThumbnail(Context context, ImageManager.ImageInfo imageInfo) {
        Bitmap bitmap = null;
        if (imageInfo != null) {
            // The resized original is the fallback result, returned when there is no metadata, no
            // frame, a frame with zero width or height, or a crop that yields null.
            Bitmap orgBitmap = ImageUtil.resizeImage(imageInfo.path, imageInfo.orientation);
            bitmap = orgBitmap;
            
            byte[] meta = getImageMeta(context.getContentResolver(), imageInfo);
            if (meta != null) {
                FrameRect frame = searchFrame(context, meta);
                if (frame != null) {
                    if(frame.height != 0 && frame.width != 0)
                    {
                        Bitmap croppedBitmap = bitmapResized(orgBitmap,frame);
                        if(croppedBitmap != null)
                        {
                            // The original is recycled only after a crop has replaced it as the
                            // result, and not when the crop of the whole image is the original.
                            if (croppedBitmap != orgBitmap) {
                                orgBitmap.recycle();
                            }
                            bitmap = croppedBitmap;
                        }
                    }
                }
            }
        }
        
        return bitmap;
    }

    /**
     * Returns the meta_data blob of the first image-extra row whose image_id equals the image's
     * _id, or null when there is no cursor or no row.
     */
    byte[] getImageMeta(ContentResolver cr, ImageManager.ImageInfo imageInfo) {
        byte data[] = null;
        
        // ImageEXTRA
        long imageid = imageInfo._id;
        String wherecluase = ImageExtraStore.ImagesInfo.IMAGE_ID + " = " + imageid;
        Cursor cursorExtra = ImageExtraManager.getImageExtraCursor(cr,wherecluase,null);
        if(cursorExtra != null) {
            int   iDATA = cursorExtra.getColumnIndex(ImageExtraStore.ImagesInfo.META_DATA);
            if (cursorExtra.moveToFirst()) {
                data = cursorExtra.getBlob(iDATA);
            }
            cursorExtra.close();
        }
        
        return data;
    }

    /**
     * Frame values scale the bitmap's pixel size and are truncated to int. With an 800x600 bitmap
     * and a frame of x 0.25, y 0.1, width 0.5, height 0.5, this gives a 400x300 crop at (200, 60).
     * A size that truncates to 0 returns null.
     */
    private Bitmap bitmapResized(Bitmap orgBitmap, FrameRect frame){
        Bitmap bitmap = null;
        if(frame!=null && orgBitmap != null)
        {
            float rectX = frame.x * orgBitmap.getWidth();
            float rectY = frame.y * orgBitmap.getHeight();
            float rectW = frame.width * orgBitmap.getWidth();
            float rectH = frame.height * orgBitmap.getHeight();
            
            int iX = (int)rectX;
            int iY = (int)rectY;
            int iW = (int)rectW;
            int iH = (int)rectH;
            
            if(iW>0 && iH>0)
            {
                bitmap = Bitmap.createBitmap(orgBitmap, iX, iY, iW, iH);
            }
        }
        return bitmap;
    }
    
    /**
     * Builds one LIKE clause per non-blank path, joined by OR, with single quotes doubled. Without
     * subfolders, each clause also drops paths that have another slash after the prefix: for
     * "/pics/" it keeps "/pics/a.jpg" but drops "/pics/sub/b.jpg". If no path is usable, selection
     * stays null and every image matches.
     */
    private ImageManager.ImageInfo getFirstImageInfo(ArrayList<Uri> paths, boolean subfolder,int order){
        
        String selection = null;
        if(paths != null){
            for(Uri path : paths){
                if(path.toString().trim().length()>0){
                    // escape single quotes for the SQL string literal
                    String escapedPath = path.toString().replace("'", "''");
                    if(selection!=null){
                        selection = selection + " OR (_data like '"+escapedPath +"%'";
                    }else{
                        selection = "(_data like '"+ escapedPath +"%'";
                    }
                    if (!subfolder){
                        selection = selection + " AND _data not like '"+ escapedPath + "%/%' ";
                    }
                    selection = selection +")";
                }
            }
        }
        // The one-row limit is appended to the sort order, so the query yields only the oldest
        // image, or the newest when order is 1.
        String sortOrder = "datetaken";
        if (order == CreateRecipeRequest.REVERSE_DATE_ORDER) {
            // FORWARD
            sortOrder += " desc ";
        }
        sortOrder += " limit 0,1";

        Cursor cursor = ImageManager.getImageCursor(mConentResolver,selection,sortOrder);       
        ImageManager.ImageInfo imageinfo = getImageInfo(cursor);
        if(cursor != null){
            cursor.close();
        }
            
        return imageinfo;
    }
    
    ImageManager.ImageInfo getFirstImageInfo(Uri imagedata){        
        Cursor cursor = ImageManager.getImageCursor(mConentResolver,imagedata);       
        ImageManager.ImageInfo imageinfo = getImageInfo(cursor);
        if(cursor != null){
            cursor.close();
        }
            
        return imageinfo;
    }

    /**
     * Reads _data, orientation and _id from the first row, or returns null for a null or empty
     * cursor. The caller closes the cursor.
     */
    ImageManager.ImageInfo getImageInfo(Cursor cursor){
        ImageManager.ImageInfo imageinfo = null;

        if(cursor != null){
            if(cursor.moveToFirst()){
                    int col_data = cursor.getColumnIndex("_data");
                    int col_orientation = cursor.getColumnIndex("orientation");
                    int col_image_id = cursor.getColumnIndex("_id");

                    imageinfo = new ImageManager.ImageInfo();
                    imageinfo.path = cursor.getString(col_data);
                    imageinfo.orientation = cursor.getLong(col_orientation);
                    imageinfo._id = cursor.getLong(col_image_id);
            }
        }

        return imageinfo;
    }
    
    private FrameRect searchFrame(Context context, byte[] data) {
        // The QSS config file is copied to internal storage before the analyzer is pointed at that
        // path.
        PaUtils.loadQssConfFileToInternalStorage(context);

        // pa
        PhotoAnalyzer pa = new PhotoAnalyzer();
        // The analyzer goes through setup, configuration, the search and then release(). release()
        // runs even when empty data skipped the search.
        pa.setup();

        // qss
        pa.setQssConfigFile(SlideshowConstants.getQssFilePath(context));
        
        // calibrationParam
        CalibParam calibParam = new CalibParam();
        calibParam.aspectRatio = getAspectRatio(context);
        
        
        FrameRect frame = null;
        if (data != null && data.length > 0){
                
            // searchFraming
            ImageMeta image =new ImageMeta();
            image.bufferSize = data.length;
            image.meta = data;

            frame = pa.searchFraming(image, calibParam);

        }
        
        pa.release();
        
        return frame;
    }
    
    /**
     * Height over width of the default display: for example, 1920/1080 gives about 1.78.
     */
    private float getAspectRatio(Context context){
        // get display size
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        float screenWidth = outSize.x;
        float screenHeight = outSize.y;

        return screenHeight / screenWidth;
    }

}
