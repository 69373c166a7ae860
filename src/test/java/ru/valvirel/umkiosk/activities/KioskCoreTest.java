package ru.valvirel.umkiosk.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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
import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.activities.search.SearchActivity;
import ru.valvirel.umkiosk.views.IssueWebView;
import ru.valvirel.umkiosk.views.ReaderWebView;

// The kiosk's own jobs (issue 3) on content written to disk; nothing is fetched.
@RunWith(RobolectricTestRunner.class)
public class KioskCoreTest {
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">";
    private static final String FIRST = "<dict><key>name</key><string>First Press</string><key>path</key><string>first</string>"
            + "<key>issues</key><array>" + issue("Spring", "") + issue("Summer", "") + "</array></dict>";
    private static final String SECOND = "<dict><key>name</key><string>Second Press</string><key>path</key><string>second</string>"
            + "<key>issues</key><array>" + issue("Autumn", "<key>pid</key><string>autumn</string>") + "</array></dict>";

    private UMApplication app;
    private File files;
    private File ext;

    private static String issue(String name, String pid) {
        return "<dict><key>name</key><string>" + name + "</string><key>path</key><string>" + name.toLowerCase()
                + "</string><key>version</key><string>v1</string>" + pid + "</dict>";
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        ext = app.getExternalFilesDir(null);
        // archive and banner count as just checked, and every issue has its cover and info
        app.downloads.lastArchiveCheck = app.downloads.lastBannerCheck = System.currentTimeMillis();
        for (String p : asList("first/spring", "first/summer", "second/autumn")) {
            write(new File(files, p + "/v1/smallCover.jpg"), "");
            write(new File(files, p + "/v1/info/preview/1.jpg"), "");
            write(new File(files, p + "/v1/info/preview/2.jpg"), "");
            write(new File(files, p + "/v1/info/description.html"), "<p>About</p>");
        }
    }

    @After
    public void tearDown() {
        app.downloads.stopWorker();
    }

    private void archive(String vendors) throws Exception {
        write(new File(files, "archive.xml"), PLIST + "<dict><key>vendors</key><array>" + vendors + "</array></dict></plist>");
    }

    // Spring stored in slot 1 (three pages, one category), opened last on the given page
    private File storeSpring(String version, String page) throws Exception {
        write(new File(files, "first/spring/v1/issue.lnk"), "1");
        File dir = new File(ext, "1");
        write(new File(dir, "pos.txt"), page);
        String pages = "";
        for (String p : asList("p1", "p2", "p3")) {
            pages += "<dict><key>archive</key><string>" + p + "</string><key>categorie</key><string>0</string></dict>";
            write(new File(dir, "issue/" + p + "/page.plist"),
                    PLIST + "<dict><key>content</key><array><dict><key>source</key><string>index.html</string></dict></array></dict></plist>");
        }
        String colour = "<string>#FFFFFF</string>";
        write(new File(dir, "issue/issue.plist"), PLIST + "<dict><key>version</key><string>" + version + "</string>"
                + "<key>pages</key><array>" + pages + "</array><key>settings</key><dict><key>pageSelectorBackgroundColor</key>"
                + colour + "<key>categoriesBackgroundColor</key>" + colour + "</dict><key>categories</key><array><dict>"
                + "<key>name</key><string>News</string><key>textColor</key>" + colour + "<key>backgroundColor</key>" + colour
                + "<key>selectedTextColor</key>" + colour + "<key>selectedBackgroundColor</key>" + colour + "</dict></array></dict></plist>");
        return dir;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    // tile k: [cover, badge, ...], progress, [name, [button, unpack label]]
    private static ViewGroup tile(UMKioskActivity a, int k) {
        return (ViewGroup) find(a.findViewById(R.id.ksvl), GridLayout.class).getChildAt(k);
    }

    private static List<String> texts(UMKioskActivity a, boolean labels) {
        List<String> r = new ArrayList<>();
        for (int k = 0; k < find(a.findViewById(R.id.ksvl), GridLayout.class).getChildCount(); k++) {
            View v = ((ViewGroup) tile(a, k).getChildAt(2)).getChildAt(labels ? 1 : 0);
            r.add(((TextView) (labels ? ((ViewGroup) v).getChildAt(0) : v)).getText().toString());
        }
        return r;
    }

    private static View cover(UMKioskActivity a, int k) {
        return ((ViewGroup) tile(a, k).getChildAt(0)).getChildAt(0);
    }

    private static View button(UMKioskActivity a, int k) {
        return ((ViewGroup) ((ViewGroup) tile(a, k).getChildAt(2)).getChildAt(1)).getChildAt(0);
    }

    private static UMKioskActivity start() {
        return Robolectric.buildActivity(UMKioskActivity.class).setup().get();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();
    }

    private static String analytics() {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) s.append(item.msg).append('\n');
        return s.toString();
    }

