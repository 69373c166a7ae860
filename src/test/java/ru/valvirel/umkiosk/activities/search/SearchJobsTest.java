/*
 * Runs the search screen end to end under Robolectric against three sample issues. setUp lays out
 * the sample issue files in the app's files and external storage, then feeds each issue's text
 * into the application's reader store. Each test builds the kiosk or the reader, presses its
 * search button, and builds a SearchActivity from the intent that click started. It types a query
 * and reads the result list back as "header | text" strings. When a row is picked, the test checks
 * the intent or result that SearchActivity leaves, and hands it to the next activity itself.
 * tearDown stops the download worker and closes the store.
 */
package ru.valvirel.umkiosk.activities.search;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvirel.umkiosk.KioskViews.idle;
import static ru.valvirel.umkiosk.KioskViews.tile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import ru.valvirel.umkiosk.FileStreamResolverShadow;
import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.activities.UMReaderActivity;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.model.VendorItem;

// Search on the sample content laid out as fetched: City Weekly No. 1 stored in slot 1,
// No. 2 and Travel Notes Spring only in the cloud; the store filled the way the download worker does.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileStreamResolverShadow.class)
public class SearchJobsTest {
    private static final File SAMPLE = new File("stubs/content");
    private static final List<String> CITY = asList("City Weekly. City Weekly No. 1 | harbour news lighthouse",
            "City Weekly. City Weekly No. 1 | bakery news market", "City Weekly. City Weekly No. 2 | tramway news bridge (cloud)");
    private UMApplication app;
    private File slot1;
    private Issue first;

    @Before
    public void setUp() throws Exception {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // frames only as the tests advance the clock
        String files = app.getFilesDir().getAbsolutePath();
        // The slot folder is named "1". It holds the stored copy of No. 1.
        slot1 = new File(app.getExternalFilesDir(null), "1");
        app.downloads.lastArchiveCheck = app.downloads.lastBannerCheck = System.currentTimeMillis();
        copy(new File(SAMPLE, "archive.plist"), new File(files, "archive.xml"));
        VendorItem city = new VendorItem("City Weekly", "cityweekly", "");
        first = new Issue(city, files, "City Weekly No. 1", "issue1", "1", null);
        // Of the three issues, only No. 2 is given a product id.
        Issue second = new Issue(city, files, "City Weekly No. 2", "issue2", "1", "kz.almurzieva.letsmeet.cityweekly.issue2");
        Issue spring = new Issue(new VendorItem("Travel Notes", "travelnotes", ""), files, "Travel Notes Spring", "spring", "2", null);
        // The link file of No. 1 holds "1", the name of slot1's folder, and pos.txt in the slot
        // holds the same value.
        write(new File(first.getLinkPath()), "1");
        // The sample issue folder becomes slot1/issue, the layout in which a storage folder keeps
        // issue/issue.plist (see ReaderStoreTest.issueFolder).
        copy(new File(SAMPLE, "cityweekly/issue1/issue"), new File(slot1, "issue"));
        write(new File(slot1, "pos.txt"), "1");
        // Only No. 1 gets a storage folder, so its matches are stored pages. The null folder on
        // the next two calls makes No. 2 and Spring cloud rows.
        app.getReaderStore().addContent(first, lay(first, "harbour news lighthouse\nmuseum violin concert\nbakery news market\n"), slot1.getPath());
        app.getReaderStore().addContent(second, lay(second, "tramway news bridge\nlibrary chess\nstadium marathon\n"), null);
        app.getReaderStore().addContent(spring, lay(spring, "glacier news valley\ndesert caravan\nisland lagoon\n"), null);
    }

    @After
    public void tearDown() {
        app.downloads.stopWorker();
        app.getReaderStore().close();
    }

