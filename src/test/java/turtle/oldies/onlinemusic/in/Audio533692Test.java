package turtle.oldies.onlinemusic.in;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Golden Oldies, the launcher's first screen: its playlist expands through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio533692Test extends ScreenTest<Audio533692> {
    public Audio533692Test() {
        super(Audio533692.class, 0, "Golden Oldies", true);
    }
}