    @Test
    public void startShowsNoInternetUntilTheArchiveArrives() throws Exception {
        UMKioskActivity a = start();
        WebView banner = find(a.findViewById(R.id.ksvl), IssueWebView.class);
        assertEquals("file:///android_asset/nointernet.html", shadowOf(banner).getLastLoadedUrl());
        assertTrue(texts(a, false).isEmpty());
        // what the worker does when the archive arrives
        write(new File(files, "archive.plist"), PLIST + "<dict><key>vendors</key><array>" + FIRST + SECOND + "</array></dict></plist>");
        app.downloads.archiveReady = true;
        idle();
        assertEquals(asList("First Press", "Second Press"), texts(a, false));
    }

    @Test
    public void browsePublishersAndTheirIssues() throws Exception {
        archive(FIRST + SECOND);
        UMKioskActivity a = start();
        assertEquals(asList("First Press", "Second Press"), texts(a, false));
        button(a, 0).performClick();
        assertEquals(asList("Spring", "Summer"), texts(a, false));
        assertEquals(asList("Load", "Load"), texts(a, true));
        a.findViewById(R.id.kioskBackImage).performClick();
        button(a, 1).performClick();
        assertEquals(asList("Autumn"), texts(a, false));
        assertEquals(asList("Buy"), texts(a, true));
        a.onBackPressed();
        assertEquals(asList("First Press", "Second Press"), texts(a, false));
    }

    @Test
    public void singlePublisherOpensOnItsIssuesAndTheSecondTabShowsStoredOnes() throws Exception {
        archive(FIRST);
        storeSpring("v1", "1");
        UMKioskActivity a = start();
        assertEquals(asList("Spring", "Summer"), texts(a, false));
        assertEquals(asList("Read", "Load"), texts(a, true));
        a.findViewById(R.id.kioskTextView3).performClick();
        assertEquals(asList("Spring"), texts(a, false));
        a.findViewById(R.id.kioskTextView2).performClick();
        assertEquals(asList("Spring", "Summer"), texts(a, false));
    }

