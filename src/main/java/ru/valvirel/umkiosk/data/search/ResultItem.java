package ru.valvirel.umkiosk.data.search;

import java.io.File;

import ru.valvirel.umkiosk.model.Issue;

/**
 * One search hit: the issue, the page (null when the issue is only in the cloud), the page's file,
 * the image to show and the text around the match.
 */
public class ResultItem {

    private final Issue issue;
    private final Integer page;
    private final String filePath;
    private final File imageFile;
    private final String text;

    ResultItem(Issue issue, Integer page, String filePath, File imageFile, String text) {
        this.issue = issue;
        this.page = page;
        this.filePath = filePath;
        this.imageFile = imageFile;
        this.text = text;
    }

    public Issue getIssue() {
        return issue;
    }

    public Integer getPage() {
        return page;
    }

    public String getFilePath() {
        return filePath;
    }

    public File getImageFile() {
        return imageFile;
    }

    public String getText() {
        return text;
    }
}
