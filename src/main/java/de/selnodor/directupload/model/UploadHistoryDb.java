/*
 * Keeps the upload history in one SQLite table, "uploadhistory", behind a single shared
 * SQLiteOpenHelper. search turns rows into UploadRecord objects, newest first and optionally
 * filtered by comment or filename. insert and save write every persisted field of a record, and
 * deleteByHotlinks removes rows by hotlink. Each of these methods opens the database itself and
 * closes it before returning. The FIELD_ constants name the columns for onCreate, the queries and
 * the upgrade steps alike.
 */
package de.selnodor.directupload.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.selnodor.directupload.share.ShareFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadHistoryDb extends SQLiteOpenHelper {

    /**
     * schema version of the upload history database.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Created lazily; after the first call, getInstance hands this same object to every caller.
     */
    private static UploadHistoryDb instance;

    private UploadHistoryDb(Context context) {
        super(context, "uploadhistory", null, DATABASE_VERSION);
    }

    /**
     * Keeps the application context rather than the caller's, because the static instance outlives
     * the caller.
     */
    public static UploadHistoryDb getInstance(Context context) {
        if(instance == null)
            instance = new UploadHistoryDb(context.getApplicationContext());
        return instance;
    }

    /**
     * A null, empty or whitespace-only search leaves the selection null, so all rows are returned.
     * Otherwise a term such as "cat" becomes "%cat%" and matches rows whose comment or filename
     * contains it; a % or _ in the input acts as a LIKE wildcard.
     */
    public List<UploadRecord> search(String search) {
        List<UploadRecord> records = new ArrayList<>();
        String[] searchValues = null;
        String searchSql = null;
        if(search != null && search.trim().length() > 0) {
            String searchTerm = "%"+search+"%";
            searchValues = new String[]{searchTerm, searchTerm};
            searchSql = FIELD_COMMENT+" LIKE ? OR "+FIELD_FILENAME+" LIKE ?";
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("uploadhistory", null, searchSql, searchValues, null, null, FIELD_TIMESTAMP+" DESC");
        cursor.moveToFirst();
        // Each row becomes a fresh UploadRecord, so the list keeps the query's
        // timestamp-descending order.
        while(cursor.getCount() > 0 && !cursor.isAfterLast()) {
            UploadRecord record = new UploadRecord();
            record.setFilename(cursor.getString(cursor.getColumnIndex(FIELD_FILENAME)));
            record.setMainUrl(cursor.getString(cursor.getColumnIndex(FIELD_MAIN_URL)));
            record.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(FIELD_THUMBNAIL_URL)));
            record.setHtmlWithThumb(cursor.getString(cursor.getColumnIndex(FIELD_HTML_WITH_THUMB)));
            record.setHtmlFull(cursor.getString(cursor.getColumnIndex(FIELD_HTML_FULL)));
            record.setBbcodeThumb(cursor.getString(cursor.getColumnIndex(FIELD_BBCODE_THUMB)));
            record.setBbcodeFull(cursor.getString(cursor.getColumnIndex(FIELD_BBCODE_FULL)));
            record.setHotlink(cursor.getString(cursor.getColumnIndex(FIELD_HOTLINK)));
            record.setComment(cursor.getString(cursor.getColumnIndex(FIELD_COMMENT)));
            record.setTags(cursor.getString(cursor.getColumnIndex(FIELD_TAGS)));
            record.setImageBinary(cursor.getBlob(cursor.getColumnIndex(FIELD_IMAGE_BINARY)));
            record.setFileSize(cursor.getLong(cursor.getColumnIndex(FIELD_FILESIZE)));
            record.setWidth(cursor.getInt(cursor.getColumnIndex(FIELD_WIDTH)));
            record.setHeight(cursor.getInt(cursor.getColumnIndex(FIELD_HEIGHT)));
            Date timestamp;
            // If the timestamp cannot be read, the record gets new Date(0), the epoch, and a
            // warning is logged instead of the whole search failing.
            try {
                timestamp = new Date(cursor.getLong(cursor.getColumnIndex(FIELD_TIMESTAMP)));
            } catch (Exception e) {
                timber.log.Timber.w("Malformed date in image found!");
                timestamp = new Date(0);
            }
            record.setTimestamp(timestamp);

            // Each record passes through ShareFormatter.addMarkdownIfMissing before it is
            // collected; markdown is not a column of this table.
            ShareFormatter.addMarkdownIfMissing(record);
            records.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return records;
    }

    public void insert(UploadRecord record) {
        save(record, false);
    }

    /**
     * With update false a new row is inserted. With update true, every row whose main_url equals
     * the trimmed main URL or whose hotlink equals the trimmed hotlink is overwritten with all
     * fifteen values, timestamp included. The timestamp must be non-null, and for updates so must
     * mainUrl and hotlink, since getTime and trim are called on them.
     */
    public void save(UploadRecord record, boolean update) {
        ContentValues values = new ContentValues();
        values.put(FIELD_FILENAME, record.getFilename());
        values.put(FIELD_MAIN_URL, record.getMainUrl());
        values.put(FIELD_THUMBNAIL_URL, record.getThumbnailUrl());
        values.put(FIELD_HTML_WITH_THUMB, record.getHtmlWithThumb());
        values.put(FIELD_HTML_FULL, record.getHtmlFull());
        values.put(FIELD_BBCODE_THUMB, record.getBbcodeThumb());
        values.put(FIELD_BBCODE_FULL, record.getBbcodeFull());
        values.put(FIELD_HOTLINK, record.getHotlink());
        values.put(FIELD_COMMENT, record.getComment());
        values.put(FIELD_TAGS, record.getTags());
        values.put(FIELD_TIMESTAMP, record.getTimestamp().getTime());
        values.put(FIELD_IMAGE_BINARY, record.getImageBinary());
        values.put(FIELD_FILESIZE, record.getFileSize());
        values.put(FIELD_WIDTH, record.getWidth());
        values.put(FIELD_HEIGHT, record.getHeight());

        SQLiteDatabase db = this.getWritableDatabase();
        if(update) {
            db.update("uploadhistory", values, FIELD_MAIN_URL +" = ? OR "+ FIELD_HOTLINK +" = ?", new String[]{ record.getMainUrl().trim(), record.getHotlink().trim() });
        } else {
            // The nullColumnHack argument only matters for an empty ContentValues, which cannot
            // occur here because every column is put above.
            db.insert("uploadhistory", FIELD_MAIN_URL, values);
        }
        db.close();
    }

    /**
     * For two records the WHERE clause is "hotlink = ? OR hotlink = ? OR hotlink IS NULL OR
     * bbcode_thumb IS NULL", with their hotlinks as the arguments. Rows lacking a hotlink or a
     * BBCode thumb are therefore deleted too, whether selected or not. A null or empty list
     * deletes nothing.
     */
    public void deleteByHotlinks(List<UploadRecord> selectedRecords) {
        if(selectedRecords != null && selectedRecords.size() > 0) {
            StringBuilder builder = new StringBuilder();
            String[] hotlinkList = new String[selectedRecords.size()];
            int i = 0;
            for(UploadRecord record : selectedRecords) {
                if(builder.length() > 0) {
                    builder.append("OR ");
                }
                builder.append(FIELD_HOTLINK);
                builder.append(" = ? ");
                hotlinkList[i++] = record.getHotlink();
            }
            builder.append("OR "+FIELD_HOTLINK+" IS NULL OR "+FIELD_BBCODE_THUMB+" IS NULL");
            this.getWritableDatabase().delete("uploadhistory", builder.toString(), hotlinkList);
            this.getWritableDatabase().close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the table at the current schema, with the columns that onUpgrade adds already
        // present, so a new database never runs the upgrade steps.
        db.execSQL("CREATE TABLE IF NOT EXISTS uploadhistory ("+
                FIELD_FILENAME +" TEXT, "+
                FIELD_THUMBNAIL_URL + " TEXT, "+
                FIELD_MAIN_URL + " TEXT, "+
                FIELD_HTML_WITH_THUMB + " TEXT, "+
                FIELD_HTML_FULL + " TEXT, "+
                FIELD_BBCODE_THUMB + " TEXT, "+
                FIELD_BBCODE_FULL + " TEXT, "+
                FIELD_HOTLINK + " TEXT, "+
                FIELD_COMMENT + " TEXT, "+
                FIELD_TAGS + " TEXT, "+
                FIELD_TIMESTAMP + " INTEGER, "+
                FIELD_FILESIZE + " INTEGER, "+
                FIELD_WIDTH + " INTEGER, "+
                FIELD_HEIGHT + " INTEGER, "+
                FIELD_IMAGE_BINARY + " BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and ordered: a version 1 database runs both blocks, a version 2
        // database only the second. A new column must go into onCreate and into a new step here,
        // and DATABASE_VERSION must be raised.
        if(oldVersion < 2) {
            // Version 1 --> Version 2
            db.execSQL("ALTER TABLE uploadhistory ADD COLUMN filesize INTEGER;");
            db.execSQL("ALTER TABLE uploadhistory ADD COLUMN width INTEGER;");
            db.execSQL("ALTER TABLE uploadhistory ADD COLUMN height INTEGER;");
        }
        if(oldVersion < 3) {
            // Version 2 --> Version 3
            db.execSQL("ALTER TABLE uploadhistory ADD COLUMN "+FIELD_THUMBNAIL_URL+" TEXT;");
        }
    }

    /**
     * These serve as the table's column names, the ContentValues keys and the cursor lookups; the
     * literals in onUpgrade must stay equal to FIELD_FILESIZE, FIELD_WIDTH and FIELD_HEIGHT.
     */
    public static final String FIELD_FILENAME = "filename";
    public static final String FIELD_MAIN_URL = "main_url";
    public static final String FIELD_THUMBNAIL_URL = "thumbnail_url";
    public static final String FIELD_HTML_WITH_THUMB = "html_with_thumb";
    public static final String FIELD_HTML_FULL = "html_full";
    public static final String FIELD_BBCODE_THUMB = "bbcode_thumb";
    public static final String FIELD_BBCODE_FULL = "bbcode_full";
    public static final String FIELD_HOTLINK = "hotlink";
    public static final String FIELD_COMMENT = "comment";
    public static final String FIELD_TAGS = "tags";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_FILESIZE = "filesize";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_IMAGE_BINARY = "imageBinary";
}
