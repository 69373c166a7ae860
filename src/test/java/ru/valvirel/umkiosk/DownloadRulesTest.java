/*
 * Checks the application's shared Downloads worker on its own, with no kiosk screen. Each test
 * sets the worker's fields directly: tasks, pendingPreviews, the banner slot and the request
 * flags. It then starts the worker and polls with TestServer.waitUntil until the worker's visible
 * state changes. The assertions read files on disk, the finishedVendors and finishedIssues lists,
 * the download queue and the flags the worker clears or stamps. Helpers build an Issue for a
 * vendor and zip the sample issue folder.
 */
package ru.valvirel.umkiosk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.valvirel.umkiosk.TestServer.waitUntil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valvirel.umkiosk.data.search.ResultItem;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.model.VendorItem;
import ru.valvirel.umkiosk.stubs.ContentServer;
import ru.valvirel.umkiosk.util.FileUtils;

// The rules the download worker keeps, run on app.downloads without the kiosk.
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * The application and its Downloads instance are fetched again before every test.
     */
    private UMApplication app;
    private Downloads d;
    /**
     * Stays null unless a test starts the ContentServer, which is why tearDown checks it.
     */
    private ContentServer server;

    @Before
    public void setUp() {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        d = app.downloads;
    }

    @After
    public void tearDown() {
        // Each test may start the worker thread, so it is stopped here before the next test reuses
        // the same Downloads object.
        d.stopWorker();
        if (server != null) server.stop();
    }

    private Issue issue(String vendor, String path) {
        // The same string fills both text arguments of each constructor. The issue's root is the
        // app's files dir, so its info, temp and local paths all fall under that dir.
        return new Issue(new VendorItem(vendor, vendor, ""), app.getFilesDir().getPath(), path, path, "1", null);
    }

    /**
     * Writes exactly four entries, in this order, under their folder-relative names, so unzip
     * rebuilds page1/ and page2/. A missing source file makes readAllBytes throw and fails the
     * test.
     */
    private static void zip(File folder, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : asList("issue.plist", "page1/page.plist", "page1/index.html", "page2/index.html")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File(folder, name).toPath()));
            }
        }
    }

    @Test
    public void unzipFillsProgressFrom81To101AndStopsOnCancel() throws Exception {
        File zip = new File(app.getCacheDir(), "issue.zip");
        zip(new File("stubs/content/cityweekly/issue1/issue"), zip);
        DownloadTask task = new DownloadTask(issue("cityweekly", "issue1"), 0, 0, "k");
        // unzip gets the same 81 as its base. After all four entries, progress reads 101: the
        // archive fills 20 points above the base.
        task.progress = 81;
        FileUtils.unzip(zip, app.getCacheDir() + "/full", 81, task);
        assertEquals(101, task.progress);
        assertTrue(new File(app.getCacheDir(), "full/page2/index.html").exists());
        // State -1 makes unzip quit at once. Progress stays at its base of 81, and
        // page1/page.plist, the second entry, is never written.
        task.state = -1;
        task.progress = 81;
        FileUtils.unzip(zip, app.getCacheDir() + "/cancelled", 81, task);
        assertEquals(81, task.progress);
        assertFalse(new File(app.getCacheDir(), "cancelled/page1/page.plist").exists());
    }

    @Test
    public void completeArchiveLeftFromBeforeIsUnpackedWithoutFetching() throws Exception {
        Issue issue = issue("cityweekly", "issue1");
        // Storage slot 4 under the external files dir matches the "/4" that ends the task's key
        // below.
        File storage = new File(app.getExternalFilesDir(null), "4");
        zip(new File("stubs/content/cityweekly/issue1/issue"), new File(storage, "issue.zip"));
        File info = new File(issue.getInfoPath(), "content.txt");
        info.getParentFile().mkdirs();
        // Puts the sample info content.txt at the issue's info path before the worker runs.
        Files.copy(new File("stubs/content/cityweekly/issue1/info/content.txt").toPath(), info.toPath());
        // The issue is queued by name as well; the test later expects the worker to empty that
        // queue.
        d.tasks.add(new DownloadTask(issue, 1, 2, issue.getLocalPath() + "/4"));
        app.getDownloadQueue().add(issue.getName());
        d.startWorker(); // no server: nothing can be fetched
        waitUntil("task done", () -> d.tasks.isEmpty());
        // After unpacking, the worker writes position 1 into the slot's pos.txt.
        assertEquals(1, FileUtils.readInt(new File(storage, "pos.txt")));
        assertTrue(new File(storage, "issue/page1/index.html").exists());
        // The complete archive is deleted once it has been unpacked into issue/.
        assertFalse(new File(storage, "issue.zip").exists());
        // A task made with 1 and 2 gives [2] and [3] here. The 0, 0 task in the last test gives
        // finishedIssues [1].
        assertEquals(asList(2), d.finishedVendors);
        assertEquals(asList(3), d.finishedIssues);
        assertTrue(app.getDownloadQueue().isEmpty());
        ResultItem hit = app.getReaderStore().search("violin", 5).blockingGet().get(0);
        assertEquals(Integer.valueOf(2), hit.getPage());
    }

    @Test
    public void archiveAndBannerGoToTheirFilesAndTheSlotNotShown() throws Exception {
        server = TestServer.start();
        // The worker must fill the slot after the one shown: slot 1 leads to nextBannerSlot 2, and
        // the banner files land under files/2/.
        d.bannerSlot = 1;
        // Both jobs are asked for at once. When it finishes, the worker clears archiveRequested
        // and stamps both check times.
        d.archiveRequested = d.bannerRequested = true;
        d.startWorker();
        waitUntil("archive and banner", () -> d.archiveReady && d.bannerReady);
        assertFalse(d.archiveRequested);
        assertTrue(d.lastArchiveCheck > 0 && d.lastBannerCheck > 0);
        assertTrue(new File(app.getFilesDir(), "archive.plist").exists());
        // The temporary _archive.plist in the cache must not be left behind once archive.plist
        // sits in the files dir.
        assertFalse(new File(app.getCacheDir(), "_archive.plist").exists());
        assertEquals(2, d.nextBannerSlot);
        for (String name : asList("index.html", "cover.jpg", "commercial-android.zip")) {
            assertTrue(name, new File(app.getFilesDir(), "2/" + name).exists());
        }
    }

    @Test
    public void notFoundDropsThePreviewAndTheTask() throws Exception {
        server = TestServer.start();
        // A failed download throws IOException and must not leave a partial file at the target.
        // Port 8642 is the one TestServer.start uses.
        assertThrows(IOException.class, () -> FileUtils.download(new URL("http://localhost:8642/nothing.zip"), new File(app.getCacheDir(), "x")));
        assertFalse(new File(app.getCacheDir(), "x").exists());
        Issue ghost = issue("nobody", "ghost");
        File storage = new File(app.getExternalFilesDir(null), "3");
        storage.mkdirs();
        // An empty partial archive in slot 3, which the worker is expected to delete when the
        // fetch fails.
        new File(storage, "_issue.zip").createNewFile();
        d.pendingPreviews.add(ghost);
        d.tasks.add(new DownloadTask(ghost, 0, 0, ghost.getLocalPath() + "/3"));
        d.startWorker();
        waitUntil("both dropped", () -> d.pendingPreviews.isEmpty() && d.tasks.isEmpty());
        // Neither the preview's info dir nor the temp archive may remain after the failed fetches.
        assertFalse(new File(ghost.getInfoPath()).exists() || new File(ghost.getTempArchivePath()).exists());
        assertFalse(new File(storage, "_issue.zip").exists());
        assertEquals(asList(1), d.finishedIssues);
    }
}