    // cover and info of the sample issue, with the given text as its content file
    private static File lay(Issue issue, String text) throws Exception {
        // The sample folder is found by vendor path, then issue path, e.g. cityweekly/issue1.
        String sample = issue.getVendor().getPath() + "/" + issue.getPath();
        copy(new File(SAMPLE, sample + "/smallCover.jpg"), new File(issue.getCoverPath()));
        copy(new File(SAMPLE, sample + "/info"), new File(issue.getInfoPath()));
        // content.txt is written inside the issue's info folder. Each line is one searchable row,
        // and for a stored issue line n stands for page n.
        File content = new File(issue.getInfoPath(), "content.txt");
        write(content, text);
        return content;
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            // Folders are copied entry by entry, mirroring the tree under to.
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
        } else {
            // Writing an empty file first creates the parent folders, which Files.copy does not.
            // REPLACE_EXISTING then overwrites that empty file.
            write(to, "");
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void write(File f, String text) throws Exception {
        // mkdirs makes any missing parent folders. Files.write replaces what the file held.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static UMKioskActivity kiosk() {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(UMKioskActivity.class).setup().get();
    }

    private static ViewGroup child(ViewGroup v, int i) {
        return (ViewGroup) v.getChildAt(i);
    }

    // the search button of the kiosk or the reader
    private static SearchActivity open(Activity from) {
        from.findViewById(R.id.kioskSearchImage).performClick();
        // Robolectric records a started activity instead of launching it. The test takes the
        // intent and builds SearchActivity from it, which keeps the extras the caller put in.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle(1000);
        return s;
    }

    private static SearchActivity search(Activity from, String query) {
        return search(open(from), query);
    }

    // the query, then the keyboard's search key
    private static SearchActivity search(SearchActivity s, String query) {
        TextView field = s.findViewById(R.id.searchText);
        field.setText(query);
        // This sends the keyboard's search action, as pressing its key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(1000);
        return s;
    }

    private static ViewGroup row(SearchActivity s, int i) {
        return child(s.findViewById(R.id.resultList), i);
    }

    // "header | text", with " (cloud)" when the cloud icon shows
    private static List<String> rows(SearchActivity s) {
        List<String> r = new ArrayList<>();
        // getChildAt gives null past the last child, which ends the loop.
        for (int i = 0; row(s, i) != null; i++) {
            // A header reads vendor name, a dot, then issue name, e.g. "City Weekly. City Weekly
            // No. 1".
            r.add(((TextView) row(s, i).findViewById(R.id.header)).getText() + " | " + ((TextView) row(s, i).findViewById(R.id.content)).getText()
                    + (row(s, i).findViewById(R.id.onlyInCloud).getVisibility() == View.VISIBLE ? " (cloud)" : ""));
        }
        return r;
    }

    @Test
    public void kioskSearchCoversAllPublishersOrTheChosenOne() {
        UMKioskActivity a = kiosk();
        SearchActivity s = search(a, "news");
        List<String> all = new ArrayList<>(CITY);
        all.add("Travel Notes. Travel Notes Spring | glacier news valley (cloud)");
        assertEquals(all, rows(s));
        // Each of the four rows shows a bitmap, stored and cloud rows alike.
        for (int i = 0; i < 4; i++) {
            assertTrue(((ImageView) row(s, i).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        }
        // After this tile click, a new search from the kiosk returns only City Weekly rows, the
        // publisher just chosen.
        tile(a, 0, 2, 1, 0).performClick();
        assertEquals(CITY, rows(search(a, "news")));
    }

    @Test
    public void pickingAStoredPageOpensTheReaderThereInsteadOfSearch() {
        SearchActivity s = search(kiosk(), "bakery");
        row(s, 0).performClick();
        // For a stored page, search finishes and starts the reader itself instead of returning a
        // result.
        assertTrue(s.isFinishing());
        Intent read = shadowOf(s).getNextStartedActivity();
        assertEquals(UMReaderActivity.class.getName(), read.getComponent().getClassName());
        UMReaderActivity r = Robolectric.buildActivity(UMReaderActivity.class, read).setup().get();
        assertEquals(2, ((ViewPager) r.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void pickingACloudIssueOpensItsInfoInTheKiosk() {
        UMKioskActivity a = kiosk();
        SearchActivity s = search(a, "tramway");
        row(s, 0).performClick();
        // A cloud row ends search with result code 2234.
        assertEquals(2234, shadowOf(s).getResultCode());
        // Robolectric does not pass results between activities built apart, so the test delivers
        // the result to the kiosk by hand.
        shadowOf(a).receiveResult(s.getIntent(), 2234, shadowOf(s).getResultIntent());
        idle(1000);
        assertEquals(1, app.selectedVendor);
        assertEquals(2, app.openedIssue);
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoRelativeLayout).getVisibility());
    }

    @Test
    public void readerSearchFindsOnlyItsIssueAndJumpsToThePage() {
        // The reader is opened on slot1 for No. 1 through its own createIntent.
        UMReaderActivity r = Robolectric.buildActivity(UMReaderActivity.class, UMReaderActivity.createIntent(app, slot1.getPath(), first)).setup().get();
        SearchActivity s = search(r, "news");
        // The search from the reader gives only No. 1's two lines, not No. 2's cloud row, although
        // both issues share the vendor.
        assertEquals(CITY.subList(0, 2), rows(s));
        row(s, 1).performClick();
        shadowOf(r).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(2, ((ViewPager) r.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void shortQueriesNoMatchClearAndTheLastQueryComesBack() {
        UMKioskActivity a = kiosk();
        // A two-letter query lists nothing, though "news" starts with "ne".
        SearchActivity s = search(a, "ne");
        assertTrue(rows(s).isEmpty());
        search(s, "zebra");
        // The message shows for a query long enough to search that matched nothing, and is gone
        // again once a query matches.
        assertEquals(View.VISIBLE, s.findViewById(R.id.nothingFoundMessage).getVisibility());
        search(s, "news");
        assertEquals(View.GONE, s.findViewById(R.id.nothingFoundMessage).getVisibility());
        // The search screen is paused, then a new one is opened from the kiosk. It brings back
        // "news" and runs it again, giving all four rows.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(s);

        SearchActivity again = open(a);
        TextView field = again.findViewById(R.id.searchText);
        assertEquals("news", field.getText().toString());
        assertEquals(4, rows(again).size());
        again.findViewById(R.id.searchTextClear).performClick();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void deletedIssueIsNoLongerFound() {
        UMKioskActivity a = kiosk();
        tile(a, 0, 2, 1, 0).performClick();
        // Deleting takes a long click on a tile, a touch on the shade view at the centre of the
        // badge view, and the dialog's positive button.
        tile(a, 0, 0, 0).performLongClick();
        View badge = tile(a, 0, 0, 1);
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        // The touch goes to the shade view. Its y is the badge's window y minus the title bar's
        // height, plus half the badge height. The x is left as window x, so the shade is taken to
        // start at the title's bottom edge and the window's left edge.
        float y = at[1] - a.findViewById(R.id.titleRelativeLayout).getHeight() + badge.getHeight() / 2f;
        a.findViewById(R.id.shadeView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + badge.getWidth() / 2f, y, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();
        // No. 1's stored rows are gone, leaving only No. 2's cloud row.
        assertEquals(CITY.subList(2, 3), rows(search(a, "news")));
    }
}
