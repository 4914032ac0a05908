package com.zaltafen.pmx_client;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as a device does: the API replacement, then the manifest's
 * application and launcher activity; prints the activities open, from the bottom of the stack to the
 * one on screen, with their texts, and saves a PNG of each to target/screen-NAME.png. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        // Set the run time with -Dpmx.run.millis, for example 30000; the default is 15000 ms.
        host.run(Long.getLong("pmx.run.millis", 15000));
        for (Activity activity : host.open()) {
            // Named by simple class name, so two open activities of one class write the same file.
            String png = "target/screen-" + activity.getClass().getSimpleName() + ".png";
            Host.savePng(activity, png);
            System.out.println((activity == host.top() ? "On screen: " : "Open: ") + activity.getClass().getName() + " (" + png + ")");
            for (String text : Host.texts(activity)) {
                System.out.println("  " + text);
            }
        }
    }
}
