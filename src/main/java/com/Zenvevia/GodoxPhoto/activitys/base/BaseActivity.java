/*
 * Shared parent for plain activities. onCreate stores the activity in context and runs xUtils view
 * injection, so subclass fields marked @ViewInject are filled once super.onCreate returns.
 */
package com.Zenvevia.GodoxPhoto.activitys.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.xutils.x;

public class BaseActivity extends Activity {
	public Activity context;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		context = this;
		x.view().inject(this);
	}

	/**
	 * 启动activity的清除activity栈
	 * 
	 * @param intent
	 */
	public void startCleanActivity(Intent intent) {
		// CLEAR_TASK only takes effect together with NEW_TASK, so the started activity becomes the
		// only one left in its task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}


}
