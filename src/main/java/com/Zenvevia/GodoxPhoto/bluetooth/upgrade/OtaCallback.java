/*
 * Callback through which the upgrade reports completion, teardown, errors and the firmware
 * identity it read.
 */
package com.Zenvevia.GodoxPhoto.bluetooth.upgrade;

public interface OtaCallback {
    void UpgradeSuccess();//升级完成
    void DestructionOADSuccess();//销毁实例
    void error(String msg);//错误信息
    /**
     * Gives the firmware's Pid and its version both as text and as a number.
     */
    void OutFirmwareInformations(String Pid,String Version,float fVersion);//获取固件版本号
}
