/*
 * Wraps a SAX XMLReader bound to one ContentHandler: callers build it with their handler, then
 * call parser for each source. Setup and parse errors are logged rather than thrown, so callers
 * judge success from the handler's own state.
 */
package com.velnenor.musicslideshow.recipe;

import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * For read the xml file, it will filter the elements.
 */
class XmlParser {
    private static final String TAG = "[Music-Slideshow] XmlParser";
    private XMLReader mXmlReader;
    /**
     * Create XmlParser.
     * 
     * @param handler handel for API
     */
    public XmlParser(ContentHandler handler) {
        mXmlReader = null;
        try {
            if (mXmlReader == null) {
              mXmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
              // The handler must be attached before parse, so that SAX events reach it.
              mXmlReader.setContentHandler(handler);
              // do not resolve external entities
              try {
                  // Turning off external general and parameter entities stops the reader from
                  // loading content an entity points at. If the parser rejects either feature, the
                  // SAXException is only logged and the reader keeps its defaults.
                  mXmlReader.setFeature(
                          "http://xml.org/sax/features/external-general-entities", false);
                  mXmlReader.setFeature(
                          "http://xml.org/sax/features/external-parameter-entities", false);
              } catch (SAXException e) {
                  Log.w(TAG, "SAXException=", e);
              }
            }
        } catch (ParserConfigurationException e) {
            Log.w(TAG, "ParserConfigurationException=", e);
        } catch (FactoryConfigurationError e) {
            Log.w(TAG, "FactoryConfigurationError=", e);
        } catch (SAXException e) {
            Log.w(TAG, "SAXException=", e);
        }
    }
    /**
     * Parser the file base on the handler.
     * 
     * @param inSource Original file.
     */
    public void parser(InputSource inSource) {
            // A null source is skipped. IO and SAX failures end parsing early, and the handler
            // keeps whatever it saw up to that point.
            try {
                if (inSource != null) {
                    mXmlReader.parse(inSource);
                }
            } catch (IOException e) {
                Log.w(TAG, "IOException=", e);
            } catch (SAXException e) {
                Log.w(TAG, "SAXException=", e);
            }
    }
}
