package com.solnovio.ttt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solnovio.ttt.testutil.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the launcher activity (StartActivity), follows it to the screen it
 * opens (WelcomeActivity on a first run, MainActivity after; -Druns=2 starts it twice), prints that activity
 * and writes its window to target/start.png. Run with: mvn -q test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        Activity shown = null;
        for (int i = Integer.getInteger("runs", 1); i > 0; i--) {
            Robolectric.buildActivity(StartActivity.class).setup();
            shown = waitForActivity(Activity.class);
        }
        View decor = shown.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.err.println("Shown: " + shown.getClass().getName() + ", window written to " + png.getAbsolutePath());
    }
}
