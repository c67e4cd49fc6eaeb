/*
 * Settings menu whose layout is set by the xUtils @ContentView annotation; each @Event-bound row
 * opens the matching sub-screen for display style, step style or group number.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.content.Intent;
import android.view.View;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_flash_setting)
public class FlashSettingActivity extends BaseActivity {
	
	@Event(R.id.layout_display_style)
	private void goToShowStyle(View view){
		startActivity(new Intent(context, DisplayStyleActivity.class));
	}
	@Event(R.id.layout_step_style)
	private void goToStepStyle(View view){
		startActivity(new Intent(context, StepActivity.class));	
	}
	@Event(R.id.layout_group_number)
	private void goToGroupAccount(View view){
		startActivity(new Intent(context, GroupNumberActivity.class));
	}
}
