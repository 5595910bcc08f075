/*
 * Applies the shared PlayerScreenTest cases to this screen; true marks a playlist that is loaded
 * and expanded by its manager.
 */
package turtle.oldies.onlinemusic.in;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Oldies Playlist screen: its playlist expands through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio533695Test extends PlayerScreenTest<Audio533695> {
    public Audio533695Test() {
        super(Audio533695.class, "Oldies Playlist", true);
    }
}
