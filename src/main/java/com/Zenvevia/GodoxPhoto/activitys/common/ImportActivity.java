/*
 * Lists saved presets, stored as a JSON array under FLASHSAVE or LEDSAVE depending on the
 * "pageType" extra, lets the user delete some in edit mode, and imports one after a confirm
 * dialog. The activity's datas is the persisted list, while the adapter's data is a separate
 * parsed copy until the header's right button points it at datas. Importing stores the chosen
 * entry's "data" object under FLASH or LED and sets a BleServiceConnector flag. Leaving through
 * the header or back key goes through returnBack, which saves datas and opens FlashActivity or
 * LEDActivity.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.image.ImageLoader;
import app.prefs.FlyDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.activitys.flash.FlashActivity;
import com.Zenvevia.GodoxPhoto.activitys.led.LEDActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.views.PromptDialog;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_import)
public class ImportActivity extends BaseActivity {

    @ViewInject(R.id.titlebar)
    private CommonHead commonHead;
    @ViewInject(R.id.listView)
    private ListView listView;
    @ViewInject(R.id.import_btn)
    private Button importBtn;
    private String key;
    /**
     * Each entry is read for "img", "name", "time" and, on import, "data"; edit mode adds a
     * "selected" flag that deletion and leaving edit mode remove.
     */
    private JSONArray datas = new JSONArray();
    /**
     * A missing pageType extra counts as flash.
     */
    private boolean fromFlash = true;

    private MyAdapter adapter;
    private boolean isEdit = false;
    /**
     * -1 means there is nothing to import; otherwise it indexes datas for the confirm dialog.
     */
    private int selectedIndex = 0;//点击的是哪一个index
    private String activity_name = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromFlash = getIntent().getBooleanExtra("pageType",true);
        activity_name = getIntent().getStringExtra("activity_name");
        key = fromFlash ? "FLASHSAVE" : "LEDSAVE";
        String head_title = getString(fromFlash ? R.string.sevenSectionWord1 : R.string.fiveSectionWord1);
        commonHead.setLeftTitle(head_title);
        // A missing or empty string leaves datas empty; initListView then sets selectedIndex to
        // -1.
        String str = FlyDataPrefs.readString(context, key);
        if (!TextUtils.isEmpty(str)) {
            datas = JSON.parseArray(str);
            if (datas.size() == 0) {//没有保存的数据
                selectedIndex = -1;
            }
        }
        initListView();
        initEvent();
    }

    private void initEvent() {
        commonHead.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnBack();
            }
        });
        commonHead.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isEdit = !isEdit;
                // Toggling edit mode points the adapter at datas itself, so "selected" marks are
                // written into datas. Leaving edit mode without deleting clears them.
                adapter.data = datas;
                if (!isEdit) {
                    for (int i = 0; i < datas.size(); ++i) {
                        datas.getJSONObject(i).remove("selected");
                    }
                }
                adapter.notifyDataSetChanged();
                importBtn.setText(getString(isEdit ? R.string.fiveSectionWord20 : R.string.fiveSectionWord18));
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In edit mode adapter.data is datas itself, so the flag toggled here marks datas;
                // the icon is changed directly on the tapped row without rebinding.
                JSONObject o = adapter.data.getJSONObject(position);
                if (isEdit) {
                    Log.i("importlog", "s=====" + position);
                    ImageView cbView = view.findViewById(R.id.checkbox);
                    if (!o.containsKey("selected")) {
                        cbView.setImageDrawable(getDrawable(R.mipmap.import_list_selected));
                        o.put("selected", true);
                    } else {
                        cbView.setImageDrawable(getDrawable(R.mipmap.import_list_unselected));
                        o.remove("selected");
                    }
                } else {
                    // Outside edit mode a tap only records the row; the import button does the
                    // import.
                    selectedIndex = position;
                }
            }
        });
    }
    private void initListView(){
        // The adapter gets a parsed copy through the JSON string, so flags on its rows do not
        // reach datas until the right button shares datas with it.
        adapter = new MyAdapter(datas.toString());
        listView.setAdapter(adapter);
        listView.setSelection(selectedIndex);
        if (datas.size() == 0) {
            selectedIndex = -1;
        }
    }
    @Event(R.id.go_cancel)
    private void onCancel(View v){finish();}

    @Event(R.id.import_btn)
    private void onImport(View v) {
        // In edit mode this button deletes: it rebuilds datas from rows without "selected" and
        // leaves edit mode; storage changes only when returnBack runs.
        if (isEdit) {
            datas = new JSONArray();
            Log.i("importlog", adapter.data.toString());
            for (int i = 0; i < adapter.data.size(); ++i) {
                JSONObject o = adapter.data.getJSONObject(i);
                Log.i("importlog", o.toString());
                if (!o.containsKey("selected"))
                    datas.add(o);
            }

            // The adapter gets a fresh copy again, so datas stays free of flags until edit mode is
            // next entered.
            this.adapter.data = JSON.parseArray(datas.toString());
            isEdit = false;
            // After deletion the first row is selected, or -1 when none are left.
            selectedIndex = (this.adapter.data.size() == 0)?-1:0;
            listView.setSelection(selectedIndex);
            adapter.notifyDataSetChanged();
            importBtn.setText(getString(R.string.fiveSectionWord18));
            return;
        }

        // With no saved entries the button does nothing.
        if (selectedIndex == -1) {
            return;
        }

        showDialog();
    }

    private class MyAdapter extends BaseAdapter {
        public JSONArray data;

        public MyAdapter(String saveInfo) {
            this.data = JSON.parseArray(saveInfo);
        }

        @Override
        public int getCount() {
            // Counts datas; adapter.data is always datas or a parsed copy of it, so both have the
            // same length.
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when there is no view to recycle, keeping its child views in a
            // ViewHolder tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.import_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.checkBox = convertView.findViewById(R.id.checkbox);
                viewHolder.imgView = convertView.findViewById(R.id.image);
                viewHolder.nameView = convertView.findViewById(R.id.name);
                viewHolder.timeView = convertView.findViewById(R.id.time);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            JSONObject object = data.getJSONObject(position);
            String img = object.getString("img");
            Log.i("importlog","img======" + img);
            // An empty img falls back to the app logo; otherwise the image is loaded cropped to
            // 100 by 100.
            if(!TextUtils.isEmpty(img)){
                ImageLoader.loadCenterCropResized(context, img, viewHolder.imgView, 100, 100);
            }else{
                viewHolder.imgView.setImageDrawable(getDrawable(R.mipmap.setting_page_logo));
            }

            // The checkbox shows only in edit mode and mirrors the row's "selected" flag.
            if (isEdit) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);

                if (object.containsKey("selected")) {
                    viewHolder.checkBox.setImageDrawable(getDrawable(R.mipmap.import_list_selected));
                } else {
                    viewHolder.checkBox.setImageDrawable(getDrawable(R.mipmap.import_list_unselected));
                }
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            viewHolder.nameView.setText(object.getString("name"));
            viewHolder.timeView.setText(object.getString("time"));

            return convertView;
        }

        public class ViewHolder {
            public ImageView imgView,checkBox;
            public TextView nameView, timeView;

        }

    }

    private void returnBack() {
        Intent intent;
        if(fromFlash){
            intent = new Intent(context,FlashActivity.class);
        }else{
            intent = new Intent(context, LEDActivity.class);
        }
        // Saving here keeps deletions made in edit mode.
        FlyDataPrefs.writeString(context, key, datas.toString());
        // activity_name is passed on to the next page, with null sent as "".
        if(activity_name == null){
            activity_name = "";
        }
        intent.putExtra("activity_name",activity_name);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_right_open,R.anim.activity_left_close);
        finish();

    }

    @Override
    public void onBackPressed() {
        // The back key also saves and reopens the flash or LED page.
        returnBack();
    }

    private void showDialog() {
        PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.fiveSectionWord21));
        dialog.setTvConfirm(context.getResources().getString(R.string.fiveSectionWord18));

        dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                // selectedIndex indexes datas, which is in the same order as the rows shown, so
                // the tapped row's entry is the one imported.
                JSONObject o = datas.getJSONObject(selectedIndex);
                String k = "";
                if (fromFlash) {
                    BleServiceConnector.testEnabled = true;
                    k = "FLASH";
                } else {
                    BleServiceConnector.syncEnabled = true;
                    k = "LED";
                }
                // Only the entry's "data" object is stored, under FLASH or LED to match the page
                // type.
                FlyDataPrefs.writeJson(k, o.getJSONObject("data"));
                returnBack();
            }
        });
        dialog.show();
    }
}
