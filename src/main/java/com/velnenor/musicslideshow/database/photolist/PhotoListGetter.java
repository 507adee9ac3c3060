/*
 * Base for classes that turn image-extra query rows into PhotoInfo lists capped at
 * MAX_PHOTO_NUMBER. A subclass builds the query and positions the cursor, then calls
 * buildPhotoInfo, which reads from the current row onward. getCount returns whatever count the
 * subclass recorded.
 */
package com.velnenor.musicslideshow.database.photolist;

import android.content.ContentResolver;
import android.database.Cursor;

import com.velnenor.musicslideshow.lib.PhotoInfo;
import com.velnenor.musicslideshow.recipe.CreateRecipeService.CreateRecipeRequest;
import com.velnenor.musicslideshow.utils.PaUtils;
import com.velnenor.musicslideshow.utils.SlideshowConstants;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;

import java.util.ArrayList;

public abstract class PhotoListGetter {
    private static final String TAG = "[Music-Slideshow] PhotoListGetter";
    private static final boolean DEBUG = false;
    
    protected ContentResolver mResolver;
    protected int mOrder;
    
    public static final int MAX_PHOTO_NUMBER = 500;
    
    public PhotoListGetter(ContentResolver resolver,int order){
        mResolver = resolver;
        mOrder = order;
    }
    abstract public ArrayList<PhotoInfo> getter();
    abstract public int getCount();
    
    /**
     * Reads from the cursor's current row, so the caller must first move the cursor onto a valid
     * row. maxPhotoNum caps the photos added, and maxIndex caps the rows visited, whether accepted
     * or not: starting at row 0 with maxIndex 3, it reads rows 0, 1 and 2. Rows whose metadata
     * fails PaUtils.checkImageMeta are skipped but still count toward maxIndex.
     */
    protected ArrayList<PhotoInfo> buildPhotoInfo(Cursor cursor, int maxPhotoNum, int maxIndex){
        ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
        
        if (cursor != null) {
            int iDATETAKEN = cursor.getColumnIndex(ImageExtraStore.ImagesInfo.DATE_TAKEN);
            int iLATITUDE = cursor.getColumnIndex(ImageExtraStore.ImagesInfo.LATITUDE);
            int iLONGITUDE = cursor.getColumnIndex(ImageExtraStore.ImagesInfo.LONGITUDE);
            // sub
            int iDATE_MODIFIED = cursor.getColumnIndex(ImageExtraStore.ImagesInfo.DATE_MODIFIED);
            int iIMAGE_ID = cursor.getColumnIndex(ImageExtraStore.ImagesInfo.IMAGE_ID);    
            
            // METADATA QSS
            int iMETA_DATA = cursor.getColumnIndex(ImageExtraStore.ImagesInfo.META_DATA);
            
            int counter=0;
            int index=0;
            do {
                double lat = cursor.getDouble(iLATITUDE);
                double lon = cursor.getDouble(iLONGITUDE);
                
                long taken = cursor.getLong(iDATETAKEN);
                if (taken <= 0) {
                    // date_modified is in seconds while datetaken is in milliseconds, hence the
                    // factor of 1000.
                    taken = cursor.getLong(iDATE_MODIFIED) *1000;
                }
                // For REVERSE_DATE_ORDER, times are mirrored against a fixed constant K, so 2000 and 5000
                // become K-2000 and K-5000 and their order flips.
                if (mOrder == CreateRecipeRequest.REVERSE_DATE_ORDER) {
                    // FORWARD
                    // reverse the time axis
                    taken = 0xFFFFFFFFL * 1000L - taken;
                }
                
                // IMAGE_ID
                long imageId = cursor.getLong(iIMAGE_ID);
                String id = SlideshowConstants.THUMBNAILS_DYNAMIC_DIR + imageId;
                
                // METADATA QSS
                byte[] meta = cursor.getBlob(iMETA_DATA);

                if(PaUtils.checkImageMeta(meta)){
                    PhotoInfo info = new PhotoInfo(id, id, id,
                            PhotoInfo.QssPriority.QSS_PRIORITY_LOW, taken, lat, lon, meta);
                    list.add(info);
                    counter++;
                    if(counter>=maxPhotoNum){
                        break;
                    }
                }
                index++;
                if((index >= maxIndex) ||(!cursor.moveToNext())){
                    break;
                }

            } while (true);
        }
        
        return list;
    }
}
