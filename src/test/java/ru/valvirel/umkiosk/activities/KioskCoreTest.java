/*
 * Drives UMKioskActivity and UMReaderActivity under Robolectric on archives and stored issues
 * written straight into the files and external dirs, instead of fetching them. Static helpers
 * build the plist XML: kv makes one key and string pair, and vendor and issue wrap those into
 * dicts. setUp pauses Choreographer, stamps the archive and banner check times with the current
 * time, and writes Summer's info files. start() builds the kiosk, stops the worker again and runs
 * about a second of frames. Assertions read tile names and status labels through KioskViews.tile
 * paths, and confirm() presses the positive button of the latest dialog.
 */
package ru.valvirel.umkiosk.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvirel.umkiosk.KioskViews.find;
import static ru.valvirel.umkiosk.KioskViews.idle;
import static ru.valvirel.umkiosk.KioskViews.tile;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.activities.search.SearchActivity;
import ru.valvirel.umkiosk.views.IssueWebView;
import ru.valvirel.umkiosk.views.ReaderWebView;

// The kiosk's own jobs on content written to disk; the download worker is kept stopped.
@RunWith(RobolectricTestRunner.class)
public class KioskCoreTest {
    /**
     * Only the opening tags. Every caller appends its own body and the closing "</plist>".
     */
    private static final String PLIST = "<?xml version=\"1.0\"?><plist version=\"1.0\">";
    /**
     * FIRST has two issues with no pid, and both show "Load". SECOND's Autumn carries pid "autumn"
     * and shows "Buy".
     */
    private static final String FIRST = vendor("First Press", "first", issue("Spring", "") + issue("Summer", ""));
    private static final String SECOND = vendor("Second Press", "second", issue("Autumn", kv("pid", "autumn")));

    private UMApplication app;
    private File files;
    private File ext;

    private static String kv(String key, String value) {
        return "<key>" + key + "</key><string>" + value + "</string>";
    }

    private static String vendor(String name, String path, String issues) {
        return "<dict>" + kv("name", name) + kv("path", path) + "<key>issues</key><array>" + issues + "</array></dict>";
    }

    /**
     * The path is the lowercased name with version v1, so Summer's files live under
     * first/summer/v1. The pid argument is appended raw and is empty for free issues.
     */
    private static String issue(String name, String pid) {
        return "<dict>" + kv("name", name) + kv("path", name.toLowerCase()) + kv("version", "v1") + pid + "</dict>";
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        ext = app.getExternalFilesDir(null);
        ShadowChoreographer.setPaused(true); // frames only as the tests advance the clock
        app.downloads.lastArchiveCheck = app.downloads.lastBannerCheck = System.currentTimeMillis();
        // Summer's info as the worker unpacks it; no covers (legacy graphics can't setImageURI a file)
        for (String f : asList("preview/1.jpg", "preview/2.jpg", "description.html")) {
            // Two previews give the info panel's pager two pages. The files are empty, since only
            // their presence is read.
            write(new File(files, "first/summer/v1/info/" + f), "");
        }
    }

    @After
    public void tearDown() {
        app.downloads.stopWorker();
    }

    /**
     * The name varies: "archive.plist" is written after start along with archiveReady, and
     * "archive.xml" is written before the kiosk starts.
     */
    private void archive(String file, String vendors) throws Exception {
        write(new File(files, file), PLIST + "<dict><key>vendors</key><array>" + vendors + "</array></dict></plist>");
    }

