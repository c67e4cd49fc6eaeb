/*
 * Photo picker. ImageScanner gives the first batch in onCreate, and each time the
 * ScrollEndListener callback fires it queries the next batch and appends it to files. Tapping a
 * thumbnail returns its "uri" and "smallUri" (thumbnail path) with result code 104 and finishes.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.image.ImageLoader;
import app.scroll.ScrollCallback;
import app.scroll.ScrollEndListener;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.MainActivity;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.photo.FilterImageView;
import com.Zenvevia.GodoxPhoto.photo.ImageScanner;
import com.Zenvevia.GodoxPhoto.photo.ImageScanner.ImageItem;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 相册通用
 */
@ContentView(R.layout.activity_choose_photo)
public class ChoosePhotoActivity extends BaseActivity {
	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	@ViewInject(R.id.gridView)
	private GridView gridView;
	private List<ImageItem> files;
	private MyAdapter adapter;
	private ImageScanner helper;
	private ScrollEndListener listener;

	private void initGrid(){
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		listener = new ScrollEndListener(new ScrollCallback(){			
			@Override
			public void callback(Object data){
				// The loading flag is cleared on every callback, including an empty batch, so the
				// listener can fire again later. An empty batch leaves the list and adapter
				// untouched.
				List<ImageItem> images = helper.queryImages();			
				listener.loading = false;
				if(images.size() == 0){
					return;
				}
				files.addAll(images);
				adapter.notifyDataSetChanged();
			}
		});
		gridView.setOnScrollListener(listener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		helper = new ImageScanner(context);
		// files has to be set before initGrid, because the adapter reads it in getCount.
		files = helper.queryImages();	
		initGrid();
	}
	
	public class MyAdapter extends BaseAdapter {  
		public int getCount() {  
			return files.size();  
		}
	
		public ImageItem getItem(int position) {  
			return files.get(position);  
		}
		
		public long getItemId(int position) {  
			// Every item reports id 0, so ids cannot tell items apart.
			return 0;  
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) { 
				// Inflating with a null parent means the item's root layout params are not
				// resolved against the GridView.
				convertView = getLayoutInflater().inflate(R.layout.choose_photo_item, null); 
			}
			// The cast requires choose_photo_item's root view to be a FilterImageView.
			FilterImageView imageView = (FilterImageView)convertView;
			String uri = files.get(position).getUri();
			// Loads a square crop whose size is MainActivity.thumbnailSize on each side.
			int thumbnailSize = MainActivity.thumbnailSize;
			ImageLoader.loadCenterCropResized(context, uri, imageView, thumbnailSize, thumbnailSize);
			// The click handler reads the index from the tag kept under R.id.image (Glide holds the
			// plain tag of a view it loads into), so it always matches the position of the latest bind.
			imageView.setTag(R.id.image, position);
			// A new listener is attached on every bind. The index comes from the view's tag, not
			// from the position captured here.
			imageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int index = (Integer)v.getTag(R.id.image);
					String uri = files.get(index).getUri();
					String smallUri = files.get(index).getThumbnailPath();
					Intent intent = getIntent();					
					intent.putExtra("uri", uri);
					intent.putExtra("smallUri", smallUri);
					// Result code 104 is the value ExportActivity checks in onActivityResult.
					setResult(104, intent);					
					finish();
				}			
			});
			return convertView;		
		}	
	}
}
