/*
 * Validates a recipe file by reading it as UTF-8 XML through XmlParser with a
 * RecipeContentHandler, then keeps the handler's two flags for the getters. All the work happens
 * in the constructor, so a checker reflects the file as it was when the checker was built.
 */
package com.velnenor.musicslideshow.recipe;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.xml.sax.InputSource;

/**
 * Check whether recipe is correct.
 */
public class RecipeChecker {
    /**
     * Stays false when the path is null or the file cannot be opened. Otherwise it takes the
     * handler's result, which is false when parsing stopped before the end of the document.
     */
    private boolean isReceipeCorrected = false;
    private boolean isMusicFileExists = false;
    private static final String TAG = "[Music-Slideshow] ReceipeChecker";
    /**
     * Check the recipe.
     * @param receipePath recipe file path.
     */
    public RecipeChecker(String receipePath) {
        if (receipePath != null) {
            RecipeContentHandler contentHandler = null;
            InputStream fis = null;
            try {
                fis = new FileInputStream(receipePath);
                InputSource inSource = new InputSource(new InputStreamReader(fis, "UTF-8"));
                contentHandler = new RecipeContentHandler();
                XmlParser parser = new XmlParser(contentHandler);
                // Parse errors are logged inside XmlParser and not thrown, so the flags below are
                // still read after a malformed file, whose result is then false.
                parser.parser(inSource);
                isReceipeCorrected = contentHandler.getReuslt();
                isMusicFileExists = contentHandler.isMusicFileExists();
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e);
            } catch (FileNotFoundException e) {
                Log.w(TAG, e);
            } finally {
                // Closing in finally releases the file on every path, including the logged
                // exceptions.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                }
            }
        }
    }
    /**
     * Get is the recipe is correct
     * @return true is correct
     */
    public boolean isReceipeCorrected() {
        return isReceipeCorrected;
    }

    public boolean isMusicFileExists() {
        return isMusicFileExists;
    }
}
