package ru.valvirel.umkiosk.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String lang = Locale.getDefault().getLanguage();

    @Test
    public void valueOfTheDeviceLanguageElsePlain() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "Plain");
        map.put("name_zz", "Other language");
        Localizer localizer = new Localizer();
        assertEquals("Plain", localizer.getLocalized(map, "name"));
        map.put("name_" + lang, "Local");
        assertEquals("Local", localizer.getLocalized(map, "name"));
    }

    @Test
    public void localizedFileOnlyWhenItExists() throws Exception {
        String dir = tmp.getRoot().getPath();
        Localizer localizer = new Localizer();
        tmp.newFile("smallCover.jpg");
        assertEquals(dir + "/smallCover.jpg", localizer.localizePath(dir + "/smallCover.jpg"));
        assertEquals(dir + "/content.txt", localizer.localizePath(dir, "content", ".txt"));

        tmp.newFile("smallCover_" + lang + ".jpg");
        tmp.newFile("content_" + lang + ".txt");
        tmp.newFolder("preview_" + lang);
        assertEquals(dir + "/smallCover_" + lang + ".jpg", localizer.localizePath(dir + "/smallCover.jpg"));
        assertEquals(dir + "/content_" + lang + ".txt", localizer.localizePath(dir, "content", ".txt"));
        // a folder without an extension gets the suffix at its end
        assertEquals(dir + "/preview_" + lang, localizer.localizePath(dir + "/preview"));
        assertEquals(new File(dir, "info").getPath(), localizer.localizePath(dir + "/info"));
    }
}