    // Spring stored in slot 1: three pages of one category, last read on the given page
    private File storeSpring(String version, String page) throws Exception {
        // issue.lnk holds the slot number "1", which points to ext/1.
        write(new File(files, "first/spring/v1/issue.lnk"), "1");
        File dir = new File(ext, "1");
        // pos.txt holds the page the reader reopens on. The reader test later expects "2" there
        // after leaving on page 2.
        write(new File(dir, "pos.txt"), page);
        String pages = "";
        // Three pages, p1 to p3, all in category 0, each with one empty content dict. This gives
        // the reader three navigator entries and one category.
        for (String p : asList("p1", "p2", "p3")) {
            pages += "<dict>" + kv("archive", p) + kv("categorie", "0") + "</dict>";
            write(new File(dir, "issue/" + p + "/page.plist"), PLIST + "<dict><key>content</key><array><dict/></array></dict></plist>");
        }
        String c = "#FFFFFF";
        // The version argument is compared with the archive's v1. Passing "v0" later brings up the
        // update dialog.
        write(new File(dir, "issue/issue.plist"), PLIST + "<dict>" + kv("version", version) + "<key>pages</key><array>" + pages
                + "</array><key>settings</key><dict>" + kv("pageSelectorBackgroundColor", c) + kv("categoriesBackgroundColor", c)
                + "</dict><key>categories</key><array><dict>" + kv("name", "News") + kv("textColor", c) + kv("backgroundColor", c)
                + kv("selectedTextColor", c) + kv("selectedBackgroundColor", c) + "</dict></array></dict></plist>");
        return dir;
    }

    private static View button(UMKioskActivity a, int k) {
        return tile(a, k, 2, 1, 0);
    }

    // the tiles' names, or the labels of their status buttons
    private static List<String> texts(UMKioskActivity a, boolean labels) {
        List<String> r = new ArrayList<>();
        // Rereads the grid's child count on each pass, so it follows the grid after it is rebuilt.
        for (int k = 0; k < find(a.findViewById(R.id.ksvl), GridLayout.class).getChildCount(); k++) {
            r.add(((TextView) (labels ? button(a, k) : tile(a, k, 2, 0))).getText().toString());
        }
        return r;
    }

    private UMKioskActivity start() {
        UMKioskActivity a = Robolectric.buildActivity(UMKioskActivity.class).setup().get();
        // setup() may start the worker. Stopping it here keeps every change on disk under the
        // test's control.
        app.downloads.stopWorker(); // nothing is asked of it yet; this keeps it so
        // idle(1000) steps t = 0, 16, …, 992, which gives 63 frames of 16 ms.
        idle(1000);
        return a;
    }

    private static Intent next(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();
    }

    private static String analytics() {
        return ShadowLog.getLogsForTag("Analytics").toString();
    }

    @Test
    public void startWithoutArchiveThenBrowsePublishersAndTheirIssues() throws Exception {
        UMKioskActivity a = start();
        WebView banner = find(a.findViewById(R.id.ksvl), IssueWebView.class);
        // With no archive on disk, the banner loads the bundled nointernet.html asset.
        assertEquals("file:///android_asset/nointernet.html", shadowOf(banner).getLastLoadedUrl());
        // what the worker does when the archive arrives
        archive("archive.plist", FIRST + SECOND);
        // Stands in for the worker's signal; the next frames read archive.plist and fill the grid.
        app.downloads.archiveReady = true;
        idle(1000);
        assertEquals(asList("First Press", "Second Press"), texts(a, false));
        button(a, 0).performClick();
        assertEquals(asList("Spring", "Summer"), texts(a, false));
        assertEquals(asList("Load", "Load"), texts(a, true));
        // Both the back image and onBackPressed return from a publisher's issues to the publisher
        // list.
        a.findViewById(R.id.kioskBackImage).performClick();
        button(a, 1).performClick();
        assertEquals(asList("Autumn"), texts(a, false));
        assertEquals(asList("Buy"), texts(a, true));
        a.onBackPressed();
        assertEquals(asList("First Press", "Second Press"), texts(a, false));
    }

    @Test
    public void onePublisherOpensOnItsIssuesTabsAndLoadTakesTheFirstFreeSlot() throws Exception {
        // With a single publisher, the kiosk opens directly on its issues instead of the publisher
        // list.
        archive("archive.xml", FIRST);
        storeSpring("v1", "1");
        UMKioskActivity a = start();
        assertEquals(asList("Spring", "Summer"), texts(a, false));
        // Spring has a stored copy in slot 1, so its button reads "Read".
        assertEquals(asList("Read", "Load"), texts(a, true));
        // The second tab lists only Spring, the one stored copy, and the first tab brings both
        // issues back.
        a.findViewById(R.id.kioskTextView3).performClick();
        assertEquals(asList("Spring"), texts(a, false));
        a.findViewById(R.id.kioskTextView2).performClick();
        assertEquals(asList("Spring", "Summer"), texts(a, false));
        // slot 1 holds Spring
        button(a, 1).performClick();
        // Slot 1 is taken, so Summer is linked to slot 2. The new task's key is the issue's local
        // path plus "/2".
        assertEquals("2", read(new File(files, "first/summer/v1/issue.lnk")));
        assertEquals(files + "/first/summer/v1/2", app.downloads.tasks.get(0).key);
    }

