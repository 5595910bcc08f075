/*
 * Reuses the PlayerScreenTest cases for this screen; false marks a playlist built directly, with
 * no manager to expand it.
 */
package turtle.oldies.onlinemusic.in;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Oldies Radio screen: its playlist comes straight from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio533693Test extends PlayerScreenTest<Audio533693> {
    public Audio533693Test() {
        super(Audio533693.class, "Oldies Radio", false);
    }
}
