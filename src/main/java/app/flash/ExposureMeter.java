/*
 * Runs a six-reply exchange over the Bluetooth connection and reduces it to one integer for a
 * SampleListener. start sends a first sendTime request and schedules one delayed tick. Each
 * sendSucceed reply is posted to the handler, which parses a number from the reply, sends the next
 * request, stores what that call returned, and advances stage. On the sixth reply computeExposure
 * combines five reply-minus-request differences, the result goes to onResult, and every field is
 * cleared. stage must be 0 before replies arrive, which only start sets.
 */
package app.flash;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.Zenvevia.GodoxPhoto.bluetooth.BleCallback;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;

import java.util.Arrays;

public class ExposureMeter {

    /**
     * counterK is what sendTime returned for the request sent at stage K, and reading(K+1) is
     * parsed from the reply that arrives next, so each difference reading(K+1) - counterK spans
     * one request and its reply.
     */
    private long counter0, counter1, counter2, counter3, counter4;
    private long reading1, reading2, reading3, reading4, reading5;

    /**
     * Counts replies handled since start. Values 0 to 5 are acted on; any other value makes the
     * handler ignore the reply.
     */
    private int stage = 0;
    /**
     * Delay before the single onTick. It fires only if the exchange is still running by then.
     */
    private long delayMillis = 1500L; // 延迟时间，单位：毫秒
    public interface SampleListener {
        void onTick();
        void onResult(int result);
    }
    /**
     * Cleared at stage 5, so a tick that fires after the result is dropped.
     */
    private boolean running = false;

    private SampleListener listener;

    /**
     * Message what 0 carries a reply's bytes under the key "bytes" and drives the stage machine;
     * what 1 only forwards a tick to the listener.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Removes any other reply messages still queued, so a reply waiting behind
                    // this one never advances stage.
                    handler.removeMessages(0);
                    Bundle bundle = msg.getData();
                    byte[] bytes = bundle.getByteArray("bytes");
                    long curTime = parseTimestamp(bytes);
                    switch (stage) {
                        case 0:
                            // The first reply only triggers the next request; its parsed value is
                            // not stored.
                            counter0 = BleServiceConnector.getInstance().sendTime(callback);
                            break;
                        case 1:
                            counter1 = BleServiceConnector.getInstance().sendTime(callback);
                            reading1 = curTime;
                            break;
                        case 2:
                            counter2 = BleServiceConnector.getInstance().sendTime(callback);
                            reading2 = curTime;
                            break;
                        case 3:
                            counter3 = BleServiceConnector.getInstance().sendTime(callback);
                            reading3 = curTime;
                            break;
                        case 4:
                            counter4 = BleServiceConnector.getInstance().sendTime(callback);
                            reading4 = curTime;
                            break;
                        case 5:
                            running = false;
                            if (pendingTick != null && handler != null) {
                                handler.removeCallbacks(pendingTick);
                            }
                            reading5 = curTime;
                            int result = computeExposure();
                            if (listener != null) {
                                listener.onResult(result);
                            }
                            // reset sets stage to -2 and the stage++ below leaves it at -1, so
                            // later replies fall to default until start sets stage to 0 again.
                            reset();
                            break;
                        default:
                            // Returns without incrementing stage, so a stray reply changes
                            // nothing.
                            return false;
                    }
                    stage++;
                    break;
                case 1:
                    if (listener != null) {
                        listener.onTick();
                    }
                    break;
            }
            return false;
        }
    });

    private BleCallback callback = new BleCallback() {
        @Override
        public void sendSucceed(byte[] data) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("bytes", data);
            // The reply is handled on the handler's looper thread, where every stage and field
            // change happens.
            Message message = new Message();
            message.setData(bundle);
            message.what = 0;
            handler.sendMessage(message);
        }

        @Override
        public void defeated() {

        }

        @Override
        public void succeed() {

        }
    };

    /**
     * Takes the text before the first comma, after trimming, as a decimal number: the flash's
     * clock in milliseconds since 2017, which has 12 digits since 2020. Fewer than 11 characters
     * give 0. Non-digit characters throw NumberFormatException. Bytes are decoded with the default
     * charset.
     */
    private long parseTimestamp(byte[] data) {
        String str = new String(data).trim(); // 去除多余字符
        String raw = str.split(",")[0];
        if (raw.length() < 11) return 0;
        return Long.parseLong(raw);
    }

