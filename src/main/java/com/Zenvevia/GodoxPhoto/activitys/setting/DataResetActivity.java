/*
 * Shows the data-reset layout and adds no behaviour of its own beyond BaseActivity.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_data_reset)
public class DataResetActivity extends BaseActivity {
}
