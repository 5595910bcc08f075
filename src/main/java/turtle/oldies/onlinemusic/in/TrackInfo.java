/*
 * UrlMetadataTask.read fills these fields, leaving null any tag the track lacks.
 */
package turtle.oldies.onlinemusic.in;

/** A track's tags. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
