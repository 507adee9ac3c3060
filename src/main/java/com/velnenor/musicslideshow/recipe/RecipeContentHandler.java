/*
 * Collects flags while SAX walks a recipe. Reaching the end of the document sets the result, and a
 * music element whose url attribute names an existing file sets isMusicFileExists, while photo
 * elements and all other callbacks are ignored. RecipeChecker reads both getters only after
 * parsing ends.
 */
package com.velnenor.musicslideshow.recipe;

import com.velnenor.musicslideshow.utils.PaUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *This class for SAX parser.
 *It flags whether the music file referenced by the recipe exists.
 */
class RecipeContentHandler extends DefaultHandler {
    private static final String PHOTO = "photo";
    private static final String MUSIC = "music";
    private static final String TAG = "[Music-Slideshow] ReceipeContentHandler";
    /**
     * Starts false and only endDocument sets it, so a parse that stops at an error reports false.
     */
    private boolean mResult = false;
    private boolean isMusicFileExists = false;
    /**
     * Constructor.
     */
    public RecipeContentHandler() {
        super();
        mResult = false;
    }
    @Override
    public final void startDocument() throws SAXException {
    }
    @Override
    public final void startElement(String namespaceURI, String localName, String qName,
            Attributes atts) {
        // Without namespace processing, the parser's default, the element name comes only in
        // qName.
        if (qName.equals(PHOTO)) {
        } else if (qName.equals(MUSIC)) {
            // The url attribute carries the music file path; PaUtils decides whether that file
            // exists.
            String musicPath = atts.getValue("url");
            if (PaUtils.isFileExists(musicPath)) {
                // Once any music element points at an existing file, later ones cannot clear the
                // flag.
                isMusicFileExists = true;
            }
        }
    }
    @Override
    public final void characters(char[] ch, int start, int length) {
    }
    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
    }
    @Override
    public final void endDocument() throws  SAXException {
        mResult = true;
    }
    public boolean getReuslt() {
        return mResult;
    }
    public boolean isMusicFileExists() {
        return isMusicFileExists;
    }
}
