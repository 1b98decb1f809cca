/*
 * Holds the content URIs of the media provider's tag table and tag/media association table.
 */
package com.motorola.android.provider;

import android.net.Uri;

/**
 * Stand-in for the device's media store extension (outside code, not part of this project): the
 * URIs of the tag table (_id, _data = tag name) and of the tag/media association table
 * (media_type 1 picture or 2 video, media_id, keyword_id) of the media provider, authority
 * "media". The test media provider (stubs/test/java) serves both tables.
 */
public final class MediaStoreExt {
    private MediaStoreExt() {
    }

    public static final class Tag {
        public static final Uri EXTERNAL_CONTENT_URI =
                Uri.parse("content://media/external/image/tags");
    }

    public static final class Association {
        public static final Uri EXTERNAL_CONTENT_URI =
                Uri.parse("content://media/external/image/associations");
    }
}
