/*
 * Builds a photo list that starts at a given image's date taken rather than at a row index. The
 * start image's datetaken is read once. createPhotoList then runs up to two image-extra queries,
 * each optionally narrowed by the folder selection, and joins their results up to
 * MAX_PHOTO_NUMBER. getCount() reflects only the first query, and only after getter() has run.
 */
package com.velnenor.musicslideshow.database.photolist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.musicslideshow.database.ImageExtraManager;
import com.velnenor.musicslideshow.database.ImageManager;
import com.velnenor.musicslideshow.lib.PhotoInfo;
import com.velnenor.musicslideshow.recipe.CreateRecipeService.CreateRecipeRequest;

import java.util.ArrayList;

public class PhotoListGetterStartImage extends PhotoListGetter {
    private static final String TAG = "[Music-Slideshow] PhotoListGetterImp";
    private static final boolean DEBUG = false;
    
    private String mSelectionFolder;
    private String mStartImage;
    private int mCount = 0;

    public PhotoListGetterStartImage(Context context, String selectionFolders, String startImage,
            int order) {
        super(context.getContentResolver(), order);

        mSelectionFolder = selectionFolders;
        mStartImage = startImage;

    }

    @Override
    public ArrayList<PhotoInfo> getter() {
        
        String sortOrder = "datetaken";
        if (mOrder == CreateRecipeRequest.REVERSE_DATE_ORDER) {
            sortOrder +=  " desc";
        }
        // Each query asks for at most 500 rows.
        sortOrder +=  " limit 0,"+ MAX_PHOTO_NUMBER; 
        
        long startDateTaken = ImageManager.getDateTaken(mResolver,Uri.parse(mStartImage));
        return createPhotoList(mResolver, mSelectionFolder, startDateTaken, sortOrder);
    }

    @Override
    public int getCount(){
        return mCount;
    }
    
    /**
     * 開始画像の撮影日時以降(FORWARDの場合は以前)の写真リストを作成する。 絞込はインデックスではなく、撮影日時で行う。
     */
    private ArrayList<PhotoInfo> createPhotoList(ContentResolver resolver, String selectionFolder, long startDateTaken, String sortOrder) {

        ArrayList<PhotoInfo> orgList = new ArrayList<PhotoInfo>();
        // Default order takes rows at or after the start time, oldest first, so the start image
        // and any ties lead the list. If this gives fewer than 500 photos, earlier rows are
        // appended, also oldest first. For example, 300 photos at or after the start are followed
        // by up to 200 of the oldest earlier photos.
        if(mOrder != CreateRecipeRequest.REVERSE_DATE_ORDER){
            
            // 開始画像と同じ撮影日時以降の写真取得
            String selectionbase="datetaken >= "+startDateTaken;
            String where = selectionbase;
            // selectionFolder is a complete SQL condition ANDed on as it is; null means no folder
            // filter.
            if(selectionFolder!=null){
                where += " AND " +selectionFolder;
            }

            Cursor cursor = ImageExtraManager.getImageExtraCursor(resolver,where,null, sortOrder);

            if (cursor != null) {
                // mCount comes only from this first query; the rows that fill up the list in the
                // second query are not counted.
                mCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    ArrayList<PhotoInfo> list = buildPhotoInfo(cursor, MAX_PHOTO_NUMBER, cursor.getCount());
                    if (list.size() > 0) {
                        orgList.addAll(list);
                    }
                }
                cursor.close();
            }

            
            // 総数が500件以下の場合
            // → 開始写真より前からも参照できるので500件以上になるまで追加する
            if(orgList.size() < PhotoListGetter.MAX_PHOTO_NUMBER){
                // 開始画像より過去の写真取得
                selectionbase="datetaken < "+startDateTaken;
                where = selectionbase;
                if(selectionFolder!=null){
                    where += " AND " +selectionFolder;
                }

                cursor = ImageExtraManager.getImageExtraCursor(resolver,where,null, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The cap shrinks to what is left of the 500 after the first query.
                        ArrayList<PhotoInfo> list = buildPhotoInfo(cursor, PhotoListGetter.MAX_PHOTO_NUMBER-orgList.size(), cursor.getCount());
                        if (list.size() > 0) {
                            orgList.addAll(list);
                        }
                    }
                    
                    cursor.close();
                }
            }
        } else {
            
            // 開始画像と同じ撮影日時以前の写真取得
            String selectionbase="datetaken <= "+startDateTaken;
            // Order 1 mirrors the default branch: rows at or before the start time come first,
            // newest first, and then, if needed, newer rows are appended, also newest first.
            String where = selectionbase;
            if(selectionFolder!=null){
                where += " AND " +selectionFolder;
            }

            Cursor cursor = ImageExtraManager.getImageExtraCursor(resolver,where,null, sortOrder);

            if (cursor != null) {
                mCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    ArrayList<PhotoInfo> list = buildPhotoInfo(cursor, MAX_PHOTO_NUMBER, cursor.getCount());
                    if (list.size() > 0) {
                        orgList.addAll(list);
                    }
                }
                cursor.close();
            }

            
            // 総数が500件以下の場合
            // → 開始写真より後からも参照できるので500件以上になるまで追加する
            if(orgList.size() < PhotoListGetter.MAX_PHOTO_NUMBER){
                // 開始画像より新しい写真取得
                selectionbase="datetaken > "+startDateTaken;
                where = selectionbase;
                if(selectionFolder!=null){
                    where += " AND " +selectionFolder;
                }

                cursor = ImageExtraManager.getImageExtraCursor(resolver,where,null, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Same shrinking cap as in the default branch.
                        ArrayList<PhotoInfo> list = buildPhotoInfo(cursor, PhotoListGetter.MAX_PHOTO_NUMBER-orgList.size(), cursor.getCount());
                        if (list.size() > 0) {
                            orgList.addAll(list);
                        }
                    }
                    
                    cursor.close();
                }
            }

        }
        
        
        
        return orgList;
    }
}
