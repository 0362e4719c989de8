/*
 * Renders the sign-in screen once so it can be looked at. The server replacement is started, then
 * Robolectric creates and resumes LoginActivity with native graphics, so drawing gives real
 * pixels. The window's decor view is drawn into a bitmap and saved as a PNG.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.LoginActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): starts the server replacement, then Robolectric hosts the app, starts LoginActivity and saves what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        stubserver.StubServer.start();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its width and height size the bitmap,
        // and ARGB_8888 keeps full colour.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under target in the working directory; PNG is
        // lossless, so quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
