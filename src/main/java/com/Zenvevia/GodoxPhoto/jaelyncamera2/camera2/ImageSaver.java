/*
 * Runnable that takes the next image from an ImageReader and writes its first plane's bytes to a
 * new .jpeg file in the given directory, named by the current time in milliseconds. It then
 * reports the file to the listener and asks the media scanner to index it. The constructor only
 * records its arguments and creates the directory; the image is acquired only when run executes,
 * on whatever thread runs it.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.content.Context;
import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageSaver implements Runnable {

    private CaptureListener callback;
    private ImageReader reader;
    private File directory;
    private Context context;
    private String fileSuffix;

    public ImageSaver(Context context, File directory, ImageReader reader, CaptureListener callback) {
        this.fileSuffix = ".jpeg";
        this.context = context;
        this.reader = reader;
        this.directory = directory;
        this.callback = callback;

        // mkdir creates only the last directory level, so the parent must already exist.
        if (!directory.exists()) {
            this.directory.mkdir();
        }
    }

    @Override
    public void run() {
        saveImage(reader);
    }

    private void saveImage(ImageReader reader) {
        // Returns before acquiring anything, so the image stays queued in the reader.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Log.e("Camera2MyImageReader","没有内存权限!");
            return;
        }
        Image image = reader.acquireNextImage();
        // A JPEG image keeps all of its data in plane 0.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // 输出到文件
        String filename = System.currentTimeMillis() + fileSuffix;
        File file = new File(directory.getPath(), filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            if (this.callback != null) this.callback.onPhotoSaved(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 要关闭，不然会重复读取照片
            image.close();
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 通知更新
        context.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
        );
    }
}
