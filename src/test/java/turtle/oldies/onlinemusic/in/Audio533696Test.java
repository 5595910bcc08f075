/*
 * Runs the PlayerScreenTest cases against this screen; false marks a playlist taken straight from
 * arrays, with no manager involved.
 */
package turtle.oldies.onlinemusic.in;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Oldies Classics screen: its playlist comes straight from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio533696Test extends PlayerScreenTest<Audio533696> {
    public Audio533696Test() {
        super(Audio533696.class, "Oldies Classics", false);
    }
}