    private void reset() {
        stage = -2;
        counter0 = counter1 = counter2 = counter3 = counter4 = 0;
        reading1 = reading2 = reading3 = reading4 = reading5 = 0;
    }

    /**
     * Takes the five differences, sorts them, and drops the outliers next to the widest gap
     * between neighbours. Example: sorted {10,20,21,22,40} gives gaps {10,1,1,18}. The widest gap
     * is the last one, and 22-21=1 <= 20-10=10, so the result is ceil((20+21+22)/3)=21.
     */
    private int computeExposure() {
        long[] deltas = {
                reading1 - counter0,
                reading2 - counter1,
                reading3 - counter2,
                reading4 - counter3,
                reading5 - counter4
        };
        // Sorting makes the gaps non-negative and lets the index of the widest gap tell which end
        // holds the outliers.
        Arrays.sort(deltas); // 排序
        // 求相邻之间的差值
        long[] dDelta = {
                deltas[1] - deltas[0],
                deltas[2] - deltas[1],
                deltas[3] - deltas[2],
                deltas[4] - deltas[3]
        };
        long val = 0;
        long max = 0;
        // Any two equal differences end the search at once: for {5,7,7,9,12}, gap 1 is zero, so 7
        // (deltas[1]) is returned before max is even complete.
        for (int i = 0; i < 4; i++) {
            if (dDelta[i] == 0) {
                return (int)deltas[i];
            }else {
                max = dDelta[i] > max ? dDelta[i] : max;
            }
        }

        // When two gaps tie for widest, the earlier branch wins, because the checks run from the
        // low end up.
        if (max == dDelta[0]) {  //最大差值出现在deltas[0], deltas[1]之间，去掉deltas[0]
            if (deltas[4] - deltas[3] > deltas[2] - deltas[1]){ //去掉最小值和最大值
                val = (long) Math.ceil((deltas[1] + deltas[2] + deltas[3]) / 3.0f);
            }else { //去掉最小的两个值
                val = (long) Math.ceil((deltas[2] + deltas[3]+deltas[4]) / 3.0f);
            }
        } else if (max == dDelta[1]) { //最大差值出现在deltas[1], deltas[2]之间，去掉最小的两个值
            val = (long) Math.ceil((deltas[2] + deltas[3]+ deltas[4]) / 3.0f);
        } else if (max == dDelta[2]) { //最大差值出现在deltas[2], deltas[3]之间，去掉最大的两个值
            val = (long) Math.ceil((deltas[0] + deltas[1] + deltas[2]) / 3.0f);
        } else if (max == dDelta[3]) { //最大差值出现在deltas[3], deltas[4]之间，去掉deltas[4]
            if (deltas[3] - deltas[2] <= deltas[1] - deltas[0]){ //去掉最小值和最大值
                val = (long) Math.ceil((deltas[1] + deltas[2] + deltas[3]) / 3.0f);
            }else { //去掉最大的两个值
                val = (long) Math.ceil((deltas[0] + deltas[1] + deltas[2]) / 3.0f);
            }
        }
        return (int)val;
    }

    private Runnable pendingTick;

    /**
     * Restarts from stage 0 even if an exchange is already in progress; the earlier tick is
     * cancelled and values stored so far are kept until replies overwrite them.
     */
    public void start(SampleListener listener) {
        this.listener = listener;
        stage = 0;
        running = true;
        // 清除旧的 pendingTick
        if (pendingTick != null && handler != null) {
            handler.removeCallbacks(pendingTick);
        }
        // 创建新的 Runnable
        pendingTick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        };
        // 延迟处理 tick
        handler.postDelayed(pendingTick, delayMillis);
        // 发出第一个 BLE 请求
        BleServiceConnector.getInstance().sendTime(callback);
    }


}
