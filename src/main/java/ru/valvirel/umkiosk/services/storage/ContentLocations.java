/*
 * Holds the storage directories and server base URL used for issue content, and builds fixed file
 * paths and URLs from them. create reads the internal, external and cache directories from the
 * Context and the base URL from a string resource, and each field is final after that. The getters
 * build their results by joining these strings with fixed names such as archive.plist.
 */
package ru.valvirel.umkiosk.services.storage;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

import kz.almurzieva.letsmeet.R;

public class ContentLocations {
    private final String filesDir;
    private final String externalFilesDir;
    private final String externalDir;
    private final String cacheDir;
    private final String baseUrl;

    public ContentLocations(String filesDir, String externalFilesDir, String externalDir, String cacheDir, String baseUrl) {
        this.filesDir = filesDir;
        this.externalFilesDir = externalFilesDir;
        this.externalDir = externalDir;
        this.cacheDir = cacheDir;
        this.baseUrl = baseUrl;
    }

    public static ContentLocations create(Context context) {
        File filesDir = context.getFilesDir();
        File filesDir2 = new File(filesDir, "");
        // Android returns null here when external storage is unavailable, and the ternary below
        // then stores null for externalDir.
        File externalFilesDir = context.getExternalFilesDir(null);
        File externalFilesDir2 = new File(externalFilesDir, "");

        String url = context.getString(R.string.url);

        return new ContentLocations(
                filesDir2.getAbsolutePath(),
                externalFilesDir2.getAbsolutePath(),
                (externalFilesDir != null) ? externalFilesDir.toString() : null,
                context.getCacheDir().getAbsolutePath(),
                url);
    }

    public String getFilesDir() {
        return filesDir;
    }

    // Reads the first line of "issue.lnk" in the given directory: "0" yields null,
    // any other non-empty value is resolved against the external files directory.
    public String loadIssueUrl(String issueDir) {
        // The method returns "" for a missing file, any exception, an empty file or a blank first
        // line, while null means the line was "0". For example, a line "issues/5" returns
        // externalFilesDir + "/issues/5".
        String result = "";
        Scanner sc;

        try {
            sc = new Scanner(new File(issueDir, "issue.lnk"));
            if (sc.hasNextLine()) {
                String line = sc.nextLine().trim();
                if (line.equals("0")) {
                    result = null;
                } else if (line.length() != 0) {
                    result = externalFilesDir + "/" + line;
                }
            }

            sc.close();
        } catch (Exception e) {
        }

        return result;

    }

    public String getExternalFilesDir() {
        return externalFilesDir;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public URL getArchivePlistUrl() throws MalformedURLException {
        // Plain concatenation adds no separator handling, so a baseUrl that ends in "/" produces a
        // double slash.
        return new URL(baseUrl + "/archive.plist");
    }

    public String getCommercialZipName() {
        return "commercial.zip";
    }

    public String getCommercialAndroidZipName() {
        return "commercial-android.zip";
    }

    public String getExternalDir() {
        return externalDir;
    }

    public File getArchivePlistFile() {
        return new File(filesDir + "/archive.plist");
    }

    /**
     * The cached copy sits in the cache directory under a leading underscore, apart from the
     * files-directory copy returned above.
     */
    public File getCachedArchivePlistFile() {
        return new File(cacheDir + "/_archive.plist");
    }

    public File getArchiveXmlFile() {
        return new File(filesDir + "/archive.xml");
    }
}
