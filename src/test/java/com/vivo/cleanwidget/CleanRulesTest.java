/*
 * Checks the timing and filtering rules of the clean service through Launcher: the cooldown that
 * skips the file cleaner, the thirty-second wait between recommendations, the time limits that end
 * a file or memory clean, and a clean outliving one of its two widgets. It also covers the cache
 * receiver dropping a repeated size and the once-a-day usage reports. JUnit makes a new instance
 * for each test, so each test gets a fresh Launcher, and reset clears the static state it leaves
 * behind.
 */
package com.vivo.cleanwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.vivo.cleanwidget.util.CleanSpeedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** The rules of CleanWidgetService, its receiver and its usage reports that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CleanRulesTest {
    private final Launcher launcher = new Launcher();

    @After
    public void tearDown() {
        Launcher.reset();
    }

    /**
     * The first clean ends within five seconds and empties the folder. The second tap comes about
     * five seconds later, inside the ten-second window, so its file stays. After ten more seconds
     * a third tap cleans again.
     */
    @Test
    public void aCleanWithinTenSecondsOfANormalFileFinishSkipsTheFileCleaner() throws Exception {
        launcher.place(false);
        launcher.junk(1, 2000000);
        launcher.tap(0);
        launcher.advance(5000);
        assertEquals(0, launcher.junkDir.list().length);
        launcher.junk(1, 2000000);
        launcher.tap(0);
        launcher.advance(5000);
        assertEquals(1, launcher.junkDir.list().length);
        launcher.advance(10000);
        launcher.tap(0);
        launcher.advance(5000);
        assertEquals(0, launcher.junkDir.list().length);
    }

    /**
     * Both checks after the memory change run within thirty seconds of the evaluation made on
     * placing, so the recommendation stays lit although 7000 of 8000 MB are free. Only after
     * advance(30000) does showing the page evaluate again and drop it. Placing with 400 of 8000 MB
     * free sends info=1.
     */
    @Test
    public void theRecommendationIsEvaluatedAtMostEveryThirtySecondsUnlessCleared() {
        launcher.memory(400, 8000);
        // The service evaluated when it started; connecting the widget clears the wait.
        launcher.place(false);
        assertTrue(launcher.show(0).contains(" lightning"));
        assertTrue(launcher.newEvents().contains("A519 A519|10002 {desktop_tp=0, exposure=1, info=1}"));
        launcher.memory(7000, 8000);
        launcher.active(true);
        assertTrue(launcher.show(0).contains(" lightning"));
        launcher.advance(30000);
        launcher.active(true);
        assertTrue(launcher.show(0).contains(" normal"));
    }

    /**
     * Forty files of 100000 bytes keep the cleaner busy, so 28.5 seconds after the tap the cancel
     * button still shows. One second later the widget is back to normal, and the report gives
     * rubbish_dur=29000 with status=1.
     */
    @Test
    public void aFileCleanStillRunningTwentyFiveSecondsOnIsEnded() throws Exception {
        launcher.place(false);
        launcher.junk(40, 100000);
        launcher.tap(0);
        launcher.advance(28500);
        assertTrue(launcher.show(0).endsWith("lightning cancel name:white"));
        launcher.newEvents();
        launcher.advance(1000);
        assertTrue(launcher.show(0).endsWith("normal name:white"));
        assertTrue(launcher.newEvents().get(0).endsWith("rubbish_dur=29000, status=1}"));
    }

    /**
     * clearStartedServices drops the intents the service started, so advance never starts
     * KillBgAppsService and no memory answer arrives. The view still says it is cleaning at 7.5
     * seconds, gives up by 8.5 seconds and reports ram_rele_dur=8000.
     */
    @Test
    public void aMemoryCleanWithNoAnswerEndsAtEightSeconds() {
        launcher.place(false);
        launcher.service.get().onStartCommand(new Intent().putExtra("service_action", "clean_start")
                .putExtra("widget_id", launcher.widgets.get(0)), 0, 1);
        shadowOf(launcher.app).clearStartedServices();
        launcher.advance(7500);
        assertEquals("widget 1 dark: [Cleaning memory] normal name:white", launcher.show(0));
        launcher.newEvents();
        launcher.advance(1000);
        assertEquals("widget 1 dark: [Now at] [Best status] normal name:white", launcher.show(0));
        assertTrue(launcher.newEvents().get(0).contains("ram_rele_dur=8000,"));
    }

    /**
     * Both widgets tapped into the same clean, so removing the first still lets all ten files go
     * within ten seconds. In the JobsTest case where only the removed widget started the clean, it
     * stops instead.
     */
    @Test
    public void removingAWidgetLeavesACleanThatAnotherWidgetAlsoStarted() throws Exception {
        launcher.place(false);
        launcher.place(false);
        launcher.junk(10, 700000);
        launcher.tap(0);
        launcher.tap(1);
        launcher.remove(0);
        launcher.advance(10000);
        assertEquals(0, launcher.junkDir.list().length);
    }

    /**
     * The broadcast carries the size already saved, so no service intent is started. Only the main
     * looper is idled here, because advance would take and hand on any started intent before it
     * could be checked.
     */
    @Test
    public void theCacheReceiverIgnoresAnUnchangedSize() {
        CleanSpeedPrefs.setCacheSize(launcher.app, 5);
        launcher.app.sendBroadcast(new Intent("com.iqoo.secure.clean.action.SOFT_CACHE_SIZE")
                .putExtra("soft_cache_size", 5L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(launcher.app).getNextStartedService());
    }

    /**
     * The big cache sends one report, and within the same day neither a small cache nor another
     * big one sends anything. Moving the clock a full day past PRESENT lets the next change send a
     * 10001 report again.
     */
    @Test
    public void widgetActiveIsReportedOnceADayForEachKind() {
        launcher.place(false);
        launcher.newEvents();
        launcher.cache(2500000000L);
        assertEquals(1, launcher.newEvents().size());
        launcher.cache(100);
        launcher.cache(2600000000L);
        assertEquals(Collections.emptyList(), launcher.newEvents());
        SystemClock.setCurrentTimeMillis(Launcher.PRESENT + 24 * 60 * 60 * 1000);
        launcher.cache(200);
        assertEquals(Collections.singletonList("A519 A519|10001 {desktop_tp=0, exposure=1}"),
                launcher.newEvents());
    }
}
