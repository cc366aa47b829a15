/*
 * Runs one test per widget job, each from a fresh Launcher. The jobs are following the desktop
 * type, placing a widget, binding the service and dropping a stale busy status, the name colour,
 * and cache recommendations. They also include a full tap-to-clean with its texts, toast and
 * reports, the slow file clean with its cancel button, an app coming to the front, and removing
 * widgets. launcher() throws away the start-up events so each test sees only its own, and reset
 * after each test clears the static state.
 */
package com.vivo.cleanwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.vivo.cleanwidget.launcher.LauncherStateManager;
import com.vivo.cleanwidget.receiver.CleanWidgetLightProvider;
import com.vivo.cleanwidget.receiver.CleanWidgetProvider;
import com.vivo.cleanwidget.util.CleanSpeedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** One test for each job of the widget, run through Launcher as the start runs them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Set by launcher() rather than at construction, so a test can check state from before any
     * Launcher exists.
     */
    private Launcher launcher;

    @After
    public void tearDown() {
        Launcher.reset();
    }

    /**
     * advance(0) skips the stepping loop: it only waits for the worker thread and idles the main
     * looper. This lets start-up work finish before newEvents discards what it reported.
     */
    private Launcher launcher() {
        launcher = new Launcher();
        launcher.advance(0);
        launcher.newEvents();
        return launcher;
    }

    /**
     * The model already exists before any Launcher is made. After the desktop type setting turns
     * to 1, advance(0) delivers the change and the state manager then reports the B launcher.
     */
    @Test
    public void startReadsDesktopTypeAndFollowsItsChanges() {
        assertNotNull(CleanSpeedModel.instance);
        assertFalse(LauncherStateManager.instance.isBLauncher());
        launcher().setting("current_desktop_type", 1);
        launcher.advance(0);
        assertTrue(LauncherStateManager.instance.isBLauncher());
    }

    /**
     * Placing the light widget has three effects. It saves the id list under the provider's class
     * name in global settings, sends one 10007 report naming the widget, and wires a click that
     * starts the service with clean_start and the widget's id.
     */
    @Test
    public void placingAWidgetFilesReportsSavesAndMakesItTappable() {
        launcher().place(true);
        int id = launcher.widgets.get(0);
        assertTrue(CleanWidgetProvider.isLightWidget(id));
        assertEquals("[" + id + "]", Settings.Global.getString(launcher.app.getContentResolver(),
                CleanWidgetLightProvider.class.getName()));
        assertEquals(Collections.singletonList("A519 A519|10007 {add_widget_name=清理加速·白, desktop_tp=0}"),
                launcher.newEvents());
        launcher.widgetView(id).performClick();
        Intent started = shadowOf(launcher.app).getNextStartedService();
        assertEquals("clean_start", started.getStringExtra("service_action"));
        assertEquals(id, started.getIntExtra("widget_id", 0));
    }

    /**
     * Showing then hiding the page and waiting thirty seconds unbinds the service. A status of 3
     * pushed into the unbound view makes it show the memory clean, and it keeps showing it. When
     * the page shows again forty seconds later, the view binds anew and drops that stale status
     * for the idle text.
     */
    @Test
    public void theViewBindsTheServiceAndResetsAStaleBusyStatus() {
        launcher().place(false);
        assertEquals(1, shadowOf(launcher.app).getBoundServiceConnections().size());
        launcher.active(true);
        launcher.active(false);
        launcher.advance(30000);
        assertTrue(shadowOf(launcher.app).getBoundServiceConnections().isEmpty());
        launcher.widgetView(launcher.widgets.get(0)).updateCleanStatus(status(3));
        launcher.advance(1000);
        assertEquals("widget 1 dark: [Cleaning memory] normal name:white", launcher.show(0));
        launcher.advance(40000);
        launcher.active(true);
        launcher.advance(1000);
        assertEquals(1, shadowOf(launcher.app).getBoundServiceConnections().size());
        assertEquals("widget 1 dark: [Tap to speed up] normal name:white", launcher.show(0));
    }

    /**
     * Builds the bundle that updateCleanStatus reads, holding only the status number under
     * "status".
     */
    static Bundle status(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        return bundle;
    }

    /** Widget i, rebuilt from its last views as after the phone turns, still starts a clean. */
    private void assertRebuiltWidgetStartsAClean(int i) {
        int id = launcher.widgets.get(i);
        // The widget is rebuilt from the views it last received, so the click passes only if the
        // clean-starting click survives in those views.
        shadowOf(launcher.widgetManager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        launcher.widgetView(id).performClick();
        assertEquals("clean_start",
                shadowOf(launcher.app).getNextStartedService().getStringExtra("service_action"));
    }

    /**
     * Both widgets, dark and light, take black, and a broadcast with an empty colour leaves them
     * black while black is saved. After the names turn white and the preferences are set back to
     * black, a newly created service paints widget 0 black again.
     */
    @Test
    public void nameColourTurnsIsSavedAndReappliedByANewService() {
        launcher().place(false);
        launcher.place(true);
        launcher.color("black");
        launcher.color("");
        assertTrue(launcher.show(0).endsWith("name:black"));
        assertTrue(launcher.show(1).endsWith("name:black"));
        assertRebuiltWidgetStartsAClean(1);
        assertEquals("black", CleanSpeedPrefs.getWidgetNameColor(launcher.app));
        launcher.color("white");
        CleanSpeedPrefs.setWidgetNameColor(launcher.app, "black");
        Robolectric.buildService(CleanWidgetService.class).create();
        assertTrue(launcher.show(0).endsWith("name:black"));
    }

    /**
     * A cache of 2.5 GB is saved and lights the recommendation with an info=2 report. A cache of
     * 100 bytes turns it off again.
     */
    @Test
    public void aBigCacheRecommendsACleanAndASmallOneWithdrawsIt() {
        launcher().place(false);
        launcher.newEvents();
        launcher.cache(2500000000L);
        assertEquals(2500000000L, CleanSpeedPrefs.getCacheSize(launcher.app));
        assertTrue(launcher.show(0).contains(" lightning"));
        assertEquals(Collections.singletonList("A519 A519|10002 {desktop_tp=0, exposure=1, info=2}"),
                launcher.newEvents());
        launcher.cache(100L);
        assertTrue(launcher.show(0).contains(" normal"));
    }

    /**
     * The 600 MB freed is the rise from 3000 to 3600 MB free that the memory clean sees, and three
     * files of 600000 bytes make 1.80 MB. The report counts those 1.80 MB as rubbish_cnt=1. Hiding
     * the page mid-clean does not stop it. The idle text returns 3.5 seconds after the result, and
     * a rebuilt widget still starts a clean.
     */
    @Test
    public void tapCleansMemoryAndFilesAndShowsWhatWasFreed() throws Exception {
        launcher().place(false);
        launcher.active(true);
        launcher.newEvents();
        launcher.memory(3000, 8000);
        launcher.junk(3, 600000);
        launcher.tap(0);
        launcher.advance(500);
        assertEquals("widget 1 dark: [Cleaning memory] normal name:white", launcher.show(0));
        launcher.active(false);
        launcher.memory(3600, 8000);
        launcher.advance(3000);
        assertEquals("widget 1 dark: [Memory freed] [600 MB] [Files cleaned] [1.80 MB] normal name:white",
                launcher.show(0));
        assertEquals("Freed 600 MB of memory and cleaned 1.80 MB of files", launcher.newToast());
        assertEquals(0, launcher.junkDir.list().length);
        assertEquals(Arrays.asList("A519 A519|10004 {click=1, desktop_tp=0, status=0}",
                "A519 A519|10006 {desktop_tp=0, ram_rele_cnt=600, ram_rele_dur=50, rubbish_cnt=1, "
                        + "rubbish_dur=3050, status=0}"), launcher.newEvents());
        launcher.advance(3500);
        assertEquals("widget 1 dark: [Tap to speed up] normal name:white", launcher.show(0));
        assertRebuiltWidgetStartsAClean(0);
    }

    /**
     * Ten files of 700000 bytes take longer than 4.5 seconds. Meanwhile the widget counts up in KB
     * with the lightning icon and cancel button and sends a 10003 report; seven seconds later it
     * shows the full 7.00 MB.
     */
    @Test
    public void aSlowFileCleanCountsUpWithACancelButton() throws Exception {
        launcher().place(false);
        launcher.junk(10, 700000);
        launcher.tap(0);
        launcher.advance(4500);
        assertTrue(launcher.show(0).matches("widget 1 dark: \\[Files cleaned] \\[\\d+ KB] lightning cancel name:white"));
        assertTrue(launcher.newEvents().contains("A519 A519|10003 {desktop_tp=0, exposure=1}"));
        launcher.advance(7000);
        assertEquals("widget 1 dark: [Files cleaned] [7.00 MB] normal name:white", launcher.show(0));
    }

    /**
     * Cancelling at five seconds ends the clean within cancel's own 300 ms. The widget keeps the
     * 2.10 MB cleaned so far, a 10005 report and a 10006 report with status=2 follow, and ten
     * seconds on five of the ten files are still there.
     */
    @Test
    public void cancelEndsTheCleanAtOnce() throws Exception {
        launcher().place(false);
        launcher.junk(10, 700000);
        launcher.tap(0);
        launcher.advance(5000);
        launcher.newEvents();
        launcher.cancel(0);
        assertEquals("widget 1 dark: [Files cleaned] [2.10 MB] normal name:white", launcher.show(0));
        assertEquals(Arrays.asList("A519 A519|10005 {desktop_tp=0, duration=1050}",
                "A519 A519|10006 {desktop_tp=0, ram_rele_cnt=0, ram_rele_dur=50, rubbish_cnt=2, "
                        + "rubbish_dur=5050, status=2}"), launcher.newEvents());
        launcher.advance(10000);
        assertEquals(5, launcher.junkDir.list().length);
    }

    /**
     * The app comes to the front about 600 ms after the tap. Its own 100 ms plus 1800 ms puts 1900
     * ms behind it, and the clean still runs. Another 300 ms passes two seconds and ends the
     * clean, toasting only the memory freed and reporting status=3 with rubbish_cnt=0.
     */
    @Test
    public void anAppComingToTheFrontEndsTheCleanTwoSecondsLater() throws Exception {
        launcher().place(false);
        launcher.memory(3000, 8000);
        launcher.junk(10, 700000);
        launcher.tap(0);
        launcher.memory(3600, 8000);
        launcher.advance(500);
        launcher.openApp();
        launcher.advance(1800);
        assertEquals("widget 1 dark: [Cleaning memory] normal name:white", launcher.show(0));
        launcher.advance(300);
        assertEquals("Freed 600 MB of memory", launcher.newToast());
        assertEquals("A519 A519|10006 {desktop_tp=0, ram_rele_cnt=600, ram_rele_dur=50, rubbish_cnt=0, "
                + "rubbish_dur=2550, status=3}", launcher.newEvents().get(2));
    }

    /**
     * Only widget 0 started the clean, so removing it after 1.5 seconds stops it. Its id leaves
     * the provider's list, the service's list is empty, and a 10008 report names the widget. Ten
     * seconds on, nine of the ten files remain.
     */
    @Test
    public void removingTheWidgetThatStartedTheCleanStopsIt() throws Exception {
        launcher().place(false);
        launcher.place(false);
        launcher.junk(10, 700000);
        launcher.tap(0);
        launcher.advance(1500);
        int id = launcher.widgets.get(0);
        launcher.newEvents();
        launcher.remove(0);
        assertFalse(CleanWidgetProvider.getWidgetIds(false).contains(id));
        assertTrue(CleanWidgetService.getWidgetIds().isEmpty());
        assertEquals(Collections.singletonList("A519 A519|10008 {delete_widget_name=清理加速·黑, desktop_tp=0}"),
                launcher.newEvents());
        launcher.advance(10000);
        assertEquals(9, launcher.junkDir.list().length);
    }

    /**
     * Removing the only widget stops the service. A later desktop type change is no longer
     * followed, so the observer went with the service.
     */
    @Test
    public void theLastWidgetGoneStopsTheServiceAndTheObserver() {
        launcher().place(false);
        launcher.remove(0);
        assertTrue(launcher.serviceStopped);
        launcher.setting("current_desktop_type", 1);
        launcher.advance(0);
        assertFalse(LauncherStateManager.instance.isBLauncher());
    }

    /**
     * With desktop type 1 set before placing, the placing report carries desktop_tp=1.
     */
    @Test
    public void eventsTellTheBLauncher() {
        launcher().setting("current_desktop_type", 1);
        launcher.place(false);
        assertEquals(Collections.singletonList("A519 A519|10007 {add_widget_name=清理加速·黑, desktop_tp=1}"),
                launcher.newEvents());
    }
}
