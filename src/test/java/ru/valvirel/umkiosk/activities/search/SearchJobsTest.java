package ru.valvirel.umkiosk.activities.search;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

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

import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.activities.UMReaderActivity;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.model.VendorItem;

// The jobs of issue 5 on the sample content (stubs/content) laid out as fetched before: City Weekly
// No. 1 stored in slot 1, No. 2 and Travel Notes Spring only in the cloud. The store is filled the
// way the download worker fills it. Covers and thumbnails are left out: ImageView.setImageURI on an
// existing file fails under this Robolectric set-up, so every image shows the noimage placeholder.
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private static final File SAMPLE = new File("stubs/content");
    private UMApplication app;
    private File slot1;
    private Issue first;

    @Before
    public void setUp() throws Exception {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        slot1 = new File(app.getExternalFilesDir(null), "1");
        app.downloads.lastArchiveCheck = app.downloads.lastBannerCheck = System.currentTimeMillis();
        copy(new File(SAMPLE, "archive.plist"), new File(files, "archive.xml"));
        VendorItem city = new VendorItem("City Weekly", "cityweekly", "");
        first = new Issue(city, files.getAbsolutePath(), "City Weekly No. 1", "issue1", "1", null);
        Issue second = new Issue(city, files.getAbsolutePath(), "City Weekly No. 2", "issue2", "1", "kz.almurzieva.letsmeet.cityweekly.issue2");
        Issue spring = new Issue(new VendorItem("Travel Notes", "travelnotes", ""), files.getAbsolutePath(), "Travel Notes Spring", "spring", "2", null);
        File content1 = lay(first, "harbour news lighthouse\nmuseum violin concert\nbakery news market\n");
        File content2 = lay(second, "tramway news bridge\nlibrary chess\nstadium marathon\n");
        File content3 = lay(spring, "glacier news valley\ndesert caravan\nisland lagoon\n");
        write(new File(first.getLinkPath()), "1");
        copy(new File(SAMPLE, "cityweekly/issue1/issue"), new File(slot1, "issue"));
        for (String page : asList("page1", "page2", "page3")) {
            new File(slot1, "issue/" + page + "/thumb.jpg").delete();
        }
        write(new File(slot1, "pos.txt"), "1");
        app.getReaderStore().addContent(first, content1, slot1.getPath());
        app.getReaderStore().addContent(second, content2, null);
        app.getReaderStore().addContent(spring, content3, null);
    }

    @After
    public void tearDown() {
        app.downloads.stopWorker();
    }

    // info of the sample issue, with the given text as its content file
    private static File lay(Issue issue, String text) throws Exception {
        copy(new File(SAMPLE, issue.getVendor().getPath() + "/" + issue.getPath() + "/info"), new File(issue.getInfoPath()));
        File content = new File(issue.getInfoPath(), "content.txt");
        write(content, text);
        return content;
    }

    private static void copy(File from, File to) throws Exception {
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                File target = new File(to, from.toPath().relativize(p).toString());
                if (p.toFile().isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(p, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static UMKioskActivity kiosk() {
        return Robolectric.buildActivity(UMKioskActivity.class).setup().get();
    }

    // tile k of the kiosk's grid: [cover, badge, ...], progress, [name, [button, ...]]
    private static ViewGroup tile(UMKioskActivity a, int k) {
        return (ViewGroup) find(a.findViewById(R.id.ksvl)).getChildAt(k);
    }

    private static GridLayout find(View v) {
        if (v instanceof GridLayout) return (GridLayout) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridLayout found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // the "Select" button of the first publisher
    private static void choosePublisher(UMKioskActivity a) {
        ((ViewGroup) ((ViewGroup) tile(a, 0).getChildAt(2)).getChildAt(1)).getChildAt(0).performClick();
    }

    private static ActivityController<SearchActivity> open(Intent intent) {
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        idle();
        return c;
    }

    private static void search(SearchActivity s, String query) {
        EditText field = s.findViewById(R.id.searchText);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static RecyclerView list(SearchActivity s) {
        return s.findViewById(R.id.resultList);
    }

    // "header | text", with " (cloud)" when the cloud icon shows
    private static List<String> rows(SearchActivity s) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list(s).getChildCount(); i++) {
            View row = list(s).getChildAt(i);
            r.add(((TextView) row.findViewById(R.id.header)).getText() + " | " + ((TextView) row.findViewById(R.id.content)).getText()
                    + (row.findViewById(R.id.onlyInCloud).getVisibility() == View.VISIBLE ? " (cloud)" : ""));
        }
        return r;
    }

    private static final List<String> CITY = asList("City Weekly. City Weekly No. 1 | harbour news lighthouse",
            "City Weekly. City Weekly No. 1 | bakery news market", "City Weekly. City Weekly No. 2 | tramway news bridge (cloud)");

    @Test
    public void kioskSearchCoversAllPublishersOrTheChosenOne() {
        UMKioskActivity a = kiosk();
        a.findViewById(R.id.kioskSearchImage).performClick();
        SearchActivity s = open(shadowOf(a).getNextStartedActivityForResult().intent).get();
        search(s, "news");
        List<String> all = new ArrayList<>(CITY);
        all.add("Travel Notes. Travel Notes Spring | glacier news valley (cloud)");
        assertEquals(all, rows(s));

        choosePublisher(a);
        a.findViewById(R.id.kioskSearchImage).performClick();
        SearchActivity one = open(shadowOf(a).getNextStartedActivityForResult().intent).get();
        search(one, "news");
        assertEquals(CITY, rows(one));
    }

    @Test
    public void pickingAStoredPageOpensTheReaderThereInsteadOfSearch() {
        UMKioskActivity a = kiosk();
        a.findViewById(R.id.kioskSearchImage).performClick();
        SearchActivity s = open(shadowOf(a).getNextStartedActivityForResult().intent).get();
        search(s, "bakery");
        list(s).getChildAt(0).performClick();
        assertTrue(s.isFinishing());
        Intent read = shadowOf(s).getNextStartedActivity();
        assertEquals(UMReaderActivity.class.getName(), read.getComponent().getClassName());
        UMReaderActivity r = Robolectric.buildActivity(UMReaderActivity.class, read).setup().get();
        assertEquals(2, ((ViewPager) r.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void pickingACloudIssueOpensItsInfoInTheKiosk() {
        UMKioskActivity a = kiosk();
        a.findViewById(R.id.kioskSearchImage).performClick();
        Intent searchIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        SearchActivity s = open(searchIntent).get();
        search(s, "tramway");
        list(s).getChildAt(0).performClick();
        assertEquals(2234, shadowOf(s).getResultCode());
        shadowOf(a).receiveResult(searchIntent, 2234, shadowOf(s).getResultIntent());
        idle();
        assertEquals(1, app.selectedVendor);
        assertEquals(2, app.openedIssue);
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoRelativeLayout).getVisibility());
    }

    @Test
    public void readerSearchFindsOnlyItsIssueAndJumpsToThePage() {
        UMReaderActivity r = Robolectric.buildActivity(UMReaderActivity.class,
                UMReaderActivity.createIntent(app, slot1.getPath(), first)).setup().get();
        r.findViewById(R.id.kioskSearchImage).performClick();
        Intent searchIntent = shadowOf(r).getNextStartedActivityForResult().intent;
        SearchActivity s = open(searchIntent).get();
        search(s, "news");
        assertEquals(CITY.subList(0, 2), rows(s));
        list(s).getChildAt(1).performClick();
        shadowOf(r).receiveResult(searchIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(2, ((ViewPager) r.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void shortQueriesNoMatchClearAndTheLastQueryComesBack() {
        Intent intent = SearchActivity.createIntent(app, null);
        ActivityController<SearchActivity> c = open(intent);
        SearchActivity s = c.get();
        search(s, "ne");
        assertEquals(0, list(s).getChildCount());
        search(s, "zebra");
        assertEquals(View.VISIBLE, s.findViewById(R.id.nothingFoundMessage).getVisibility());
        search(s, "news");
        assertEquals(View.GONE, s.findViewById(R.id.nothingFoundMessage).getVisibility());
        c.pause().stop().destroy();

        SearchActivity again = open(intent).get();
        assertEquals("news", ((EditText) again.findViewById(R.id.searchText)).getText().toString());
        assertEquals(4, rows(again).size());
        again.findViewById(R.id.searchTextClear).performClick();
        assertEquals("", ((EditText) again.findViewById(R.id.searchText)).getText().toString());
    }

    @Test
    public void deletedIssueIsNoLongerFound() {
        UMKioskActivity a = kiosk();
        choosePublisher(a);
        ((ViewGroup) tile(a, 0).getChildAt(0)).getChildAt(0).performLongClick();
        View badge = ((ViewGroup) tile(a, 0).getChildAt(0)).getChildAt(1);
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        float y = at[1] - a.findViewById(R.id.titleRelativeLayout).getHeight() + badge.getHeight() / 2f;
        a.findViewById(R.id.shadeView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + badge.getWidth() / 2f, y, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();

        a.findViewById(R.id.kioskSearchImage).performClick();
        SearchActivity s = open(shadowOf(a).getNextStartedActivityForResult().intent).get();
        search(s, "news");
        assertEquals(CITY.subList(2, 3), rows(s));
    }
}
