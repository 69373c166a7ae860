/*
 * Runs the launcher activity against a content server that TestServer starts for each test. It
 * follows archive, banner, cover, issue and preview downloads through the kiosk's tiles, the files
 * in storage slot 1 and the application's download state. FileStreamResolverShadow is installed
 * for every test, and Choreographer frames are paused so they advance only with the clock. Tests
 * that begin from a saved archive stop the worker after setup, click the button, and call
 * getAppLifecycle().resume() before polling with waitUntil.
 */
package ru.valvirel.umkiosk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvirel.umkiosk.KioskViews.find;
import static ru.valvirel.umkiosk.KioskViews.tile;
import static ru.valvirel.umkiosk.TestServer.waitUntil;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kz.almurzieva.letsmeet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.activities.UMReaderActivity;
import ru.valvirel.umkiosk.stubs.ContentServer;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.views.IssueWebView;

// Downloads, run from the launcher activity against the content-server stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileStreamResolverShadow.class)
public class DownloadJobsTest {
    /**
     * Expected names of the top grid's tiles, in order, once the sample archive is loaded.
     */
    private static final List<String> PUBLISHERS = asList("City Weekly", "Travel Notes");
    /**
     * Expected issue tiles once the first publisher is opened.
     */
    private static final List<String> ISSUES = asList("City Weekly No. 1", "City Weekly No. 2");
    private UMApplication app;
    private ContentServer server;
    /**
     * Storage folder "1" under the external files folder, where the tests expect the first issue's
     * files.
     */
    private File slot1;
    /**
     * Kept so a test can take the first activity through pause, stop and destroy before starting a
     * second one.
     */
    private ActivityController<UMKioskActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        slot1 = new File(app.getExternalFilesDir(null), "1");
        server = TestServer.start();
        ShadowChoreographer.setPaused(true); // frames only as the tests advance the clock
    }

    @After
    public void tearDown() {
        // Stops the worker before shutting down the server it downloads from.
        app.downloads.stopWorker();
        server.stop();
    }

    // the sample archive as fetched before; the worker is held while the first publisher's issues
    // show, so that what the kiosk asks for stays queued until the test resumes it
    private UMKioskActivity startOnArchive() throws Exception {
        // Files.copy without options throws if archive.xml already exists.
        Files.copy(new File("stubs/content/archive.plist").toPath(), new File(app.getFilesDir(), "archive.xml").toPath());
        // Marks both checks as just done, so at start the kiosk works from the copied archive.
        app.downloads.lastArchiveCheck = app.downloads.lastBannerCheck = System.currentTimeMillis();
        controller = Robolectric.buildActivity(UMKioskActivity.class).setup();
        UMKioskActivity a = controller.get();
        app.downloads.stopWorker();
        // On the publisher grid this child path opens the first publisher's issues; on the issue
        // grid the same path is the button that label() reads.
        tile(a, 0, 2, 1, 0).performClick();
        return a;
    }

    private static List<String> names(UMKioskActivity a) {
        List<String> r = new ArrayList<>();
        GridLayout grid = find(a.findViewById(R.id.ksvl), GridLayout.class);
        // With no grid inside ksvl the list stays empty, which the server-down test relies on.
        for (int k = 0; grid != null && k < grid.getChildCount(); k++) r.add(((TextView) tile(a, k, 2, 0)).getText().toString());
        return r;
    }

    private static String label(UMKioskActivity a) {
        return ((TextView) tile(a, 0, 2, 1, 0)).getText().toString();
    }

    private static String analytics() {
        StringBuilder s = new StringBuilder();
        // Joins each message logged under the tag Analytics, one per line, so tests can search for
        // event text with contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) s.append(item.msg).append('\n');
        return s.toString();
    }

    @Test
    public void firstStartFetchesArchiveBannerAndCovers() throws Exception {
        // Fresh start with no saved archive, so publishers, covers and banner must all come from
        // the server.
        UMKioskActivity a = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        waitUntil("publishers", () -> names(a).equals(PUBLISHERS));
        // Covers count as arrived once child 0,2 of both publisher tiles is no longer visible.
        waitUntil("covers", () -> tile(a, 0, 0, 2).getVisibility() != View.VISIBLE && tile(a, 1, 0, 2).getVisibility() != View.VISIBLE);
        waitUntil("banner", () -> app.downloads.bannerSlot == 1);
        assertTrue(new File(app.downloads.getBannerImagePath()).exists());
        assertEquals("file://" + app.downloads.getBannerHtmlPath(),
                shadowOf(find(a.findViewById(R.id.ksvl), IssueWebView.class)).getLastLoadedUrl());
    }

    @Test
    public void loadShowsCancelThenReadAndTheIssueOpens() throws Exception {
        UMKioskActivity a = startOnArchive();
        assertEquals(ISSUES, names(a));
        tile(a, 0, 2, 1, 0).performClick();
        // With the worker stopped, the issue only shows Cancel and child 1 of its tile; the
        // download itself runs after resume.
        waitUntil("Cancel", () -> label(a).equals("Cancel") && tile(a, 0, 1).getVisibility() == View.VISIBLE);
        app.getAppLifecycle().resume();
        waitUntil("Read", () -> label(a).equals("Read"));
        // A finished download leaves pos.txt holding 1 and unpacked page files, with neither
        // issue.zip nor _issue.zip left behind.
        assertEquals(1, FileUtils.readInt(new File(slot1, "pos.txt")));
        assertTrue(new File(slot1, "issue/page3/page.plist").exists());
        assertFalse(new File(slot1, "issue.zip").exists() || new File(slot1, "_issue.zip").exists());
        assertTrue(app.downloads.tasks.isEmpty() && app.getDownloadQueue().isEmpty());
        assertTrue(analytics().contains("DownloadStart / City Weekly No. 1"));
        assertTrue(analytics().contains("DownloadComplete / City Weekly No. 1"));
        tile(a, 0, 2, 1, 0).performClick();
        // Once Read is shown, the same button starts the reader activity.
        assertEquals(UMReaderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelReturnsToLoadAndRemovesThePartialFile() throws Exception {
        UMKioskActivity a = startOnArchive();
        tile(a, 0, 2, 1, 0).performClick();
        waitUntil("Cancel", () -> label(a).equals("Cancel"));
        // While the download is running, the partial data sits in _issue.zip.
        assertTrue(new File(slot1, "_issue.zip").exists());
        tile(a, 0, 2, 1, 0).performClick();
        app.getAppLifecycle().resume();
        // Waits until no task and no finished issue remain and the label is back to Load.
        waitUntil("Load", () -> app.downloads.tasks.isEmpty() && app.downloads.finishedIssues.isEmpty() && label(a).equals("Load"));
        assertFalse(new File(slot1, "_issue.zip").exists());
        assertFalse(new File(slot1, "pos.txt").exists());
        assertTrue(analytics().contains("DownloadCancel / City Weekly No. 1"));
    }

    @Test
    public void restartDuringADownloadResumesIt() throws Exception {
        UMKioskActivity a = startOnArchive();
        tile(a, 0, 2, 1, 0).performClick();
        // exit() is expected to set reloadRequired and empty both the task list and the queue
        // while the download is still pending.
        app.getAppLifecycle().exit();
        assertTrue(app.reloadRequired && app.downloads.tasks.isEmpty() && app.getDownloadQueue().isEmpty());
        controller.pause().stop().destroy();
        UMKioskActivity b = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        // A new activity is expected to pick the download up again and end with the issue unpacked
        // and no temporary zip.
        waitUntil("Read", () -> label(b).equals("Read"));
        assertTrue(new File(slot1, "issue/issue.plist").exists());
        assertFalse(new File(slot1, "_issue.zip").exists());
    }

    @Test
    public void serverDownShowsNoInternetUntilOnStartAsksAgain() throws Exception {
        // Stopping the server before the activity starts makes both the archive request and the
        // banner request fail.
        server.stop();
        ActivityController<UMKioskActivity> c = Robolectric.buildActivity(UMKioskActivity.class).setup();
        UMKioskActivity a = c.get();
        // Both request flags fall back to false once the attempts end.
        waitUntil("failed requests", () -> !app.downloads.archiveRequested && !app.downloads.bannerRequested);
        assertFalse(new File(app.getFilesDir(), "archive.xml").exists());
        assertEquals("file:///android_asset/nointernet.html",
                shadowOf(find(a.findViewById(R.id.ksvl), IssueWebView.class)).getLastLoadedUrl());
        assertTrue(names(a).isEmpty());
        // A new server is started, and restart() runs onStart again, after which the publishers
        // are expected to appear.
        server = TestServer.start();
        c.pause().stop().restart().resume();
        waitUntil("publishers", () -> names(a).equals(PUBLISHERS));
    }

    @Test
    public void infoPanelShowsSpinnersUntilThePreviewArrives() throws Exception {
        UMKioskActivity a = startOnArchive();
        // Child 0,0 of an issue tile opens its info panel, showing the spinner and an empty
        // preview pager.
        tile(a, 0, 0, 0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressView).getVisibility());
        assertEquals(0, ((ViewPager) a.findViewById(R.id.inforlImage)).getAdapter().getCount());
        app.getAppLifecycle().resume();
        waitUntil("preview", () -> a.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.inforlImage)).getAdapter().getCount());
        // The first hit for "lighthouse" has no page number because this issue has not been
        // downloaded.
        assertEquals(null, app.getReaderStore().search("lighthouse", 5).blockingGet().get(0).getPage()); // only in the cloud
    }
}
