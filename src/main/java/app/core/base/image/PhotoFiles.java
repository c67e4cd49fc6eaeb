package app.core.base.image;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The folder the camera saves its photos in, and the photos already saved there.
 */
public class PhotoFiles {

    private static File photoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FlashPhoto");
    }

    /**
     * The folder new photos are written to; it is made if it does not exist yet.
     */
    public static File newPicSaveFile() {
        File dir = photoDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The saved photos, newest first. An empty list when there are none or the folder is missing.
     */
    public static List<File> listSavedPhotos() {
        File[] files = photoDir().listFiles();
        List<File> photos = new ArrayList<>();
        if (files == null) {
            return photos;
        }
        for (File file : files) {
            if (file.isFile()) {
                photos.add(file);
            }
        }
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Names are the save time in milliseconds, so they break ties of equal dates.
                int byDate = Long.compare(b.lastModified(), a.lastModified());
                return byDate != 0 ? byDate : b.getName().compareTo(a.getName());
            }
        });
        return photos;
    }
}
