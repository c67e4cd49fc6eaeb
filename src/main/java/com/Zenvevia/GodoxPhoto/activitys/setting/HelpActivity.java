package com.Zenvevia.GodoxPhoto.activitys.setting;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;

import org.xutils.view.annotation.ContentView;

/**
 * 帮助: the title bar and one line of help.
 */
@ContentView(R.layout.activity_help)
public class HelpActivity extends BaseActivity {
}
