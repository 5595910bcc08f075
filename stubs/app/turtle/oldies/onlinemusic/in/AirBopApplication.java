package turtle.oldies.onlinemusic.in;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application class: a plain Application that
 * registers for no push messages.
 */
public class AirBopApplication extends Application {
}
