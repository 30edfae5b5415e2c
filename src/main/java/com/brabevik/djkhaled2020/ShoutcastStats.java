/*
 * Holds the numbers a SHOUTcast v1 server reports on its status page, and parses that page from
 * its HTML into one instance. The count fields are public ints that stay 0 until parse fills them,
 * and the title defaults to an empty string.
 */
package com.brabevik.djkhaled2020;

/**
 * What a SHOUTcast v1 server tells of its stream on /7.html.
 */
public class ShoutcastStats {

    /**
     * A single instance is shared by every caller of empty(), so its fields are the zero defaults
     * and an empty title.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared instance that stands for no stats. */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page's body:
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     * (the song title may hold commas).
     */
    static ShoutcastStats parse(String page) {
        // Both patterns are case-insensitive and let "." match newlines: the first drops
        // everything up to and including the opening body tag, the second drops everything from
        // the closing body tag on. A page without body tags is split as it stands.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps the commas inside the title: "5,1,10,100,4,128,Artist - Song, Live"
        // gives a sixth field "128" and a seventh field "Artist - Song, Live".
        String[] fields = body.split(",", 7);
        // A page with only the six numbers and no title is accepted; one with fewer fields is
        // rejected.
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a SHOUTcast status page");
        }
        ShoutcastStats stats = new ShoutcastStats();
        // A field that is not a number throws NumberFormatException, which is also an
        // IllegalArgumentException, so callers catch one type for both failures.
        stats.currentListeners = Integer.parseInt(fields[0].trim());
        stats.status = Integer.parseInt(fields[1].trim());
        stats.peakListeners = Integer.parseInt(fields[2].trim());
        stats.maxListeners = Integer.parseInt(fields[3].trim());
        stats.uniqueListeners = Integer.parseInt(fields[4].trim());
        stats.bitrate = Integer.parseInt(fields[5].trim());
        stats.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return stats;
    }
}
