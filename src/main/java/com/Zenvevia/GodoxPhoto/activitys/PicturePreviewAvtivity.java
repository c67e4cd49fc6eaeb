/*
 * Builds the pager over the same newest-first list that the album shows, so the position the album
 * passes points at the same photo here.
 */
package com.Zenvevia.GodoxPhoto.activitys;

import android.os.Bundle;

import app.core.base.image.PhotoFiles;
import app.ui.PhotoPagerAdapter;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.views.PhotoViewPager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 图片预览: the saved photos full screen, one a page with zoom, opened at the extra "position".
 */
@ContentView(R.layout.activity_picture_preview)
public class PicturePreviewAvtivity extends BaseActivity {
    @ViewInject(R.id.viewPager)
    private PhotoViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager.setAdapter(new PhotoPagerAdapter(context, PhotoFiles.listSavedPhotos()));
        // Set after the adapter so the page exists; without the extra, the first page (the newest
        // photo) opens.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
