/*
 * Drives the app's launch path end to end under Robolectric. RadioServer.start() runs before any
 * activity exists. StartActivity is then built from a launcher intent, and the intent it starts is
 * replayed to build MainActivity. The test waits until the channel list's adapter holds rows,
 * prints the toolbar title and each row's fields, then draws the window's decor view into a bitmap
 * and saves it as a PNG. Native graphics mode makes that drawing produce real pixels.
 */
package com.melsaro.emadanilive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import radiohub.RadioServer;

/**
 * The start (mvn test -Dtest=Start, see README): starts the stub radio server, then plays the
 * launcher's part: StartActivity, the Intent it starts, MainActivity and its Channels screen.
 * Prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        RadioServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // The intent StartActivity handed to startActivity is reused as-is, so MainActivity
        // receives whatever component and extras StartActivity set.
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        ListView list = main.findViewById(R.id.user_list);
        // The adapter may be missing or empty right after setup, so the loop below runs only after
        // this condition holds.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        Toolbar toolbar = main.findViewById(R.id.my_toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is cast to a Map, so the adapter must hold map rows keyed by the stream
            // fields printed below.
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            System.out.println("Channel: " + row.get("streamname") + " | " + row.get("genre") + " | "
                    + row.get("city") + " | " + row.get("streamstatus"));
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which visible() in the build step makes
        // available; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
