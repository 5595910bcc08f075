/*
 * Runs the shared PlayerScreenTest cases on this screen; true marks a playlist that goes through a
 * playlist manager.
 */
package turtle.oldies.onlinemusic.in;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Golden Oldies screen: its playlist expands through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio533692Test extends PlayerScreenTest<Audio533692> {
    public Audio533692Test() {
        super(Audio533692.class, "Golden Oldies", true);
    }
}
