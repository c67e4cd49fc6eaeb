/*
 * Binds a list of ShootParams to list rows, showing each entry's key as its name and a signal icon
 * picked from the size of its count. On every getView call the shared list is first re-sorted in
 * place by count, largest first, and then the requested position is read, so row positions follow
 * the sorted order. Rows are reused through a DeviceHolder kept in each view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;

import app.model.ShootParams;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {     //写一个继承了BaseAdapter的DeviceListAdapter

    /**
     * Caches the two child views of one row so that reused rows skip the lookups.
     */
    class DeviceHolder {                                 //定义类型里面需要的内容包括一个TextView和一个ImageView
        TextView nameView;
        ImageView signalView;
    }

    private LayoutInflater inflater;

    /**
     * The same list object the caller passed in, so the caller sees the reordering.
     */
    private List<ShootParams> devices;                    //用来装设备的信息的列表，需要显示的信号强度参数
    public DeviceListAdapter(Context context, List<ShootParams> devices) {     //构造函数，需要把自定义的列表通过构造函数传进去
        super();
        this.devices = devices;
        inflater = LayoutInflater.from(context);
    }


//------------------------------------------List排序方法---------------------------------------------------------------------------

    private List<ShootParams> sortByRssi(List<ShootParams> list) {
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {

                // An exchange sort, largest count first; with counts [-70, -50], -70 < -50, so the
                // two swap to give [-50, -70]. It runs in quadratic time and repeats on every row
                // bind.
                if (list.get(i).getCount() < list.get(j).getCount()) {
                    int temp2 = list.get(i).getCount();
                    String temp = list.get(i).getValue();
                    String temp3 = list.get(i).getKey();
                    String temp4 = list.get(i).getLabel();

                    // Swaps the contents of count, label, value and key instead of the list slots,
                    // so each ShootParams object keeps its place but changes its data, and any
                    // reference to it held elsewhere sees the new values.
                    list.get(i).setCount(list.get(j).getCount());
                    list.get(i).setLabel(list.get(j).getLabel());
                    list.get(i).setValue(list.get(j).getValue());
                    list.get(i).setKey(list.get(j).getKey());

                    list.get(j).setCount(temp2);
                    list.get(j).setLabel(temp4);
                    list.get(j).setValue(temp);
                    list.get(j).setKey(temp3);
                }
            }
        }
        return list;
    }



    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override   // 系统会自动调用
    public View getView(int position, View convertView, ViewGroup parent) {     //第一个位置，第二个动态的view
        DeviceHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_device, null);

            holder = new DeviceHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.signalView = (ImageView) convertView.findViewById(R.id.iv_riss);
                                          //第二个文件名利用实例holder去读第一个convertView呀位置控件，（第一个文件下，第二个view下）view和文件类里面都需要这个ID R.id
            convertView.setTag(holder);


        } else {                        ///有存在的View被拿来用，不用创建，直接使用系统返回的convertView，重新给控件赋值就可以了，节省了重新创建View对象。
            // A reused row still holds the holder set when it was inflated, so its child views are
            // reused as they are.
            holder = (DeviceHolder) convertView.getTag();
        }

        //---------------------------------------------核心代码print画面------------------------------------------------
        /////////////////////////////////////////////开始赋值
        devices = sortByRssi(devices);

        // Read after sorting, so the position indexes the sorted order.
        final ShootParams device = devices.get(position);    ///真正装数据，第二个位置绑定实例
        holder.nameView.setText(device.getKey());       //第二个需要显示的txtView放在第一个view的位置上，第一个绑定实例


        // The magnitude is used, so -75 and 75 give the same icon.
        int abs = Math.abs(device.getCount());

        // Bands by magnitude: up to 60 gives riss4, 61 to 80 gives riss3, 81 to 110 gives riss2,
        // above 110 gives riss1; for example a count of -75 gives 75 and riss3.
        if (abs <= 60) {
            holder.signalView.setBackgroundResource(R.drawable.riss4);
        } else if (abs <= 80 && abs > 60) {
            holder.signalView.setBackgroundResource(R.drawable.riss3);
        } else if (abs <= 110 && abs > 80) {
            holder.signalView.setBackgroundResource(R.drawable.riss2);
        } else {
            holder.signalView.setBackgroundResource(R.drawable.riss1);
        }

        return convertView;
    }

}
