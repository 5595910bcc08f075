package turtle.oldies.onlinemusic.in;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens a tapped link; where no app can open it, shows the given message instead.
 */
public class LinkMovementHelper {
    private static LinkMovementHelper instance;

    public static LinkMovementHelper getInstance() {
        if (instance == null) {
            instance = new LinkMovementHelper();
        }
        return instance;
    }

    public static MovementMethod newMovementMethod(final String errorMessage) {
        return new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                try {
                    return super.onTouchEvent(widget, buffer, event);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(widget.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        };
    }
}
