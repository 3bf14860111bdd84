/*
 * Exercises the upload history of UploadHistoryDb on Robolectric's SQLite: insert, search by text,
 * save, deleteByHotlinks and opening databases written with schema versions 1 and 2. Rows come
 * from LinkListTest.record with explicit timestamps, so a search with null lists them newest
 * first. names turns a search result into its file names in result order for the assertions.
 */
package de.selnodor.directupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import de.selnodor.directupload.model.UploadHistoryDb;
import de.selnodor.directupload.model.UploadRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload history's public calls on Robolectric's SQLite.
 */
public class UploadHistoryDbTest extends AppTest {

    /**
     * The instance is the one getInstance returns for the application, shared with whatever else
     * asks for it during a test.
     */
    private final UploadHistoryDb db = UploadHistoryDb.getInstance(RuntimeEnvironment.getApplication());

    private static UploadRecord record(String id, long time) {
        UploadRecord record = LinkListTest.record(id);
        record.setTimestamp(new Date(time));
        return record;
    }

    private List<String> names(String search) {
        StringBuilder names = new StringBuilder();
        for (UploadRecord record : db.search(search)) {
            names.append(record.getFilename()).append(' ');
        }
        // The names are joined with spaces and split again, e.g. "dog.jpg cat.jpg " becomes
        // ["dog.jpg", "cat.jpg"]; an empty result gives [""], not an empty list.
        return Arrays.asList(names.toString().trim().split(" "));
    }

    @Test
    public void searchFindsCommentOrFileNameAndSaveUpdatesByMainUrlOrHotlink() {
        UploadRecord cat = record("cat", 1);
        cat.setComment("holiday");
        db.insert(cat);
        db.insert(record("dog", 2));
        // A null search returns every row, the timestamp 2 row before the timestamp 1 row; "holi"
        // matches the comment and "dog" the file name.
        assertEquals(Arrays.asList("dog.jpg", "cat.jpg"), names(null));
        assertEquals(Collections.singletonList("cat.jpg"), names("holi"));
        assertEquals(Collections.singletonList("dog.jpg"), names("dog"));

        // renamed keeps cat's hotlink but has a new main URL, so save with true updates the cat
        // row through its hotlink instead of adding a third row; with timestamp 3 it is now listed
        // first.
        UploadRecord renamed = record("cat", 3);
        renamed.setFilename("kitten.jpg");
        renamed.setMainUrl("https://www.directupload.net/file/d/1/other.htm");
        db.save(renamed, true);
        assertEquals(Arrays.asList("kitten.jpg", "dog.jpg"), names(null));
    }

    @Test
    public void deleteByHotlinksAlsoRemovesRowsWithoutHotlinkOrThumbCode() {
        // noThumb has no thumb BBCode, and deleting by cat's hotlink removes it along with cat
        // while dog stays.
        UploadRecord cat = record("cat", 1);
        UploadRecord noThumb = record("nothumb", 2);
        noThumb.setBbcodeThumb(null);
        db.insert(cat);
        db.insert(noThumb);
        db.insert(record("dog", 3));
        db.deleteByHotlinks(Collections.singletonList(cat));
        assertEquals(Collections.singletonList("dog.jpg"), names(null));
    }

    @Test
    public void version1And2DatabasesAreUpgradedKeepingTheirRows() {
        // Column lists of the two older schemas; version 2 adds filesize, width and height to
        // version 1.
        String[] versions = {
                "filename TEXT, main_url TEXT, html_with_thumb TEXT, html_full TEXT, bbcode_thumb TEXT, bbcode_full TEXT, hotlink TEXT, comment TEXT, tags TEXT, timestamp INTEGER, imageBinary BLOB",
                "filename TEXT, main_url TEXT, html_with_thumb TEXT, html_full TEXT, bbcode_thumb TEXT, bbcode_full TEXT, hotlink TEXT, comment TEXT, tags TEXT, timestamp INTEGER, imageBinary BLOB, filesize INTEGER, width INTEGER, height INTEGER"};
        for (int version = 1; version <= 2; version++) {
            // Closing first and deleting the file makes the next db call reopen a freshly written
            // database at the old version and upgrade it.
            db.close();
            RuntimeEnvironment.getApplication().deleteDatabase("uploadhistory");
            SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("uploadhistory", 0, null);
            old.execSQL("CREATE TABLE uploadhistory (" + versions[version - 1] + ")");
            // Only file name, hotlink and timestamp are filled; every other column of the old row
            // is null.
            old.execSQL("INSERT INTO uploadhistory (filename, hotlink, timestamp) VALUES (?, ?, ?)", new Object[]{"old.jpg", "h", 5});
            old.setVersion(version);
            old.close();

            // After the upgrade the row is kept, the thumbnail URL is null, the file size reads 0,
            // and the markdown link is built from the hotlink "h".
            UploadRecord upgraded = db.search(null).get(0);
            assertEquals("old.jpg", upgraded.getFilename());
            assertNull(upgraded.getThumbnailUrl());
            assertEquals(0, upgraded.getFileSize());
            assertEquals("![Uploaded with Directupload Image Sharer](h)", upgraded.getMarkdownLink());
        }
    }
}
