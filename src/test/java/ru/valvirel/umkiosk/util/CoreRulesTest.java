/*
 * Checks two helpers. Localizer prefers a key, file or folder named with "_" plus the default
 * language, and falls back to the plain one when that does not exist. PlistParser turns dict,
 * array, string and true/false into Map, ArrayList, String and Boolean. A broken file raises
 * PlistParseException and a missing one IOException, each naming the file.
 */
package ru.valvirel.umkiosk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plist.PlistParseException;
import plist.PlistParser;

// The localizer's fallback and the plist parser.
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected names are built from the default locale's language, so the test holds under any
     * locale.
     */
    private final String lang = Locale.getDefault().getLanguage();

    @Test
    public void localizedValueOrFileOnlyWhereItExists() throws Exception {
        Localizer localizer = new Localizer();
        Map<String, Object> map = new HashMap<>();
        map.put("name", "Plain");
        map.put("name_zz", "Other language");
        // Only the default language's suffix counts, so "name_zz" is passed over for the plain
        // value.
        assertEquals("Plain", localizer.getLocalized(map, "name"));
        map.put("name_" + lang, "Local");
        assertEquals("Local", localizer.getLocalized(map, "name"));

        String dir = tmp.getRoot().getPath();
        // While no localized file exists, a path comes back unchanged.
        assertEquals(dir + "/smallCover.jpg", localizer.localizePath(dir + "/smallCover.jpg"));
        // The three-argument form joins folder, "/", name and extension, e.g. dir +
        // "/content.txt".
        assertEquals(dir + "/content.txt", localizer.localizePath(dir, "content", ".txt"));
        tmp.newFile("smallCover_" + lang + ".jpg");
        tmp.newFile("content_" + lang + ".txt");
        tmp.newFolder("preview_" + lang);
        // Once the file exists, "_" plus the language goes before the extension.
        assertEquals(dir + "/smallCover_" + lang + ".jpg", localizer.localizePath(dir + "/smallCover.jpg"));
        assertEquals(dir + "/content_" + lang + ".txt", localizer.localizePath(dir, "content", ".txt"));
        // A path without an extension gets the suffix at its end, and a folder counts as existing.
        assertEquals(dir + "/preview_" + lang, localizer.localizePath(dir + "/preview"));
    }

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void plistDictsArraysStringsBooleans() throws Exception {
        Map<String, Object> root = PlistParser.parse(write("page.plist", "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>content</key><array><dict><key>source</key><string>index.html</string>"
                + "<key>zoom</key><false/><key>javascript</key><true/></dict></array></dict></plist>"));
        // Arrays come back as ArrayList and dicts as Map, hence the casts.
        Map<String, Object> page = (Map<String, Object>) ((ArrayList<Object>) root.get("content")).get(0);
        assertEquals("index.html", page.get("source"));
        assertEquals(Boolean.FALSE, page.get("zoom"));
        assertEquals(Boolean.TRUE, page.get("javascript"));
    }

    @Test
    public void brokenPlistIsAParseErrorMissingOneAnIoError() throws Exception {
        try {
            PlistParser.parse(write("broken.plist", "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>a</key>"));
            // AssertionError is neither caught type, so it fails the test if parse returns.
            throw new AssertionError("parsed a broken file");
        } catch (PlistParseException e) {
            assertTrue(e.getMessage().contains("broken.plist"));
        }
        try {
            PlistParser.parse(new File(tmp.getRoot(), "missing.plist"));
            throw new AssertionError("parsed a missing file");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("missing.plist"));
        }
    }
}
