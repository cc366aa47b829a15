/*
 * Runs the steps listed in the host.steps system property against the app. After each step it
 * prints what every widget shows, whether the service stopped, the latest toast and the new usage
 * events, and at the end it draws the desktop into target/launcher.png. A step is a name with an
 * optional value after the first colon, and an unknown name throws and ends the run. Without the
 * property the steps are dark,light, placing one widget of each kind.
 */
package com.vivo.cleanwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the steps in the system property host.steps (see README.md) against the app,
 * with Launcher playing the launcher and the phone's other apps, and prints after each step what
 * every placed widget shows, the latest toast and the usage events sent. Ends with a picture of
 * the widgets in target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherHost {
    @Test
    public void run() throws Exception {
        Launcher launcher = new Launcher();
        // For example, host.steps=dark,junk:3:600000,tap:0,wait:3000 places a dark widget, makes
        // three files of 600000 bytes, taps the widget and waits three seconds. Splitting only at
        // the first colon keeps junk's second colon in the value.
        for (String step : System.getProperty("host.steps", "dark,light").split(",")) {
            String[] arg = step.split(":", 2);
            String value = arg.length > 1 ? arg[1] : "";
            switch (arg[0]) {
                case "dark": launcher.place(false); break;
                case "light": launcher.place(true); break;
                case "show": launcher.active(true); break;
                case "hide": launcher.active(false); break;
                case "color": launcher.color(value); break;
                case "cache": launcher.cache(Long.parseLong(value)); break;
                // mem takes free/total in MB, as in mem:3000/8000.
                case "mem":
                    String[] mem = value.split("/");
                    launcher.memory(Long.parseLong(mem[0]), Long.parseLong(mem[1]));
                    break;
                case "junk":
                    String[] junk = value.split(":");
                    launcher.junk(Integer.parseInt(junk[0]), Long.parseLong(junk[1]));
                    break;
                case "tap": launcher.tap(Integer.parseInt(value)); break;
                case "cancel": launcher.cancel(Integer.parseInt(value)); break;
                case "openapp": launcher.openApp(); break;
                case "wait": launcher.advance(Long.parseLong(value)); break;
                // setting takes name=value, as in setting:current_desktop_type=1.
                case "setting":
                    String[] setting = value.split("=");
                    launcher.setting(setting[0], Integer.parseInt(setting[1]));
                    break;
                case "remove": launcher.remove(Integer.parseInt(value)); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            System.out.println("> " + step);
            for (int i = 0; i < launcher.widgets.size(); i++) {
                System.out.println("  " + launcher.show(i));
            }
            // The flag is cleared once printed, so a stop is shown only at the step that caused
            // it.
            if (launcher.serviceStopped) {
                System.out.println("  service stopped");
                launcher.serviceStopped = false;
            }
            String toast = launcher.newToast();
            if (toast != null) {
                System.out.println("  toast: " + toast);
            }
            for (String event : launcher.newEvents()) {
                System.out.println("  event: " + event);
            }
        }
        // NATIVE graphics mode makes the drawing produce real pixels. The desktop is measured
        // without bounds and laid out at its natural size.
        View desktop = launcher.desktop;
        desktop.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        desktop.layout(0, 0, desktop.getMeasuredWidth(), desktop.getMeasuredHeight());
        // A desktop with no widgets measures 0 by 0, and createBitmap needs at least 1 by 1.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, desktop.getWidth()),
                Math.max(1, desktop.getHeight()), Bitmap.Config.ARGB_8888);
        desktop.draw(new Canvas(picture));
        // The path is taken relative to the working directory of the test run.
        File file = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    @After
    public void tearDown() {
        Launcher.reset();
    }
}
