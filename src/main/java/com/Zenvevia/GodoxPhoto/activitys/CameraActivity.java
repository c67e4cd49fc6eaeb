/*
 * Runs a camera screen that can fire external flashes over BLE in step with each shot. onCreate
 * binds views, sets up the camera view, attaches listeners and loads the flash option list, and
 * onResume opens the camera and builds the ISO list inside the open callback. Picker choices are
 * written to static CameraSettings fields, one per lens, so they outlive this instance and a lens
 * switch. A shot goes from takePhoto, through ExposureMeter sync when a flash is connected and
 * ready, then an optional countdown, then doCapture and cameraView.takePicture. From there the
 * CaptureListener callbacks send the BLE trigger, play the shutter sound and re-enable the shutter
 * button.
 */
package com.Zenvevia.GodoxPhoto.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.flash.ExposureMeter;
import app.flash.FlashSettingsEncoder;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.flash.FlashActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.bluetooth.DeviceModels;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus.FocusImageView;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.CameraCallback;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.CameraTextureView;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.CaptureListener;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.ExposureConstants;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.FinishCallback;
import com.Zenvevia.GodoxPhoto.views.CameraLodingDialog;
import com.Zenvevia.GodoxPhoto.views.RulerVerticalSeekbar;
import com.Zenvevia.GodoxPhoto.views.selectedviews.ScrollPickerView;
import com.Zenvevia.GodoxPhoto.views.selectedviews.StringScrollPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.flash.config.FlashConfigManager;
import app.image.ImageLoader;
import app.core.base.image.PhotoFiles;
import app.util.AppUtils;

public class CameraActivity extends Activity implements View.OnClickListener {

    private Context appContext;
    /**
     * Camera mode passed to openCamera, setCameraModle and setSizeAndMode. It stays MODE_FOCUSED
     * for any named flash mode and becomes MODE_FAST only when "No Flash" is selected, and both
     * loadFlashOptions and applyFlashSettings recompute it.
     */
    private int flashModeCode = ExposureConstants.MODE_FOCUSED;
    /**
     * Label of the selected exposure option: either "No Flash" or a name from FlashConfigManager.
     * Named modes are parsed as a shutter speed and are also the key for picture size. It stays
     * empty until loadFlashOptions runs in onCreate.
     */
    private String flashMode = "";
    /**
     * Parsed from the selected isoOptions entry. It is applied to the camera on open and on each
     * ISO pick, and doCapture packs it into the BLE settings frame.
     */
    private int isoValue;

    /** 当前是 "No Flash" */
    private boolean noFlash = false;

    /** 当前延迟秒数: 0=关, 3/10=开 */
    private int delaySeconds = 0;

    /** 闪光灯手电筒开关状态 */
    private boolean flashlightOn = false;

    /** 回电状态 */
    private boolean charging = false;

    /** 同步返回的索引，发送触发指令时使用 */
    private int selectedIndex = 0;

    /** 是否已加载 ISO 选项（切换镜头时重置） */
    private boolean isoOptionsLoaded = false;

    /** 相机尺寸模式（来自闪光配置） */
    private int sizeMode;

    /** 延迟倒计时剩余秒数 */
    private int countdownLeft = 0;

    /** 同步控制器、倒计时 Timer、快门音效 */
    private ExposureMeter controller;
    /**
     * Non-null only while a countdown is running; cancelCountdown cancels it and sets it back to
     * null.
     */
    private Timer delayTimer;
    private SoundPool soundPool;
    /**
     * Handle returned by SoundPool.load, used by playShutterSound.
     */
    private int shutterSoundId;

    /** 倒计时对话框 */
    private CameraLodingDialog loadingDialog;

    /** Activity 名称，由 Intent 传入 */
    private String activityName = "";

    /** Views */
    private RelativeLayout backLayout;
    private ImageView flashlightIcon, delayedIcon;
    private LinearLayout delayedLayout;
    private TextView delayLabel, delayCountText;
    private ImageButton switchCameraButton;
    private RelativeLayout flashLightLayout;

    /** Camera layout */
    private CameraTextureView cameraView;
    private FocusImageView focusImageView;
    private RelativeLayout bottomLayout;

    /** Take photo layout */
    private ImageButton albumButton;
    private ImageButton settingButton;
    private ImageButton takePictureButton;

    /** ISO layout */
    private LinearLayout isoLayout;
    private StringScrollPicker isoPicker;
    /**
     * Index 0 holds the opened camera's minimum ISO and the rest are fixed values, so
     * CameraSettings.isoIndexBack/Front are positions in this list.
     */
    private List<CharSequence> isoOptions;

    /** Exposure layout */
    private LinearLayout exposureLayout;
    private StringScrollPicker exposurePicker;
    /**
     * Index 0 is always "No Flash" and the configured flash names follow it, so
     * CameraSettings.flashIndexBack/Front are positions in this list.
     */
    private List<CharSequence> exposureOptions;

    /** AE layout */
    private LinearLayout aeLayout;
    private RulerVerticalSeekbar aeSeekbar;
    private ImageView addButton, reduceButton;

    /** Recovery / AWB layout */
    private RelativeLayout awbResetLayout;
    private ImageButton awbButton, recoveryButton;

    /** AWB / Cloud / Lightning / Sunlight / W1 / W2 / Light layout */
    private LinearLayout awbLayout;
    private ImageView awbIcon, cloudIcon, lightningIcon, sunlightIcon;
    private ImageView w1LightIcon, w2LightIcon, lightIcon;

