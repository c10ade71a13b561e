package com.selderen.emitwatch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the watch launcher as its host would: launches BaseActivity, prints the texts on screen,
 * one a line, and saves a screenshot to target/watch-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, and makes the window visible.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Runs posted work, so the texts and the drawing are those of the first settled frame.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        // NATIVE graphics mode makes draw() put real pixels in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/watch-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts on screen: of the rows, only the one that shows. */
    static void printTexts(View view) {
        // A view clipped off screen has no visible rect. This skips its whole subtree, which
        // leaves out the rows and pages that are scrolled away.
        if (view.getVisibility() != View.VISIBLE || !view.getLocalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
