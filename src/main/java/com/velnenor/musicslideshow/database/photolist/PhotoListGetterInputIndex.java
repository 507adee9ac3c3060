/*
 * Builds a photo list from the image-extra rows that match a folder selection. It resumes at a
 * saved row index, then wraps back to the first row so the list can hold up to MAX_PHOTO_NUMBER
 * photos. getCount() returns 0 until getter() has run.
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
 * インデックス指定の写真リスト生成クラス
 */
public class PhotoListGetterInputIndex extends PhotoListGetter {
    private static final String TAG = "[Music-Slideshow] PhotoListGetterImp";
    private static final boolean DEBUG = false;

    private String mSelectionFolder;
    private int mInputLastPhotoIndex;
    private int mCount = 0;

    public PhotoListGetterInputIndex(Context context, String selectionFolders, int inputLastPhotoIndex, int order) {
        super(context.getContentResolver(), order);
        
        mSelectionFolder = selectionFolders;
        mInputLastPhotoIndex = inputLastPhotoIndex;
    }

    @Override
    public ArrayList<PhotoInfo> getter() {
        // Order 1 sorts newest first; any other value sorts oldest first.
        String sortOrder = "datetaken";
        if (mOrder == CreateRecipeRequest.REVERSE_DATE_ORDER) {
            // FORWARD
            sortOrder += " desc";
        }
        return createPhotoList(mResolver, mSelectionFolder, mInputLastPhotoIndex, sortOrder);

    }
    
    @Override
    public int getCount(){
        return mCount;
    }
    
    private ArrayList<PhotoInfo> createPhotoList(ContentResolver resolver, String selectionFolder, int inputLastPhotoIndex,
            String sortOder) {
        ArrayList<PhotoInfo> list = null;

        // BUILD Photo LIST
        Cursor cursor = ImageExtraManager.getImageExtraCursor(resolver,selectionFolder,null,sortOder);
        list = new ArrayList<PhotoInfo>();
        if (cursor != null) {
            // Counts every row the selection matches, not just the photos added.
            mCount = cursor.getCount();
            if (cursor.moveToFirst()) {
                ArrayList<PhotoInfo> currentList = null;
                
                // inputLastPhotoIndexが有効な場合は、cursorを動かす
                int infoCount = 0;
                // From the first row, move(n) lands on row index n. With 600 rows and index 550,
                // the first pass reads rows 550 to 599. The second pass restarts at row 0 and
                // stops before row 550, filling the list up to 500. An index of 0 or one out of
                // range (600 or more here) starts at row 0 with no second pass.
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
