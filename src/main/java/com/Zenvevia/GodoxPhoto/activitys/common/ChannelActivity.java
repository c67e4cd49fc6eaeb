/*
 * Channel picker for flashes and LED lights. The boolean extra "type" (true by default) selects 32
 * or 16 numbered cells, and the incoming "channel" extra is shown in orange. Tapping a cell sends
 * its number back under "channel" with result code 100 and finishes the activity.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**频道选择
 * 闪光灯通用
 */
@ContentView(R.layout.activity_channel)
public class ChannelActivity extends BaseActivity {
	private int channel = 1;// 当前频道
	private boolean type;
	@ViewInject(R.id.titlebar)
	private CommonHead commonHead;
	@ViewInject(R.id.gridview)
	private GridView gridView;
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

	private void initGridView() {
		//闪光灯32频道 LED灯16频道
		int size = type ? 32 : 16;
		for (int i = 1; i <= size; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("channel", i + "");
			datas.add(map);
		}
		GridAdapter adapter = new GridAdapter(this, datas, R.layout.item_channel, new String[] { "channel" }, new int[] { R.id.channel });
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cells are numbered from 1, so position 0 gives channel 1 and position 15 gives
				// 16.
				channel = position + 1;// 所需频道
				view.setSelected(true);
				Intent intent = getIntent();
				intent.putExtra("channel", channel);
				// The activity's own launch intent is reused as the result, so extras the caller
				// passed in are returned along with "channel".
				setResult(100, intent);
				finish();
			}
		});
	}
	
	private void initHead() {
		// "type" was already read in onCreate. Re-reading it here changes nothing, and
		// initGridView depends on it being set before the grid is sized.
		type = getIntent().getBooleanExtra("type", true);
		if(!type) {
			commonHead.setLeftTitle(getString(R.string.fiveSectionWord1));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getBooleanExtra("type", true);
		// If no channel is passed, cell 1 is highlighted.
		channel = getIntent().getIntExtra("channel", 1);
		initHead();
		initGridView();
	}

	private class GridAdapter extends SimpleAdapter {
		public GridAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view;
			// The channel is 1-based and the position is 0-based; with channel 5, only position 4
			// gets the orange circle.
			textView.setBackgroundResource((position + 1) == channel ? R.drawable.circle_orange : R.drawable.circle_gray);
			return textView;
		}
	}
}
