/*
 * FragmentActivity counterpart of BaseActivity that hosts BaseFragment instances, with the same
 * view injection and the same task-clearing launch helper.
 */
package com.Zenvevia.GodoxPhoto.activitys.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.xutils.x;

public class BaseFrameActivity extends FragmentActivity {
	public Activity context;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		x.view().inject(this);
		context = this;
	}

	public void startCleanActivity(Intent intent) {
		// NEW_TASK is needed for CLEAR_TASK to apply, so every earlier activity in the task is
		// removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
}
