package com.Zenvevia.GodoxPhoto.activitys;

import android.os.Bundle;
import android.widget.GridView;

import app.core.base.image.PhotoFiles;
import app.ui.ImageGridAdapter;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 相册: the saved photos in a grid, newest first. A tap opens PicturePreviewAvtivity at that photo.
 */
@ContentView(R.layout.activity_imageloader)
public class ImageloaderActivity extends BaseActivity {
    @ViewInject(R.id.gridView)
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gridView.setAdapter(new ImageGridAdapter(context, PhotoFiles.listSavedPhotos()));
    }
}
