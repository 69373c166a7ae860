/*
 * Describes one archive issue. The constructor joins contentDir, the vendor's folder, the issue's
 * path and its version into localPath once, and each path getter appends a fixed name to it. Only
 * status changes after construction, and sameAs treats issues with equal localPath as the same.
 */
package ru.valvirel.umkiosk.model;

import java.io.File;

// An issue of the archive and the files kept for it under contentDir/<vendor path>/<path>/<version>.
public class Issue {
    private final VendorItem vendor;
    private final String name;
    private final String path;
    private final String version;
    private final String productId;
    private final String localPath;
    // button state as the kiosk shows it: saved page (>= 1), -1 load, -2 buy, -3 downloading
    private int status;

    public Issue(VendorItem vendor, String contentDir, String name, String path, String version, String pid) {
        this.vendor = vendor;
        this.name = name;
        this.path = path;
        this.version = version;
        this.productId = pid;
        // For contentDir "/c", vendor path "pub", path "paid1" and version "1" this gives
        // "/c/pub/paid1/1". The parts are joined as given, so a null part becomes the text "null".
        this.localPath = contentDir + "/" + vendor.getPath() + "/" + path + "/" + version;
    }

    public VendorItem getVendor() {
        return vendor;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    public String getProductId() {
        return productId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public File getLocalDir() {
        // Returns a new File object on each call; the folder is neither created nor checked here.
        return new File(localPath);
    }

    // holds the number of the storage folder of the downloaded issue (0: localPath itself)
    public String getLinkPath() {
        return localPath + "/issue.lnk";
    }

    public String getCoverPath() {
        return localPath + "/smallCover.jpg";
    }

    public String getTempCoverPath() {
        return localPath + "/_smallCover.jpg";
    }

    public String getArchivePath() {
        return localPath + "/issue.zip";
    }

    public String getTempArchivePath() {
        return localPath + "/_issue.zip";
    }

    public String getInfoPath() {
        return localPath + "/info";
    }

    public String getPreviewPath() {
        return localPath + "/info/preview";
    }

    public String getDescriptionPath() {
        return localPath + "/info/description.html";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean sameAs(Issue other) {
        // A null argument gives false. Name, version label and product id play no part beyond
        // localPath, so two issues built separately match whenever their localPath strings are
        // equal.
        return other != null && localPath.equals(other.localPath);
    }
}
