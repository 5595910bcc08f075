/*
 * Runs every shared player-screen test on Audio533697 with the title "Oldies Hits", expecting the
 * five-track expanded list.
 */
package turtle.oldies.onlinemusic.in;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Oldies Hits screen: its playlist expands through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio533697Test extends PlayerScreenTest<Audio533697> {
    public Audio533697Test() {
        super(Audio533697.class, "Oldies Hits", true);
    }
}