    @Test
    public void infoPanelOpensOnACoverAndClosesByXOrBack() throws Exception {
        archive(FIRST);
        UMKioskActivity a = start();
        View panel = a.findViewById(R.id.infoRelativeLayout);
        cover(a, 1).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("First Press", ((TextView) a.findViewById(R.id.infoVendor)).getText().toString());
        assertEquals("Summer", ((TextView) a.findViewById(R.id.infoIssue)).getText().toString());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.inforlImage)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.dotsLayout)).getChildCount());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.infoWebView)).getLastLoadedUrl().endsWith("/summer/v1/info/description.html"));
        a.findViewById(R.id.infoCloseImage).performClick();
        idle();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        cover(a, 0).performClick();
        a.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void readOpensTheReaderAndTheKioskContinuesWhereItLeft() throws Exception {
        archive(FIRST);
        File dir = storeSpring("v1", "1");
        ActivityController<UMKioskActivity> kiosk = Robolectric.buildActivity(UMKioskActivity.class).setup();
        UMKioskActivity a = kiosk.get();
        button(a, 0).performClick();
        Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(UMReaderActivity.class.getName(), read.getComponent().getClassName());
        kiosk.pause().stop();

        ActivityController<UMReaderActivity> reader = Robolectric.buildActivity(UMReaderActivity.class, read).setup();
        UMReaderActivity r = reader.get();
        ViewPager pager = r.findViewById(R.id.viewPager);
        assertEquals(3, ((ViewGroup) r.findViewById(R.id.navigatorView)).getChildCount());
        assertEquals(1, ((ViewGroup) r.findViewById(R.id.categoriesView)).getChildCount());
        ReaderWebView page = find(pager, ReaderWebView.class);
        WebViewClient links = shadowOf(page).getWebViewClient();
        links.shouldOverrideUrlLoading(page, "um://page/3");
        links.shouldOverrideUrlLoading(page, "um://page/2");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(analytics().contains("Spring, page 2"));
        links.shouldOverrideUrlLoading(page, "https://example.com/more");
        confirm();
        assertEquals("https://example.com/more", shadowOf(r).getNextStartedActivity().getDataString());
        assertTrue(analytics().contains("https://example.com/more"));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 0, 0));
        idle();
        assertEquals(View.VISIBLE, r.findViewById(R.id.bottomMenu).getVisibility());
        r.findViewById(R.id.kioskSearchImage).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        reader.pause().stop().destroy();

        assertEquals("2", new String(Files.readAllBytes(new File(dir, "pos.txt").toPath()), StandardCharsets.UTF_8));
        kiosk.restart().resume();
        assertEquals("Continue", texts(a, true).get(0));
    }

    @Test
    public void outdatedStoredCopyOffersUpdateOrReadingIt() throws Exception {
        archive(FIRST);
        storeSpring("v0", "1");
        UMKioskActivity a = start();
        button(a, 0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.updialogTitleWord), ((TextView) d.findViewById(R.id.textView1)).getText().toString());
        d.findViewById(R.id.NegativeButton).performClick();
        assertEquals(UMReaderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressBadgeAndConfirmDeleteAStoredIssue() throws Exception {
        archive(FIRST);
        File dir = storeSpring("v1", "1");
        UMKioskActivity a = start();
        cover(a, 0).performLongClick();
        View badge = ((ViewGroup) tile(a, 0).getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        float y = at[1] - a.findViewById(R.id.titleRelativeLayout).getHeight() + badge.getHeight() / 2f;
        a.findViewById(R.id.shadeView).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + badge.getWidth() / 2f, y, 0));
        confirm();
        assertFalse(dir.exists());
        assertFalse(new File(files, "first/spring/v1/issue.lnk").exists());
        assertEquals(asList("Load", "Load"), texts(a, true));
        assertTrue(analytics().contains("RemoveIssue"));
    }

    @Test
    public void loadTakesTheFirstFreeStorageSlot() throws Exception {
        archive(FIRST);
        storeSpring("v1", "1");
        new File(ext, "2").mkdirs();
        UMKioskActivity a = start();
        app.downloads.stopWorker();
        button(a, 1).performClick();
        assertEquals("3", new String(Files.readAllBytes(new File(files, "first/summer/v1/issue.lnk").toPath()), StandardCharsets.UTF_8));
        assertEquals(files + "/first/summer/v1/3", app.downloads.tasks.get(0).key);
    }

    @Test
    public void menuOpensFromTheTitleBarWithPolicyMailAndVersion() {
        UMKioskActivity a = start();
        View title = a.findViewById(R.id.titleRelativeLayout);
        float x = a.findViewById(R.id.kioskMenuImage).getLeft() + 1;
        a.onTouch(title, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        a.onTouch(title, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuRelativeLayout).getVisibility());
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.menu4TextView)).getText().toString());
        a.findViewById(R.id.menu2TextView).performClick();
        assertEquals(a.getString(R.string.privacy_policy_link), shadowOf(a).getNextStartedActivity().getDataString());
        idle();
        a.findViewById(R.id.menu3TextView).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:" + a.getString(R.string.supportMail), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
    }

    @Test
    public void bannerShowsItsSlotAndConfirmsItsLinks() throws Exception {
        archive(FIRST + SECOND);
        write(new File(files, "1/commercial-android.zip"), "zip");
        write(new File(files, "1/index.html"), "<a href=\"https://example.com/ad\">ad</a>");
        UMKioskActivity a = start();
        IssueWebView banner = find(a.findViewById(R.id.ksvl), IssueWebView.class);
        assertEquals("file://" + files + "/1/index.html", shadowOf(banner).getLastLoadedUrl());
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "https://example.com/ad"));
        confirm();
        assertEquals("https://example.com/ad", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(analytics().contains("https://example.com/ad"));
    }
}
