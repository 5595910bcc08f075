/*
 * Supplies a LinkMovementMethod whose touch handling shows a toast with the given message when a
 * tapped link has no app to open it. getInstance lazily creates one shared helper.
 */
package turtle.oldies.onlinemusic.in;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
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
                // From API 24 the link itself only logs that no app opens it, so that is checked
                // here first.
                Layout layout = widget.getLayout();
                // Only the finger-up of a tap is checked, and only once the text has a layout.
                if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
                    // Maps the touch point to a text offset: padding is subtracted and scroll
                    // added, first to find the line, then the character on it.
                    int line = layout.getLineForVertical((int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());
                    int offset = layout.getOffsetForHorizontal(line,
                            event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
                    // Only the first link at that offset is checked.
                    URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                    // A null from resolveActivity means no installed app handles ACTION_VIEW for
                    // that URI. The toast then replaces the click, and the event is consumed.
                    if (links.length > 0 && new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL()))
                            .resolveActivity(widget.getContext().getPackageManager()) == null) {
                        Toast.makeText(widget.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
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
