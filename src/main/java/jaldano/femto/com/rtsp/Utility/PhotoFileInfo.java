/*
 * Immutable value for one album entry, all fields kept as strings in the same shape as a database
 * row. Serializable so lists of it can travel in Intent extras to the viewer.
 */
package jaldano.femto.com.rtsp.Utility;

import java.io.Serializable;

/**
 * One album item. content holds the video length in whole seconds, "0" for photos; isVisible is
 * "YES" for items shown.
 */
public class PhotoFileInfo implements Serializable {
    /**
     * Database id as text; the album screen uses "-1" for files with no row.
     */
    private final String photoid;
    private final String photoUrl;
    /**
     * Text in "yyyy-MM-dd HH:mm:ss" form, the pattern both the database and the album screen
     * write.
     */
    private final String photodate;
    private final String content;
    private final String filename;
    private final String isVisible;

    public PhotoFileInfo(String photoid, String photoUrl, String photodate, String content,
                         String filename, String isVisible) {
        this.photoid = photoid;
        this.photoUrl = photoUrl;
        this.photodate = photodate;
        this.content = content;
        this.filename = filename;
        this.isVisible = isVisible;
    }

    public String getphotoid() {
        return photoid;
    }

    public String getphotoUrl() {
        return photoUrl;
    }

    public String getphotodate() {
        return photodate;
    }

    public String getcontent() {
        return content;
    }

    public String getfilename() {
        return filename;
    }

    public String getisVisible() {
        return isVisible;
    }
}
