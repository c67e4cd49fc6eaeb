package com.Zenvevia.GodoxPhoto.activitys.setting;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;

import org.xutils.view.annotation.ContentView;

/**
 * 关于: the title bar and one line about the app.
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {
}
