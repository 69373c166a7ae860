package ru.valvirel.umkiosk.data.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.reactivex.Single;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import plist.PlistParseException;
import plist.PlistParser;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.model.VendorItem;

/**
 * Text of the issues' pages for full-text search, and the issues' reading positions. An issue is
 * identified by its vendor path and its path.
 */
public class ReaderStore extends SQLiteOpenHelper {

    private static final String ISSUE_WHERE = "vendor_path = ? AND issue_path = ?";

    public ReaderStore(Context context) {
        super(context, "reader.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row of pages per line of an issue's content file; page_text holds its text under
        // the same id (docid).
        db.execSQL("CREATE TABLE pages (id INTEGER PRIMARY KEY, vendor_path TEXT, vendor_name TEXT, vendor_cover TEXT,"
                + " content_dir TEXT, issue_path TEXT, issue_name TEXT, version TEXT, pid TEXT, page INTEGER, file TEXT, image TEXT)");
        db.execSQL("CREATE VIRTUAL TABLE page_text USING fts4(text, tokenize=unicode61)");
        db.execSQL("CREATE TABLE positions (vendor_path TEXT, issue_path TEXT, page INTEGER, PRIMARY KEY (vendor_path, issue_path))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the issue's text with the lines of contentFile, one per page. Without issueDir the
     * issue is only in the cloud: the rows get no page and the cover as image. With the issue's
     * storage folder each row gets its page number, the page's file and thumbnail.
     */
    public void addContent(Issue issue, File contentFile, String issueDir) {
        List<String> lines = new ArrayList<>();
        List<String> archives = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            if (issueDir != null) {
                ArrayList<?> pageList = (ArrayList<?>) PlistParser.parse(new File(issueDir + "/issue/issue.plist")).get("pages");
                for (Object pageDict : pageList) {
                    String archive = (String) ((Map<?, ?>) pageDict).get("archive");
                    archives.add(archive);
                    sources.add(readSource(new File(issueDir + "/issue/" + archive + "/page.plist")));
                }
            }
        } catch (IOException | PlistParseException | RuntimeException e) {
            // Unreadable files or plists of another shape (casts): the store keeps what it held.
            Log.w("umkiosk", "No search content for " + issue.getLocalPath() + ": " + e);
            return;
        }

        // What rebuilds the issue: its local path is <content dir>/<vendor path>/<path>/<version>.
        ContentValues issueValues = new ContentValues();
        issueValues.put("vendor_path", issue.getVendor().getPath());
        issueValues.put("vendor_name", issue.getVendor().getName());
        issueValues.put("vendor_cover", issue.getVendor().getCoverPath());
        issueValues.put("content_dir", new File(issue.getLocalPath()).getParentFile().getParentFile().getParent());
        issueValues.put("issue_path", issue.getPath());
        issueValues.put("issue_name", issue.getName());
        issueValues.put("version", issue.getVersion());
        issueValues.put("pid", issue.getProductId());

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            deleteRows(db, issue);
            for (int i = 0; i < lines.size(); i++) {
                ContentValues values = new ContentValues(issueValues);
                if (issueDir == null) {
                    values.put("image", issue.getCoverPath());
                } else if (i < archives.size()) {
                    String pageDir = issueDir + "/issue/" + archives.get(i) + "/";
                    values.put("page", i + 1);
                    values.put("file", pageDir + sources.get(i));
                    values.put("image", pageDir + "thumb.jpg");
                } else {
                    // lines past the last page of issue.plist have no page to open
                    break;
                }
                long id = db.insert("pages", null, values);
                ContentValues text = new ContentValues();
                text.put("docid", id);
                text.put("text", lines.get(i));
                db.insert("page_text", null, text);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Source file of the first content entry of a page.plist, index.html when it names none.
    private static String readSource(File pagePlist) throws IOException, PlistParseException {
        Object source = null;
        if (pagePlist.exists()) {
            ArrayList<?> content = (ArrayList<?>) PlistParser.parse(pagePlist).get("content");
            if (content != null && !content.isEmpty()) {
                source = ((Map<?, ?>) content.get(0)).get("source");
            }
        }
        return source instanceof String ? (String) source : "index.html";
    }

    /**
     * Drops the issue's text.
     */
    public void removeContent(Issue issue, File contentFile, String issueDir) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            deleteRows(db, issue);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void deleteRows(SQLiteDatabase db, Issue issue) {
        Object[] args = {issue.getVendor().getPath(), issue.getPath()};
        db.execSQL("DELETE FROM page_text WHERE docid IN (SELECT id FROM pages WHERE " + ISSUE_WHERE + ")", args);
        db.execSQL("DELETE FROM pages WHERE " + ISSUE_WHERE, args);
    }

    public void savePosition(Issue issue, int page) {
        ContentValues values = new ContentValues();
        values.put("vendor_path", issue.getVendor().getPath());
        values.put("issue_path", issue.getPath());
        values.put("page", page);
        getWritableDatabase().insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Single<List<ResultItem>> search(String query, int tokenCount) {
        return Single.fromCallable(() -> find(query, tokenCount, ""));
    }

    public Single<List<ResultItem>> search(String query, String vendorPath, int tokenCount) {
        return Single.fromCallable(() -> find(query, tokenCount, " AND p.vendor_path = ?", vendorPath));
    }

    public Single<List<ResultItem>> search(String query, String vendorPath, String issuePath, int tokenCount) {
        return Single.fromCallable(() -> find(query, tokenCount, " AND p.vendor_path = ? AND p.issue_path = ?", vendorPath, issuePath));
    }

    /**
     * Rows whose text holds every word of the query as a word prefix, with tokenCount tokens of
     * text around the match. Only letters and digits of the query count, so FTS syntax in it has
     * no effect.
     */
    private List<ResultItem> find(String query, int tokenCount, String scope, String... scopeArgs) {
        List<ResultItem> items = new ArrayList<>();
        StringBuilder match = new StringBuilder();
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                match.append(match.length() == 0 ? "" : " ").append(word).append('*');
            }
        }
        if (match.length() == 0) {
            return items;
        }
        String[] args = new String[2 + scopeArgs.length];
        args[0] = Integer.toString(tokenCount);
        args[1] = match.toString();
        System.arraycopy(scopeArgs, 0, args, 2, scopeArgs.length);
        Cursor cursor = getReadableDatabase().rawQuery("SELECT p.vendor_name, p.vendor_path, p.vendor_cover, p.content_dir, p.issue_name,"
                + " p.issue_path, p.version, p.pid, p.page, p.file, p.image, snippet(page_text, '', '', '...', -1, ?)"
                + " FROM page_text JOIN pages p ON p.id = page_text.docid WHERE page_text MATCH ?" + scope + " ORDER BY p.id", args);
        try {
            while (cursor.moveToNext()) {
                VendorItem vendor = new VendorItem(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                Issue issue = new Issue(vendor, cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
                Integer page = cursor.isNull(8) ? null : cursor.getInt(8);
                items.add(new ResultItem(issue, page, cursor.getString(9), new File(cursor.getString(10)), cursor.getString(11)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
