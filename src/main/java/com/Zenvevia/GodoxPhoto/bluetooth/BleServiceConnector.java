/*
 * Holds the process-wide handle to BluetoothLeService and turns app actions into short text
 * commands sent through it. bindService binds with auto-create, and the ServiceConnection
 * callbacks fill or clear the static service field. Every send method dereferences that field
 * directly, so a send must come after a connection, and checkConnected or checkDeviceConnected can
 * gate it. Each command is built from a decimal value from AppUtils.elapsedSince2017(), or from a
 * CodeUtils.buildCode string, with a keyword such as ",Take" or "Pset". It is encoded to bytes and
 * passed to sendCommand, either with a BleCallback or with null.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;

import com.Zenvevia.GodoxPhoto.R;
import app.text.CharsetConstants;
import app.util.AppUtils;
import app.util.CodeUtils;

public class BleServiceConnector {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until the first
     * connection.
     */
    private static BluetoothLeService service = null;
    private static BleServiceConnector instance;
    public static boolean testEnabled = true;
    public static boolean syncEnabled = true;

    public static void bindService(Context context) {
        if (serviceConnection != null) {
            Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
            context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static BluetoothLeService getService() {
        return service;
    }

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static BleServiceConnector getInstance() {
        if (instance == null) {
            instance = new BleServiceConnector();
        }
        return instance;
    }

    /**
     * Clears serviceConnection after unbinding, so a second unbind does nothing and a later
     * bindService also does nothing, since both check that field for null.
     */
    public static void unbindService(Context context) {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast throws ClassCastException for any binder that is not a
            // BluetoothLeService.LocalBinder.
            BleServiceConnector.service = ((BluetoothLeService.LocalBinder) service)
                    .getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BleServiceConnector.service = null;
        }

    };

    public boolean sendTake(long aperture, long Time) {
        // The three numbers are joined as decimal digits with no separator, e.g. 500, 28 and 100
        // give "50028100,Take".
        String timecode = AppUtils.elapsedSince2017() + aperture + Time + ",Take";
        // getBytes() here uses the platform default charset, while sendPset and sendPsub encode
        // with the ASCII charset.
        byte[] send = timecode.getBytes();
        return service.sendCommand(send, null);
    }

    public boolean sendTest(BleCallback callback) {
        long time = AppUtils.elapsedSince2017();
        String send = time + ",Test";
        return service.sendCommand(send.getBytes(), callback);
    }


    public boolean sendPset(String content, BleCallback callback) {
        String pset = CodeUtils.buildCode(content, "Pset");
        byte[] send = pset.getBytes(CharsetConstants.asciiCharset);
        return service.sendCommand(send, callback);
    }


    public boolean sendSync() {
        String code = AppUtils.elapsedSince2017() + ",Sync";
        byte[] send = code.getBytes();
        return service.sendCommand(send, null);
    }

    /**
     * Returns false with a toast when the service is unbound; with a context it also requires
     * isAnySavedDeviceConnected. A null context skips both the toasts and the device check, so a
     * bound service alone gives true.
     */
    public boolean checkConnected(Context context) {
        if (service == null) {
            if (context != null) {
                AppUtils.showToast(context, context.getResources().getString(R.string.bluetooth_service_null));
            }

            return false;
        } else if (context != null) {
            if (!service.isAnySavedDeviceConnected(context)) {
                AppUtils.showToast(context, context.getResources().getString(R.string.no_connected_devices));
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as checkConnected, but it checks the single device given by mac.
     */
    public boolean checkDeviceConnected(Context context, String mac) {
        if (service == null) {
            if (context != null) {
                AppUtils.showToast(context, context.getResources().getString(R.string.bluetooth_service_null));
            }

            return false;
        } else if (context != null) {
            if (!service.isDeviceConnected(mac)) {
                AppUtils.showToast(context, context.getResources().getString(R.string.no_connected_devices));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the timestamp placed in the command rather than the result of sendCommand.
     */
    public long sendTime(BleCallback callback) {
        long time = AppUtils.elapsedSince2017();
        String send = time + ",Time";
        service.sendCommand(send.getBytes(), callback);
        return time;
    }

    public boolean sendPsub(String content, BleCallback callback) {
        String Psub = CodeUtils.buildCode(content, "Psub");
        byte[] send = Psub.getBytes(CharsetConstants.asciiCharset);
        return service.sendCommand(send, callback);
    }

}
