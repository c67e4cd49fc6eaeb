/*
 * Screen for saving a named record. onCreate parses the JSON "data" extra and chooses the storage
 * key from "pageType". onSave appends an object holding data, name, img and time to the JSON array
 * stored in FlyDataPrefs under that key. A photo is picked through ChoosePhotoActivity after
 * permission request 8, and the chosen image opens in ExportLookImgActivity.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.image.ImageLoader;
import app.prefs.FlyDataPrefs;
import app.util.PermissionHelper;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_export)
public class ExportActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	@ViewInject(R.id.titlebar)
	private CommonHead commonHead;
	@ViewInject(R.id.image)
	private ImageView imageView;
	@ViewInject(R.id.name)
	private EditText nameEditText;
	private boolean fromFlash = true;
	private String key;
	private JSONObject data;
	private String smallUri;
	private String bigUri;

	@Event(R.id.cancel)
	private void onCancel(View view) {
		finish();
	}
	
	@Event(R.id.save)
	private void onSave(View view) {
		String name = nameEditText.getText().toString();
		// An empty name falls back to "数据信息".
		name = TextUtils.isEmpty(name) ? "数据信息" : name;
		//保存数据
		JSONObject object = new JSONObject();
		object.put("data", data);
		object.put("name", name);
		// When no photo has been chosen, img is stored as an empty string.
		String img = "";
		if(!TextUtils.isEmpty(smallUri)) {
			Uri.parse(smallUri);
			img = smallUri;
		}
		object.put("img", img);
		// The timestamp uses the device's default time zone, in the form year-month-day
		// hour:minute:second.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		object.put("time", time);
		
		JSONArray array = new JSONArray();
		// Read-modify-write: the stored array, or a new one if nothing is stored yet, gets the new
		// object appended and is written back in full.
		String value = FlyDataPrefs.readString(context, key);
		if(!TextUtils.isEmpty(value)) {
			array = JSON.parseArray(value);
		}
		array.add(object);
		FlyDataPrefs.writeString(context, key, array.toString());
		
		finish();
	}
	
	@Event(R.id.img)
	private void onClickImg(View view) {
		Intent it = new Intent(context, ExportLookImgActivity.class);
		it.putExtra("uri", bigUri);
		startActivityForResult(it, 104);
	}

	@Event(R.id.choosePhoto)
	private void onChoosePhoto(View view) {
		writeExternalStorage();
	}

	/**
	 * Code 8 matches the request made in writeExternalStorage. Any other code is ignored.
	 */
	private PermissionHelper.PermissionGrant mPermissionGrant = new PermissionHelper.PermissionGrant() {
		@Override
		public void onPermissionGranted(int requestCode) {
			switch (requestCode) {
			case 8:
				startActivityForResult(new Intent(context, ChoosePhotoActivity.class), 104);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//data
		fromFlash = getIntent().getBooleanExtra("pageType", true);
		// Flash records and LED records go into separate arrays.
		key =  fromFlash ? "FLASHSAVE" : "LEDSAVE";
		String json = getIntent().getStringExtra("data");
		data = JSON.parseObject(json);
		
		String title = getString(fromFlash ? R.string.sevenSectionWord1 : R.string.fiveSectionWord1);
		commonHead.setLeftTitle(title);
	}

	//#### callback
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The check is on resultCode alone, so any returning activity that sets 104 updates the
		// preview. Without a "smallUri" extra, smallUri falls back to bigUri.
		if (resultCode == 104) {
			imageView.setVisibility(View.VISIBLE);
			bigUri = data.getStringExtra("uri");
			smallUri = data.getStringExtra("smallUri");
			smallUri = TextUtils.isEmpty(smallUri) ? bigUri : smallUri;
			// The preview is a 400x400 center crop of the full image, not of the thumbnail.
			ImageLoader.loadCenterCropResized(context, bigUri, imageView, 400, 400);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// mPermissionGrant is passed along so that a granted request 8 opens the photo picker.
		PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults, mPermissionGrant);
	}
	
	public void writeExternalStorage() {
		PermissionHelper.requestPermission(this, 8, mPermissionGrant);
	}
}
