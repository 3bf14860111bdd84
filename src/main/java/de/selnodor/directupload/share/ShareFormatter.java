/*
 * Turns upload results into shareable text. Each join method walks the records in list order and
 * concatenates one link format per record, putting the separator only between entries, so one
 * record yields its link alone and an empty list yields an empty string. addMarkdownIfMissing
 * builds a Markdown image link from the hotlink when a record has none, so later Markdown joins
 * have a value to emit.
 */
package de.selnodor.directupload.share;

import de.selnodor.directupload.model.UploadRecord;

import java.util.List;

public class ShareFormatter {

    /**
     * Joins each record's main URL; two records with "\n" give "url1\nurl2".
     */
    public static String joinDefaultLinks(List<UploadRecord> multiResult, String separator) {
        StringBuilder sb = new StringBuilder();
        for (UploadRecord record : multiResult) {
            // Checking the builder length instead of a counter puts the separator before every
            // entry but the first; if earlier entries appended nothing, the builder is still empty
            // and the next entry also gets no separator.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(record.getMainUrl());
        }
        return sb.toString();
    }

    /**
     * If no markdown link is present, a basic one is built from the hotlink.
     */
    public static void addMarkdownIfMissing(UploadRecord record) {
        // Runs only when a hotlink exists and no Markdown link is set, so an existing link is
        // never overwritten. For hotlink "h" the result is "![Uploaded with Directupload Image
        // Sharer](h)".
        if (record.getHotlink() != null && record.getMarkdownLink() == null) {
            String imageMarkdown = "![${alt}](${url})"
                    .replace("${alt}", "Uploaded with Directupload Image Sharer")
                    .replace("${url}", record.getHotlink())
                    .replace("${title}", "Uploaded with Directupload Image Sharer");
            record.setMarkdownLink(imageMarkdown);
        }
    }

    /**
     * Same joining rule as the other methods, using each record's BBCode thumbnail form.
     */
    public static String joinBbcodeThumbLinks(List<UploadRecord> multiResult, String separator) {
        StringBuilder sb = new StringBuilder();
        for (UploadRecord record : multiResult) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(record.getBbcodeThumb());
        }
        return sb.toString();
    }

    /**
     * Joins the full-size BBCode form of each record.
     */
    public static String joinBbcodeOriginalLinks(List<UploadRecord> multiResult, String separator) {
        StringBuilder sb = new StringBuilder();
        for (UploadRecord record : multiResult) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(record.getBbcodeFull());
        }
        return sb.toString();
    }

    public static String joinHtmlThumbLinks(List<UploadRecord> multiResult, String separator) {
        StringBuilder sb = new StringBuilder();
        for (UploadRecord record : multiResult) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(record.getHtmlWithThumb());
        }
        return sb.toString();
    }

    /**
     * Joins the full-size HTML form of each record.
     */
    public static String joinHtmlOriginalLinks(List<UploadRecord> multiResult, String separator) {
        StringBuilder sb = new StringBuilder();
        for (UploadRecord record : multiResult) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(record.getHtmlFull());
        }
        return sb.toString();
    }

    /**
     * Emits the Markdown link each record currently holds, which addMarkdownIfMissing can supply
     * from the hotlink.
     */
    public static String joinMarkdownLinks(List<UploadRecord> multiResult, String separator) {
        StringBuilder sb = new StringBuilder();
        for (UploadRecord record : multiResult) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(record.getMarkdownLink());
        }
        return sb.toString();
    }

    public static String joinHotlinks(List<UploadRecord> multiResult, String separator) {
        StringBuilder sb = new StringBuilder();
        for (UploadRecord record : multiResult) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(record.getHotlink());
        }
        return sb.toString();
    }
}