    @Test
    public void infoPanelOpensOnACoverAndClosesByXOrBack() throws Exception {
        archive("archive.xml", FIRST);
        UMKioskActivity a = start();
        View panel = a.findViewById(R.id.infoRelativeLayout);
        // Path 0, 0 is Summer's cover image.
        tile(a, 1, 0, 0).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("First Press", ((TextView) a.findViewById(R.id.infoVendor)).getText().toString());
        assertEquals("Summer", ((TextView) a.findViewById(R.id.infoIssue)).getText().toString());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.inforlImage)).getAdapter().getCount());
        // The dots layout has three children, with two previews.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.dotsLayout)).getChildCount());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.infoWebView)).getLastLoadedUrl().endsWith("/summer/v1/info/description.html"));
        a.findViewById(R.id.infoCloseImage).performClick();
        // Frames run so the panel can finish hiding before its visibility is checked.
        idle(1000);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // back closes the panel and only the panel, also with a single publisher
        tile(a, 1, 0, 0).performClick();
        a.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(a.isFinishing());
        assertEquals(asList("Spring", "Summer"), texts(a, false));
    }

    @Test
    public void readOpensTheReaderAndTheKioskContinuesWhereItLeft() throws Exception {
        archive("archive.xml", FIRST);
        File dir = storeSpring("v1", "1");
        // The controller is kept so the kiosk can be paused, stopped and later restarted around
        // the reader.
        ActivityController<UMKioskActivity> kiosk = Robolectric.buildActivity(UMKioskActivity.class).setup();
        UMKioskActivity a = kiosk.get();
        idle(1000);
        button(a, 0).performClick();
        Intent read = next(a);
        assertEquals(UMReaderActivity.class.getName(), read.getComponent().getClassName());
        // Stops the kiosk as it would be stopped behind the reader.
        kiosk.pause().stop();

        // The reader is built from the exact intent the kiosk started.
        ActivityController<UMReaderActivity> reader = Robolectric.buildActivity(UMReaderActivity.class, read).setup();
        UMReaderActivity r = reader.get();
        idle(1000);
        ViewPager pager = r.findViewById(R.id.viewPager);
        assertEquals(3, ((ViewGroup) r.findViewById(R.id.navigatorView)).getChildCount());
        assertEquals(1, ((ViewGroup) r.findViewById(R.id.categoriesView)).getChildCount());
        ReaderWebView page = find(pager, ReaderWebView.class);
        WebViewClient links = shadowOf(page).getWebViewClient();
        // Page links are 1-based: after page 3, a link to page 2 leaves the pager on item 1.
        // Analytics logs it as "Spring, page 2".
        links.shouldOverrideUrlLoading(page, "um://page/3");
        links.shouldOverrideUrlLoading(page, "um://page/2");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(analytics().contains("Spring, page 2"));
        // An outside link opens a dialog first. The view intent with that URI is sent only after
        // the positive button.
        links.shouldOverrideUrlLoading(page, "https://example.com/more");
        confirm();
        assertEquals("https://example.com/more", next(r).getDataString());
        assertTrue(analytics().contains("https://example.com/more"));
        // A tel: link is opaque, and the dialog text shows the number itself.
        links.shouldOverrideUrlLoading(page, "tel:+12345");
        assertEquals(r.getString(R.string.linkdialogTextWord, "tel:+12345"), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2)).getText().toString());
        // a tap in the top band shows the bars
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 0, 0));
        idle(1000);
        assertEquals(View.VISIBLE, r.findViewById(R.id.bottomMenu).getVisibility());
        r.findViewById(R.id.kioskSearchImage).performClick();
        assertEquals(SearchActivity.class.getName(), next(r).getComponent().getClassName());
        // Leaving the reader saves the page it was on, 2, into pos.txt.
        reader.pause().stop().destroy();

        assertEquals("2", read(new File(dir, "pos.txt")));
        // Coming back to the kiosk relabels the stored issue "Continue".
        kiosk.restart().resume();
        assertEquals("Continue", texts(a, true).get(0));

        // a stored copy of another version: update, or read the old one
        storeSpring("v0", "2");
        button(a, 0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.updialogTitleWord), ((TextView) d.findViewById(R.id.textView1)).getText().toString());
        // The negative button skips the update and opens the old copy in the reader.
        d.findViewById(R.id.NegativeButton).performClick();
        assertEquals(UMReaderActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void longPressBadgeAndConfirmDeleteAStoredIssue() throws Exception {
        archive("archive.xml", FIRST);
        File dir = storeSpring("v1", "1");
        UMKioskActivity a = start();
        // A long press on the cover shows the tile's delete badge, at path 0, 1.
        tile(a, 0, 0, 0).performLongClick();
        View badge = tile(a, 0, 0, 1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        // The press goes to the shade view at the badge's centre. The title bar's height is
        // subtracted from the badge's window y.
        float y = at[1] - a.findViewById(R.id.titleRelativeLayout).getHeight() + badge.getHeight() / 2f;
        a.findViewById(R.id.shadeView).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + badge.getWidth() / 2f, y, 0));
        confirm();
        // Confirming deletes both the slot folder and the issue's link file, so both issues read
        // "Load" again.
        assertFalse(dir.exists());
        assertFalse(new File(files, "first/spring/v1/issue.lnk").exists());
        assertEquals(asList("Load", "Load"), texts(a, true));
        assertTrue(analytics().contains("RemoveIssue"));
    }

    @Test
    public void menuOpensFromTheTitleBarWithPolicyMailAndVersion() {
        UMKioskActivity a = start();
        View title = a.findViewById(R.id.titleRelativeLayout);
        // One pixel inside the menu image's left edge. The title bar gets a down and an up 50 ms
        // apart through onTouch, which the activity reads as a tap on the menu.
        float x = a.findViewById(R.id.kioskMenuImage).getLeft() + 1;
        a.onTouch(title, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        a.onTouch(title, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 0, 0));
        idle(1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuRelativeLayout).getVisibility());
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.menu4TextView)).getText().toString());
        a.findViewById(R.id.menu2TextView).performClick();
        assertEquals(a.getString(R.string.privacy_policy_link), next(a).getDataString());
        idle(1000);
        a.findViewById(R.id.menu3TextView).performClick();
        // The support mail goes out as a chooser that wraps a mailto intent, whose body carries
        // the app version.
        Intent chooser = next(a);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromParts("mailto", a.getString(R.string.supportMail), null), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
        // back closes the menu and only the menu
        idle(1000);
        a.onTouch(title, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        a.onTouch(title, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 0, 0));
        idle(1000);
        // Back must close the open menu and leave the activity running.
        a.onBackPressed();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menuRelativeLayout).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void bannerShowsItsSlotAndConfirmsItsLinks() throws Exception {
        archive("archive.xml", FIRST + SECOND);
        // Fills banner slot 1 with a zip and an index.html that holds one outside link.
        write(new File(files, "1/commercial-android.zip"), "zip");
        write(new File(files, "1/index.html"), "<a href=\"https://example.com/ad\">ad</a>");
        UMKioskActivity a = start();
        IssueWebView banner = find(a.findViewById(R.id.ksvl), IssueWebView.class);
        assertEquals("file://" + files + "/1/index.html", shadowOf(banner).getLastLoadedUrl());
        // true means the WebView does not load the link itself; the kiosk asks first, and the
        // intent follows the confirmation.
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "https://example.com/ad"));
        confirm();
        assertEquals("https://example.com/ad", next(a).getDataString());
        assertTrue(analytics().contains("https://example.com/ad"));
        // an opaque phone link shows its number
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "tel:+12345"));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2);
        assertEquals(a.getString(R.string.linkdialogTextWord, "tel:+12345"), message.getText().toString());
    }
}
