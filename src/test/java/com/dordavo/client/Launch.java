/*
 * Launches MainActivity through AppTest and gives it about 3 s of looper and real time for its
 * calls to land. It then draws the window's decor view into a bitmap at a 360 by 720 dp
 * configuration with native graphics and writes it as a PNG. Finally it walks the view tree and
 * prints the text of every shown TextView that is not exactly an EditText.
 */
package com.dordavo.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host part, not a test: opens MainActivity against the backend stand-in as a
 * phone would, lets its calls land, then saves the screen to target/main-screen.png and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch extends AppTest {

    @Test
    public void start() throws Exception {
        launch();
        // 300 rounds, each giving 10 ms of looper time and 10 ms of real sleep, for about 3 s in
        // all.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out; createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Saved target/main-screen.png; on screen:");
        printShown(screen);
    }

    private static void printShown(View view) {
        // A view that is not shown, or has no visible area, is skipped together with all its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // Only a view whose class is exactly EditText is left out; other TextViews, buttons
        // included, print their text indented by two spaces.
        if (view instanceof TextView && view.getClass() != EditText.class) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printShown(((ViewGroup) view).getChildAt(i));
        }
    }
}
