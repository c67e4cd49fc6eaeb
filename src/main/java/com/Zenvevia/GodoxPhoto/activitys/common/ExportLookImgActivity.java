/*
 * Full-image viewer that shows the "uri" extra fit-centered in one ImageView. ExportActivity opens
 * it from its preview image.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.os.Bundle;
import android.widget.ImageView;

import app.image.ImageLoader;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**查看大图
 */
@ContentView(R.layout.activity_export_look_img)
public class ExportLookImgActivity extends BaseActivity {
	@ViewInject(R.id.image)
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String bigUri = getIntent().getStringExtra("uri");
		// The whole image stays visible inside the view, unlike the center-cropped thumbnails
		// elsewhere.
		ImageLoader.loadFitCenter(context, bigUri, imageView);
	}
}
