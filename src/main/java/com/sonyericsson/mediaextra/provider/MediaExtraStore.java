/*
 * Defines the content-provider contract for the media-extra store: its authority, the column names
 * of each table and a URI builder per table. Each table class joins CONTENT_AUTHORITY_SLASH, a
 * volume segment and a fixed path in getContentUri(volumeName), and caches the "internal" and
 * "external" forms as constants. The channel table adds a form filtered by type and a validity
 * check for its type codes. The column interfaces extend BaseColumns, so each one also carries _id
 * and _count.
 */
package com.sonyericsson.mediaextra.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MediaExtraStore {
    public static final String AUTHORITY = "com.sonyericsson.mediaextra";
    public static final String MEDIAEXTRA_SCANNER_VOLUME = "volume";
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    public interface AudioInfoColumns extends BaseColumns {
        String ARTIST_ID = "artist_id";
        String DATA = "_data";
        String DATE_MODIFIED = "date_modified";
    }

    public static class AudioInfo implements AudioInfoColumns {
        public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");
        public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");

        public static Uri getContentUri(String volumeName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/audioinfo");
        }
    }

    public interface SmfmfInfoColumns extends BaseColumns {
        String VERSION = "version";
    }

    public static class SmfmfInfo implements SmfmfInfoColumns {
        public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");
        public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");
        /**
         * SMFMF_VERSION_INVALID (-1) lies outside the two real versions, 1 and 2, so it can serve
         * as a "no version" marker.
         */
        public static final int SMFMF_VERSION_INVALID = -1;
        public static final int SMFMF_VERSION2 = 2;
        public static final int SMFMF_VERSION1 = 1;

        public static Uri getContentUri(String volumeName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/smfmfinfo");
        }
    }

    public interface ArtistImageInfoColumns extends BaseColumns {
        String DATA = "_data";
        String ARTIST_ID = "artist_id";
    }

    public static class ArtistImageInfo implements ArtistImageInfoColumns {
        public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");
        public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");

        public static Uri getContentUri(String volumeName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/artistimageinfo");
        }
    }

    public interface ArtistFaceInfoColumns extends BaseColumns {
        String SIZE_WIDTH = "width";
        String SIZE_HEIGHT = "height";
        String POSITION_X = "pos_x";
        String POSITION_Y = "pos_y";
        String ARTIST_ID = "artist_id";
    }

    public static class ArtistFaceInfo implements ArtistFaceInfoColumns {
        public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");
        public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");

        public static Uri getContentUri(String volumeName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/artistfaceinfo");
        }
    }

    public interface SensMeChannelInfoColumns extends BaseColumns {
        String AUDIO_ID = "audio_id";
        String CHANNELS_TYPE = "channels_type";
    }

    public static class SensMeChannelInfo implements SensMeChannelInfoColumns {
        public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");
        public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");
        /**
         * The item type and the directory type share one subtype and differ only in the
         * cursor.item and cursor.dir prefixes.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.sonyericsson.sensmechannels";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.sonyericsson.sensmechannels";
        /**
         * Sorts on the AUDIO_ID column.
         */
        public static final String DEFAULT_SORT_ORDER = "audio_id";
        /**
         * The type codes are not contiguous and are declared out of order. Because of that,
         * validity is tested with isValidChannelType and not with a numeric range.
         */
        public static final int TYPE_NIGHT = 104;
        public static final int TYPE_RELAX = 300;
        public static final int TYPE_EXTREME = 900;
        public static final int TYPE_UPBEAT = 400;
        public static final int TYPE_EVENING = 103;
        public static final int TYPE_MIDNIGHT = 105;
        public static final int TYPE_LOUNGE = 600;
        public static final int TYPE_MELLOW = 500;
        public static final int TYPE_NONE = 0;
        public static final int TYPE_EMOTIONAL = 700;
        public static final int TYPE_DANCE = 800;
        public static final int TYPE_MORNING = 101;
        public static final int TYPE_ENERGETIC = 200;
        public static final int TYPE_DAYTIME = 102;

        public static Uri getContentUri(String volumeName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/channels");
        }

        /**
         * The filtered form appends /type/<code>. The code is not checked here: ("external", 300)
         * gives .../external/channels/type/300, and so does any other int. Callers can check it
         * with isValidChannelType first.
         */
        public static Uri getContentUri(String volumeName, int channelsType) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/channels/type/"
                    + channelsType);
        }

        /**
         * Returns true for exactly the fourteen declared TYPE_ values, TYPE_NONE (0) included. Any
         * other value, such as 106 or 1000, falls to default and returns false.
         */
        public static boolean isValidChannelType(int channelType) {
            switch (channelType) {
                case TYPE_MORNING:
                case TYPE_DAYTIME:
                case TYPE_EVENING:
                case TYPE_NIGHT:
                case TYPE_MIDNIGHT:
                case TYPE_ENERGETIC:
                case TYPE_RELAX:
                case TYPE_UPBEAT:
                case TYPE_MELLOW:
                case TYPE_LOUNGE:
                case TYPE_EMOTIONAL:
                case TYPE_DANCE:
                case TYPE_EXTREME:
                case TYPE_NONE:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Unlike the table URIs, the volume segment here is fixed to "none" and is not supplied by the
     * caller.
     */
    public static Uri getMediaExtraScannerUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "none/mediaextra_scanner");
    }
}
