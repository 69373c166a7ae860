/*
 * Tests ReaderStore on its own. An issue is added with a text file, one row per line, and with a
 * storage folder or null. search returns a result list that blockingGet waits for. setUp makes two
 * Alpha issues and a Beta issue that reuses alpha1's issue path, so that scoping by vendor and
 * issue can be told apart. issueFolder writes the plist files from which the store maps stored
 * rows to page files. Each test gets a fresh store, closed in tearDown.
 */
package ru.valvirel.umkiosk.data.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.model.VendorItem;

@RunWith(RobolectricTestRunner.class)
public class ReaderStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderStore store;
    private Issue alpha1;
    private Issue alpha2;
    private Issue beta1;

    @Before
    public void setUp() {
        // The store is built on the Robolectric application.
        store = new ReaderStore(RuntimeEnvironment.getApplication());
        String dir = tmp.getRoot().getPath();
        VendorItem alpha = new VendorItem("Alpha", "alpha", dir + "/alpha/cover");
        alpha1 = new Issue(alpha, dir, "Alpha One", "i1", "3", "pid1");
        alpha2 = new Issue(alpha, dir, "Alpha Two", "i2", "1", null);
        // same issue path as alpha1 under another vendor
        beta1 = new Issue(new VendorItem("Beta", "beta", ""), dir, "Beta One", "i1", "1", null);
    }

    @After
    public void tearDown() {
        store.close();
    }

    private File write(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File plist(String path, String body) throws IOException {
        // Each plist file is the given body inside a root dict.
        return write(path, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + body + "</dict></plist>");
    }

    // storage folder with two pages: p1 names its source, p2 names none
    private String issueFolder(String name) throws IOException {
        // Each page entry names its folder under "archive", so p1 and p2 are folders under issue/.
        String page = "<dict><key>archive</key><string>%s</string><key>categorie</key><string>0</string></dict>";
        plist(name + "/issue/issue.plist", "<key>pages</key><array>" + String.format(page, "p1") + String.format(page, "p2") + "</array>");
        plist(name + "/issue/p1/page.plist", "<key>content</key><array><dict><key>source</key><string>page.html</string></dict></array>");
        plist(name + "/issue/p2/page.plist", "<key>content</key><array><dict><key>zoom</key><true/></dict></array>");
        return new File(tmp.getRoot(), name).getPath();
    }

    private List<ResultItem> find(String query) {
        // The second argument is the snippet's token count (see the snippet test), not a row
        // limit.
        return store.search(query, 10).blockingGet();
    }

    // issue names, with ":page" for stored pages
    private static String names(List<ResultItem> items) {
        return items.stream().map(i -> i.getIssue().getName() + (i.getPage() == null ? "" : ":" + i.getPage()))
                .collect(Collectors.toList()).toString();
    }

    @Test
    public void searchIsScopedToAllOneVendorOrOneIssueOfOneVendor() throws IOException {
        store.addContent(alpha1, write("a1.txt", "harbour lights\n"), null);
        store.addContent(alpha2, write("a2.txt", "harbour cranes\n"), null);
        store.addContent(beta1, write("b1.txt", "harbour ships\n"), null);

        assertEquals("[Alpha One, Alpha Two, Beta One]", names(find("harbour")));
        // Scoping by vendor path "alpha" keeps both Alpha issues.
        assertEquals("[Alpha One, Alpha Two]", names(store.search("harbour", "alpha", 10).blockingGet()));
        // Beta One comes back alone though alpha1 also has issue path "i1", so the scope needs
        // vendor and issue together.
        assertEquals("[Beta One]", names(store.search("harbour", "beta", "i1", 10).blockingGet()));
    }

    @Test
    public void everyWordMatchesAsPrefixAndQuerySyntaxIsIgnored() throws IOException {
        store.addContent(alpha1, write("a1.txt", "Morning magazine of the kiosk\nЗимняя Москва\n"), null);

        assertEquals(2, find("mag").size() + find("МОСК").size());
        // A word inside another word, not at its start, does not match.
        assertTrue(find("azine").isEmpty());
        assertEquals(1, find("kio mag").size());
        // Every query word must match in the same row, so "ship" missing leaves nothing.
        assertTrue(find("kio ship").isEmpty());
        assertEquals(1, find("\"MAG* (kiosk\" -the:").size());
        // A query of syntax only has no words and finds nothing.
        assertTrue(find("*-\"()").isEmpty());
    }

    @Test
    public void snippetHoldsTokenCountTokensAroundTheMatch() throws IOException {
        StringBuilder line = new StringBuilder();
        // The row has 60 tokens, word0 to word59, with "needle" in place of word30.
        for (int i = 0; i < 60; i++) line.append(i == 30 ? "needle " : "word" + i + " ");
        store.addContent(alpha1, write("a1.txt", line + "\n"), null);

        String text = store.search("needle", 6).blockingGet().get(0).getText();
        assertTrue(text, text.contains("needle") && text.startsWith("...") && text.endsWith("..."));
        // With 6 tokens, the text is cut on both sides, hence "..." at each end. Replacing each
        // "..." with a space leaves 6 words.
        assertEquals(text, 6, text.replace("...", " ").trim().split("\\s+").length);
    }

    @Test
    public void storedRowsHavePageFileAndThumbCloudRowsTheCover() throws IOException {
        store.addContent(alpha2, write("a2.txt", "cloud text\n"), null);
        String dir = issueFolder("7");
        store.addContent(alpha1, write("a1.txt", "first text\nsecond text\nthird line past the pages\n"), dir);

        List<ResultItem> items = find("text");
        assertEquals("[Alpha Two, Alpha One:1, Alpha One:2]", names(items));
        assertEquals(dir + "/issue/p1/page.html", items.get(1).getFilePath());
        // p2's page.plist names no source, so its file falls back to index.html. p1 uses its
        // source page.html.
        assertEquals(dir + "/issue/p2/index.html", items.get(2).getFilePath());
        // A stored row's image is thumb.jpg in its page folder.
        assertEquals(new File(dir + "/issue/p2/thumb.jpg"), items.get(2).getImageFile());
        assertTrue(find("past").isEmpty());

        ResultItem cloud = items.get(0);
        assertNull(cloud.getFilePath());
        // A cloud row has no file and shows the issue cover.
        assertEquals(new File(alpha2.getCoverPath()), cloud.getImageFile());
        assertEquals(alpha2.getLocalPath(), cloud.getIssue().getLocalPath());
    }

    @Test
    public void addReplacesTheIssuesRowsAndRemoveDropsThem() throws IOException {
        store.addContent(beta1, write("b1.txt", "lighthouse\n"), null);
        store.addContent(alpha1, write("a1.txt", "old lighthouse\n"), null);
        // Adding alpha1 again replaces its rows: "old" is gone and the two lines become pages 1
        // and 2.
        store.addContent(alpha1, write("a1new.txt", "new lighthouse\nlighthouse again\n"), issueFolder("1"));
        assertTrue(find("old").isEmpty());
        assertEquals("[Beta One, Alpha One:1, Alpha One:2]", names(find("lighthouse")));

        // a storage folder without issue.plist leaves what the store held
        store.addContent(alpha1, write("a1.txt", "old lighthouse\n"), tmp.newFolder("broken").getPath());
        // The rows from the earlier add remain, and "old lighthouse" is not added.
        assertEquals(3, find("lighthouse").size());

        store.removeContent(alpha1, null, null);
        // Removing alpha1 leaves Beta's row, whose issue path is the same.
        assertEquals("[Beta One]", names(find("lighthouse")));
    }
}
