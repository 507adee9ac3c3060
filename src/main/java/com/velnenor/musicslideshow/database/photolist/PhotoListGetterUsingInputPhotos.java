/*
 * Builds a photo list from an explicit set of image ids. It resumes at a saved row index and wraps
 * to the first row to fill up to MAX_PHOTO_NUMBER photos. The ids only select rows; the order
 * comes from datetaken, so the array's own order is not kept.
 */
package com.velnenor.musicslideshow.database.photolist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.musicslideshow.database.ImageExtraManager;
import com.velnenor.musicslideshow.lib.PhotoInfo;
import com.velnenor.musicslideshow.recipe.CreateRecipeService.CreateRecipeRequest;

import java.util.ArrayList;

/**
 * 指定された写真IDからの写真リスト生成クラス
 */
public class PhotoListGetterUsingInputPhotos extends PhotoListGetter {
    private static final String TAG = "[Music-Slideshow] PhotoListGetterUsingInputPhotos";
    private static final boolean DEBUG = false;

    private long[] mSortedImageIdList;
    private int mInputLastPhotoIndex;
    private int mCount = 0;

    public PhotoListGetterUsingInputPhotos(Context context, long[] sortedImageIdList, int inputLastPhotoIndex, int order) {
        super(context.getContentResolver(), order);
        if (sortedImageIdList != null && sortedImageIdList.length > 0) {
            // The array is cloned, so the caller's later changes do not alter the query. A null or
            // empty array leaves the field null.
            mSortedImageIdList = sortedImageIdList.clone();
        }
        mInputLastPhotoIndex = inputLastPhotoIndex;
    }

    @Override
    public ArrayList<PhotoInfo> getter() {
        return createPhotoList(mResolver, mSortedImageIdList, mInputLastPhotoIndex, mOrder);
    }
    
    @Override
    public int getCount(){
        return mCount;
    }
    
    private ArrayList<PhotoInfo> createPhotoList(ContentResolver resolver, long[] sortedImageIdList, int inputLastPhotoIndex, int order) {
        
        ArrayList<PhotoInfo> list = null;
        
        String sortOder = "datetaken";
        // Order 1 sorts newest first; any other value sorts oldest first.
        if (order == CreateRecipeRequest.REVERSE_DATE_ORDER) {
            // FORWARD
            sortOder += " desc";
        }
        // Joins the ids into an IN clause: {5, 9, 12} becomes "imagesinfo.image_id IN ( 5 , 9 , 12
        // ) ". With no ids, the parentheses stay empty.
        StringBuffer where = new StringBuffer();
        where.append("imagesinfo.image_id IN ( ");
        if(sortedImageIdList!=null && sortedImageIdList.length>0){
            where.append(sortedImageIdList[0]);
            int length = sortedImageIdList.length;
            for (int i = 1; i < length; i++) {
                where.append(" , ");
                where.append(sortedImageIdList[i]);
            }
        }
        where.append(" ) ");
        
        
        Cursor cursor = ImageExtraManager.getImageExtraCursor(resolver,where.toString(),null, sortOder);
        list = new ArrayList<PhotoInfo>();
        if (cursor != null) {
            // The total number of rows matched, not the photos added.
            mCount = cursor.getCount();
            if (cursor.moveToFirst()) {
                ArrayList<PhotoInfo> currentList = null;
                
                // inputLastPhotoIndexが有効な場合は、cursorを動かす
                int infoCount = 0;
                // With 10 matching rows and index 7, the first pass reads rows 7 to 9. The second
                // pass reads rows 0 to 6, with its cap reduced by what the first pass added. An
                // index of 0 or one at or above the row count starts at row 0 with no second pass.
                if (inputLastPhotoIndex > 0 && inputLastPhotoIndex < cursor.getCount()) {
                    infoCount = inputLastPhotoIndex;
                    cursor.move(infoCount);
                }
                
                // カレントから500件以上あれば、それを最終リストとする
                currentList = buildPhotoInfo(cursor,MAX_PHOTO_NUMBER, cursor.getCount());
                if (currentList.size() > 0) {
                    list.addAll(currentList);
                }

                // inputLastPhotoIndexが有効な場合
                // → カレント以前も参照できるので500件以下のときは追加する
                if(infoCount!=0 && currentList.size()<MAX_PHOTO_NUMBER){
                    
                    if (cursor.moveToFirst()) {
                        // 先頭から残りの枚数までの写真リスト
                        ArrayList<PhotoInfo> temp = buildPhotoInfo(cursor, MAX_PHOTO_NUMBER-currentList.size(), inputLastPhotoIndex);
                        if (temp.size() > 0) {
                            list.addAll(temp);
                        }
                    }

                }
                
            }
            cursor.close();
        }
        
        return list;
    }
}
