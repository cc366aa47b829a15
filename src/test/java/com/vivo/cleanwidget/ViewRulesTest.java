/*
 * Robolectric tests that drive the widget through a fresh Launcher helper per test. Each test
 * places widgets and feeds status Bundles built by JobsTest.status into a widget view's
 * updateCleanStatus. It then advances the launcher's clock so the views settle, and reads widget
 * i's visible state back through show(i) as one string. tearDown calls the static Launcher.reset,
 * because making a new Launcher instance for each test does not undo whatever that static method
 * resets.
 */
package com.vivo.cleanwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vivo.widget.cleanspeed.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the widget's views lay out a result, draw the waiting dots and size themselves for each
 * desktop.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private final Launcher launcher = new Launcher();

    @After
    public void tearDown() {
        Launcher.reset();
    }

    /**
     * Puts the memory and file byte counts into a status-5 bundle and advances 300 so the result
     * shows. It returns widget 0's text, so each call replaces the previous result.
     */
    private String result(long memory, long files) {
        Bundle bundle = JobsTest.status(5);
        bundle.putLong("mem_clean", memory);
        bundle.putLong("space_clean", files);
        launcher.widgetView(launcher.widgets.get(0)).updateCleanStatus(bundle);
        launcher.advance(300);
        return launcher.show(0);
    }

    @Test
    public void aResultShowsBothSizesOneSizeOrTheBestStatus() {
        // The sizes read as decimal units: 600000000 bytes shows as "600 MB" and 1800000 as "1.80
        // MB". A zero or negative count drops that pair of lines, and when both are dropped the
        // "Best status" text shows instead.
        launcher.place(true);
        assertEquals("widget 1 light: [Memory freed] [600 MB] [Files cleaned] [1.80 MB] normal name:white",
                result(600000000, 1800000));
        assertEquals("widget 1 light: [Memory freed] [600 MB] normal name:white", result(600000000, 0));
        assertEquals("widget 1 light: [Files cleaned] [1.80 MB] normal name:white", result(-5, 1800000));
        assertEquals("widget 1 light: [Now at] [Best status] normal name:white", result(0, 0));
        // The best status also recolours tv_mem_des, checked against the light colour because
        // place(true) gave a light widget.
        assertEquals(launcher.app.getColor(R.color.best_status_light),
                ((TextView) launcher.view(0, R.id.tv_mem_des)).getCurrentTextColor());
        // A status of 2 after 1500 brings back the idle "Tap to speed up" text and the lightning
        // icon.
        launcher.widgetView(launcher.widgets.get(0)).updateCleanStatus(JobsTest.status(2));
        launcher.advance(1500);
        assertEquals("widget 1 light: [Tap to speed up] lightning name:white", launcher.show(0));
    }

    @Test
    public void theWaitingDotsSwellAboutTheirMiddle() {
        launcher.place(false);
        launcher.widgetView(launcher.widgets.get(0)).updateCleanStatus(JobsTest.status(4));
        launcher.advance(400);
        View wait = launcher.view(0, R.id.clean_wait_view);
        Canvas canvas = new Canvas();
        wait.draw(canvas);
        // For each of the five dots recorded on the shadow canvas, top + bottom equals the view
        // height, so every dot stays centred at height/2 whatever its size. For example, with
        // height 40 a dot spanning 15 to 25 passes. Fewer than five drawn rects fails the test.
        for (int dot = 0; dot < 5; dot++) {
            RectF rect = shadowOf(canvas).getDrawnRoundRect(dot).rect;
            assertEquals(wait.getHeight(), rect.top + rect.bottom, 0.01f);
        }
    }

    private int width(int i) {
        // This reads the width set in the layout params, not a measured width.
        return launcher.view(i, R.id.clean_status_view).getLayoutParams().width;
    }

    private int dimen(int id) {
        return launcher.app.getResources().getDimensionPixelSize(id);
    }

    @Test
    public void theStatusViewIsSizedForEachDesktop() {
        // Each place(false) adds the next widget (0, 1, 2) sized from the settings current at that
        // moment. Layout 3 gives the a57 width, and desktop type 1 gives the b width and a dark
        // look.
        launcher.place(false);
        assertEquals(dimen(R.dimen.widget_width_a), width(0));
        launcher.setting("current_desktop_layout", 3);
        launcher.place(false);
        assertEquals(dimen(R.dimen.widget_width_a57), width(1));
        launcher.setting("current_desktop_type", 1);
        launcher.place(false);
        assertEquals(dimen(R.dimen.widget_width_b), width(2));
        assertEquals("widget 3 dark: [Tap to speed up] normal", launcher.show(2));
        // Changing deform_icons_size_explore resizes widgets already placed, so after advancing
        // 100 both widget 2 and widget 0 take the b_small width.
        launcher.setting("deform_icons_size_explore", 0);
        launcher.advance(100);
        assertEquals(dimen(R.dimen.widget_width_b_small), width(2));
        assertEquals(dimen(R.dimen.widget_width_b_small), width(0));
    }
}