    /** AWB 展开动画 */
    private Animation awbAnimation;

    /**
     * 更新 AE + / − 按钮边距，使其位于 SeekBar 进度条左侧。
     */
    private void updateAddReduceMargins() {
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // One margin serves both buttons, offset 15 dp left of the seekbar's left distance; for
        // example, a distance of 100 px at density 3 gives 100 - 45 = 55 px. aeSeekbar and both
        // buttons must already be bound.
        int leftMargin = (int) (aeSeekbar.getLeftDistance() - 15 * MainActivity.density);
        addParams.setMargins(leftMargin, 0, 0, 0);
        addButton.setLayoutParams(addParams);

        LinearLayout.LayoutParams reduceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        reduceParams.setMargins(leftMargin, 0, 0, 0);
        reduceButton.setLayoutParams(reduceParams);
    }

    /** AE 调节监听器：记录全局进度值 */
    private RulerVerticalSeekbar.OnRulerVerticalSeekbarChangeListener rulerVerticalSeekbarChangeListener =
            new RulerVerticalSeekbar.OnRulerVerticalSeekbarChangeListener() {
                @Override
                public void onRulerProgressChanged(RulerVerticalSeekbar seekbar, int progress) {
                    // Stored statically so initCamera can restore it and doCapture can send it in
                    // the BLE frame.
                    CameraSettings.aeProgress = progress;
                }
            };

    /**
     * 闪光模式变更时调用，更新相机模式/尺寸模式、ISO 面板可见性与曝光时间。
     */
    private void applyFlashSettings() {
        // Picture size depends on both the mode name and the current lens, so the same mode can
        // yield different sizes on front and back.
        sizeMode = FlashConfigManager.getInstance().getPictureSize(flashMode, cameraView.getLENS_FACING());

        // The literal must match the first entry added in loadFlashOptions.
        if (flashMode.equals("No Flash")) {
            noFlash = true;
            flashModeCode = ExposureConstants.MODE_FAST;
            AppUtils.showToast(appContext, appContext.getResources().getString(R.string.no_flash));
        } else {
            noFlash = false;
            flashModeCode = ExposureConstants.MODE_FOCUSED;
        }

        // There are three cases. If only the size changed, just the size is updated. If both size
        // and mode changed, setSizeAndMode applies them together. If only the mode changed, just
        // the mode is updated. The ISO panel is shown or hidden only when the mode changes, and it
        // is hidden in MODE_FAST.
        if (sizeMode != cameraView.getSizeModle()) {
            if (cameraView.getCameraModle() == flashModeCode) {
                cameraView.setPSizeModle(sizeMode);
            } else {
                cameraView.setSizeAndMode(sizeMode, flashModeCode);
                if (flashModeCode != ExposureConstants.MODE_FAST) {
                    isoLayout.setVisibility(View.VISIBLE);
                } else {
                    isoLayout.setVisibility(View.GONE);
                }
            }
        } else if (cameraView.getCameraModle() != flashModeCode) {
            cameraView.setCameraModle(flashModeCode);
            if (flashModeCode != ExposureConstants.MODE_FAST) {
                isoLayout.setVisibility(View.VISIBLE);
            } else {
                isoLayout.setVisibility(View.GONE);
            }
        }

        // A fixed exposure time applies only to named flash modes. The mode name itself is parsed
        // into the value passed to setExposureTime.
        if (!noFlash) {
            long shutterNs = ExposureConstants.parseShutterSpeed(flashMode);
            cameraView.setExposureTime(shutterNs, false);
        }
    }

    /**
     * 按当前镜头方向加载曝光选项。
     */
    private void refreshFlashOptions() {
        loadFlashOptions(cameraView.getLENS_FACING());
    }

