/*
 * Reads default settings from the bundled initial_value XML resource into maps keyed by this
 * class's public KEY_ constants. Each public getter opens its own parser and walks every event up
 * to END_DOCUMENT. At each start tag it recognises, it hands the parser to a setter that advances
 * one event and stores that event's text. getInitialEntry collects the two integer settings and
 * getInitialEntryString collects the image directory string, so a caller needing both parses the
 * resource twice.
 */
package com.velnenor.musicslideshow.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.velnenor.musicslideshow.R;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * A utility class that reads initial values from resources.
 *
 */
public class ResourceUtil {

    /**
     * Constant used for accessing locally stored values.
     */
    public static final String KEY_BATTERY_POWER_THRESHOLD =
            "key_battery_power_threshold";
    /**
     * Constant used for accessing locally stored values.
     */
    public static final String KEY_BACKGROUND_PROCESS_SETTING =
            "key_background_process_setting";

    /**
     * Key of the image file directory.
     */
    public static final String KEY_IMAGE_FILE_DIRECTORY = "key_image_file_directory";

    private static final String TAG = "[Music-Slideshow] ResourceUtil";

    /**
     * Element names in the XML, matched case-insensitively and mapped onto the KEY_ constants
     * above.
     */
    private static final String TAG_BATTERY_THRESHOLD = "battery_threshold";
    private static final String TAG_BACKGROUND_SETTING = "background_setting";
    private static final String TAG_IMAGE_IRECTORY = "image_directory";

    /**
     * Gets initial value.
     *
     * @param context Context.
     * @return each init value.
     */
    public static Map<String, Integer> getInitialEntry(Context context) {

        HashMap<String, Integer> entries =
                new HashMap<String, Integer>();

        XmlResourceParser parser = context.getResources().getXml(R.xml.initial_value);

        try {
            int type = parser.getEventType();

            // A setter consumes the text event itself, so the loop's next() then lands on the
            // closing tag, which matches nothing and is ignored.
            for (; XmlPullParser.END_DOCUMENT != type; type = parser.next()) {
                if (XmlPullParser.START_TAG == type) {
                    final String tag = parser.getName();
                    // A tag that appears twice overwrites the earlier value, so the last
                    // occurrence wins; a tag absent from the XML leaves no key, so callers get no
                    // entry for it.
                    if (TAG_BATTERY_THRESHOLD.equalsIgnoreCase(tag)) {
                        setEntry(entries, KEY_BATTERY_POWER_THRESHOLD, parser);
                    } else if (TAG_BACKGROUND_SETTING.equalsIgnoreCase(tag)) {
                        setEntry(entries, KEY_BACKGROUND_PROCESS_SETTING, parser);
                    }

                }
            }

        } catch (Exception e) {
            // Any parser error or bad number is rethrown unchecked with only its message, so the
            // original exception type and stack trace are not kept.
            throw new RuntimeException(e.getMessage());
        } finally {
            parser.close();
        }

        return entries;
    }

    /**
     * Gets the initial image directory.
     * @param context the application context
     * @return each init value.
     */
    public static Map<String, String> getInitialEntryString(Context context) {

        HashMap<String, String> entries =
                new HashMap<String, String>();

        XmlResourceParser parser = context.getResources().getXml(R.xml.initial_value);

        try {
            int type = parser.getEventType();

            for (; XmlPullParser.END_DOCUMENT != type; type = parser.next()) {
                if (XmlPullParser.START_TAG == type) {
                    final String tag = parser.getName();
                    // Only the image directory element is read here; the integer tags are skipped
                    // even though they are in the same resource.
                    if (TAG_IMAGE_IRECTORY.equalsIgnoreCase(tag)) {
                        setEntryString(entries, KEY_IMAGE_FILE_DIRECTORY, parser);
                    }

                }
            }

        } catch (Exception e) {
            // As in getInitialEntry, only the message of the failure survives in the rethrown
            // exception.
            throw new RuntimeException(e.getMessage());
        } finally {
            parser.close();
        }

        return entries;
    }

    /**
     * Reads the text of the current tag as a string entry.
     *
     * @param entries entries to fill.
     * @param key key name.
     * @param parser Initial parameter parser.
     * @throws Exception from parser.
     */
    private static void setEntryString(
            HashMap<String, String> entries, String key,
            XmlPullParser parser) throws Exception {
        int type = parser.next();

        // Only text directly after the start tag is stored; an empty element yields END_TAG here
        // and adds no entry.
        if (XmlPullParser.TEXT == type) {
            String value = parser.getText();
            entries.put(key, value);
        }
    }


    /**
     * Reads the text of the current tag as an integer entry.
     *
     * @param entries entries to fill.
     * @param key key name.
     * @param parser Initial parameter parser.
     * @throws Exception from parser.
     */
    private static void setEntry(
            HashMap<String, Integer> entries, String key,
            XmlPullParser parser) throws Exception {
        int type = parser.next();

        if (XmlPullParser.TEXT == type) {
            String value = parser.getText();
            // Integer.parseInt throws NumberFormatException for non-numeric or padded text such as
            // " 20", which getInitialEntry turns into a RuntimeException.
            entries.put(key, Integer.parseInt(value));
        }
    }
}
