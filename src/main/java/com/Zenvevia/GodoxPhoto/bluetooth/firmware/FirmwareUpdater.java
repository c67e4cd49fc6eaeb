/*
 * Checks a remote JSON manifest for a firmware image, stores its fields in SetDataPrefs, and
 * downloads the image into the app's private files directory, reporting each outcome through a
 * FirmwareCallback. fetchVersionInfo is the entry point. Offline, it only checks for a version and
 * file saved earlier. Online, it fetches the manifest on a worker thread and hands the body to
 * parseVersionInfo, which stores the metadata and calls downloadFile. When the manifest version
 * differs numerically from the saved one, the previous metadata is copied under keys prefixed with
 * "old" and the existing image file is renamed with the same prefix before the new one is fetched.
 */
package com.Zenvevia.GodoxPhoto.bluetooth.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.SetDataPrefs;

public class FirmwareUpdater {
    /**
     * 固件在应用文件目录中的文件名
     */
    public static String firmwareFolder = "Shoes_Firmware";
    /**
     * Supplies the files directory, the connectivity service and the preference store to every
     * step.
     */
    private Context context;
    /**
     * Chunk size in bytes for each read while copying the download to disk.
     */
    private static int bufferSize = 8096;

    /**
     * Returns true as soon as any network listed by the ConnectivityManager is in the CONNECTED
     * state; a missing service or an empty list gives false.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        }
        return false;
    }
    /**
     * Full path of the latest download target, written by the download thread each time
     * downloadFile runs.
     */
    private String  downloadPath = "";

    public FirmwareUpdater(Context context) {
        this.context = context;

    }

    // 获取存有版本信息的json文件的网络地址; the system property firmware.versionUrl points it
    // at another server, such as the stand-in stubs/FirmwareServer.java on this machine
    private String getVersionUrl(String version) {
        return System.getProperty("firmware.versionUrl", "https://firmware-updates.example/BLE_OTA/flashlamp/ver_info.json");
    }


