/*
 * Lets the user choose between 3 and 5 groups, stored in FlyDataPrefs under "GROUPNUM", with one
 * of two check images marking the current choice.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.prefs.FlyDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.application.MyApplication;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_group_number)
public class GroupNumberActivity extends BaseActivity {
	
	
	@ViewInject(R.id.first_img)
	private ImageView firstImageView;
	
	@ViewInject(R.id.second_img)
	private ImageView  secondImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored 0 is shown like 3 and 3 is written back; any value other than 0, 3 or 5 leaves
		// both images as the layout sets them.
		int count = FlyDataPrefs.readInt(context, "GROUPNUM");
		if(count == 0){
			firstImageView.setVisibility(View.VISIBLE);
			secondImageView.setVisibility(View.GONE);
			FlyDataPrefs.writeInt(context,"GROUPNUM", 3);
		}else if(count ==3){
			firstImageView.setVisibility(View.VISIBLE);
			secondImageView.setVisibility(View.GONE);
		}else if(count ==5){
			firstImageView.setVisibility(View.GONE);
			secondImageView.setVisibility(View.VISIBLE);
		}
	}
	
	@Event(R.id.layout_first_group)
	private void setGroupFirst(View v){
		firstImageView.setVisibility(View.VISIBLE);
		secondImageView.setVisibility(View.GONE);
		FlyDataPrefs.writeInt(context,"GROUPNUM", 3);
		// Signals elsewhere in the app that the group count changed; the default written in
		// onCreate does not set this flag.
		MyApplication.groupNumChanged=true;
	}
	@Event(R.id.layout_second_group)
	private void setGroupSecond(View v){
		firstImageView.setVisibility(View.GONE);
		secondImageView.setVisibility(View.VISIBLE);
		FlyDataPrefs.writeInt(context,"GROUPNUM", 5);
		MyApplication.groupNumChanged=true;
	}
}
