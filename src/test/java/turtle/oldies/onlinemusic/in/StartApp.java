/*
 * Builds the launcher through resume, prints the text of every visible TextView in the window
 * depth first, then draws the decor view into an ARGB bitmap of its laid-out size. NATIVE graphics
 * mode lets that drawing produce real pixels.
 */
package turtle.oldies.onlinemusic.in;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): creates AndromoApplication, opens the launcher, prints the texts it shows
 * and saves a picture of it as target/launcher.png. Run alone: it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        View screen = launcher.getWindow().getDecorView();
        printTexts(screen);
        // createBitmap rejects a width or height of 0, so the window must have been laid out
        // before this line.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream fails if the target folder does not exist.
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launcher.png");
    }

    private static void printTexts(View view) {
        // Buttons and other TextView subclasses are printed too. isShown is false under a hidden
        // ancestor, so nothing beneath a hidden group is printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
