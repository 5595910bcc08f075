/*
 * An enum with a single value naming the one delivery mode: streaming.
 */
package turtle.oldies.onlinemusic.in;

/** How tracks reach the player: streamed. */
public enum PlayerType {
    STREAM
}
