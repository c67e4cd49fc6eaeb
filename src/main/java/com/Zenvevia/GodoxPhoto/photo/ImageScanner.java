/*
 * Reads the device's JPEG and PNG images from MediaStore in pages, newest first, and wraps each
 * one whose file still exists in an ImageItem. queryImages keeps a running offset between calls,
 * so repeated calls on one scanner walk through the library page by page. getThumbnailUri adds a
 * thumbnail content URI for each row when the provider has one.
 */
package com.Zenvevia.GodoxPhoto.photo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
    private Context context;
    /**
     * Page size. Together with offset it is appended to the sort order, giving for example
     * "date_added DESC limit 30 offset 0".
     */
    private int limit = 30;
    /**
     * Count of rows consumed by earlier queryImages calls, skipped rows included, so the next call
     * starts after them.
     */
    private int offset = 0;

    private static final String[] THUMBNAIL_PROJECTION = {//缩略图
            MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.DATA
    };
    private static final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION,
    };

    public ImageScanner(Context context) {
        this.context = context;
    }


    /**
     * Looks up the thumbnail row whose IMAGE_ID matches the image and returns a content URI string
     * built from that thumbnail's id, or null when no thumbnail row exists; the cursor is closed
     * on both paths.
     */
    private String getThumbnailUri(int imgId, String origData) {
        Cursor thumbCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                THUMBNAIL_PROJECTION,
                MediaStore.Images.Thumbnails.IMAGE_ID + " = ?", new String[]{"" + imgId},
                null);
        if (thumbCursor.getCount() > 0) {
            thumbCursor.moveToFirst();
            int thumbId = thumbCursor.getInt(0);
            String thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(thumbId)).build().toString();
            thumbCursor.close();
            return thumbUri;
        } else {
            thumbCursor.close();
        }
        return null;

    }

    public List<ImageItem> queryImages() {
        List<ImageItem> imageItems = new ArrayList<>();
        String selection = MediaStore.Images.ImageColumns.MIME_TYPE + "=? or "
                + MediaStore.Images.ImageColumns.MIME_TYPE + "=? or "
                + MediaStore.Images.ImageColumns.MIME_TYPE + "=? ";
        String[] selectionArgs = new String[]{"image/jpeg", "image/png", "image/jpg"};
        String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC" + " limit " + limit + " offset " + offset;

        Cursor imgCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, selection, selectionArgs, sortOrder);

        // A null cursor yields an empty list and leaves offset unchanged.
        if (imgCursor == null) {
            return imageItems;
        }
        while (imgCursor.moveToNext()) {
            int imgId = imgCursor.getInt(0);
            String imgPath = imgCursor.getString(1);
            File file = new File(imgPath);

            // Rows whose file is gone still advance offset, so the next page does not return them
            // again; for example, 30 rows with 2 missing files yield 28 items while offset grows
            // by 30.
            if (!file.exists()) {
                offset++;
                continue;
            }

            // thumbnailPath ends up holding a content URI string or null, not a file path.
            String thumbPath = getThumbnailUri(imgId, imgPath);

            String imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(imgId)).build().toString();
            if (TextUtils.isEmpty(imgUri)) {
                continue;
            }
            ImageItem item = new ImageItem();
            item.setUri(imgUri);
            item.setThumbnailPath(thumbPath);
            item.setFile(file);
            imageItems.add(item);
            offset++;
        }
        imgCursor.close();

        return imageItems;
    }

    public static class ImageItem {
        private String uri;
        private String thumbnailPath;
        private File file;

        public String getUri() {
            return uri;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }
    }
}
