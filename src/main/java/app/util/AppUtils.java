/*
 * Two static helpers: milliseconds elapsed since a fixed start instant, and one shared toast that
 * each new message replaces.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import com.Zenvevia.GodoxPhoto.views.MyToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {

  /**
   * 计算从2017-1-1开始到当前时间流过的毫秒数
   *
   * @return 从2017-1-1开始到当前时间流过的毫秒数
   */
  public static long elapsedSince2017() {
    long times = 0;
    // 设置日期格式
    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
    try {
      // The pattern has no zone, so it is read in the device's default time zone and the start
      // instant moves with it; on a parse failure the method returns 0.
      Date date = df.parse("2017/01/01 00:00:00:000"); // 定义起始日期
      times = System.currentTimeMillis() - date.getTime();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return times;
  }

  /**
   * Holds the last toast shown, so the next call can cancel it.
   */
  private static MyToast toast;
  /**
   * 弹出一条提示信息，自动隐藏
   * @param context
   * @param text 要显示的信息
   */
  public static void showToast(Context context, String text) {
    // Cancelling first makes quick calls replace the shown message instead of queueing behind it.
    if (toast != null) toast.cancel();
    toast = MyToast.makeText(context, text, Toast.LENGTH_SHORT);
    toast.show();
  }
}
