/*
 * Serializable holder for a device's name, id and community name. Each setter stores its argument
 * unchanged, null included, and each getter returns it. The fixed serialVersionUID keeps
 * serialized instances compatible while the fields stay the same.
 */
package com.camera.smartring.entity;

import java.io.Serializable;

public class Device implements Serializable{
    private static final long serialVersionUID = 823455881889227904L;
    private String DeviceName;
    private String DeviceId;
    private String CommnuityName;

    public Device() {
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceNmae(String name) {
        DeviceName = name;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String DeviceId) {
        this.DeviceId = DeviceId;
    }

    public String getCommnuityName() {
        return CommnuityName;
    }

    public void setCommnuityName(String CommnuityName) {
        this.CommnuityName = CommnuityName;
    }

}
