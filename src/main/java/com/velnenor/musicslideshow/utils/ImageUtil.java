/*
 * Decodes, shrinks, rotates and saves images for display. Shrinking has two stages: a bounds-only
 * decode picks an integer sample size against the stored long and short display sides, then a
 * matrix scales the decoded bitmap further and rotates it. bitmapToFile writes a JPEG and, when
 * that fails, tells full storage apart from other errors by re-encoding into a byte counter and
 * comparing the count with free space; a failed output file is deleted. buildImage copies a
 * bitmap's pixels into an Image.
 */
package com.velnenor.musicslideshow.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.velnenor.musicslideshow.lib.Image;
import com.velnenor.musicslideshow.lib.PhotoAnalyzer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {
    private static final String TAG = "[Music-Slideshow] ImageUtil";

    /**
     * Result codes returned by bitmapToFile and by the resizeImage that writes a file.
     */
    public static final int SUCCESS = 0;
    public static final int NO_MEMORY_ERROR = 1;
    public static final int OTHER_ERROR = 2;

    /**
     * Display limits shared by sample-size selection and scaling; setDisplaySize can only lower
     * them.
     */
    private static int LONG_SIDE = SlideshowConstants.THUMBNAIL_LONGER_LENGTH;
    private static int SHORT_SIDE = SlideshowConstants.THUMBNAIL_SHORTER_LENGTH;

    /**
     * save the longer and shorter sides of display
     *
     * @param w  : the size of long side.
     * @param h  : the size of short side.
     */
    public static synchronized void setDisplaySize(int w, int h) {
        // Each side can only be reduced: with the defaults, (1280, 720) changes nothing and (800,
        // 480) sets 800 and 480. The longer side is expected first.
        if(w < LONG_SIDE) {
            LONG_SIDE = w;
        }
        if(h < SHORT_SIDE) {
            SHORT_SIDE = h;
        }
    }

    /**
     * Decode image from file.
     *
     * @param pathName : the image path.
     * @return Bitmap which decoded from file.
     *      If the specified file can not be decoded, return null.
     */
    public static Bitmap decodeImage(String pathName) {
        // Decodes at full size, with no sampling or scaling.
        return BitmapFactory.decodeFile(pathName);
    }

    /**
     * Resize a image to fit the display.
     *
     * @param path : the image path.
     * @param degrees : rotate degrees.
     * @return Bitmap which be resized.
     *      If the specified file can not be resized, return null.
     */
    public static Bitmap resizeImage(String path, float degrees) {
        Bitmap resizedBitmap = null;

        Bitmap bitmap = null;

        {
            final BitmapFactory.Options options = getOptions(path);

            // Bounds that are not positive mean the file couldn't be read, and null is returned.
            if (options.outHeight > 0 && options.outWidth > 0) {
                final int sampleSize = computeSampleSize(options);
                options.inSampleSize = sampleSize;
                // The same options object is reused for the real decode, so the bounds-only flag
                // must be cleared.
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
        }

        if (bitmap != null) {
            final Matrix matrix = new Matrix();

            {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // Swaps the sides so width is always the longer one, matching LONG_SIDE for either
                // orientation.
                if (height > width) {
                    width = bitmap.getHeight();
                    height = bitmap.getWidth();
                }

                float scale = (float)LONG_SIDE / width;
                float sacelHeight = (float)SHORT_SIDE / height;

                // The larger ratio wins so both sides stay at or above the limits: a 2000x1500
                // bitmap gives 960/2000=0.48 and 540/1500=0.36, so 0.48 is used and the result is
                // 960x720.
                if(scale < sacelHeight) {
                    scale = sacelHeight;
                }

                // Scaling only shrinks; images already within the limits keep their size.
                if (scale < 1.0f) {
                    matrix.postScale(scale, scale);
                }
            }

            // The rotation is post-concatenated, so it is applied after the scale.
            matrix.postRotate(degrees);

            {
                // Filtering is on, which smooths the scaled pixels.
                resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
        }

        return resizedBitmap;
    }

    /**
     * Resize a image to fit the display and store it to another file.
     *
     * @param path : the image path.
     * @param outPath : the file path where the image be stored.
     * @param degrees : rotate degrees.
     * @return <code>SUCCESS</code>, <code>NO_MEMORY_ERROR</code> or <code>OTHER_ERROR</code>.
     */
    public static int resizeImage(String path,
            String outPath, float degrees) {

        int ret = 0;

        // A null bitmap makes bitmapToFile return OTHER_ERROR without touching outPath.
        Bitmap resizedBitmap = resizeImage(path, degrees);
        ret = bitmapToFile(resizedBitmap, outPath);
        if(resizedBitmap != null) {
            // Recycled after writing so its pixel memory is freed at once.
            resizedBitmap.recycle();
        }

        return ret;
    }

    /**
     * Store a bitmap to jpg file.
     *
     * @param bitmap : the image data.
     * @param path : the file path where the image be stored.
     * @return <code>true</code> if the file be stored successfully else <code>false</code>.
     */
    public static boolean storeJpeg(Bitmap bitmap, String path) {
        // Stays true unless compressing fails or opening, writing or closing the stream throws.
        boolean bRet = true;
        BufferedOutputStream out = null;

        try {
            final FileOutputStream fos = new FileOutputStream(path);
            out = new BufferedOutputStream(fos);
            // Quality 100 is the highest JPEG quality.
            bRet = bitmap.compress(Bitmap.CompressFormat.JPEG, SlideshowConstants.THUMBNAIL_QUALITY, out);
            out.flush();
        } catch (FileNotFoundException e) {
            bRet = false;
        } catch (IOException e) {
            bRet = false;
        }

        // out is null only when the file couldn't be opened.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Build Image object using data in Bitmap object.
     *
     * @param bitmap : the Bitmap object.
     * @return the image object whicth has the same data of Bitmap object.
     */
    public static Image buildImage(Bitmap bitmap) {
        Image image = null;

        // A null or zero-sized bitmap gives null.
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (width > 0 && height > 0) {
                image = new Image();
                image.width = width;
                image.height = height;
                image.buf = null;
                // One packed ARGB int per pixel, row by row, filled by getPixels with a stride of
                // width.
                image.bufInt32 = new int[width * height];
                bitmap.getPixels(image.bufInt32, 0, width, 0, 0, width, height);
                // Row pitch in bytes, four per pixel: 1920 for a 480-wide image.
                image.pitch = 4 * width;
                image.order = PhotoAnalyzer.PixelOrder.QSS_PIXEL_ORDER_INT32_ARGB;
            }
        }

        return image;
    }

    /**
     * Store a bitmap data to jpeg file.
     *
     * @param bitmap : the bitmap data.
     * @param outPath : the file path where the bitmap data be stored.
     * @return <code>SUCCESS(0)</code> if the file be stored successfully,
     *         <code>NO_MEMORY_ERROR(1)</code> if not enough storage
     *         <code>OTHER_ERROR(2)</code> if other error
     */
    static int bitmapToFile(Bitmap bitmap, String outPath) {
        int ret = OTHER_ERROR;

        if(bitmap != null) {
            // Free space is read before the file is written, so it measures room for the whole
            // output.
            final long availableSize = getStorageAvailableSize(outPath);

            FileOutputStream fout_time = null;
            SizeCheckerOutputStream sizeChecker = null;
            try {
                fout_time =  new FileOutputStream(outPath);
                final boolean resultCompress = bitmap.compress(Bitmap.CompressFormat.JPEG,
                        SlideshowConstants.THUMBNAIL_QUALITY, fout_time);
                fout_time.flush();
                // Closed here so the file is complete before the result is judged; closing again
                // in finally has no effect on an already closed FileOutputStream.
                fout_time.close();
                if (resultCompress) {
                    ret = SUCCESS;
                } else {
                    // Measure the encoded size to tell a full storage from other failures
                    sizeChecker = new SizeCheckerOutputStream();
                    // The counting stream keeps no data, so this second encode needs no storage.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, SlideshowConstants.THUMBNAIL_QUALITY, sizeChecker);

                    final long requestedSize = sizeChecker.getSize();
                    // Any size that is equal or smaller leaves OTHER_ERROR; a 3 MB encoding
                    // against 2 MB free gives NO_MEMORY_ERROR.
                    if (requestedSize > availableSize) {
                        ret = NO_MEMORY_ERROR;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, e.getMessage());
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
                // An exception message containing the ENOSPC errno text also maps to
                // NO_MEMORY_ERROR.
                if(e.getMessage().contains("ENOSPC")){
                    ret = NO_MEMORY_ERROR;
                }
            } finally {
                if (fout_time != null) {
                    try {
                        fout_time.close();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                }
                if (sizeChecker != null) {
                    try {
                        sizeChecker.close();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                }
            }
            if (ret != SUCCESS) {
                // Every failure removes the partial or empty output, so no broken JPEG is left
                // behind.
                PaUtils.deleteFile(outPath);
            }
        }

        return ret;
    }

    /**
     * Calculate the most suitable sample size
     *
     * @param options The options.
     * @return The most suitable sample size.
     */
    static int computeSampleSize(BitmapFactory.Options options) {

        // Orients the sides so w is the longer one.
        int w = options.outWidth;
        int h = options.outHeight;
        if(options.outHeight > options.outWidth) {
            w = options.outHeight;
            h = options.outWidth;
        }

        // Integer division rounds down: a 4000x3000 image gives 4000/960=4 and 3000/540=5, so 5 is
        // used; a 3000x4000 portrait gives the same result.
        int wsize = w / LONG_SIDE;
        int hsize = h / SHORT_SIDE;

        if(wsize < hsize) {
            wsize = hsize;
        }

        // Images under both limits divide to 0, and 1 means no sampling.
        if(wsize == 0) {
            wsize = 1;
        }

        return wsize;
    }

    private static BitmapFactory.Options getOptions(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        {
            // Bounds only: decodeFile fills outWidth and outHeight without allocating pixels and
            // normally returns null.
            options.inJustDecodeBounds = true;

            final Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            // Guards against a decoder that returns a bitmap anyway.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return options;
    }

    /**
     * Resize image.
     *
     * @param path : specify the path
     * @param orientation : specify roration of the image.
     * @param size : display size
     */
    public static Bitmap resizeImage(String path, int orientation, int size)
    {
        BitmapFactory.Options opt= new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( path, opt );
        // Calculate how it should re-sample
        int sample_size = 1;
        // Only images above 4194304 pixels are sampled: 4000x3000 is 12000000 pixels, a ratio of
        // about 2.86, whose square root is about 1.69, and adding one then truncating gives 2.
        if( opt.outWidth * opt.outHeight > 4194304 )
        {
            double out_area = (opt.outWidth*opt.outHeight) / 4194304.0;
            sample_size = (int)(Math.sqrt(out_area) + 1.0);
        }

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample_size;
        // After this decode, outWidth and outHeight describe the sampled bitmap, which the scale
        // and the createBitmap region below rely on.
        Bitmap srcBmp = BitmapFactory.decodeFile( path, opt );
        if ( srcBmp == null )
        {
            return null;
        }

        float scale = 1.0f;
        // The longer side is fitted to size: a 2000x1500 decode with size 1280 gives a scale of
        // 0.64 and a 1280x960 result. Square images take the height branch.
        if ( opt.outWidth > opt.outHeight )
        {
            if( opt.outWidth > size )
            {
                scale = (float)size / opt.outWidth;
            }
        }
        else if( opt.outHeight > size )
        {
            scale = (float)size / opt.outHeight;
        }

        Matrix matrix = new Matrix();
        // The scale is pivoted at the origin, and the rotation is applied after it.
        matrix.postScale( scale, scale, 0, 0 );
        matrix.postRotate( orientation );
        return Bitmap.createBitmap( srcBmp ,0 ,0 ,opt.outWidth ,opt.outHeight ,matrix ,true );
    }

    /**
     * Free space of the output file's parent directory, as reported by PaUtils.
     */
    private static long getStorageAvailableSize(final String path) {
        final File file = new File(path);
        return PaUtils.getStorageAvailableSize(file.getParent());
    }

    /**
     * OutputStream that only counts bytes. The inherited array writes go through write(int), so
     * every byte is counted.
     */
    private static class SizeCheckerOutputStream extends OutputStream {
        private long mSize;

        @Override
        public void write(int oneByte) throws IOException {
            mSize++;
        }

        public long getSize() {
            return mSize;
        }
    }
}
