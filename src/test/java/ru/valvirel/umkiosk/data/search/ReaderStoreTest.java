package ru.valvirel.umkiosk.data.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import java.util.ArrayList;
import java.util.List;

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
        store = new ReaderStore(RuntimeEnvironment.getApplication());
        String contentDir = tmp.getRoot().getPath();
        VendorItem alpha = new VendorItem("Alpha", "alpha", contentDir + "/alpha/cover");
        VendorItem beta = new VendorItem("Beta", "beta", contentDir + "/beta/cover");
        alpha1 = new Issue(alpha, contentDir, "Alpha One", "i1", "3", "pid1");
        alpha2 = new Issue(alpha, contentDir, "Alpha Two", "i2", "1", null);
        // same issue path as alpha1 under another vendor
        beta1 = new Issue(beta, contentDir, "Beta One", "i1", "1", null);
    }

    private File write(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String plist(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + body + "</dict></plist>";
    }

    // issue folder with two pages: p1 names its source, p2 has no source key
    private String issueFolder(String name) throws IOException {
        write(name + "/issue/issue.plist", plist("<key>pages</key><array>"
                + "<dict><key>archive</key><string>p1</string><key>categorie</key><string>0</string></dict>"
                + "<dict><key>archive</key><string>p2</string><key>categorie</key><string>0</string></dict></array>"));
        write(name + "/issue/p1/page.plist", plist("<key>content</key><array><dict><key>source</key><string>page.html</string></dict></array>"));
        write(name + "/issue/p2/page.plist", plist("<key>content</key><array><dict><key>zoom</key><true/></dict></array>"));
        return new File(tmp.getRoot(), name).getPath();
    }

    private List<ResultItem> find(String query) {
        return store.search(query, 10).blockingGet();
    }

    private static List<String> issues(List<ResultItem> items) {
        List<String> names = new ArrayList<>();
        for (ResultItem item : items) {
            names.add(item.getIssue().getName() + (item.getPage() == null ? "" : ":" + item.getPage()));
        }
        return names;
    }

    @Test
    public void searchIsScopedToAllOneVendorOrOneIssueOfOneVendor() throws IOException {
        store.addContent(alpha1, write("a1.txt", "harbour lights\n"), null);
        store.addContent(alpha2, write("a2.txt", "harbour cranes\n"), null);
        store.addContent(beta1, write("b1.txt", "harbour ships\n"), null);

        assertEquals("[Alpha One, Alpha Two, Beta One]", issues(find("harbour")).toString());
        assertEquals("[Alpha One, Alpha Two]", issues(store.search("harbour", "alpha", 10).blockingGet()).toString());
        assertEquals("[Beta One]", issues(store.search("harbour", "beta", "i1", 10).blockingGet()).toString());
    }

    @Test
    public void everyWordMatchesAsPrefixAndQuerySyntaxIsIgnored() throws IOException {
        store.addContent(alpha1, write("a1.txt", "Morning magazine of the kiosk\nЗимняя Москва\n"), null);

        assertEquals(2, find("mag").size() + find("МОСК").size());
        assertTrue(find("azine").isEmpty());
        assertEquals(1, find("kio mag").size());
        assertTrue(find("kio ship").isEmpty());
        assertEquals(1, find("\"MAG* (kiosk\" -the:").size());
        assertTrue(find("*-\"()").isEmpty());
    }

    @Test
    public void snippetHoldsAboutTokenCountTokensAroundTheMatch() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            line.append(i == 30 ? "needle " : "word" + i + " ");
        }
        store.addContent(alpha1, write("a1.txt", line + "\n"), null);

        String text = store.search("needle", 6).blockingGet().get(0).getText();
        String[] tokens = text.replace("...", " ").trim().split("\\s+");
        assertTrue(text, text.contains("needle") && text.startsWith("...") && text.endsWith("..."));
        assertEquals(text, 6, tokens.length);
    }

    @Test
    public void downloadedRowsHavePageFileAndThumbCloudRowsTheCover() throws IOException {
        store.addContent(alpha2, write("a2.txt", "cloud text\n"), null);
        String dir = issueFolder("7");
        store.addContent(alpha1, write("a1.txt", "first text\nsecond text\nthird line past the pages\n"), dir);

        List<ResultItem> items = find("text");
        assertEquals("[Alpha Two, Alpha One:1, Alpha One:2]", issues(items).toString());
        assertEquals(dir + "/issue/p1/page.html", items.get(1).getFilePath());
        assertEquals(dir + "/issue/p2/index.html", items.get(2).getFilePath());
        assertEquals(new File(dir + "/issue/p2/thumb.jpg"), items.get(2).getImageFile());
        // SearchActivity opens the reader on the third parent of the file
        assertEquals(new File(dir), new File(items.get(1).getFilePath()).getParentFile().getParentFile().getParentFile());
        assertTrue(find("past").isEmpty());

        ResultItem cloud = items.get(0);
        assertNull(cloud.getFilePath());
        assertEquals(new File(alpha2.getCoverPath()), cloud.getImageFile());
        assertEquals(alpha2.getLocalPath(), cloud.getIssue().getLocalPath());
        assertEquals("alpha", cloud.getIssue().getVendor().getPath());
        assertEquals("Alpha", cloud.getIssue().getVendor().getName());
    }

    @Test
    public void addReplacesTheIssuesRowsAndRemoveDropsThem() throws IOException {
        store.addContent(beta1, write("b1.txt", "lighthouse\n"), null);
        store.addContent(alpha1, write("a1.txt", "old lighthouse\n"), null);
        store.addContent(alpha1, write("a1new.txt", "new lighthouse\nlighthouse again\n"), issueFolder("1"));

        assertTrue(find("old").isEmpty());
        assertEquals("[Beta One, Alpha One:1, Alpha One:2]", issues(find("lighthouse")).toString());

        // a folder without issue.plist leaves what the store held
        store.addContent(alpha1, write("a1.txt", "old lighthouse\n"), tmp.newFolder("broken").getPath());
        assertEquals(3, find("lighthouse").size());

        store.removeContent(alpha1, null, null);
        assertEquals("[Beta One]", issues(find("lighthouse")).toString());
    }
}
