/*
 * Checks the helpers that the widget's texts and decisions rely on: size formatting, reading a
 * cleaned size from JSON, the saved memory percent and the recommendation it drives, and which id
 * lists count as a change.
 */
package com.vivo.cleanwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vivo.cleanwidget.util.CleanSpeedPrefs;
import com.vivo.cleanwidget.util.CleanUtils;
import com.vivo.cleanwidget.util.WidgetIdUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sizes, thresholds and saved ids that the widget's reports and recommendations rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Launcher.reset();
    }

    /**
     * Units step by 1000 and move up once a figure would pass 900, so 950000 bytes read as 0.95
     * MB. Figures under 10 keep two decimals, under 100 one decimal and larger none; for example,
     * 12345678 bytes give 12.3 MB.
     */
    @Test
    public void formatSizeStepsUpPast900WithFewerDecimalsForBiggerFigures() {
        assertEquals("0.50 KB", CleanUtils.formatSize(app, 500));
        assertEquals("900 KB", CleanUtils.formatSize(app, 900000));
        assertEquals("0.95 MB", CleanUtils.formatSize(app, 950000));
        assertEquals("12.3 MB", CleanUtils.formatSize(app, 12345678));
        assertEquals("2.50 GB", CleanUtils.formatSize(app, 2500000000L));
    }

    @Test
    public void parseCleanSizeCountsOnlyAMegabyteOrMoreOfWellFormedJson() {
        // Sizes below 1,000,000 bytes, cut-off JSON and null all give 0.
        assertEquals(1000000, CleanUtils.parseCleanSize("{\"clean_size\": 1000000}"));
        assertEquals(0, CleanUtils.parseCleanSize("{\"clean_size\": 999999}"));
        assertEquals(0, CleanUtils.parseCleanSize("{\"clean_size\": "));
        assertEquals(0, CleanUtils.parseCleanSize(null));
    }

    @Test
    public void memPercentIsLearnedBetween61And99AndSetsTheThreshold() {
        // A value of 100 is refused and 70 stays. With 70 saved, 960 MB free of 8000 (12 percent)
        // recommends a memory clean and 1040 MB (13 percent) does not, so the line lies between
        // them.
        CleanSpeedPrefs.setMemPercent(app, 60);
        assertEquals(60, CleanSpeedPrefs.getMemPercent(app));
        CleanSpeedPrefs.setMemPercent(app, 70);
        CleanSpeedPrefs.setMemPercent(app, 100);
        assertEquals(70, CleanSpeedPrefs.getMemPercent(app));
        Launcher launcher = new Launcher();
        launcher.memory(960, 8000);
        assertTrue(CleanUtils.shouldRecommendMemClean(app));
        launcher.memory(1040, 8000);
        assertFalse(CleanUtils.shouldRecommendMemClean(app));
    }

    @Test
    public void onlyIdsNotSavedBeforeCountAsAChange() {
        // An id counts as a change only when it is missing from the saved list. With nothing
        // saved, {1} is new; after saving {1,2}, {1} is not a change but {2,3} is, because of the
        // 3.
        String provider = "com.vivo.cleanwidget.receiver.CleanWidgetProvider";
        assertTrue(WidgetIdUtils.isWidgetIdsChanged(app, provider, new int[]{1}));
        WidgetIdUtils.saveWidgetIds(app, provider, new int[]{1, 2});
        assertFalse(WidgetIdUtils.isWidgetIdsChanged(app, provider, new int[]{1}));
        assertTrue(WidgetIdUtils.isWidgetIdsChanged(app, provider, new int[]{2, 3}));
    }
}
