package ru.valvirel.umkiosk.model;

// A publisher of the archive: display name, folder name and the folder of its cover.
public class VendorItem {
    private final String name;
    private final String path;
    private final String coverPath;

    public VendorItem(String name, String path, String coverPath) {
        this.name = name;
        this.path = path;
        this.coverPath = coverPath;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getCoverPath() {
        return coverPath;
    }
}
