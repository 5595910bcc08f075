/*
 * Turns one comma-separated status line into public counters and a song title. parse builds a new
 * result for each line, and empty() returns one shared result with every counter 0 and an empty
 * title.
 */
package turtle.oldies.onlinemusic.in;

/**
 * A live stream's status as its Shoutcast server reports it in /7.html: "current listeners,
 * status (1 = online), peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class AudioLoadResult {
    private static final AudioLoadResult EMPTY = new AudioLoadResult();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The result of a stream whose status could not be had. */
    public static AudioLoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the status line; the song title may itself hold commas.
     * @throws NumberFormatException when the line is no status line
     */
    static AudioLoadResult parse(String line) {
        // A limit of 7 keeps commas inside the title: "5,1,9,50,7,128,Song, Live" gives fields[6]
        // = "Song, Live".
        String[] fields = line.trim().split(",", 7);
        // Six fields give an empty title; fewer fields throw, as does any counter that is not an
        // integer.
        if (fields.length < 6) {
            throw new NumberFormatException("not a status line: " + line);
        }
        AudioLoadResult result = new AudioLoadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.online = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }
}
