package plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dictsArraysStringsBooleans() throws Exception {
        File f = write("page.plist", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>"
                + "<key>content</key><array><dict><key>source</key><string>index.html</string>"
                + "<key>zoom</key><false/><key>javascript</key><true/></dict></array>"
                + "<key>settings</key><dict><key>categoriesBackgroundColor</key><string>#101010</string></dict>"
                + "</dict></plist>");
        Map<String, Object> root = PlistParser.parse(f);
        ArrayList<Object> content = (ArrayList<Object>) root.get("content");
        Map<String, Object> page = (Map<String, Object>) content.get(0);
        assertEquals("index.html", page.get("source"));
        assertEquals(Boolean.FALSE, page.get("zoom"));
        assertEquals(Boolean.TRUE, page.get("javascript"));
        assertEquals("#101010", ((Map<String, Object>) root.get("settings")).get("categoriesBackgroundColor"));
    }

    @Test
    public void brokenFileIsAParseErrorMissingFileAnIoError() throws Exception {
        File broken = write("broken.plist", "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>a</key>");
        try {
            PlistParser.parse(broken);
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