    /**
     * Unless offline, this returns immediately while a new thread performs the request, so
     * callbacks arrive off the calling thread.
     */
    public void fetchVersionInfo(final String version, final FirmwareCallback callback) {
        // Offline, the callback runs synchronously on the caller's thread and succeeds only if an
        // earlier run saved a version and left an image file behind.
        if (!isNetworkConnected(context)) {
            String savedVersion = SetDataPrefs.readString(context, "version");
            if (!savedVersion.equals("")) {
                File file = new File(context.getFilesDir() + "/" + firmwareFolder);
                // A file of 1024 bytes or less counts as missing, which also rejects an empty or
                // truncated file left when a download stops part way.
                if (file.isFile() && file.length() > 1024) {
                    callback.URLConnectionSuccess();
                } else {
                    callback.URLConnectionFail(0);
                }
            } else {
                callback.URLConnectionFail(0);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {

                    URL url = new URL(getVersionUrl(version));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // Only a 200 response is read; any other status, such as 404, reports code 1
                    // without parsing.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        // parseVersionInfo runs on this worker thread and then starts the image
                        // download on another new thread.
                        parseVersionInfo(response.toString(), firmwareFolder, callback);
                    } else {
                        callback.URLConnectionFail(1);
                    }
                } catch (Exception e) {
                    // Covers a malformed URL, a connect or read timeout after 5 seconds, and I/O
                    // errors while reading the body.
                    callback.URLConnectionFail(1);
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();

    }

    /**
     * tag is both the file name under the files directory and the suffix of the backup name.
     * getString throws JSONException when any of the six keys is missing, which ends in code 3.
     */
    private void parseVersionInfo(String json, String tag, FirmwareCallback callback) {
        JSONArray features = null;
        try {

            JSONObject jsonObject = new JSONObject(json);
            String name = jsonObject.getString("name");
            String version = jsonObject.getString("version");
            String IC = jsonObject.getString("IC");
            String mode = jsonObject.getString("mode");
            String update_time = jsonObject.getString("update_time");
            String appurl = jsonObject.getString("appurl");
            // An empty value in any required field rejects the manifest before anything is stored.
            if (name.equals("") || version.equals("") ||  IC.equals("") || mode.equals("") || update_time.equals("") || appurl.equals("")) {
                callback.URLConnectionFail(3);
                return;
            }
            //写入json数据
            String savedVersion = SetDataPrefs.readString(context, "version");
            // First run: nothing is saved yet, so the fields are stored and the download starts
            // with no comparison or backup.
            if (savedVersion.equals("")) {
                SetDataPrefs.writeString(context, "name", name);
                SetDataPrefs.writeString(context, "version", version);
                SetDataPrefs.writeString(context, "IC", IC);
                SetDataPrefs.writeString(context, "mode", mode);
                SetDataPrefs.writeString(context, "update_time", update_time);
                SetDataPrefs.writeString(context, "appurl", appurl);
                features = jsonObject.getJSONArray("new_features");
                String[] descriptions = new String[features.length()];

                for (int i = 0; i < features.length(); i++) {
                    try {
                        // An entry that is not an object or has no feature key becomes an empty
                        // string, so one bad entry does not fail the whole list.
                        descriptions[i] = ((JSONObject) features.get(i)).getString("feature");
                    } catch (Exception e) {
                        descriptions[i] = "";
                    }
                }
                // An empty new_features array leaves any earlier feature_list in place.
                if (descriptions.length > 0) {
                    SetDataPrefs.writeStringArray(context, "feature_list", descriptions);
                }
                downloadFile(appurl, tag, callback);
                return;
            }

            // Versions are compared as floats. For example, "1.10" and "1.1" both parse to 1.1,
            // count as equal and skip the backup. A non-numeric version on either side throws
            // NumberFormatException and reports code 3.
            if (Float.parseFloat(SetDataPrefs.readString(context, "version")) != Float.parseFloat(version)) {

                // The current metadata is copied under old-prefixed keys before being overwritten
                // below. Only one previous release is kept, because the next change replaces these
                // keys.
                SetDataPrefs.writeString(context, "oldname", SetDataPrefs.readString(context, "name"));
                SetDataPrefs.writeString(context, "oldversion", SetDataPrefs.readString(context, "version"));
                SetDataPrefs.writeString(context, "oldIC", SetDataPrefs.readString(context, "IC"));
                SetDataPrefs.writeString(context, "oldmode", SetDataPrefs.readString(context, "mode"));
                SetDataPrefs.writeString(context, "oldupdate_time", SetDataPrefs.readString(context, "update_time"));
                SetDataPrefs.writeString(context, "oldappurl", SetDataPrefs.readString(context, "appurl"));
                SetDataPrefs.writeStringArray(context, "oldfeature_list", SetDataPrefs.readStringArray(context, "feature_list"));


                String originpath = context.getFilesDir() + "/" + tag;

                // Moves the current image, e.g. files/Shoes_Firmware to files/oldShoes_Firmware.
                // The boolean result is not checked, so a missing file does not stop the update.
                renameFile(originpath, context.getFilesDir() + "/old" + tag);
                SetDataPrefs.writeString(context, "name", name);
                SetDataPrefs.writeString(context, "version", version);
                SetDataPrefs.writeString(context, "IC", IC);
                SetDataPrefs.writeString(context, "mode", mode);
                SetDataPrefs.writeString(context, "update_time", update_time);
                SetDataPrefs.writeString(context, "appurl", appurl);
                features = jsonObject.getJSONArray("new_features");
                String[] descriptions = new String[features.length()];

                for (int i = 0; i < features.length(); i++) {
                    try {
                        descriptions[i] = ((JSONObject) features.get(i)).getString("feature");
                    } catch (Exception e) {
                        descriptions[i] = "";
                    }
                }
                if (descriptions.length > 0) {
                    SetDataPrefs.writeStringArray(context, "feature_list", descriptions);
                }

            } else {
                // Same version: the fields are refreshed in place with no backup, and the image is
                // still downloaded again below.
                SetDataPrefs.writeString(context, "name", name);
                SetDataPrefs.writeString(context, "version", version);
                SetDataPrefs.writeString(context, "IC", IC);
                SetDataPrefs.writeString(context, "mode", mode);
                SetDataPrefs.writeString(context, "update_time", update_time);
                SetDataPrefs.writeString(context, "appurl", appurl);
                features = jsonObject.getJSONArray("new_features");
                String[] descriptions = new String[features.length()];

                for (int i = 0; i < features.length(); i++) {
                    try {
                        descriptions[i] = ((JSONObject) features.get(i)).getString("feature");
                    } catch (Exception e) {
                        descriptions[i] = "";
                    }

                }
                if (descriptions.length > 0) {
                    SetDataPrefs.writeStringArray(context, "feature_list", descriptions);
                }


            }

            // Reached by both the changed and unchanged version branches, so every valid manifest
            // after the first run also triggers a download.
            downloadFile(appurl, tag, callback);
        } catch (JSONException | NumberFormatException e) {
            callback.URLConnectionFail(3);
            e.printStackTrace();
        }
    }

    /**
     * Returns File.renameTo's result, which is false when the source does not exist or the move
     * cannot be made.
     */
    public boolean renameFile(String oldPath, String newPath) {

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        return oldFile.renameTo(newFile);
    }

    /**
     * filePath is the remote URL and localPath the file name under the files directory. Any
     * failure during the request or copy reports code 2.
     */
    public void downloadFile(final String filePath, final String localPath, final FirmwareCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                byte[] buffer = new byte[bufferSize];
                HttpURLConnection connection = null;
                try {

                    URL url = null;
                    url = new URL(filePath);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    bis = new BufferedInputStream(connection.getInputStream());
                    downloadPath = context.getFilesDir() + "/" + localPath;
                    File file = new File(downloadPath);
                    // Parent directories are created only when the target file is missing; an
                    // existing file is truncated by the FileOutputStream below.
                    if (!file.exists()) {
                        File fileParent = file.getParentFile();
                        if (!fileParent.exists()) {
                            fileParent.mkdirs();
                        }
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(downloadPath);
                    int count;
                    while ((count = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    // Success is reported once the stream reaches end of data, so a receiver may
                    // see it before the file and connection are closed on the following lines.
                    callback.URLConnectionSuccess();
                    fos.close();
                    bis.close();
                    connection.disconnect();
                } catch (MalformedURLException e) {
                    callback.URLConnectionFail(2);
                    e.printStackTrace();
                } catch (Exception e) {
                    callback.URLConnectionFail(2);
                    e.printStackTrace();
                } finally {
                    // Closing again here also releases the streams and connection on error paths;
                    // closing an already closed stream does nothing further.
                    try {
                        if (fos != null) fos.close();
                        if (bis != null) bis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
        }).start();

    }

    /**
     * Receives the results of fetchVersionInfo and downloadFile, usually on a background thread.
     */
    public interface FirmwareCallback {
        void URLConnectionSuccess();

        /**
         * debug carries the failure code: 0 offline with no usable saved firmware, 1 manifest
         * request failed, 2 image download failed, 3 manifest invalid or version not numeric.
         */
        void URLConnectionFail(int debug);
    }

}