    /**
     * 加载曝光选项并恢复上次选中位置。
     *
     * @param lensFacing 镜头方向（1 与其他方向分别保存选中位置）
     */
    private void loadFlashOptions(int lensFacing) {
        // A new list is built on each call, so options from the other lens never leak into it.
        exposureOptions = new ArrayList<>();

        List<String> flashNames = FlashConfigManager.getInstance().getNames(lensFacing);
        exposureOptions.add("No Flash");

        // A null or empty name list leaves "No Flash" as the only option.
        if (flashNames != null && !flashNames.isEmpty()) {
            for (int i = 0; i < flashNames.size(); i++) {
                exposureOptions.add(flashNames.get(i));
            }
        }

        exposurePicker.setData(exposureOptions);
        // Only the back lens uses flashIndexBack; every other lens value shares flashIndexFront.
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            // A negative index means nothing was chosen yet. It defaults to 1, the first
            // configured flash, when one exists, else to 0. For example, names [A, B] give [No
            // Flash, A, B], index 1 and flashMode "A".
            if (CameraSettings.flashIndexBack < 0) {
                if (exposureOptions.size() > 1) {
                    CameraSettings.flashIndexBack = 1;
                } else {
                    CameraSettings.flashIndexBack = 0;
                }
            }
            exposurePicker.setSelectedPosition(CameraSettings.flashIndexBack, false);
            flashMode = exposureOptions.get(CameraSettings.flashIndexBack).toString();
        } else {
            if (CameraSettings.flashIndexFront < 0) {
                if (exposureOptions.size() > 1) {
                    CameraSettings.flashIndexFront = 1;
                } else {
                    CameraSettings.flashIndexFront = 0;
                }
            }
            exposurePicker.setSelectedPosition(CameraSettings.flashIndexFront, false);
            flashMode = exposureOptions.get(CameraSettings.flashIndexFront).toString();
        }
        // noFlash and flashModeCode are recomputed from the restored selection.
        noFlash = false;
        flashModeCode = ExposureConstants.MODE_FOCUSED;
        // The same rule as applyFlashSettings, but this only sets the fields and does not touch
        // the camera.
        if (flashMode.equals("No Flash")) {
            flashModeCode = ExposureConstants.MODE_FAST;
            noFlash = true;
        }
    }

    /**
     * 生成 ISO 选项列表（首项为相机最小 ISO）并设置到选择器，恢复上次选中位置。
     */
    private void loadIsoOptions() {
        // This must run after the camera is open, because getMinIso supplies entry 0. Every entry
        // must be a decimal integer string, because it is later parsed with Integer.valueOf.
        isoOptions = new ArrayList<>();

        isoOptions.add(String.valueOf(cameraView.getMinIso()));
        isoOptions.add("64");
        isoOptions.add("80");
        isoOptions.add("100");
        isoOptions.add("125");
        isoOptions.add("150");
        isoOptions.add("160");
        isoOptions.add("200");
        isoOptions.add("250");
        isoOptions.add("320");
        isoOptions.add("400");
        isoOptions.add("500");
        isoOptions.add("640");
        isoOptions.add("800");
        isoOptions.add("1000");
        isoOptions.add("1250");
        isoOptions.add("1600");
        isoOptions.add("1800");

        isoPicker.setData(isoOptions);
        int isoIndex;
        if (cameraView.getLENS_FACING() == CameraCharacteristics.LENS_FACING_BACK) {
            // A negative stored index falls back to 0, the camera's minimum ISO.
            if (CameraSettings.isoIndexBack < 0) {
                CameraSettings.isoIndexBack = 0;
            }
            isoPicker.setSelectedPosition(CameraSettings.isoIndexBack, false);
            isoIndex = CameraSettings.isoIndexBack;
        } else {
            if (CameraSettings.isoIndexFront < 0) {
                CameraSettings.isoIndexFront = 0;
            }
            isoPicker.setSelectedPosition(CameraSettings.isoIndexFront, false);
            isoIndex = CameraSettings.isoIndexFront;
        }
        // For example, a stored index of 3 selects "100", so isoValue becomes 100.
        isoValue = Integer.valueOf(isoOptions.get(isoIndex).toString());
    }

    /** 绑定所有视图的点击监听器和选择器监听器 */
    private void bindListeners() {
        backLayout.setOnClickListener(this);
        flashlightIcon.setOnClickListener(this);
        delayedLayout.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        flashLightLayout.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        awbButton.setOnClickListener(this);
        awbIcon.setOnClickListener(this);
        cloudIcon.setOnClickListener(this);
        lightningIcon.setOnClickListener(this);
        sunlightIcon.setOnClickListener(this);
        w1LightIcon.setOnClickListener(this);
        w2LightIcon.setOnClickListener(this);
        lightIcon.setOnClickListener(this);
        addButton.setOnClickListener(this);
        reduceButton.setOnClickListener(this);
        aeSeekbar.setOnRulerVerticalSeekbarChangeListener(rulerVerticalSeekbarChangeListener);

        // onDown stops focusing and locks the shutter, settings and album buttons while the picker
        // scrolls; onSelected unlocks them again.
        isoPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onDown() {
                cameraView.setIsFocusing(false);
                takePictureButton.setClickable(false);
                settingButton.setClickable(false);
                albumButton.setClickable(false);
            }

            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                if (cameraView.getLENS_FACING() == CameraCharacteristics.LENS_FACING_BACK) {
                    // The index is saved per lens, so switching lenses brings back each lens's own
                    // ISO choice.
                    CameraSettings.isoIndexBack = position;
                } else {
                    CameraSettings.isoIndexFront = position;
                }
                isoValue = Integer.valueOf(isoOptions.get(position).toString());
                cameraView.setIso(isoValue, true);
                cameraView.setIsFocusing(true);
                takePictureButton.setClickable(true);
                settingButton.setClickable(true);
                albumButton.setClickable(true);
            }
        });

        // Works like the ISO picker, but a selection also reapplies the flash mode to the camera.
        exposurePicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onDown() {
                cameraView.setIsFocusing(false);
                takePictureButton.setClickable(false);
                settingButton.setClickable(false);
                albumButton.setClickable(false);
            }

            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                if (cameraView.getLENS_FACING() == CameraCharacteristics.LENS_FACING_BACK) {
                    CameraSettings.flashIndexBack = position;
                } else {
                    CameraSettings.flashIndexFront = position;
                }
                // The position indexes exposureOptions, so position 0 yields "No Flash" and
                // applyFlashSettings moves the camera to MODE_FAST and hides the ISO panel.
                flashMode = exposureOptions.get(position).toString();
                applyFlashSettings();
                cameraView.setIsFocusing(true);
                takePictureButton.setClickable(true);
                settingButton.setClickable(true);
                albumButton.setClickable(true);
            }
        });
    }

    /** 初始化 SoundPool 并加载快门音效 */
    private void initSound() {
        soundPool = new SoundPool.Builder().build();
        shutterSoundId = soundPool.load(this, R.raw.kuaimen, 1);
    }

    /** 初始化相机引擎、焦点视图、底部面板并恢复 AE 进度 */
    private void initCamera() {
        cameraView.setActivity(this);
        // Gives the camera view the file that photos are written to, taken from PhotoFiles.
        cameraView.setPicSaveFile(PhotoFiles.newPicSaveFile());
        cameraView.setFocusImageViewInit(focusImageView);
        cameraView.setBottomViewInit(bottomLayout);
        initSound();
        // Restores the statically kept AE progress, so the value carries over between instances of
        // this activity.
        aeSeekbar.setProgress(CameraSettings.aeProgress);
    }

    /** 通过 findViewById 绑定所有视图，并更新 AE 按钮边距 */
    private void bindViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        flashlightIcon = (ImageView) findViewById(R.id.iv_flashlight);
        delayedLayout = (LinearLayout) findViewById(R.id.lr_delayed);
        delayedIcon = (ImageView) findViewById(R.id.iv_delayed);
        delayLabel = (TextView) findViewById(R.id.tv_de);
        delayCountText = (TextView) findViewById(R.id.tv_delayed);
        switchCameraButton = (ImageButton) findViewById(R.id.iv_switch_camera);
        flashLightLayout = (RelativeLayout) findViewById(R.id.rl_flash_light);
        cameraView = (CameraTextureView) findViewById(R.id.cameraTextureView);
        focusImageView = (FocusImageView) findViewById(R.id.focusImageView);
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        albumButton = (ImageButton) findViewById(R.id.iv_image);
        settingButton = (ImageButton) findViewById(R.id.iv_setting);
        takePictureButton = (ImageButton) findViewById(R.id.iv_takePicture);
        isoLayout = (LinearLayout) findViewById(R.id.lr_iso);
        isoPicker = (StringScrollPicker) findViewById(R.id.sp_iso);
        exposureLayout = (LinearLayout) findViewById(R.id.lr_exposuretime);
        exposurePicker = (StringScrollPicker) findViewById(R.id.sp_exposuretime);
        aeLayout = (LinearLayout) findViewById(R.id.lr_ae);
        aeSeekbar = (RulerVerticalSeekbar) findViewById(R.id.rvs_ae);
        addButton = (ImageView) findViewById(R.id.iv_add);
        reduceButton = (ImageView) findViewById(R.id.iv_reduce);
        awbResetLayout = (RelativeLayout) findViewById(R.id.rl_re_awb);
        awbButton = (ImageButton) findViewById(R.id.ib_awb);
        recoveryButton = (ImageButton) findViewById(R.id.ib_recovery_electricity);
        awbLayout = (LinearLayout) findViewById(R.id.lr_awb);
        awbIcon = (ImageView) findViewById(R.id.iv_awb);
        cloudIcon = (ImageView) findViewById(R.id.iv_cloud);
        lightningIcon = (ImageView) findViewById(R.id.iv_lightning);
        sunlightIcon = (ImageView) findViewById(R.id.iv_sunlight);
        w1LightIcon = (ImageView) findViewById(R.id.iv_w1_light);
        w2LightIcon = (ImageView) findViewById(R.id.iv_w2_light);
        lightIcon = (ImageView) findViewById(R.id.iv_light);
        // Called last because the margins are computed from aeSeekbar and applied to the add and
        // reduce buttons bound above.
        updateAddReduceMargins();
    }

    /** 播放快门音效 */
    private void playShutterSound() {
        soundPool.play(shutterSoundId, 1f, 1f, 0, 0, 1f);
    }

    /**
     * 通过 BLE 发送闪光灯触发指令。
     *
     * @param delay        基础延迟，与配置中的闪光时间相加
     * @param exposureTime 曝光时间
     */
    private void sendTakeCommand(int delay, long exposureTime) {
        // No-flash shots never send a trigger.
        if (noFlash) return;

        // The model prefix of the connected device selects the flash timing; an empty prefix means
        // no match, so nothing is sent.
        String deviceType = DeviceModels.extractModelPrefix(BluetoothLeService.connectedDeviceName);
        if (deviceType.equals("")) {
            return;
        }

        // The total is the base delay plus the configured flash time for this shutter speed
        // string, device model and lens. For example, a delay of 5 plus a configured 20 gives 25,
        // which is sent, while a total under 10 is logged and dropped.
        int flashDelay = delay + FlashConfigManager.getInstance().getFlashTimeByMode(
                ExposureConstants.formatShutterSpeed(exposureTime),
                deviceType,
                cameraView.getLENS_FACING());

        if (flashDelay < 10) {
            Log.e("CameraTextureView", "预约时间异常：" + flashDelay);
            return;
        }

        // selectedIndex was set by syncListener.onResult during the sync that came before this
        // shot.
        BleServiceConnector.getInstance().sendTake(selectedIndex, flashDelay);
    }

    /**
     * 切换延迟模式：关 → 3s → 10s → 关。
     *
     * @return 当前延迟秒数
     */
    private int toggleDelay() {
        // The cycle is 0 → 3 → 10 → 0, and any other value also falls through to 0.
        if (delaySeconds == 0) {
            delaySeconds = 3;
            delayedIcon.setBackgroundResource(R.mipmap.camera_delayed_on);
            delayLabel.setVisibility(View.VISIBLE);
        } else if (delaySeconds == 3) {
            delaySeconds = 10;
            delayedIcon.setBackgroundResource(R.mipmap.camera_delayed_on);
            delayLabel.setVisibility(View.VISIBLE);
        } else {
            delaySeconds = 0;
            delayedIcon.setBackgroundResource(R.mipmap.camera_delayed_off);
            delayLabel.setVisibility(View.GONE);
        }
        // When the delay is off the label reads "0s" but stays hidden.
        delayLabel.setText(delaySeconds + "s");
        return delaySeconds;
    }

    /**
     * 显示 / 隐藏 AWB（自动白平衡）面板。
     *
     * @param show true = 展开 AWB 面板，false = 收起
     */
    private void showAwbPanel(boolean show) {
        // Focusing stays off while the panel is open and comes back when it closes.
        cameraView.setIsFocusing(!show);
        if (show) {
            // The ISO panel is only ever shown together with the exposure panel, so checking the
            // exposure panel is enough to close both.
            if (exposureLayout.getVisibility() == View.VISIBLE) {
                isoLayout.setVisibility(View.GONE);
                exposureLayout.setVisibility(View.GONE);
            }
            awbResetLayout.setVisibility(View.GONE);
            aeLayout.setVisibility(View.GONE);
            awbLayout.setVisibility(View.VISIBLE);
            awbLayout.startAnimation(awbAnimation);
        } else {
            awbLayout.setVisibility(View.GONE);
            awbResetLayout.setVisibility(View.VISIBLE);
            aeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示 / 隐藏 ISO 选择面板。
     *
     * @param show true = 展开 ISO + 曝光面板，false = 收起
     */
    private void toggleIsoPanel(boolean show) {
        // The exposure list shows whenever the panel opens, but the ISO list appears only for a
        // named flash mode.
        cameraView.setIsFocusing(!show);
        if (show) {
            if (!flashMode.equals("No Flash")) {
                isoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            isoLayout.setVisibility(View.GONE);
        }
        exposureLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 加载最新保存的照片并显示到相册缩略图按钮上。
     *
     * @param imageButton 目标视图，为 null 时不做处理
     */
    private void loadLatestThumbnail(ImageView imageButton) {
        if (imageButton == null) return;

        // The first entry of PhotoFiles.listSavedPhotos is shown, so the order of that list
        // decides which photo appears. An empty list shows the default image.
        List<File> imageFiles = PhotoFiles.listSavedPhotos();
        if (!imageFiles.isEmpty()) {
            String filePath = imageFiles.get(0).getAbsolutePath();
            File imgFile = new File(filePath);
            ImageLoader.loadCenterCrop(appContext, imgFile, imageButton);
        } else {
            imageButton.setImageResource(R.drawable.image_p);
        }
    }

    /** 启动每秒一次的延迟倒计时，并显示加载对话框 */
    private void startCountdown() {
        // The dialog takes the duration in milliseconds, for example 3 s gives 3000.
        loadingDialog.showDialog(delaySeconds * 1000);
        // Cancels any earlier timer so only one countdown can trigger a capture.
        if (delayTimer != null) {
            cancelCountdown();
        }
        delayTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's thread, so the view and countdownLeft work is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tracing countdownLeft = 3: it shows 3, 2 and 1 on the ticks at 0, 1 and
                        // 2 s. At 3 s it reaches 0, the timer is cancelled, the text is hidden and
                        // doCapture runs.
                        if (countdownLeft > 0) {
                            if (delayCountText.getVisibility() == View.GONE) {
                                delayCountText.setVisibility(View.VISIBLE);
                            }
                            delayCountText.setText(String.valueOf(countdownLeft));
                            countdownLeft--;
                        } else {
                            cancelCountdown();
                            if (delayCountText.getVisibility() == View.VISIBLE) {
                                delayCountText.setVisibility(View.GONE);
                            }
                            doCapture();
                        }
                    }
                });
            }
        };
        // The first tick runs at once and the rest follow every 1000 ms.
        delayTimer.schedule(task, 0, 1000);
    }

    /** 取消延迟倒计时定时器 */
    private void cancelCountdown() {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    /** 拍照入口：根据闪光灯连接状态决定立即拍照或倒计时 */
    private void takePhoto() {
        // The shutter stays locked until onPhotoSaved, a sync failure or the not-ready branch
        // below unlocks it.
        cameraView.setIsFocusing(false);
        takePictureButton.setClickable(false);
        takePictureButton.setBackgroundResource(R.mipmap.take_picture_off);

        // Must be set before startCountdown, whose ticks count this field down.
        countdownLeft = delaySeconds;

        if (noFlash) {
            if (delaySeconds > 0) {
                startCountdown();
            } else {
                doCapture();
            }
            return;
        }

        // If connected and ready, the sync goes through ExposureMeter and continues in
        // syncListener. If connected but not ready, the UI is restored and a toast is shown. If
        // not connected, the shot goes ahead without sync.
        if (BleServiceConnector.getInstance().checkConnected(appContext)) {
            if (BleServiceConnector.getService().isReady()) {
                controller.start(syncListener);
            } else {
                cameraView.setIsFocusing(true);
                takePictureButton.setClickable(true);
                takePictureButton.setBackgroundResource(R.mipmap.take_picture_on);
                AppUtils.showToast(appContext, appContext.getResources().getString(R.string.huidian));
            }
        } else {
            // 未连接闪光灯：跳过同步，按倒计时处理
            if (delaySeconds > 0) {
                startCountdown();
            } else {
                doCapture();
            }
        }
    }

    /**
     * 最终拍照步骤：复位手电筒图标、发送 BLE 设置、触发快门。
     */
    private void doCapture() {
        // Only the torch flag and icon are reset here, so the next torch tap starts from off.
        if (flashlightOn) {
            flashlightOn = false;
            flashlightIcon.setBackgroundResource(R.mipmap.camera_flashlight_off);
        }

        // The settings frame goes out before takePicture and is built from ISO, flash mode, AE
        // progress and an aperture string made from "F" plus getAperture(), for example 1.8 gives
        // "F1.8".
        if (!noFlash && BleServiceConnector.getService().isAnySavedDeviceConnected(appContext)) {
            if (BleServiceConnector.getService().isReady()) {
                String aperture = "F" + cameraView.getAperture();
                BleServiceConnector.getService().sendRaw(FlashSettingsEncoder.buildFrame(
                        isoValue, flashMode, CameraSettings.aeProgress, aperture));
            }
        }

        // From here captureListener takes over: it sends the trigger, plays the sound and restores
        // the UI.
        cameraView.takePicture(captureListener);
    }

    /**
     * 通过模式索引选择白平衡预设。
     *
     * @param mode 模式索引: 0=AWB, 1=Cloud, 2=Lightning, 3=Sunlight, 4=W1, 5=W2, 6=Light
     * @param save true = 保存选择并收起 AWB 面板，false = 仅更新相机与图标
     */
    private void selectAwb(int mode, boolean save) {
        // The camera receives the mode and the save flag first. In modes 1–6 the switch then turns
        // on exactly one preset icon, while mode 0 leaves them all off, and a value outside 0–6
        // changes no icon.
        cameraView.setWhiteBalance(mode, save);

        switch (mode) {
            case 0:
                cloudIcon.setBackgroundResource(R.mipmap.camera_cloud_off);
                lightningIcon.setBackgroundResource(R.mipmap.flash_lamp_off);
                sunlightIcon.setBackgroundResource(R.mipmap.camera_sunlight_off);
                w1LightIcon.setBackgroundResource(R.mipmap.camera_w1_light_off);
                w2LightIcon.setBackgroundResource(R.mipmap.camera_w2_light_off);
                lightIcon.setBackgroundResource(R.mipmap.camera_light_off);
                awbButton.setBackgroundResource(R.mipmap.awb);
                break;
            case 1:
                cloudIcon.setBackgroundResource(R.mipmap.camera_cloud_on);
                lightningIcon.setBackgroundResource(R.mipmap.flash_lamp_off);
                sunlightIcon.setBackgroundResource(R.mipmap.camera_sunlight_off);
                w1LightIcon.setBackgroundResource(R.mipmap.camera_w1_light_off);
                w2LightIcon.setBackgroundResource(R.mipmap.camera_w2_light_off);
                lightIcon.setBackgroundResource(R.mipmap.camera_light_off);
                awbButton.setBackgroundResource(R.mipmap.camera_cloud_rr);
                break;
            case 2:
                cloudIcon.setBackgroundResource(R.mipmap.camera_cloud_off);
                lightningIcon.setBackgroundResource(R.mipmap.flash_lamp_on);
                sunlightIcon.setBackgroundResource(R.mipmap.camera_sunlight_off);
                w1LightIcon.setBackgroundResource(R.mipmap.camera_w1_light_off);
                w2LightIcon.setBackgroundResource(R.mipmap.camera_w2_light_off);
                lightIcon.setBackgroundResource(R.mipmap.camera_light_off);
                awbButton.setBackgroundResource(R.mipmap.flash_lamp_rr);
                break;
            case 3:
                cloudIcon.setBackgroundResource(R.mipmap.camera_cloud_off);
                lightningIcon.setBackgroundResource(R.mipmap.flash_lamp_off);
                sunlightIcon.setBackgroundResource(R.mipmap.camera_sunlight_on);
                w1LightIcon.setBackgroundResource(R.mipmap.camera_w1_light_off);
                w2LightIcon.setBackgroundResource(R.mipmap.camera_w2_light_off);
                lightIcon.setBackgroundResource(R.mipmap.camera_light_off);
                awbButton.setBackgroundResource(R.mipmap.camera_sunlight_rr);
                break;
            case 4:
                cloudIcon.setBackgroundResource(R.mipmap.camera_cloud_off);
                lightningIcon.setBackgroundResource(R.mipmap.flash_lamp_off);
                sunlightIcon.setBackgroundResource(R.mipmap.camera_sunlight_off);
                w1LightIcon.setBackgroundResource(R.mipmap.camera_w1_light_on);
                w2LightIcon.setBackgroundResource(R.mipmap.camera_w2_light_off);
                lightIcon.setBackgroundResource(R.mipmap.camera_light_off);
                awbButton.setBackgroundResource(R.mipmap.camera_w1_light_rr);
                break;
            case 5:
                cloudIcon.setBackgroundResource(R.mipmap.camera_cloud_off);
                lightningIcon.setBackgroundResource(R.mipmap.flash_lamp_off);
                sunlightIcon.setBackgroundResource(R.mipmap.camera_sunlight_off);
                w1LightIcon.setBackgroundResource(R.mipmap.camera_w1_light_off);
                w2LightIcon.setBackgroundResource(R.mipmap.camera_w2_light_on);
                lightIcon.setBackgroundResource(R.mipmap.camera_light_off);
                awbButton.setBackgroundResource(R.mipmap.camera_w2_light_rr);
                break;
            case 6:
                cloudIcon.setBackgroundResource(R.mipmap.camera_cloud_off);
                lightningIcon.setBackgroundResource(R.mipmap.flash_lamp_off);
                sunlightIcon.setBackgroundResource(R.mipmap.camera_sunlight_off);
                w1LightIcon.setBackgroundResource(R.mipmap.camera_w1_light_off);
                w2LightIcon.setBackgroundResource(R.mipmap.camera_w2_light_off);
                lightIcon.setBackgroundResource(R.mipmap.camera_light_on);
                awbButton.setBackgroundResource(R.mipmap.camera_light_rr);
                break;
        }
        // Only a user pick saves the mode and closes the panel; onResume passes false to restore
        // the saved mode without collapsing anything.
        if (save) {
            CameraSettings.awbMode = mode;
            showAwbPanel(false);
        }
    }

    /**
     * 拍照过程回调：按配置时机发送闪光指令、播放快门音效、保存后恢复按钮并更新缩略图。
     */
    private CaptureListener captureListener = new CaptureListener() {
        @Override
        public void onBurstPrepared(int delay, long exposureTime) {
            // getFlashStart decides when the trigger fires: 0 fires at burst preparation, 1 fires
            // at exposure start, and any other value sends no trigger.
            if (FlashConfigManager.getInstance().getFlashStart() == 0) {
                sendTakeCommand(delay, exposureTime);
            }
        }

        @Override
        public void onExposureStarted(int delay, long exposureTime) {
            if (FlashConfigManager.getInstance().getFlashStart() == 1) {
                sendTakeCommand(delay, exposureTime);
            }
        }

        @Override
        public void onImageReaderDone() {
            // 播放快门音效
            playShutterSound();
        }

        @Override
        public void onPhotoSaved(File pictureFile) {
            // The view updates are posted to the UI thread, which finally unlocks the shutter that
            // takePhoto locked.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    takePictureButton.setClickable(true);
                    takePictureButton.setBackgroundResource(R.mipmap.take_picture_on);
                    loadLatestThumbnail(albumButton);
                    cameraView.setIsFocusing(true);
                }
            });
        }
    };

    /**
     * 同步监听器：
     * onTick → 同步失败：恢复 UI
     * onResult → 同步成功：启动延迟倒计时或立即拍照
     */
    private ExposureMeter.SampleListener syncListener = new ExposureMeter.SampleListener() {
        @Override
        public void onTick() {
            // Undoes the shutter lock and focus stop applied at the start of takePhoto.
            takePictureButton.setClickable(true);
            takePictureButton.setBackgroundResource(R.mipmap.take_picture_on);
            cameraView.setIsFocusing(true);
            AppUtils.showToast(appContext, appContext.getResources().getString(R.string.sync_failure));
        }

        @Override
        public void onResult(int index) {
            // Kept for sendTakeCommand, which runs later from a capture callback.
            selectedIndex = index;
            if (delaySeconds > 0) {
                startCountdown();
            } else {
                doCapture();
            }
        }
    };

    /** 蓝牙广播接收器：监听回电状态变化并更新回电按钮图标 */
    private BroadcastReceiver electricityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Must match the action added to the filter in onCreate.
            if (intent.getAction().equals("ccom.zenvevia.shoes.bluetooth.STATE_IS_HUIDIAN")) {
                // A missing extra counts as not charging.
                charging = intent.getBooleanExtra("isHuiDian", false);
                if (charging) {
                    recoveryButton.setBackgroundResource(R.mipmap.camera_recovery_of_electricity_on);
                } else {
                    recoveryButton.setBackgroundResource(R.mipmap.camera_recovery_of_electricity_off);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_awb:
                showAwbPanel(true);
                break;
            case R.id.iv_reduce:
                // reduceProgress returns the new progress, which is stored statically like the
                // seekbar listener's value.
                CameraSettings.aeProgress = aeSeekbar.reduceProgress();
                break;

            /** 返回按钮 */
            case R.id.rl_back:
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
                break;

            /** 手电筒开关 */
            case R.id.iv_flashlight:
                if (flashlightOn) {
                    flashlightOn = false;
                    flashlightIcon.setBackgroundResource(R.mipmap.camera_flashlight_off);
                } else {
                    flashlightOn = true;
                    flashlightIcon.setBackgroundResource(R.mipmap.camera_flashlight_on);
                }
                cameraView.setFlashlight(flashlightOn);
                break;

            /** 延迟拍照切换 */
            case R.id.lr_delayed:
                toggleDelay();
                break;

            /** 切换前置 / 后置相机 */
            case R.id.iv_switch_camera:
                // Locked until switchLens reports onReady, so taps cannot overlap a switch.
                switchCameraButton.setClickable(false);
                // Clearing this makes the next openCamera callback in onResume rebuild the ISO
                // list for the new lens.
                isoOptionsLoaded = false;
                // The target is the front lens when the current one is back, otherwise it is back.
                int lensSwitch = CameraCharacteristics.LENS_FACING_FRONT;
                if (cameraView.getLENS_FACING() == CameraCharacteristics.LENS_FACING_BACK) {
                    switchCameraButton.setBackgroundResource(R.mipmap.switch_camera_on);
                } else {
                    lensSwitch = CameraCharacteristics.LENS_FACING_BACK;
                    switchCameraButton.setBackgroundResource(R.mipmap.switch_camera_off);
                }

                // Loading the target lens's options first means flashMode, noFlash and
                // flashModeCode all describe that lens before the camera reopens.
                loadFlashOptions(lensSwitch);
                // The ISO panel is adjusted only if the settings panel is open, otherwise it stays
                // hidden.
                if (exposureLayout.getVisibility() == View.VISIBLE) {
                    isoLayout.setVisibility(noFlash ? View.GONE : View.VISIBLE);
                }
                if (!noFlash) {
                    long shutterNs = ExposureConstants.parseShutterSpeed(flashMode);
                    cameraView.setExposureTime(shutterNs, false);
                }

                // Uses the target lens, not the current one, because getLENS_FACING still reports
                // the old lens at this point.
                sizeMode = FlashConfigManager.getInstance().getPictureSize(flashMode, lensSwitch);
                // The lens reopens in the camera's current mode, so that mode is the target
                // lens's own before the switch.
                if (cameraView.getCameraModle() != flashModeCode) {
                    cameraView.setCameraModle(flashModeCode);
                }
                cameraView.switchLens(lensSwitch, sizeMode, new CameraCallback() {
                    @Override
                    public void onReady() {
                        switchCameraButton.setClickable(true);
                    }
                });
                break;

            /** 进入 FlashActivity */
            case R.id.rl_flash_light:
                // When opened from FlashActivity, finishing returns to it instead of starting
                // another instance; otherwise FlashActivity is started and told it came from here.
                if (activityName.equals("flash_activity")) {
                    finish();
                    overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
                } else {
                    Intent flashIntent = new Intent(appContext, FlashActivity.class);
                    flashIntent.putExtra("activity_name", "camera_activity");
                    startActivity(flashIntent);
                    overridePendingTransition(R.anim.activity_left_open, R.anim.activity_disappear_open);
                }
                break;

            /** 进入相册 */
            case R.id.iv_image:
                Intent imageIntent = new Intent(appContext, ImageloaderActivity.class);
                startActivity(imageIntent);
                overridePendingTransition(R.anim.activity_left_open, R.anim.activity_disappear_open);
                break;

            /** 设置按钮 */
            case R.id.iv_setting:
                // The exposure panel's visibility is the open/closed state of the settings panel.
                if (exposureLayout.getVisibility() == View.VISIBLE) {
                    toggleIsoPanel(false);
                } else {
                    toggleIsoPanel(true);
                }
                break;

            /** 拍照 */
            case R.id.iv_takePicture:
                // Both panels are closed before the shot. If isFocusSupported returns false the
                // tap does nothing.
                toggleIsoPanel(false);
                showAwbPanel(false);
                if (cameraView.isFocusSupported()) {
                    Log.d("CameraTextureView", "-------------------------> takePhotos()");
                    takePhoto();
                }
                break;

            /** AE 调节 +(增加) */
            case R.id.iv_add:
                CameraSettings.aeProgress = aeSeekbar.addProgress();
                break;
            case R.id.iv_awb:
                selectAwb(0, true);
                break;
            case R.id.iv_cloud:
                selectAwb(1, true);
                break;
            case R.id.iv_lightning:
                selectAwb(2, true);
                break;
            case R.id.iv_sunlight:
                selectAwb(3, true);
                break;
            case R.id.iv_w1_light:
                selectAwb(4, true);
                break;
            case R.id.iv_w2_light:
                selectAwb(5, true);
                break;
            case R.id.iv_light:
                selectAwb(6, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        appContext = this;
        // Compared against "flash_activity" in the flash button handler.
        activityName = getIntent().getStringExtra("activity_name");
        controller = new ExposureMeter();
        loadingDialog = new CameraLodingDialog(appContext);
        awbAnimation = AnimationUtils.loadAnimation(this, R.anim.awb_show);

        // Views must be bound before initCamera and bindListeners use them, and
        // refreshFlashOptions needs the picker and the camera view's lens.
        bindViews();
        initCamera();
        bindListeners();
        refreshFlashOptions();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ccom.zenvevia.shoes.bluetooth.STATE_IS_HUIDIAN");
        // Registered here and unregistered in onDestroy.
        registerReceiver(electricityReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending countdown so it cannot call doCapture after destruction.
        cancelCountdown();
        if (electricityReceiver != null) {
            unregisterReceiver(electricityReceiver);
        }
        soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause and reopened in onResume.
        cameraView.release();
    }

    /**
     * Activity 可见时打开相机：
     * 1. 根据已保存的 flashMode 确定尺寸模式
     * 2. 打开相机，回调中首次加载 ISO 选项，有闪光时设置曝光时间与 ISO，并恢复白平衡
     * 3. 加载最新缩略图并读取回电状态
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Uses the flashMode restored by loadFlashOptions in onCreate, or the one kept from before
        // the pause.
        sizeMode = FlashConfigManager.getInstance().getPictureSize(flashMode, cameraView.getLENS_FACING());
        cameraView.openCamera(flashModeCode, sizeMode, new FinishCallback() {
            @Override
            public void onFinish() {
                // The ISO list is built once per reset of isoOptionsLoaded. It is built inside the open
                // callback, so getMinIso reads the opened camera.
                if (!isoOptionsLoaded) {
                    isoOptionsLoaded = true;
                    loadIsoOptions();
                }
                // Exposure time and ISO are fixed only for named flash modes; MODE_FAST leaves
                // them to the camera.
                if (!noFlash) {
                    long shutterNs = ExposureConstants.parseShutterSpeed(flashMode);
                    cameraView.setExposureTime(shutterNs, false);
                    cameraView.setIso(isoValue, false);
                }
                selectAwb(CameraSettings.awbMode, false);
            }
        });

        loadLatestThumbnail(albumButton);
        // The service's isReady result also drives the charging icon; a false value leaves the
        // icon as it is.
        charging = BleServiceConnector.getService().isReady();
        if (charging) {
            recoveryButton.setBackgroundResource(R.mipmap.camera_recovery_of_electricity_on);
        }
    }
}
