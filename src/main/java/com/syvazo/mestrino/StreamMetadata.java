package com.syvazo.mestrino;

/**
 * A live stream's status as its Shoutcast /7.html page gives it: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, comma-separated in the body.
 */
final class StreamMetadata {
    /**
     * One shared instance with zero counts and an empty title. Changing its fields changes them
     * for every caller.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** Throws IllegalArgumentException for a page that is not a status page. */
    static StreamMetadata parse(String html) {
        // (?s) lets a tag that spans lines be removed as well.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the song title. For example, "3,1,10,100,5,128,Artist,
        // Title" gives the title "Artist, Title".
        String[] fields = body.split(",", 7);

        if (fields.length < 7) {
            throw new IllegalArgumentException("not a status page: " + html);
        }

        StreamMetadata metadata = new StreamMetadata();
        // A non-numeric field throws NumberFormatException, which is an IllegalArgumentException,
        // as documented.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    String getSongTitle() {
        return songTitle;
    }
}
