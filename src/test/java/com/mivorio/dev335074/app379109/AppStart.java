package com.mivorio.dev335074.app379109;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import java.io.FileWriter;

/**
 * Starts the app: opens the launcher, taps the station named by -Dstation (Radio 162167 by
 * default), and writes what its screen shows to target/screen.txt and target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = new AppHost().open(System.getProperty("station", "Radio 162167"));
        String texts = screen.getTitle() + "\n" + AppHost.visibleTexts(screen.getWindow().getDecorView());
        try (FileWriter out = new FileWriter("target/screen.txt")) {
            out.write(texts);
        }
        AppHost.drawTo(screen.getWindow().getDecorView(), "target/screen.png");
        System.out.println(texts);
    }
}
